/*
 * Records heap, generation and metaspace occupancy for pause and cycle events from G1,
 * generational, CMS and ZGC logs into the shared HeapAndMetaspaceAggregation. Each registered
 * event class is bound to the extractMemoryUses overload that takes it. Every handler builds a
 * fresh MemoryUsesDTO, copies only the pools the event reports, and records it with the event's
 * collection type and time stamp, so fields for missing pools stay at the DTO's defaults. ParNew
 * and CMS pauses go through recordMemoryUseIfNotExist and all other events through
 * recordMemoryUse, and a major ZGC cycle yields two records, one per cycle part.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.MemoryUsesDTO;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.GarbageCollectionTypes;
import com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent;
import com.microsoft.gctoolkit.event.generational.CMSPauseEvent;
import com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent;
import com.microsoft.gctoolkit.event.zgc.FullZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MajorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MinorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCMetaspaceSummary;
import com.microsoft.gctoolkit.event.zgc.ZGCReclaimSummary;
import com.microsoft.gctoolkit.time.DateTimeStamp;

@Aggregates({EventSource.G1GC, EventSource.GENERATIONAL, EventSource.ZGC, EventSource.CMS_PREUNIFIED, EventSource.CMS_UNIFIED})
public class HeapAndMetaspaceAggregator extends Aggregator<HeapAndMetaspaceAggregation> {
    public HeapAndMetaspaceAggregator(HeapAndMetaspaceAggregation aggregation) {
        super(aggregation);
        // Each method reference resolves to the most specific extractMemoryUses overload that
        // accepts the registered class, so each of these six event types reaches its own handler
        // below.
        register(GenerationalGCPauseEvent.class, this::extractMemoryUses);
        register(G1GCPauseEvent.class, this::extractMemoryUses);
        register(FullZGCCycle.class, this::extractMemoryUses);
        register(MajorZGCCycle.class, this::extractMemoryUses);
        register(MinorZGCCycle.class, this::extractMemoryUses);
        register(CMSPauseEvent.class, this::extractMemoryUses);
    }

    // Generational pauses report young and tenured pools, which land in the eden and old fields.
    // Metaspace is split into total, class and non-class parts, each with use and capacity before
    // and after.
    private void extractMemoryUses(GenerationalGCPauseEvent event) {
        MemoryUsesDTO memoryUseDTO = new MemoryUsesDTO();

        if (event.getHeap() != null) {
            memoryUseDTO.setHeapBefore(event.getHeap().getOccupancyBeforeCollection());
            memoryUseDTO.setHeapAfter(event.getHeap().getOccupancyAfterCollection());
            memoryUseDTO.setHeapTargetBefore(event.getHeap().getSizeBeforeCollection());
        }
        if (event.getYoung() != null) {
            memoryUseDTO.setEdenBefore(event.getYoung().getOccupancyBeforeCollection());
            memoryUseDTO.setEdenAfter(event.getYoung().getOccupancyAfterCollection());
            memoryUseDTO.setEdenTargetBefore(event.getYoung().getSizeBeforeCollection());
        }
        if (event.getTenured() != null) {
            memoryUseDTO.setOldBefore(event.getTenured().getOccupancyBeforeCollection());
            memoryUseDTO.setOldAfter(event.getTenured().getOccupancyAfterCollection());
            memoryUseDTO.setOldTarget(event.getTenured().getSizeBeforeCollection());

        }
        if (event.getPermOrMetaspace() != null) {
            memoryUseDTO.setMetaspaceTotalCapacityBefore(event.getPermOrMetaspace().getSizeBeforeCollection());
            memoryUseDTO.setMetaspaceTotalUseBefore(event.getPermOrMetaspace().getOccupancyBeforeCollection());

            memoryUseDTO.setMetaspaceTotalCapacityAfter(event.getPermOrMetaspace().getSizeAfterCollection());
            memoryUseDTO.setMetaspaceTotalUseAfter(event.getPermOrMetaspace().getOccupancyAfterCollection());
        }
        if (event.getClassspace() != null) {
            memoryUseDTO.setMetaspaceClassCapacityBefore(event.getClassspace().getSizeBeforeCollection());
            memoryUseDTO.setMetaspaceClassUseBefore(event.getClassspace().getOccupancyBeforeCollection());

            memoryUseDTO.setMetaspaceClassCapacityAfter(event.getClassspace().getSizeAfterCollection());
            memoryUseDTO.setMetaspaceClassUseAfter(event.getClassspace().getOccupancyAfterCollection());
        }
        if (event.getNonClassspace() != null) {
            memoryUseDTO.setMetaspaceNonClassCapacityBefore(event.getNonClassspace().getSizeBeforeCollection());
            memoryUseDTO.setMetaspaceNonClassUseBefore(event.getNonClassspace().getOccupancyBeforeCollection());

            memoryUseDTO.setMetaspaceNonClassCapacityAfter(event.getNonClassspace().getSizeAfterCollection());
            memoryUseDTO.setMetaspaceNonClassUseAfter(event.getNonClassspace().getOccupancyAfterCollection());
        }

        // ParNew pauses, unlike other generational types, go through recordMemoryUseIfNotExist;
        // the CMS handler below does the same for every CMS pause.
        if (event.getGarbageCollectionType() == GarbageCollectionTypes.ParNew) {
            aggregation().recordMemoryUseIfNotExist(event.getGarbageCollectionType(), memoryUseDTO, event.getDateTimeStamp());
        } else {
            aggregation().recordMemoryUse(event.getGarbageCollectionType(), memoryUseDTO, event.getDateTimeStamp());
        }
    }

    private void extractMemoryUses(G1GCPauseEvent event) {
        MemoryUsesDTO memoryUseDTO = new MemoryUsesDTO();

        if (event.getHeap() != null) {
            memoryUseDTO.setHeapBefore(event.getHeap().getOccupancyBeforeCollection());
            memoryUseDTO.setHeapAfter(event.getHeap().getOccupancyAfterCollection());
            memoryUseDTO.setHeapTargetBefore(event.getHeap().getSizeBeforeCollection());
            memoryUseDTO.setHeapTargetAfter(event.getHeap().getSizeAfterCollection());
        }
        // Region summaries take priority: when the log has an eden region line, its before, after
        // and assigned values fill the eden fields and the eden pool is ignored. Only without that
        // line does the pool fill them, also adding the target after, so with a summary the eden
        // target after stays at its default.
        if (event.getEdenRegionSummary() != null) {
            memoryUseDTO.setEdenBefore(event.getEdenRegionSummary().getBefore());
            memoryUseDTO.setEdenAfter(event.getEdenRegionSummary().getAfter());
            memoryUseDTO.setEdenTargetBefore(event.getEdenRegionSummary().getAssigned());
        } else if (event.getEden() != null) {
            memoryUseDTO.setEdenBefore(event.getEden().getOccupancyBeforeCollection());
            memoryUseDTO.setEdenAfter(event.getEden().getOccupancyAfterCollection());
            memoryUseDTO.setEdenTargetBefore(event.getEden().getSizeBeforeCollection());

            memoryUseDTO.setEdenTargetAfter(event.getEden().getSizeAfterCollection());
        }
        // Old and humongous values come only from region summaries and have no pool fallback.
        if (event.getOldRegionSummary() != null) {
            memoryUseDTO.setOldBefore(event.getOldRegionSummary().getBefore());
            memoryUseDTO.setOldAfter(event.getOldRegionSummary().getAfter());
            memoryUseDTO.setOldTarget(event.getOldRegionSummary().getAssigned());
        }
        if (event.getSurvivorRegionSummary() != null) {
            memoryUseDTO.setSurvivalBefore(event.getSurvivorRegionSummary().getBefore());
            memoryUseDTO.setSurvivalAfter(event.getSurvivorRegionSummary().getAfter());
            memoryUseDTO.setSurvivalTarget(event.getSurvivorRegionSummary().getAssigned());
        } else if (event.getSurvivor() != null) {
            memoryUseDTO.setSurvivalBefore(event.getSurvivor().getOccupancyBeforeCollection());
            memoryUseDTO.setSurvivalAfter(event.getSurvivor().getOccupancyAfterCollection());
            memoryUseDTO.setSurvivalTarget(event.getSurvivor().getSize());
        }
        if (event.getHumongousRegionSummary() != null) {
            memoryUseDTO.setHumongousBefore(event.getHumongousRegionSummary().getBefore());
            memoryUseDTO.setHumongousAfter(event.getHumongousRegionSummary().getAfter());
            memoryUseDTO.setHumongousTarget(event.getHumongousRegionSummary().getAssigned());
        }
        // G1 metaspace is recorded only as totals; class and non-class parts are not read here.
        if (event.getPermOrMetaspace() != null) {
            memoryUseDTO.setMetaspaceTotalUseBefore(event.getPermOrMetaspace().getOccupancyBeforeCollection());
            memoryUseDTO.setMetaspaceTotalUseAfter(event.getPermOrMetaspace().getOccupancyAfterCollection());

            memoryUseDTO.setMetaspaceTotalCapacityBefore(event.getPermOrMetaspace().getSizeBeforeCollection());
            memoryUseDTO.setMetaspaceTotalCapacityAfter(event.getPermOrMetaspace().getSizeAfterCollection());
        }

        aggregation().recordMemoryUse(event.getGarbageCollectionType(), memoryUseDTO, event.getDateTimeStamp());
    }

    private void extractMemoryUses(FullZGCCycle event) {
        MemoryUsesDTO memoryUsesDTO = new MemoryUsesDTO();
        // The reclaim summary's start and end fill heap before and after; no generation or target
        // fields are set for ZGC.
        ZGCReclaimSummary reclaimSummary = event.getReclaimSummary();
        if (reclaimSummary != null) {
            memoryUsesDTO.setHeapBefore(reclaimSummary.getReclaimStart());
            memoryUsesDTO.setHeapAfter(reclaimSummary.getReclaimEnd());
        }
        ZGCMetaspaceSummary metaspaceSummary = event.getMetaspaceSummary();
        // Metaspace values are spread across three fields: used becomes total use after, committed
        // becomes capacity before, and reserved becomes capacity after. Total use before stays at
        // its default.
        if (metaspaceSummary != null) {
            memoryUsesDTO.setMetaspaceTotalUseAfter(metaspaceSummary.getUsed());
            memoryUsesDTO.setMetaspaceTotalCapacityBefore(metaspaceSummary.getCommitted());
            memoryUsesDTO.setMetaspaceTotalCapacityAfter(metaspaceSummary.getReserved());
        }
        aggregation().recordMemoryUse(event.getGarbageCollectionType(), memoryUsesDTO, event.getDateTimeStamp());
    }

    // Does for one part of a ZGC cycle what the FullZGCCycle handler does for a whole cycle, but
    // takes the collection type and time stamp from the caller so the part is recorded under its
    // enclosing event's identity. The cycle is dereferenced unconditionally, so it must be
    // non-null.
    private void processZGCCycle(ZGCCycle cycle, GarbageCollectionTypes gc, DateTimeStamp timeStamp) {
        MemoryUsesDTO memoryUsesDTO = new MemoryUsesDTO();
        ZGCReclaimSummary reclaimSummary = cycle.getReclaimSummary();
        if (reclaimSummary != null) {
            memoryUsesDTO.setHeapBefore(reclaimSummary.getReclaimStart());
            memoryUsesDTO.setHeapAfter(reclaimSummary.getReclaimEnd());
        }
        ZGCMetaspaceSummary metaspaceSummary = cycle.getMetaspaceSummary();
        if (metaspaceSummary != null) {
            memoryUsesDTO.setMetaspaceTotalUseAfter(metaspaceSummary.getUsed());
            memoryUsesDTO.setMetaspaceTotalCapacityBefore(metaspaceSummary.getCommitted());
            memoryUsesDTO.setMetaspaceTotalCapacityAfter(metaspaceSummary.getReserved());
        }
        aggregation().recordMemoryUse(gc, memoryUsesDTO, timeStamp);
    }

    // Records the young part, then the old part, both under the major event's type and time stamp.
    // One major cycle therefore adds two entries with identical keys, in the order of these calls.
    private void extractMemoryUses(MajorZGCCycle event) {
        processZGCCycle(event.getYoungCycle(), event.getGarbageCollectionType(), event.getDateTimeStamp());
        processZGCCycle(event.getOldCycle(), event.getGarbageCollectionType(), event.getDateTimeStamp());
    }

    // Only the young part is read, so a minor cycle adds a single entry.
    private void extractMemoryUses(MinorZGCCycle event) {
        processZGCCycle(event.getYoungCycle(), event.getGarbageCollectionType(), event.getDateTimeStamp());
    }

    private void extractMemoryUses(CMSPauseEvent event) {
        MemoryUsesDTO memoryUsesDTO = new MemoryUsesDTO();

        // CMS pauses copy both before and after sizes for heap, young and tenured, unlike the
        // generational handler, but read no metaspace.
        if (event.getHeap() != null) {
            memoryUsesDTO.setHeapBefore(event.getHeap().getOccupancyBeforeCollection());
            memoryUsesDTO.setHeapTargetBefore(event.getHeap().getSizeBeforeCollection());
            memoryUsesDTO.setHeapAfter(event.getHeap().getOccupancyAfterCollection());

            memoryUsesDTO.setHeapTargetAfter(event.getHeap().getSizeAfterCollection());
        }
        if (event.getYoung() != null) {
            memoryUsesDTO.setEdenBefore(event.getYoung().getOccupancyBeforeCollection());
            memoryUsesDTO.setEdenTargetBefore(event.getYoung().getSizeBeforeCollection());

            memoryUsesDTO.setEdenAfter(event.getYoung().getOccupancyAfterCollection());
            memoryUsesDTO.setEdenTargetAfter(event.getYoung().getSizeAfterCollection());
        }
        if (event.getTenured() != null) {
            memoryUsesDTO.setOldBefore(event.getTenured().getOccupancyBeforeCollection());
            memoryUsesDTO.setOldTarget(event.getTenured().getSizeBeforeCollection());

            memoryUsesDTO.setOldAfter(event.getTenured().getOccupancyAfterCollection());
            memoryUsesDTO.setOldTargetAfter(event.getTenured().getSizeAfterCollection());
        }

        // Every CMS pause, whatever its collection type, goes through recordMemoryUseIfNotExist.
        aggregation().recordMemoryUseIfNotExist(event.getGarbageCollectionType(), memoryUsesDTO, event.getDateTimeStamp());
    }


}
