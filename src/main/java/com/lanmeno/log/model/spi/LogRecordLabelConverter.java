package com.lanmeno.log.model.spi;

/**
 * Shows the values of a series as labels, e.g. reason codes as their names.
 */
public interface LogRecordLabelConverter {

    String convert(double value);

    String[] getLabels();
}
