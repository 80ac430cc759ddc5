package com.lanmeno.log.model.api;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each constant carries the id used by fromId, a display name, whether at most one log of this
 * type fits in a context, and the coexistence group checked by hasIncompatibleLogs.
 */
public enum LogModelType {

    // Azul log types share one coexistence group, so they may be mixed in a single context
    C4("C4", "Azul C4 GC Log", true,"Azul"),
    READY_NOW("RN", "Azul ReadyNow Log", true, "Azul"),
    PRINT_COMPILATION("VM", "Azul PrintCompilation Log", true, "Azul"),
    /**
     * METRICS logs are left out of the group check, so they can sit beside any other log type.
     */
    METRICS("Metrics", "Azul CSV Style Metrics Log", false, "Metrics"),
    /**
     * NMT has its own group, so an NMT log next to a C4, ReadyNow or PrintCompilation log is
     * reported as incompatible.
     */
    C4_NMT("NMT", "Azul Native Memory Tracking (NMT) Log", false, "NMT"),

    // OpenJDK models
    G1("G1", "G1 GC Log", true,"G1"),
    CMS("CMS", "CMS GC Log",true, "CMS"),
    ZGC("ZGC", "ZGC GC Log",true, "ZGC"),
    SHENANDOAH("SHENANDOAH", "Shenandoah GC Log", true,"SHENANDOAH"),
    SERIAL("SERIAL","Serial GC Log",true,"SERIAL"),
    PGC("PGC", "Parallel GC Log",true, "PGC"),
    
    /**
     * The null group still counts as a group of its own in hasIncompatibleLogs, so UNKNOWN mixed
     * with any non-metrics type is incompatible.
     */
    UNKNOWN("Unknown", "Unknown", true, null);

    private final String modelId;
    private final String friendlyName;
    
    // if true then it must be only one in context - the model does not support having several models within a single instance of a context.
    private final boolean singletonInContext;
    private final String coexistenceGroup;
    
    private LogModelType(String modelId, String friendlyName, boolean singletonInContext, String coexistenceGroup) {
        this.modelId = modelId;
        this.friendlyName = friendlyName;
        this.singletonInContext = singletonInContext;
        this.coexistenceGroup = coexistenceGroup;
    }

    public String getModelId() {
        return modelId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isSingletonInContext() {
        return singletonInContext;
    }
    
    /**
     * Collectors.toMap throws on duplicate keys, so every modelId must be unique or the enum fails
     * to initialize.
     */
    private final static Map<String, LogModelType> ID_MAP = Arrays.stream(LogModelType.values()).collect(Collectors.toMap(LogModelType::getModelId, Function.identity()));
    
    /**
     * Exact, case-sensitive lookup; null or an unrecognized id yields UNKNOWN rather than an
     * exception.
     */
    public static LogModelType fromId(String id) {
        if (id == null) {
            return UNKNOWN;
        }
        return ID_MAP.getOrDefault(id, UNKNOWN);
    }
    
    /**
     * Example: [C4, READY_NOW, METRICS, METRICS] is compatible; [C4, C4] fails the singleton test;
     * [C4, G1] spans two groups. A null list throws.
     */
    public static boolean hasIncompatibleLogs(List<LogModelType> types) {
        if (types.size() <= 1) {
            return false; // single or empty set of logs do not have any incompatibility
        }

        // first test for singleton types
        Map<LogModelType, Long> counts = types.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        if (counts.entrySet().stream().anyMatch(e -> e.getKey().isSingletonInContext() && e.getValue() > 1L)) {
            return true;
        }

        // now counts do not have singleton types with multiple instances;
        // apart from metrics logs, all logs in the context must belong to a single coexistence group
        final Set<String> nonMetricsGroups = counts.keySet().stream()
                .filter(type -> !LogModelType.METRICS.coexistenceGroup.equals(type.coexistenceGroup))
                .map(type -> type.coexistenceGroup)
                .collect(Collectors.toSet());

        return nonMetricsGroups.size() > 1;
    }
}
