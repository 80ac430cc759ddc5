/*
 * Collects the per-phase durations of each G1 full collection into one DTO and records it under
 * the event's collection type and timestamp.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.CompactionTimesDTO;
import com.lanmeno.log.gctoolkitInterface.general.enums.CompactionPhase;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.g1gc.G1FullGC;

@Aggregates({EventSource.G1GC})
public class CompactionTimesAggregator extends Aggregator<CompactionTimesAggregation> {

    public CompactionTimesAggregator(CompactionTimesAggregation aggregation) {
        super(aggregation);
        register(G1FullGC.class, this::extractCompactionTimes);
    }

    private void extractCompactionTimes(G1FullGC event) {
        CompactionTimesDTO compactionTimeDTO = new CompactionTimesDTO();
        // Each internal phase name is mapped through CompactionPhase.fromString, and a matched
        // phase sets its duration. A full GC that reports only mark and compact phases therefore
        // leaves the other two fields at their defaults.
        event.internalPhases().forEach(phaseName -> {
            CompactionPhase phase = CompactionPhase.fromString(phaseName);
            double phaseDuration = event.internalPhaseDuration(phaseName);
            switch (phase) {
                case MARK_LIVE_OBJECTS:
                    compactionTimeDTO.setMarkLiveObjectsDuration(phaseDuration);
                    break;
                case PREP_FOR_COMPACT:
                    compactionTimeDTO.setPrepareForCompactionDuration(phaseDuration);
                    break;
                case AdJUST_POINTERS:
                    compactionTimeDTO.setAdjustPointersDuration(phaseDuration);
                    break;
                case COMPACT_HEAP:
                    compactionTimeDTO.setCompactHeapDuration(phaseDuration);
                    break;
                // Phases mapping to any other constant are ignored; the DTO is still recorded once
                // per full GC even if no phase matched.
                default:
                    break;

            }
        });

        aggregation().recordCompactionTime(event.getGarbageCollectionType(), compactionTimeDTO, event.getDateTimeStamp());
    }
}
