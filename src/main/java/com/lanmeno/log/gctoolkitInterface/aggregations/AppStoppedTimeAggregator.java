/*
 * Turns each application-stopped-time event from G1 or JVM log sources into a DTO holding the
 * total stop duration and the time taken to stop threads. The DTO is recorded in the aggregation
 * under the event's timestamp, with the constructor's register call wiring the event type to
 * process.
 */
package com.lanmeno.log.gctoolkitInterface.aggregations;

import com.lanmeno.log.gctoolkitInterface.dtos.AppStoppedTimeDTO;
import com.microsoft.gctoolkit.aggregator.Aggregates;
import com.microsoft.gctoolkit.aggregator.Aggregator;
import com.microsoft.gctoolkit.aggregator.EventSource;
import com.microsoft.gctoolkit.event.jvm.ApplicationStoppedTime;

@Aggregates({EventSource.G1GC, EventSource.JVM})
public class AppStoppedTimeAggregator extends Aggregator<AppStoppedTimeAggregation> {

    public AppStoppedTimeAggregator(AppStoppedTimeAggregation aggregation) {
        super(aggregation);
        register(ApplicationStoppedTime.class, this::process);
    }

    private void process(ApplicationStoppedTime event) {
        AppStoppedTimeDTO appStoppedTimeDTO = new AppStoppedTimeDTO();
        appStoppedTimeDTO.setStoppedTime(event.getDuration());
        appStoppedTimeDTO.setStoppingTime(event.getTimeToStopThreads());
        aggregation().record(appStoppedTimeDTO, event.getDateTimeStamp());
    }
}
