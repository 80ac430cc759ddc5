/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.tools.compile2xlog.impl;

import com.lanmeno.jvm.time.VmTime;
import com.lanmeno.zing.ZingConsoleLog;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the compile starts of a console log as COMPILE_START records, after their header: the
 * compile id, tier, compiler (1 to 3), OSR entry bci, score, bytecode size, queue wait in
 * milliseconds and method; a value the line does not give is written as "-". Two line forms are
 * read, each after the time of the line:
 * <pre>
 *    17 s  %   2 started java.util.HashMap::put (Ljava/lang/Object;)V @ 12 [bytes 162] [score 2100] [wait 3ms]
 *    12 n%s! r 2  java.lang.String::hashCode ()I @ 5 (1500 score) (55 bytes)
 * </pre>
 * In the first, the event tag follows the compile id, the flags s (synchronized), ! (has exception
 * handlers), b (blocking), % (OSR), the trigger and stash flavor characters, and the compiler;
 * blocks in brackets, of which unknown ones are skipped, follow the method. The second, with the
 * flags n (native), %, s and ! and the optional r (replacement), always starts a compile, unless
 * it ends in "made not entrant".
 */
public final class LogTransformer {

    private static final String HEADER = "COMPILE_STARTH id tier compiler osr_bci score bytes wait_ms method";

    private static final Pattern STARTED = Pattern.compile("^\\s*(\\d+) [ s][ !][ b]([ %]).. ([123]) started (\\S+) (\\S+)(?: @ (\\d+))?(.*)$");
    private static final Pattern META = Pattern.compile("\\[(\\w+) ([^\\]]*)\\]");
    private static final Pattern COMPILE = Pattern.compile("\\s*(\\d+)\\s*([ n])([ \\%])([ s])([ \\!])\\s*([ r]{0,1})\\s*([123])\\s+([\\w\\d\\.\\:\\$\\<\\>\\/]*)\\s+([\\w\\d\\/\\;\\[\\$\\<\\>\\(\\)]*)\\s*\\@{0,1}\\s*(\\d*)\\s*\\(([-\\d]+) score\\)\\s+\\(([-\\d]+) bytes\\).*");

    public void process(ZingConsoleLog log, BiFunction<VmTime, String, String> format, PrintWriter out) {
        out.println(format.apply(VmTime.ofNanos(0), HEADER));
        log.process((time, text) -> {
            final String record = toRecord(text);
            if (record != null) {
                out.println(format.apply(time, record));
            }
        });
    }

    /**
     * @return the COMPILE_START record of a compile start line, or null for any other line
     */
    private static String toRecord(String text) {
        Matcher m = STARTED.matcher(text);
        if (m.matches()) {
            final Map<String, String> meta = new HashMap<>();
            for (Matcher b = META.matcher(m.group(7)); b.find();) {
                meta.put(b.group(1), b.group(2).trim());
            }
            return record(m.group(1), m.group(3), m.group(2).equals("%") ? m.group(6) : null,
                    meta.get("score"), meta.get("bytes"), meta.containsKey("wait") ? meta.get("wait").replace("ms", "") : null,
                    m.group(4) + " " + m.group(5));
        }
        m = COMPILE.matcher(text);
        if (m.matches() && !text.endsWith("made not entrant")) {
            return record(m.group(1), m.group(7), m.group(10).isEmpty() ? null : m.group(10),
                    m.group(11), m.group(12), null, m.group(8) + " " + m.group(9));
        }
        return null;
    }

    /**
     * Compiler 1 compiles at tier 1, compilers 2 and 3 at tier 2.
     */
    private static String record(String id, String compiler, String osrBci, String score, String bytes, String waitMs, String method) {
        return String.join(" ", "COMPILE_START", id, compiler.equals("1") ? "1" : "2", compiler,
                orDash(osrBci), orDash(score), orDash(bytes), orDash(waitMs), method);
    }

    private static String orDash(String value) {
        return value == null ? "-" : value;
    }
}
