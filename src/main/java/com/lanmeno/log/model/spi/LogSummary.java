package com.lanmeno.log.model.spi;

import com.lanmeno.log.model.api.LogRecord;

/**
 * Collects the summary of a log while it is parsed, record by record.
 */
public interface LogSummary {

    void processRecord(LogRecord record);
}
