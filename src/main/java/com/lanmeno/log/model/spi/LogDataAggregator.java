package com.lanmeno.log.model.spi;

/**
 * Folds the values of a series of records into one running value, record by record.
 */
public interface LogDataAggregator {

    /**
     * @param aggregated the value so far, null before the first record
     * @param value the value of the next record, null if it has none
     * @return the new running value
     */
    Double aggregate(Double aggregated, Double value);
}
