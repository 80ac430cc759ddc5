package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;

import java.util.Collection;

import org.openide.util.Lookup;

/**
 * A parser of the C4 log lines whose bracketed text starts with one of its prefixes, e.g. "GCH"
 * and "GC" for the header and the data lines of GC cycles.
 */
public interface C4_LogLineParser {

    /**
     * The first words of the lines this parser reads.
     */
    Collection<String> getPrefixes();

    /**
     * @return the record of the line, {@link DataLineParseResult#DUMMY_RESULT} for a line read
     * without a record (e.g. a header), or null if the parser cannot read the line (yet)
     */
    DataLineParseResult parseDataLine(C4_ParserState state, C4_LogParser.DataLine line) throws ParserException;

    /**
     * Called once per log before its first line, with the lookup of the log's parser (null for
     * parsers registered from outside a parse).
     */
    void init(Lookup lookup);

    final class DataLineParseResult {

        /**
         * A line read without giving a record.
         */
        public static final DataLineParseResult DUMMY_RESULT = new DataLineParseResult(null);

        public final LogRecord record;

        public DataLineParseResult(LogRecord record) {
            this.record = record;
        }
    }
}
