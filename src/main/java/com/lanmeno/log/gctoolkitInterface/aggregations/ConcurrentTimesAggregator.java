/*
 * Converts concurrent-phase events from G1, CMS and ZGC logs into collector-specific DTOs and
 * records each one in the aggregation with a timestamp. Each registered event class is routed to
 * the process overload that takes that class. The G1 and CMS phase handlers create a fresh DTO
 * with only that phase's duration set, so each event yields one record. ZGC full cycles yield one
 * DTO, major cycles two and minor cycles one, each tagged with a generation. A generic G1
 * concurrent event is only printed, and a generic CMS event is recorded only when its collection
 * type names a known phase.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.CMSConcurrentTimesDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.G1ConcurrentTimesDTO;
import com.lanmeno.log.gctoolkitInterface.dtos.ZGCConcurrentTimesDTO;
import com.lanmeno.log.gctoolkitInterface.general.enums.GenerationType;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.GarbageCollectionTypes;
import com.microsoft.gctoolkit.event.g1gc.ConcurrentCleanupForNextMark;
import com.microsoft.gctoolkit.event.g1gc.ConcurrentClearClaimedMarks;
import com.microsoft.gctoolkit.event.g1gc.ConcurrentCompleteCleanup;
import com.microsoft.gctoolkit.event.g1gc.ConcurrentCreateLiveData;
import com.microsoft.gctoolkit.event.g1gc.ConcurrentScanRootRegion;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentCleanup;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentMark;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentMarkResetForOverflow;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentRebuildRememberedSets;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentStringDeduplication;
import com.microsoft.gctoolkit.event.g1gc.G1ConcurrentUndoCycle;
import com.microsoft.gctoolkit.event.g1gc.G1GCConcurrentEvent;
import com.microsoft.gctoolkit.event.generational.AbortablePreClean;
import com.microsoft.gctoolkit.event.generational.CMSConcurrentEvent;
import com.microsoft.gctoolkit.event.generational.ConcurrentMark;
import com.microsoft.gctoolkit.event.generational.ConcurrentPreClean;
import com.microsoft.gctoolkit.event.generational.ConcurrentReset;
import com.microsoft.gctoolkit.event.generational.ConcurrentSweep;
import com.microsoft.gctoolkit.event.zgc.FullZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MajorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MinorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCCycle;
import com.microsoft.gctoolkit.time.DateTimeStamp;

@Aggregates({EventSource.G1GC, EventSource.GENERATIONAL, EventSource.ZGC, EventSource.CMS_PREUNIFIED, EventSource.CMS_UNIFIED})
public class ConcurrentTimesAggregator extends Aggregator<ConcurrentTimesAggregation> {

    public ConcurrentTimesAggregator(ConcurrentTimesAggregation aggregation) {
        super(aggregation);
        // Registration covers G1 phase events, the generic G1 concurrent event, three ZGC cycle
        // kinds, CMS phase events and the generic CMS concurrent event. A new event type needs
        // both a register call here and a matching process overload.
        register(ConcurrentClearClaimedMarks.class, this::process);
        register(ConcurrentScanRootRegion.class, this::process);
        register(G1ConcurrentMark.class, this::process);
        register(G1ConcurrentRebuildRememberedSets.class, this::process);
        register(ConcurrentCleanupForNextMark.class, this::process);
        register(ConcurrentCompleteCleanup.class, this::process);
        register(ConcurrentCreateLiveData.class, this::process);
        register(G1ConcurrentCleanup.class, this::process);
        register(G1ConcurrentMarkResetForOverflow.class, this::process);
        register(G1ConcurrentStringDeduplication.class, this::process);
        // G1GCConcurrentEvent is registered alongside the specific G1 phase events, but its
        // handler only prints the event to standard output. Any event routed there adds nothing to
        // the aggregation.
        register(G1GCConcurrentEvent.class, this::process);
        register(G1ConcurrentUndoCycle.class, this::process);
        // Full cycles are handled directly, while major and minor cycles delegate each generation
        // to processZGCCycle.
        register(FullZGCCycle.class, this::process);
        register(MajorZGCCycle.class, this::process);
        register(MinorZGCCycle.class, this::process);
        // Specific CMS phase classes are registered as well as CMSConcurrentEvent. Each specific
        // class has a handler that sets one field, while the generic handler picks the field by
        // collection type.
        register(ConcurrentPreClean.class, this::process);
        register(AbortablePreClean.class, this::process);
        register(ConcurrentMark.class, this::process);
        register(ConcurrentReset.class, this::process);
        register(ConcurrentSweep.class, this::process);
        register(CMSConcurrentEvent.class, this::process);
    }

    private void process(G1GCConcurrentEvent event) {
        System.out.println("Unhandled G1 concurrent event " + event.toString());
    }

    private void process(ConcurrentClearClaimedMarks event) {
        // Each G1 handler follows this pattern: a new G1ConcurrentTimesDTO, one duration set from
        // getDuration, and one record at the event timestamp. The aggregation therefore receives
        // DTOs with only one phase filled in.
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setClearClaimedMarksDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentScanRootRegion event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setScanRootRegionDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentMark event) {
        // Mark is the one G1 phase that fills several fields: the overall duration plus its
        // mark-from-roots and preclean sub-durations, all in a single record.
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setMarkDuration(event.getDuration());
        concurrentTimesDTO.setMarkFromRootDuration(event.getMarkFromRootsDuration());
        concurrentTimesDTO.setPrecleanDuration(event.getPrecleanDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentRebuildRememberedSets event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setRebuildRememberedSetsDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentCleanupForNextMark event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setCleanupForNextMarkDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentCompleteCleanup event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setCompleteCleanupDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentCreateLiveData event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setCreateLiveDataDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentCleanup event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setCleanupDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentMarkResetForOverflow event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setMarkResetForOverflowDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentStringDeduplication event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setStringDeduplicationDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(G1ConcurrentUndoCycle event) {
        G1ConcurrentTimesDTO concurrentTimesDTO = new G1ConcurrentTimesDTO();
        concurrentTimesDTO.setUndoCycleDuration(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(FullZGCCycle event) {
        // Full ZGC cycles set all four phase durations without condition, unlike processZGCCycle,
        // which checks each phase's timestamp first.
        ZGCConcurrentTimesDTO concurrentTimesDTO = new ZGCConcurrentTimesDTO(GenerationType.FULL);
        concurrentTimesDTO.setProcessNonStrongRefs(event.getConcurrentProcessNonStrongReferencesDuration());
        concurrentTimesDTO.setResetRelocationSet(event.getConcurrentResetRelocationSetDuration());
        concurrentTimesDTO.setSelectRelocationSet(event.getConcurrentSelectRelocationSetDuration());
        concurrentTimesDTO.setRelocate(event.getConcurrentRelocateDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    // Builds a DTO for one generation of a ZGC cycle, setting a phase duration only when that
    // phase's timestamp is non-null, so phases absent from the cycle keep the DTO's default. The
    // caller supplies the timestamp, taken from the enclosing event rather than from the cycle.
    private void processZGCCycle(ZGCCycle cycle, GenerationType generation, DateTimeStamp timeStamp) {
        ZGCConcurrentTimesDTO concurrentTimesDTO = new ZGCConcurrentTimesDTO(generation);
        // The test is on the timestamp, not the duration, so a phase that is present with a zero
        // duration is still set.
        if (cycle.getConcurrentProcessNonStrongReferencesTimeStamp() != null) {
            concurrentTimesDTO.setProcessNonStrongRefs(cycle.getConcurrentProcessNonStrongReferencesDuration());
        }
        if (cycle.getConcurrentResetRelocationSetTimeStamp() != null) {
            concurrentTimesDTO.setResetRelocationSet(cycle.getConcurrentResetRelocationSetDuration());
        }
        if (cycle.getConcurrentSelectRelocationSetTimeStamp() != null) {
            concurrentTimesDTO.setSelectRelocationSet(cycle.getConcurrentSelectRelocationSetDuration());
        }
        if (cycle.getConcurrentRelocateTimeStamp() != null) {
            concurrentTimesDTO.setRelocate(cycle.getConcurrentRelocateDuration());
        }
        // The record is made even when no phase timestamp was present, giving a DTO with only the
        // generation set.
        aggregation().recordConcurrentTime(concurrentTimesDTO, timeStamp);
    }

    private void process(MajorZGCCycle event) {
        // A major cycle yields two records with the same timestamp, young first and then old, as
        // separate calls to the aggregation.
        processZGCCycle(event.getYoungCycle(),GenerationType.YOUNG, event.getDateTimeStamp());
        processZGCCycle(event.getOldCycle(),GenerationType.OLD, event.getDateTimeStamp());
    }

    private void process(MinorZGCCycle event) {
        // A minor cycle covers only the young generation, so a single record is made.
        processZGCCycle(event.getYoungCycle(),GenerationType.YOUNG, event.getDateTimeStamp());
    }

    private void process(ConcurrentPreClean event) {
        // The CMS phase handlers mirror the G1 ones, using CMSConcurrentTimesDTO with one phase
        // duration per record.
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        concurrentTimesDTO.setConcurrentPreClean(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(AbortablePreClean event) {
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        concurrentTimesDTO.setAbortablePreClean(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentMark event) {
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        concurrentTimesDTO.setConcurrentMark(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentReset event) {
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        concurrentTimesDTO.setConcurrentReset(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(ConcurrentSweep event) {
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        concurrentTimesDTO.setConcurrentSweep(event.getDuration());
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }

    private void process(CMSConcurrentEvent event) {
        CMSConcurrentTimesDTO concurrentTimesDTO = new CMSConcurrentTimesDTO();
        GarbageCollectionTypes type = event.getGarbageCollectionType();

        // The field is chosen from the event's collection type, and both ConcurrentMark and
        // Concurrent_Mark fill the mark duration. The same setter can therefore be reached both
        // here and through a specific CMS handler.
        switch (type) {
            case ConcurrentMark:
            case Concurrent_Mark:
                concurrentTimesDTO.setConcurrentMark(event.getDuration());
                break;
            case Concurrent_Preclean:
                concurrentTimesDTO.setConcurrentPreClean(event.getDuration());
                break;
            case Abortable_Preclean:
                concurrentTimesDTO.setAbortablePreClean(event.getDuration());
                break;
            case Concurrent_Sweep:
                concurrentTimesDTO.setConcurrentSweep(event.getDuration());
                break;
            case Concurrent_Reset:
                concurrentTimesDTO.setConcurrentReset(event.getDuration());
                break;
            // Any other collection type returns before recording, so such events leave no trace in
            // the aggregation.
            default:
                return;
        }
        // Reached only after a matching case has set exactly one field.
        aggregation().recordConcurrentTime(concurrentTimesDTO, event.getDateTimeStamp());
    }
}
