package com.lanmeno.log.model.api;

import com.lanmeno.log.model.spi.LogDataAggregator;
import com.lanmeno.log.model.spi.LogDataConverter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Records of one class, in log order. With an aggregator and a converter, iteration also yields
 * the aggregate of the converted values up to the current record.
 */
public class LogRecordsList<T extends LogRecord> extends ArrayList<T> {

    private static final LogRecordsList<?> EMPTY = new LogRecordsList<>(null, null);

    private final LogDataAggregator aggregator;
    private final LogDataConverter converter;

    public LogRecordsList(LogDataAggregator aggregator, LogDataConverter converter) {
        this.aggregator = aggregator;
        this.converter = converter;
    }

    /**
     * The shared empty list; it must not be added to.
     */
    @SuppressWarnings("unchecked")
    public static <T extends LogRecord> LogRecordsList<T> emptyList() {
        return (LogRecordsList<T>) EMPTY;
    }

    public boolean hasData() {
        return !isEmpty();
    }

    @Override
    public LogRecordsIterator<T> iterator() {
        final Iterator<T> it = super.iterator();
        return new LogRecordsIterator<T>() {
            private Double aggregatedValue;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                final T record = it.next();
                if (aggregator != null && converter != null) {
                    aggregatedValue = aggregator.aggregate(aggregatedValue, converter.getValue(record));
                }
                return record;
            }

            @Override
            public Double getAggregatedValue() {
                return aggregatedValue;
            }
        };
    }

    public interface LogRecordsIterator<T> extends Iterator<T> {

        /**
         * @return the aggregated value at the record last returned by next(), or null when the
         * list aggregates nothing
         */
        Double getAggregatedValue();
    }
}
