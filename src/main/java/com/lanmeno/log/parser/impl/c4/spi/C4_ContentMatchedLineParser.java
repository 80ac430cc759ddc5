package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;

import org.openide.util.Lookup;

/**
 * A parser chosen by what a data line contains. matches() acts as a filter and parseDataLine()
 * does the conversion, so a matched line can still produce no record.
 */
public interface C4_ContentMatchedLineParser {
    /**
     * Returns true if a data line is recognized by the parser.
     */
    boolean matches(C4_LogParser.DataLine dataLine);

    /**
     * Parses data line to a log record.
     */
    C4_LogLineParser.DataLineParseResult parseDataLine(C4_ParserState state, C4_LogParser.DataLine dataLine) throws ParserException;

    /**
     * Initializes parser.
     */
    void init(Lookup lookup);
}
