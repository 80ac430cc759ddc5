/*
 * Turns each G1 young pause into one EvacuationTimesDTO holding the pre-evacuate, evacuate,
 * post-evacuate and other phase durations. It hands that DTO to the shared
 * EvacuationPhaseAggregation with the event's collection type and time stamp. The constructor
 * registers the handler, so every G1Young event the toolkit dispatches reaches
 * extractEvacuationTime.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.EvacuationTimesDTO;
import com.lanmeno.log.gctoolkitInterface.general.enums.EvacuationPhase;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.g1gc.G1Young;

@Aggregates(EventSource.G1GC)
public class EvacuationPhaseAggregator extends Aggregator<EvacuationPhaseAggregation> {
    public EvacuationPhaseAggregator(EvacuationPhaseAggregation aggregation) {
        super(aggregation);
        register(G1Young.class, this::extractEvacuationTime);
    }

    /**
     * A fresh DTO is built per event, so phases absent from this pause's log stay at the DTO's
     * defaults.
     */
    private void extractEvacuationTime(G1Young event) {
        EvacuationTimesDTO evacuationTimesDTO = new EvacuationTimesDTO();
        event.phaseNames().forEachRemaining(phaseName -> {
            EvacuationPhase phase = EvacuationPhase.fromString(phaseName);
            double phaseDuration = event.phaseDurationFor(phaseName);
            // Only four phases are kept. Any other constant, such as CHOOSE_CSET, matches no case
            // and is dropped, and a name seen twice overwrites the earlier duration.
            switch (phase) {
                case PRE_EVACUATE_COLLECTION:
                    evacuationTimesDTO.setPreEvDuration(phaseDuration);
                    break;
                case EVACUATE_COLLECTION:
                    evacuationTimesDTO.setEvDuration(phaseDuration);
                    break;
                case POST_EVACUATE_COLLECTION:
                    evacuationTimesDTO.setPostEvDuration(phaseDuration);
                    break;
                case OTHER:
                    evacuationTimesDTO.setOtherDuration(phaseDuration);
                    break;
            }
        });
        aggregation().recordEvacuationTime(event.getGarbageCollectionType(), evacuationTimesDTO, event.getDateTimeStamp());
    }

}
