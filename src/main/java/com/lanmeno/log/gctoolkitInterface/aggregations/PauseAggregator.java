/*
 * Turns GCToolkit garbage-collection events into records on a PauseAggregation: the constructor
 * binds one handler per event class, and every handler first records the event's duration and
 * cause, keyed by its collection type and timestamp. ParNew pauses and all CMS pauses go through
 * the record-if-not-exist call, while every other pause uses the plain record call. The ZGC
 * handlers also record mutator utilization, system load, and mark, nmethod and reference counts
 * per generation. Full cycles tag these records FULL, while major and minor cycles split into
 * young and old sub-cycles handled by processZGCCycle.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.MarkDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.MinMutatorUtilizationDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.NMethodDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.PauseDataDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.RefsDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.SystemLoadDTO;
import com.lanmeno.log.gctoolkitInterface.general.enums.GenerationType;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.GarbageCollectionTypes;
import com.microsoft.gctoolkit.event.g1gc.G1GCConcurrentEvent;
import com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent;
import com.microsoft.gctoolkit.event.generational.CMSPauseEvent;
import com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent;
import com.microsoft.gctoolkit.event.zgc.FullZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MajorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MinorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCMarkSummary;
import com.microsoft.gctoolkit.event.zgc.ZGCNMethodSummary;
import com.microsoft.gctoolkit.event.zgc.ZGCReferenceSummary;
import com.microsoft.gctoolkit.time.DateTimeStamp;

/**
 * Declares the log sources this aggregator is attached to; the registered handlers cover G1,
 * generational, ZGC and CMS events, which line up with these five sources.
 */
@Aggregates(value = {EventSource.G1GC, EventSource.GENERATIONAL, EventSource.ZGC, EventSource.CMS_PREUNIFIED,
        EventSource.CMS_UNIFIED})
public class PauseAggregator extends Aggregator<PauseAggregation> {
    // Each register call pairs an event class with the process overload whose parameter type
    // matches it, chosen at compile time from the method reference, so supporting a new event type
    // needs both a new overload and a new register line.
    public PauseAggregator(PauseAggregation aggregation) {
        super(aggregation);
        register(G1GCPauseEvent.class, this::process);
        register(G1GCConcurrentEvent.class, this::process);
        register(GenerationalGCPauseEvent.class, this::process);
        register(FullZGCCycle.class, this::process);
        register(MajorZGCCycle.class, this::process);
        register(MinorZGCCycle.class, this::process);
        register(CMSPauseEvent.class, this::process);
    }

    // G1 stop-the-world pauses record duration and cause under the event's own collection type.
    private void process(G1GCPauseEvent event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());
    }

    // Concurrent G1 phases go through the same pause record as stop-the-world pauses; only the
    // collection type passed in tells them apart.
    private void process(G1GCConcurrentEvent event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());
    }

    private void process(GenerationalGCPauseEvent event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        // ParNew uses the IfNotExist variant, matching the CMSPauseEvent handler below; any other
        // generational collection type records unconditionally.
        if (event.getGarbageCollectionType() == GarbageCollectionTypes.ParNew) {
            aggregation().recordPauseDurationAndReasonIfNotExist(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());
        } else {
            aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());
        }
    }

    // Full ZGC cycles read MMU, load and summaries from the event itself rather than from a
    // sub-cycle, and tag every record FULL. The body mirrors processZGCCycle, so a change to one
    // usually belongs in the other as well.
    private void process(FullZGCCycle event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());

        // MMU is read at 2, 5, 10, 20, 50 and 100 in that order, which is the positional order the
        // DTO constructor receives, so reordering these arguments would silently swap the stored
        // columns.
        MinMutatorUtilizationDTO mmuDTO = new MinMutatorUtilizationDTO(GenerationType.FULL,
                event.getMMU(2), event.getMMU(5), event.getMMU(10), event.getMMU(20), event.getMMU(50), event.getMMU(100));
        aggregation().recordMMU(mmuDTO, event.getDateTimeStamp());

        // Load averages at 1, 5 and 15 are passed positionally in ascending order.
        SystemLoadDTO systemLoadDTO = new SystemLoadDTO(GenerationType.FULL,
                event.getLoadAverageAt(1), event.getLoadAverageAt(5), event.getLoadAverageAt(15));
        aggregation().recordLoad(systemLoadDTO, event.getDateTimeStamp());

        // A summary is null when the cycle carries no such section, and each one is recorded only
        // when present; MMU and load above are recorded on every event.
        ZGCMarkSummary markSummary = event.getMarkSummary();
        if (markSummary != null) {
            MarkDTO markDTO = new MarkDTO(GenerationType.FULL,
                    markSummary.getStripes(), markSummary.getProactiveFlushes(), markSummary.getTerminatedFlushes(),
                    markSummary.getCompletions(), markSummary.getContinuations());
            aggregation().recordMark(markDTO, event.getDateTimeStamp());
        }

        ZGCNMethodSummary nMethodSummary = event.getNMethodSummary();
        if (nMethodSummary != null) {
            NMethodDTO nMethodDTO = new NMethodDTO(GenerationType.FULL,
                    nMethodSummary.getRegistered(), nMethodSummary.getUnregistered());
            aggregation().recordNMethod(nMethodDTO, event.getDateTimeStamp());
        }

        // Soft, weak, final and phantom references each produce a separate RefsDTO, so one cycle
        // yields between zero and four recordRef calls.
        ZGCReferenceSummary softRefSummary = event.getSoftRefSummary();
        if (softRefSummary != null) {
            RefsDTO softDTO = new RefsDTO(GenerationType.FULL, RefsDTO.RefType.SOFT,
                    softRefSummary.getEncountered(), softRefSummary.getDiscovered(), softRefSummary.getEnqueued());
            aggregation().recordRef(softDTO, event.getDateTimeStamp());
        }
        ZGCReferenceSummary weakRefSummary = event.getWeakRefSummary();
        if (weakRefSummary != null) {
            RefsDTO weakDTO = new RefsDTO(GenerationType.FULL, RefsDTO.RefType.WEAK,
                    weakRefSummary.getEncountered(), weakRefSummary.getDiscovered(), weakRefSummary.getEnqueued());
            aggregation().recordRef(weakDTO, event.getDateTimeStamp());
        }
        ZGCReferenceSummary finalRefSummary = event.getFinalRefSummary();
        if (finalRefSummary != null) {
            RefsDTO finalDTO = new RefsDTO(GenerationType.FULL, RefsDTO.RefType.FINAL,
                    finalRefSummary.getEncountered(), finalRefSummary.getDiscovered(), finalRefSummary.getEnqueued());
            aggregation().recordRef(finalDTO, event.getDateTimeStamp());
        }
        ZGCReferenceSummary phantomRefSummary = event.getPhantomRefSummary();
        if (phantomRefSummary != null) {
            RefsDTO phantomDTO = new RefsDTO(GenerationType.FULL, RefsDTO.RefType.PHANTOM,
                    phantomRefSummary.getEncountered(), phantomRefSummary.getDiscovered(), phantomRefSummary.getEnqueued());
            aggregation().recordRef(phantomDTO, event.getDateTimeStamp());
        }
    }

    // Package-private helper shared by the major and minor handlers: it records one sub-cycle's
    // MMU, load, mark, nmethod and reference data under the given generation and the parent
    // event's timestamp. The cycle must be non-null because MMU and load are read without a check.
    // No pause is recorded here, since the caller records the pause once for the whole event.
    void processZGCCycle(ZGCCycle cycle, GenerationType generation, DateTimeStamp timeStamp) {
        MinMutatorUtilizationDTO mmuDTO = new MinMutatorUtilizationDTO(generation,
                cycle.getMMU(2), cycle.getMMU(5), cycle.getMMU(10), cycle.getMMU(20), cycle.getMMU(50), cycle.getMMU(100));
        aggregation().recordMMU(mmuDTO, timeStamp);

        SystemLoadDTO systemLoadDTO = new SystemLoadDTO(generation,
                cycle.getLoadAverageAt(1), cycle.getLoadAverageAt(5), cycle.getLoadAverageAt(15));
        aggregation().recordLoad(systemLoadDTO, timeStamp);

        ZGCMarkSummary markSummary = cycle.getMarkSummary();
        if (markSummary != null) {
            MarkDTO markDTO = new MarkDTO(generation,
                    markSummary.getStripes(), markSummary.getProactiveFlushes(), markSummary.getTerminatedFlushes(),
                    markSummary.getCompletions(), markSummary.getContinuations());
            aggregation().recordMark(markDTO, timeStamp);
        }

        ZGCNMethodSummary nMethodSummary = cycle.getNMethodSummary();
        if (nMethodSummary != null) {
            NMethodDTO nMethodDTO = new NMethodDTO(generation,
                    nMethodSummary.getRegistered(), nMethodSummary.getUnregistered());
            aggregation().recordNMethod(nMethodDTO, timeStamp);
        }

        ZGCReferenceSummary softRefSummary = cycle.getSoftRefSummary();
        if (softRefSummary != null) {
            RefsDTO softDTO = new RefsDTO(generation, RefsDTO.RefType.SOFT,
                    softRefSummary.getEncountered(), softRefSummary.getDiscovered(), softRefSummary.getEnqueued());
            aggregation().recordRef(softDTO, timeStamp);
        }
        ZGCReferenceSummary weakRefSummary = cycle.getWeakRefSummary();
        if (weakRefSummary != null) {
            RefsDTO weakDTO = new RefsDTO(generation, RefsDTO.RefType.WEAK,
                    weakRefSummary.getEncountered(), weakRefSummary.getDiscovered(), weakRefSummary.getEnqueued());
            aggregation().recordRef(weakDTO, timeStamp);
        }
        ZGCReferenceSummary finalRefSummary = cycle.getFinalRefSummary();
        if (finalRefSummary != null) {
            RefsDTO finalDTO = new RefsDTO(generation, RefsDTO.RefType.FINAL,
                    finalRefSummary.getEncountered(), finalRefSummary.getDiscovered(), finalRefSummary.getEnqueued());
            aggregation().recordRef(finalDTO, timeStamp);
        }
        ZGCReferenceSummary phantomRefSummary = cycle.getPhantomRefSummary();
        if (phantomRefSummary != null) {
            RefsDTO phantomDTO = new RefsDTO(generation, RefsDTO.RefType.PHANTOM,
                    phantomRefSummary.getEncountered(), phantomRefSummary.getDiscovered(), phantomRefSummary.getEnqueued());
            aggregation().recordRef(phantomDTO, timeStamp);
        }
    }

    // A major cycle records one pause for the whole event, then young metrics before old ones;
    // both are stamped with the major event's timestamp, so the two generations share a time key.
    private void process(MajorZGCCycle event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());

        processZGCCycle(event.getYoungCycle(), GenerationType.YOUNG, event.getDateTimeStamp());
        processZGCCycle(event.getOldCycle(), GenerationType.OLD, event.getDateTimeStamp());
    }

    // A minor cycle has only a young sub-cycle, so only YOUNG metrics follow the pause record.
    private void process(MinorZGCCycle event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReason(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());

        processZGCCycle(event.getYoungCycle(), GenerationType.YOUNG, event.getDateTimeStamp());
    }

    // Every CMS pause uses the IfNotExist variant, the same call ParNew takes in the generational
    // handler.
    private void process(CMSPauseEvent event) {
        PauseDataDTO pauseDataDTO = new PauseDataDTO(event.getDuration(), event.getGCCause());
        aggregation().recordPauseDurationAndReasonIfNotExist(event.getGarbageCollectionType(), pauseDataDTO, event.getDateTimeStamp());
    }
}
