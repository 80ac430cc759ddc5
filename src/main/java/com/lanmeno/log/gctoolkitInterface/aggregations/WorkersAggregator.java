/*
 * Records thread-usage figures from G1 young collections: the constructor binds the single
 * handler, which copies four worker counts into a WorkersDTO and records it under the collection
 * type and timestamp.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.WorkersDTO;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.g1gc.G1Young;

@Aggregates(value = EventSource.G1GC)
public class WorkersAggregator extends Aggregator<WorkersAggregation> {
    public WorkersAggregator(WorkersAggregation aggregation) {
        super(aggregation);
        register(G1Young.class, this::process);
    }

    /**
     * Only G1Young events reach here, and a fresh DTO is built for each event, so recorded entries
     * never share one object.
     */
    private void process(G1Young event) {
        WorkersDTO workersDTO = new WorkersDTO();

        workersDTO.setEvacuationWorkersUsed(event.getEvacuationWorkersUsed());
        workersDTO.setEvacuationWorkersAvailable(event.getEvacuationWorkersAvailable());
        workersDTO.setGcWorkers(event.getGcWorkers());
        workersDTO.setStringDeduppingWorkers(event.getStringDeduppingWorkers());
        aggregation().recordWorker(event.getGarbageCollectionType(), workersDTO, event.getDateTimeStamp());
    }
}
