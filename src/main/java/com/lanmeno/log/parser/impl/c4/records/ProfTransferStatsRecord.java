/*
 * Turns free-text profile transfer lines into records that carry a kind, a byte count and a
 * duration in seconds. The nested Parser first screens a data line cheaply with matches.
 * parseDataLine then tries the rate pattern before the uncompressed pattern, and a line that
 * passes the screen but fits neither regex yields DUMMY_RESULT. Uncompressed records get seconds
 * of -1 because that line carries no duration.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.spi.C4_ContentMatchedLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Lookup;

public final class ProfTransferStatsRecord extends LogRecord {

    public final Kind kind;

    public final long bytes;

    /**
     * Holds -1 for UNCOMPRESSED records, whose source line has no time.
     */
    public final double seconds;

    /**
     * RECEIVED and PROCESSED come from the verb in the rate line, and UNCOMPRESSED from the
     * uncompressed-profile-data line.
     */
    public static enum Kind {
        RECEIVED,
        PROCESSED,
        UNCOMPRESSED
    }

    private ProfTransferStatsRecord(Kind kind, long bytes, double seconds) {
        this.kind = kind;
        this.bytes = bytes;
        this.seconds = seconds;
    }

    public static final class Parser implements C4_ContentMatchedLineParser {

        /**
         * Group 1 is the byte count, group 2 the verb and group 3 the duration, so "were 2048
         * bytes received over 1.5 seconds." gives RECEIVED, 2048 and 1.5.
         */
        private static final Pattern RATE_PATTERN = Pattern.compile("were (\\d+) bytes (received|processed) over ([\\d.]+) seconds\\.");

        /**
         * Only the first byte count is captured; the received count and the compression rate must
         * be present but are discarded.
         */
        private static final Pattern UNCOMPRESSED_PATTERN = Pattern.compile("are (\\d+) bytes of uncompressed profile data to parse vs\\. \\d+ bytes received \\(compression rate [\\d.]+%\\)");

        @Override
        public boolean matches(C4_LogParser.DataLine dataLine) {
            String data = dataLine.data;
            // This check is looser than the regexes, so a line it accepts can still end as
            // DUMMY_RESULT in parseDataLine.
            return (data.startsWith("were ") && data.contains(" bytes ") && data.endsWith(" seconds."))
                || (data.startsWith("are ") && data.contains("uncompressed profile data"));
        }

        @Override
        public C4_LogLineParser.DataLineParseResult parseDataLine(C4_ParserState state, C4_LogParser.DataLine dataLine) {
            Matcher m;
            if ((m = RATE_PATTERN.matcher(dataLine.data)).matches()) {
                // A byte count too large for a long makes parseLong throw NumberFormatException.
                long bytes = Long.parseLong(m.group(1));
                // The regex allows only "received" or "processed" here, so anything that is not
                // "received" is PROCESSED.
                Kind kind = "received".equals(m.group(2)) ? Kind.RECEIVED : Kind.PROCESSED;
                double seconds = Double.parseDouble(m.group(3));
                return new C4_LogLineParser.DataLineParseResult(new ProfTransferStatsRecord(kind, bytes, seconds));
            } else if ((m = UNCOMPRESSED_PATTERN.matcher(dataLine.data)).matches()) {
                long bytes = Long.parseLong(m.group(1));
                return new C4_LogLineParser.DataLineParseResult(new ProfTransferStatsRecord(Kind.UNCOMPRESSED, bytes, -1));
            } else {
                return C4_LogLineParser.DataLineParseResult.DUMMY_RESULT;
            }
        }

        @Override
        public void init(Lookup l) {
        }
    }
}
