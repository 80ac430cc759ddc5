/*
 * Turns each line of an .xlog file into C4 records in two steps: parseLogLineImpl splits off the
 * leading seconds and the offset where the record text starts, and getLogRecordsImpl parses that
 * text as a data line and offers it to every record parser registered for its prefix. One
 * C4_ParserState, made in the constructor, is passed to every parser call, so all parsers of this
 * instance share it across lines.
 */
package com.lanmeno.log.parser.impl.c4.custom;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogLineParserProvider;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.spi.LogParserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of the ".xlog" files written from raw logs, whose lines are "<seconds>: [<record line>]",
 * by the record parsers registered for the lines' prefixes (those generated from the log type's
 * JSON description).
 */
public class C4_CustomLogLineParser extends LogParserImpl<C4_ParserState> {

    /**
     * Matches decimal seconds with a dot or comma, then ": ", only when a "[" follows. The
     * lookahead keeps the bracket out of the match, so m.end() points at it: for "12.5: [X]" group
     * 1 is "12.5" and the record text starts at index 6.
     */
    private static final Pattern UPTIME = Pattern.compile("^(\\d+[.,]\\d+): (?=\\[)");

    C4_CustomLogLineParser(final LogModel model) {
        super(model, new C4_ParserState());
    }

    @Override
    protected LogLineWithTime parseLogLineImpl(final CharSequence line) {
        final Matcher m = UPTIME.matcher(line);
        // A line without the prefix is still returned, wrapped with no time.
        return m.find() ? new LogLineWithTime(null, m.group(1), m.end(), line) : new LogLineWithTime(line);
    }

    @Override
    protected List<? extends LogRecord> getLogRecordsImpl(final String data) throws ParserException {
        final C4_LogParser.DataLine dataLine = C4_LogParser.DataLine.parse(data);
        // Null either when the text is not a data line or when no parser is registered for its
        // prefix; both give null below, meaning the line yielded no records.
        final Set<C4_LogLineParser> parsers = dataLine == null ? null : C4_LogLineParserProvider.getParsers(dataLine);
        if (parsers == null) {
            return null;
        }
        // A null result means that parser declined the line. DUMMY_RESULT counts as handled but
        // adds no record, so a handled line can return an empty list, which is not the same as
        // null.
        boolean processed = false;
        final List<LogRecord> records = new ArrayList<>();
        for (final C4_LogLineParser parser : parsers) {
            final C4_LogLineParser.DataLineParseResult result = parser.parseDataLine(state, dataLine);
            if (result != null) {
                processed = true;
                if (result != C4_LogLineParser.DataLineParseResult.DUMMY_RESULT) {
                    records.add(result.record);
                }
            }
        }
        return processed ? records : null;
    }
}
