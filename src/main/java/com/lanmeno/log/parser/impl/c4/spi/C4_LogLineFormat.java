package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.parser.api.LogLineWithTime;

/**
 * The decorations C4 log lines carry before their bracketed data.
 */
public interface C4_LogLineFormat {

    /**
     * @return the line with its timestamps, or null if the line is not of this format
     */
    LogLineWithTime parse(CharSequence line);
}
