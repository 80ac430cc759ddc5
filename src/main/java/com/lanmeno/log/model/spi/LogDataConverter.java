package com.lanmeno.log.model.spi;

import com.lanmeno.log.model.api.LogRecord;

/**
 * Gives the value of a record that a series shows.
 */
public interface LogDataConverter {

    /**
     * @return the value, or null if the record has none
     */
    Double getValue(LogRecord record);
}
