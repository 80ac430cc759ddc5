/*
 * Extracts user, kernel and wall-clock CPU figures from G1, generational and CMS pause events, and
 * CPU and wall-clock time from CMS concurrent events, then records them in the aggregation keyed
 * by collection type and timestamp. Each event class is registered to the overload of
 * extractCpuTime that takes that class. Pause events without a CPU summary are skipped, and some
 * kinds go through recordCPUTimeIfNotExist so they do not overwrite a value already held for that
 * timestamp.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.CPUTimesDTO;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.GarbageCollectionTypes;
import com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent;
import com.microsoft.gctoolkit.event.generational.CMSConcurrentEvent;
import com.microsoft.gctoolkit.event.generational.CMSPauseEvent;
import com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent;

@Aggregates({EventSource.G1GC, EventSource.GENERATIONAL, EventSource.CMS_PREUNIFIED, EventSource.CMS_UNIFIED})
public class CPUTimesAggregator extends Aggregator<CPUTimesAggregation> {

    public CPUTimesAggregator(CPUTimesAggregation aggregation) {
        super(aggregation);
        register(G1GCPauseEvent.class, this::extractCpuTime);
        register(GenerationalGCPauseEvent.class, this::extractCpuTime);
        register(CMSPauseEvent.class, this::extractCpuTime);
        register(CMSConcurrentEvent.class, this::extractCpuTime);
    }

    private void extractCpuTime(G1GCPauseEvent event) {
        // A pause event lacking a CPU summary produces no record at all.
        if (event.getCpuSummary() == null) {
            return;
        }
        CPUTimesDTO cpuTimesDTO = new CPUTimesDTO(event.getCpuSummary().getUser(), event.getCpuSummary().getKernel(), event.getCpuSummary().getWallClock());
        aggregation().recordCPUTime(event.getGarbageCollectionType(), cpuTimesDTO, event.getDateTimeStamp());
    }

    private void extractCpuTime(GenerationalGCPauseEvent event) {
        if (event.getCpuSummary() == null) {
            return;
        }
        CPUTimesDTO cpuTimesDTO = new CPUTimesDTO(event.getCpuSummary().getUser(), event.getCpuSummary().getKernel(), event.getCpuSummary().getWallClock());
        // ParNew times are recorded only if none exist yet for the timestamp
        if (event.getGarbageCollectionType() == GarbageCollectionTypes.ParNew) {
            aggregation().recordCPUTimeIfNotExist(event.getGarbageCollectionType(), cpuTimesDTO, event.getDateTimeStamp());
        } else {
            aggregation().recordCPUTime(event.getGarbageCollectionType(), cpuTimesDTO, event.getDateTimeStamp());
        }
    }

    private void extractCpuTime(CMSPauseEvent event) {
        if (event.getCpuSummary() == null) {
            return;
        }
        CPUTimesDTO cpuTimesDTO = new CPUTimesDTO(event.getCpuSummary().getUser(), event.getCpuSummary().getKernel(), event.getCpuSummary().getWallClock());
        // Every CMS pause uses the if-not-exist path, whatever its collection type.
        aggregation().recordCPUTimeIfNotExist(event.getGarbageCollectionType(), cpuTimesDTO, event.getDateTimeStamp());
    }

    private void extractCpuTime(CMSConcurrentEvent event) {
        // This handler reads CPU and wall-clock time straight from the event instead of from a CPU
        // summary, so it uses the two-argument DTO constructor and has no skip case.
        CPUTimesDTO cpuTimesDTO = new CPUTimesDTO(event.getCpuTime(), event.getWallClockTime());
        aggregation().recordCPUTime(event.getGarbageCollectionType(), cpuTimesDTO, event.getDateTimeStamp());
    }
}
