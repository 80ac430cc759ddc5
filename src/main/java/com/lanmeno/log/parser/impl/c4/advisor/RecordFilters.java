/*
 * Each constant defines one numeric series over a parsed log model: a record class, a predicate
 * choosing which of its records count, and a mapper turning each chosen record into a double.
 * Every query method asks Utils for that class's records, either all of them or only those between
 * a start and end bound. It applies the constant's predicate, then an optional caller predicate,
 * and returns either the mapped values or the records themselves. The typed lambdas are widened to
 * LogRecord in the constructor so one pair of fields serves every record class.
 */
package com.lanmeno.log.parser.impl.c4.advisor;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.impl.c4.advisor.utils.Utils;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapCommitRecord;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
import com.lanmeno.log.parser.impl.c4.records.SafepointRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;
import com.lanmeno.log.parser.impl.c4.records.VmaCountersRecord;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum RecordFilters {
    LOAD_AVG_1MIN("Load Avg. (1min)", SysinfoRecord.class, r -> r.load1),
    SWAP_PAGE_IN("Page Swap In", SysinfoRecord.class, r -> (double) r.delta_swapPageIn),
    /**
     * Unlike SWAP_PAGE_IN, zero deltas are dropped, so deltas 0, 3, 0 give [3.0] instead of [0.0,
     * 3.0, 0.0].
     */
    SWAP_PAGE_IN_GT_0("Page Swap In > 0", SysinfoRecord.class, r -> (r.delta_swapPageIn > 0), r -> (double) r.delta_swapPageIn),
    SWAP_PAGE_OUT("Page Swap Out", SysinfoRecord.class, r -> (double) r.delta_swapPageOut),
    SWAP_PAGE_OUT_GT_0("Page Swap Out > 0", SysinfoRecord.class, r -> (r.delta_swapPageOut > 0), r -> (double) r.delta_swapPageOut),
    CG_THROTTLED_TIME("Throttled Time", SysinfoRecord.class, r -> (double) r.cg_cpu_throttle_throttled_ms),

    NEW_GC_DURATION("New GC Duration", GCRecord.class, GCRecord::isNew, r -> r.intra_seconds),
    OLD_GC_DURATION("Old GC Duration", GCRecord.class, GCRecord::isOld, r -> r.intra_seconds),
    /**
     * Intra time as a share of intra plus inter time, e.g. intra 0.5 and inter 1.5 give 0.5 / 2.0
     * * 100 = 25.0; with both at zero the floating division yields NaN.
     */
    GC_TIME_PERCENT("GC Time %", GCRecord.class, r -> (r.intra_seconds / (r.inter_seconds + r.intra_seconds)) * 100),
    APP_THREADS("Application Threads", GCRecord.class, r -> (double) r.threads),
    /**
     * Only new-generation collections with a positive delay count; old collections are dropped
     * whatever their delay.
     */
    ALLOC_DELAY("Allocation Delay/Stalls > 0", GCRecord.class, r -> (r.isNew() && r.max_thread_delay > 0), r -> r.max_thread_delay),
    NEW_GEN_LIVESET("NewGen LiveSet", GCRecord.class, GCRecord::isNew, r -> (double) r.gen_live),
    OLD_GEN_LIVESET("OldGen LiveSet", GCRecord.class, GCRecord::isOld, r -> (double) r.gen_live),


    VMA_COUNTS("VMA Counts", VmaCountersRecord.class, r -> (double) r.vmaCount),
    /**
     * The comparison is inclusive, so with vmaMax 1000 a count of exactly 500 already passes.
     */
    VMA_GREATER_THAN_50PCT("VMA Counts > 50% upper limit", VmaCountersRecord.class,
            r -> (r.vmaCount >= (0.5 * r.vmaMax)), r -> (double) r.vmaCount),

    /**
     * The label must match exactly, including case.
     */
    DEOPT_PAUSE_OP_TIME("Depotimize Pause Time", SafepointRecord.class, r -> (r.op_name_label.equals("Deoptimize Pause")), r -> r.op_ms),
    HUGE_PAGE_COMPACTION_STALLS("Huge Page Compaction Stalls", HugePageStatRecord.class, r -> (r.compact_stall > 0), r -> (double) r.compact_stall),
    PEAK_COMMITTED("Peak Committed", GCRecord.class, r -> (double) r.peak_committed_mb),
    /**
     * Commits and uncommits read the same record class, so a record with both amounts positive
     * feeds both series.
     */
    HEAP_COMMITS("Heap Commits", HeapCommitRecord.class, r -> (r.commit_mb > 0), r -> (double) r.commit_mb),
    HEAP_UNCOMMITS("Heap UnCommits", HeapCommitRecord.class, r -> (r.uncommit_mb > 0), r -> (double) r.uncommit_mb);

    private final String name;
    private final Class<? extends LogRecord> recordClass;
    /**
     * Built for one record subtype, so it must only see recordClass instances; any other record
     * would make the lambda throw ClassCastException.
     */
    private final Predicate<LogRecord> filter;
    private final Function<LogRecord, Double> mapper;

    <T extends LogRecord> RecordFilters(String name, Class<T> klass, Predicate<T> filter, Function<T, Double> mapper) {
        this.name = name;
        this.recordClass = klass;
        // Java rejects a direct cast from Predicate<T> to Predicate<LogRecord>, so the cast goes
        // through a wildcard type; nothing is checked at runtime.
        this.filter = (Predicate<LogRecord>) (Predicate<?>) filter;
        this.mapper = (Function<LogRecord, Double>) (Function<?, Double>) mapper;
    }

    <T extends LogRecord> RecordFilters(String name, Class<T> klass, Function<T, Double> mapper) {
        // Without a predicate, every record of the class is kept.
        this(name, klass, r -> true, mapper);
    }

    /**
     * Values keep the order of the Utils stream; a model without such records gives an empty list.
     */
    List<Double> getValues(final LogModel model) {
        return Utils.getLogRecordsAsStream(model, recordClass)
                .filter(filter)
                .map(mapper)
                .collect(Collectors.toList());
    }

    /**
     * The caller's predicate runs after the constant's own, so it only sees records already
     * accepted; T must match recordClass or the predicate fails when it reads a field.
     */
    final <T extends LogRecord> List<Double> getValues(final LogModel model, final Predicate<T> additionalFilter) {
        return RecordFilters.<T>typed(Utils.getLogRecordsAsStream(model, recordClass))
                .filter(filter)
                .filter(additionalFilter)
                .map(mapper)
                .collect(Collectors.toList());
    }

    <T extends LogRecord> List<T> getRecords(final LogModel model) {
        // Returns the accepted records, not their mapped values, so callers can read fields the
        // mapper ignores.
        return RecordFilters.<T>typed(Utils.getLogRecordsAsStream(model, recordClass))
                .filter(filter)
                .collect(Collectors.toList());
    }

    <T extends LogRecord> List<T> getRecords(final LogModel model, final Predicate<T> additionalFilter) {
        return RecordFilters.<T>typed(Utils.getLogRecordsAsStream(model, recordClass))
                .filter(filter)
                .filter(additionalFilter)
                .collect(Collectors.toList());
    }

    /**
     * The bounds go unchanged to Utils, which decides how records are matched against them.
     */
    List<Double> getValuesInVisibleRange(final LogModel model, final long rangeStart, final long rangeEnd) {
        return Utils.getLogRecordsInGivenRangeAsStream(model, recordClass, rangeStart, rangeEnd)
                .filter(filter)
                .map(mapper)
                .collect(Collectors.toList());
    }

    final <T extends LogRecord> List<Double> getValuesInVisibleRange(final LogModel model,
                                                                     final Predicate<T> additionalFilter,
                                                                     final long rangeStart, final long rangeEnd) {
        // Same ordering as the unbounded variant: the constant's filter first, then the caller's,
        // then the mapper.
        return RecordFilters.<T>typed(Utils.getLogRecordsInGivenRangeAsStream(model, recordClass, rangeStart, rangeEnd))
                .filter(filter)
                .filter(additionalFilter)
                .map(mapper)
                .collect(Collectors.toList());
    }

    <T extends LogRecord> List<T> getRecordsInVisibleRange(final LogModel model,
                                                           final long rangeStart, final long rangeEnd) {
        return RecordFilters.<T>typed(Utils.getLogRecordsInGivenRangeAsStream(model, recordClass, rangeStart, rangeEnd))
                .filter(filter)
                .collect(Collectors.toList());
    }

    <T extends LogRecord> List<T> getRecordsInVisibleRange(final LogModel model,
                                                           final Predicate<T> additionalFilter,
                                                           final long rangeStart, final long rangeEnd) {
        // Bounded counterpart of getRecords with an extra filter; T has the same limits as in the
        // other typed methods.
        return RecordFilters.<T>typed(Utils.getLogRecordsInGivenRangeAsStream(model, recordClass, rangeStart, rangeEnd))
                .filter(filter)
                .filter(additionalFilter)
                .collect(Collectors.toList());
    }

    /**
     * The streams are built for recordClass, so their records are of the caller's T.
     */
    @SuppressWarnings("unchecked")
    private static <T extends LogRecord> Stream<T> typed(final Stream<? extends LogRecord> stream) {
        // Unchecked cast with no runtime check; a wrong T only fails later, when an element is
        // used as that type.
        return (Stream<T>) stream;
    }
}
