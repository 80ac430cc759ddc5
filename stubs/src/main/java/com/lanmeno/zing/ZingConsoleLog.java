/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing;

import com.lanmeno.jvm.time.VmTime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lines of a console log that carry the time of the VM, e.g.
 * "12.345: 17 s  %   2 started java.util.HashMap::put ...". Lines without a time are not events of
 * the VM and are left out.
 */
public final class ZingConsoleLog {

    /**
     * Seconds since the VM started, then the text of the line.
     */
    private static final Pattern UPTIME = Pattern.compile("^\\s*(\\d+[.,]\\d+): (.*)$");

    private final List<VmTime> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    ZingConsoleLog(List<String> lines) {
        for (String line : lines) {
            final Matcher m = UPTIME.matcher(line);
            if (m.matches()) {
                times.add(VmTime.ofNanos(Math.round(Double.parseDouble(m.group(1).replace(',', '.')) * 1e9)));
                texts.add(m.group(2));
            }
        }
    }

    /**
     * Gives each line, in the order of the log, with its time; the text has no time.
     */
    public void process(BiConsumer<VmTime, String> consumer) {
        for (int i = 0; i < times.size(); i++) {
            consumer.accept(times.get(i), texts.get(i));
        }
    }
}
