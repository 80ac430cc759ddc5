/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing;

import com.lanmeno.jvm.time.VmTime;
import com.lanmeno.zing.profilelog.ProfileLogProcessor;
import com.lanmeno.zing.profilelog.ProfileLogRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The records of an RN profile log. After its head, a comment line the RN factory recognises, each
 * line holds a record: its name, the wall clock time in milliseconds since the epoch, then its
 * fields as key=value, e.g. "ClassLoad 1714557600020 id=10 loader=1 name=com/example/Foo". The
 * first record, VMStart, gives the time the VM started; the time of each other record counts from
 * it. Lines starting with '#' and blank lines are skipped.
 */
public final class ZingProfileLog {

    private static final String VM_START = "VMStart";

    private final long startTimeMillis;
    private final List<ProfileLogRecord> records = new ArrayList<>();

    ZingProfileLog(List<String> lines) {
        Long start = null;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] words = line.split("\\s+");
            final long time;
            try {
                time = Long.parseLong(words.length > 1 ? words[1] : "");
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Line " + (i + 1) + ": no time after the record name: " + line);
            }
            if (start == null) {
                if (!VM_START.equals(words[0])) {
                    throw new IllegalArgumentException("Line " + (i + 1) + ": the first record is not " + VM_START + ": " + line);
                }
                start = time;
                continue;
            }
            final Map<String, String> fields = new HashMap<>();
            for (int w = 2; w < words.length; w++) {
                final int eq = words[w].indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("Line " + (i + 1) + ": not a key=value field: " + words[w]);
                }
                fields.put(words[w].substring(0, eq), words[w].substring(eq + 1));
            }
            records.add(new ProfileLogRecord(i + 1, words[0], VmTime.ofNanos(TimeUnit.MILLISECONDS.toNanos(time - start)), fields));
        }
        if (start == null) {
            throw new IllegalArgumentException("No " + VM_START + " record in the profile log");
        }
        this.startTimeMillis = start;
    }

    /**
     * When the VM started, in milliseconds since the epoch.
     */
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Gives the processor each record after VMStart, in the order of the log.
     */
    public void process(ProfileLogProcessor processor) {
        records.forEach(processor::process);
    }
}
