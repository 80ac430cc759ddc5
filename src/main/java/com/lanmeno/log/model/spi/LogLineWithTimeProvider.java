package com.lanmeno.log.model.spi;

import com.lanmeno.log.parser.api.LogLineWithTime;

/**
 * Reads the timestamps of a raw log line, for lines that gave no record.
 */
public interface LogLineWithTimeProvider {

    LogLineWithTime parse(CharSequence line);
}
