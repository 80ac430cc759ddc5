package com.lanmeno.log.parser.impl.nmt;

import com.lanmeno.log.parser.impl.nmt.records.NMT_LogRecord;

import java.util.List;

/**
 * Makes a record of one type from the tokens of an NMT log line.
 */
public interface NMT_LogLineParser {

    /**
     * @return the record, or null if the tokens do not fit the record
     */
    NMT_LogRecord parseLine(List<String> tokens);
}
