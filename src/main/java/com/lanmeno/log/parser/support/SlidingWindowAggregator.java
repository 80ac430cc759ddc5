package com.lanmeno.log.parser.support;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Computes a value of each new record from the records of the last window of time, e.g. a CPU
 * usage over the last 30 seconds, and hands it to the record updater. The window keeps the
 * fewest latest records that still span its duration, and at least the previous record, so a
 * window of 0 seconds compares each record with the one before it.
 */
public abstract class SlidingWindowAggregator<T extends LogRecord> {

    private final long windowDurationInMicros;
    private final BiConsumer<T, Double> recordUpdater;

    protected final Deque<T> recordsInWindow = new ArrayDeque<>();

    protected SlidingWindowAggregator(long windowDurationInSec, BiConsumer<T, Double> recordUpdater) {
        this.windowDurationInMicros = TimeUnit.SECONDS.toMicros(windowDurationInSec);
        this.recordUpdater = recordUpdater;
    }

    /**
     * @param first the oldest record of the window
     * @param second the newest record of the window
     */
    public abstract double getComputedValue(T first, T second);

    protected double getDeltaTimeInMicros(T first, T second) {
        final RelativeTimestamp start = first.getEventRawRelativeTimestamp();
        final RelativeTimestamp end = second.getEventRawRelativeTimestamp();
        return (start == null || end == null) ? 0 : RelativeTimestamp.delta(end, start, TimeUnit.MICROSECONDS);
    }

    /**
     * Adds the record to the window and, once the window holds two records, updates the record
     * with the value computed over the window.
     */
    public void process(T record) {
        recordsInWindow.addLast(record);
        while (recordsInWindow.size() > 2) {
            final T oldest = recordsInWindow.removeFirst();
            if (getDeltaTimeInMicros(recordsInWindow.getFirst(), record) < windowDurationInMicros) {
                recordsInWindow.addFirst(oldest);
                break;
            }
        }
        if (recordsInWindow.size() >= 2) {
            recordUpdater.accept(record, getComputedValue(recordsInWindow.getFirst(), record));
        }
    }
}
