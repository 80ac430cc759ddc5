/*
 * Collects the per-phase timing detail of each G1 young pause into a G1PhaseTimesDTO and records
 * it in the shared G1PhaseTimesAggregation under the event's collection type and time stamp.
 * process first fills the constructor with fixed serial durations and the getDiff of each parallel
 * worker summary. It then walks the event's phase names to set seven more serial durations through
 * setters, so the DTO is complete only after both steps.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.G1PhaseTimesDTO;
import com.lanmeno.log.gctoolkitInterface.general.enums.EvacuationPhase;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.g1gc.G1Young;

@Aggregates(EventSource.G1GC)
public class G1PhaseTimesAggregator extends Aggregator<G1PhaseTimesAggregation> {
    public G1PhaseTimesAggregator(G1PhaseTimesAggregation aggregation) {
        super(aggregation);
        register(G1Young.class, this::process);
    }

    private void process(G1Young event) {
        // Each worker summary the log lacks is passed as 0 instead of being dereferenced. For
        // example, for a pause whose log has no Update RS line, parallelPhaseSummaryFor returns
        // null and that argument becomes 0, while summaries that are present pass their getDiff
        // value. The fifteen arguments are positional, so their order must follow the
        // constructor's parameter order.
        G1PhaseTimesDTO phaseTimesDTO = new G1PhaseTimesDTO(
                event.getCodeRootFixupDuration(),
                event.getCodeRootPurgeDuration(),
                event.getClearCTDuration(),
                event.getOtherPhaseDurations(),
                event.getParallelPhaseDurationTime(),
                event.getWorkersStart() != null ? event.getWorkersStart().getDiff() : 0,
                event.parallelPhaseSummaryFor("Ext Root Scanning") != null ? event.parallelPhaseSummaryFor("Ext Root Scanning").getDiff() : 0,
                event.parallelPhaseSummaryFor("Update RS") != null ? event.parallelPhaseSummaryFor("Update RS").getDiff() : 0,
                event.parallelPhaseSummaryFor("Scan RS") != null ? event.parallelPhaseSummaryFor("Scan RS").getDiff() : 0,
                event.parallelPhaseSummaryFor("Code Root Scanning") != null ? event.parallelPhaseSummaryFor("Code Root Scanning").getDiff() : 0,
                event.parallelPhaseSummaryFor("Object Copy") != null ? event.parallelPhaseSummaryFor("Object Copy").getDiff() : 0,
                event.parallelPhaseSummaryFor("Termination") != null ? event.parallelPhaseSummaryFor("Termination").getDiff() : 0,
                event.getWorkerOther() != null ? event.getWorkerOther().getDiff() : 0,
                event.getWorkerTotal() != null ? event.getWorkerTotal().getDiff() : 0,
                event.getWorkersEnd() != null ? event.getWorkersEnd().getDiff() : 0);

        // Names are compared with the enum's string form, so a phase name matching none of the
        // seven leaves the DTO unchanged. This includes the evacuation phases that
        // EvacuationPhaseAggregator handles. A matched name is looked up again by the same string,
        // giving the same duration as phaseDurationFor(phaseName).
        event.phaseNames().forEachRemaining(phaseName -> {
            if (phaseName.equals(EvacuationPhase.CHOOSE_CSET.get())) {
                phaseTimesDTO.setChooseCSetDuration(event.phaseDurationFor(EvacuationPhase.CHOOSE_CSET.get()));
            } else if (phaseName.equals(EvacuationPhase.REF_PROC.get())) {
                phaseTimesDTO.setRefProcDuration(event.phaseDurationFor(EvacuationPhase.REF_PROC.get()));
            } else if (phaseName.equals(EvacuationPhase.REF_ENQ.get())) {
                phaseTimesDTO.setRefEnqDuration(event.phaseDurationFor(EvacuationPhase.REF_ENQ.get()));
            } else if (phaseName.equals(EvacuationPhase.REDIRTY_CARDS.get())) {
                phaseTimesDTO.setRedirtyCardsDuration(event.phaseDurationFor(EvacuationPhase.REDIRTY_CARDS.get()));
            } else if (phaseName.equals(EvacuationPhase.HUMONGOUS_REGISTER.get())) {
                phaseTimesDTO.setHumongousRegisterDuration(event.phaseDurationFor(EvacuationPhase.HUMONGOUS_REGISTER.get()));
            } else if (phaseName.equals(EvacuationPhase.HUMONGOUS_RECLAIM.get())) {
                phaseTimesDTO.setHumongousReclaimDuration(event.phaseDurationFor(EvacuationPhase.HUMONGOUS_RECLAIM.get()));
            } else if (phaseName.equals(EvacuationPhase.FREE_CSET.get())) {
                phaseTimesDTO.setFreeCSetDuration(event.phaseDurationFor(EvacuationPhase.FREE_CSET.get()));
            }
        });
        aggregation().recordPhaseTimes(event.getGarbageCollectionType(), phaseTimesDTO, event.getDateTimeStamp());
    }

}
