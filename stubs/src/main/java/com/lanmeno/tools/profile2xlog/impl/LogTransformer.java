/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.tools.profile2xlog.impl;

import com.lanmeno.jvm.compile.CompilationBuilder;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.deopt.UncommonTrapBuilder;
import com.lanmeno.jvm.deopt.UncommonTrapId;
import com.lanmeno.jvm.klass.KlassBuilder;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.klassloader.KlassLoaderBuilder;
import com.lanmeno.jvm.klassloader.KlassLoaderId;
import com.lanmeno.jvm.method.MethodBuilder;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.jvm.time.VmTime;
import com.lanmeno.zing.ZingProfileLog;
import com.lanmeno.zing.profilelog.ProfileLogRecord;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Writes the records of an RN profile log, with the names their ids refer to resolved
 * through the klass loaders, klasses, methods, compilations and uncommon traps read before. The
 * headers come first, then VM_START with the time the VM started, then one record per ClassLoader,
 * ClassLoad, Method, Compilation and UncommonTrap record of the log, at its time. CLASS_LOAD,
 * COMPILATION and UNCOMMON_TRAP start with the number of such records so far; a value the log does
 * not give is written as "-".
 */
public final class LogTransformer {

    private static final String[] HEADERS = {
        "VM_STARTH start",
        "CLASS_LOADERH id name",
        "CLASS_LOADH count id kind loader name",
        "METHODH id klass method",
        "COMPILATIONH count id tier method",
        "UNCOMMON_TRAPH count id compile reason action bci opcode thread method"
    };

    private static final DateTimeFormatter START_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).withZone(ZoneOffset.UTC);

    private final Map<KlassLoaderId, KlassLoaderBuilder> loaderById;
    private final Map<PersistentKlassId, KlassBuilder> klassById;
    private final Map<CompilationId, CompilationBuilder> compilationById;
    private final Map<PersistentMethodId, MethodBuilder> methodById;
    private final Map<UncommonTrapId, UncommonTrapBuilder> trapById;
    private final Map<String, Integer> counts = new HashMap<>();

    public LogTransformer(Map<KlassLoaderId, KlassLoaderBuilder> loaderById,
            Map<PersistentKlassId, KlassBuilder> klassById,
            Map<CompilationId, CompilationBuilder> compilationById,
            Map<PersistentMethodId, MethodBuilder> methodById,
            Map<UncommonTrapId, UncommonTrapBuilder> trapById) {
        this.loaderById = loaderById;
        this.klassById = klassById;
        this.compilationById = compilationById;
        this.methodById = methodById;
        this.trapById = trapById;
    }

    public void process(ZingProfileLog log, BiFunction<VmTime, String, String> format, PrintWriter out) {
        klassById.values().forEach(KlassBuilder::processPendingArrays);
        final VmTime start = VmTime.ofNanos(0);
        for (String header : HEADERS) {
            out.println(format.apply(start, header));
        }
        out.println(format.apply(start, "VM_START " + START_FORMAT.format(Instant.ofEpochMilli(log.getStartTimeMillis()))));
        log.process(record -> {
            final String line = toRecord(record);
            if (line != null) {
                out.println(format.apply(record.getTime(), line));
            }
        });
    }

    /**
     * @return the line of the record, or null for a record of another kind
     */
    private String toRecord(ProfileLogRecord record) {
        switch (record.getName()) {
            case "ClassLoader": {
                final KlassLoaderBuilder loader = loaderById.get(KlassLoaderId.of(record.getInt("id")));
                return join("CLASS_LOADER", loader.getId(), loader.getName());
            }
            case "ClassLoad": {
                final KlassBuilder klass = klassById.get(PersistentKlassId.of(record.getInt("id")));
                return join("CLASS_LOAD", count("CLASS_LOAD"), klass.getId(), klass.getKind().name().toLowerCase(Locale.US),
                        loaderName(klass.getDefiningLoaderId()), klass.getName());
            }
            case "Method": {
                final MethodBuilder method = methodById.get(PersistentMethodId.of(record.getLong("id")));
                return join("METHOD", method.getId(), klassName(method.getKlassId()), method.getName() + method.getSignature());
            }
            case "Compilation": {
                final CompilationBuilder compilation = compilationById.get(CompilationId.of(record.getInt("id")));
                return join("COMPILATION", count("COMPILATION"), compilation.getId(), compilation.getTier(),
                        methodName(compilation.getMethodId()));
            }
            case "UncommonTrap": {
                final UncommonTrapBuilder trap = trapById.get(UncommonTrapId.of(record.getInt("id")));
                return join("UNCOMMON_TRAP", count("UNCOMMON_TRAP"), trap.id(), trap.compilationId(), trap.reasonStr(),
                        trap.action(), trap.bci(), trap.opcode(), trap.thread(), methodName(trap.methodId()));
            }
            default:
                return null;
        }
    }

    private int count(String record) {
        return counts.merge(record, 1, Integer::sum);
    }

    private String loaderName(KlassLoaderId id) {
        final KlassLoaderBuilder loader = loaderById.get(id);
        return loader == null ? String.valueOf(id) : loader.getName();
    }

    private String klassName(PersistentKlassId id) {
        final KlassBuilder klass = klassById.get(id);
        return klass == null || klass.getName() == null ? String.valueOf(id) : klass.getName();
    }

    /**
     * The klass, name and signature of the method, e.g. "com/example/Foo.bar(I)V".
     */
    private String methodName(PersistentMethodId id) {
        final MethodBuilder method = methodById.get(id);
        return method == null ? String.valueOf(id) : klassName(method.getKlassId()) + "." + method.getName() + method.getSignature();
    }

    private static String join(Object... values) {
        final StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(sb.length() == 0 ? "" : " ").append(Objects.toString(value, "-"));
        }
        return sb.toString();
    }
}
