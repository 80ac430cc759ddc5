/*
 * Turns raw C4 log text into timestamped lines and log records. Each raw line goes through
 * parseRawString, which guesses the decoration format line by line and locks it in once a line has
 * yielded records. Timestamps missing from a line are filled in from a JVM start time taken from
 * the first line that carries an absolute one. Record extraction splits a bracketed line into
 * prefix and body, tries the prefix parsers and then the content-matched ones, feeds the records
 * to the summary, and queues unhandled lines for replay. The format and parse function are static,
 * so create resets them.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.spi.C4_ContentMatchedLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineFormat;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.spi.LogParserImpl;
import com.lanmeno.log.utils.CommonUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class C4_LogParser extends LogParserImpl<C4_ParserState> {

	private final C4_LogHeader header = new C4_LogHeader();
	private final C4_Summary summary = new C4_Summary(getLookup());

	/**
	 * Static and shared by all instances; create resets both for each new log.
	 */
	private static C4_LogLineFormat lineFormat;
	private static Function<CharSequence, LogLineWithTime> parseFunction;


	private C4_LogParser(final C4_LogModel model) {
		super(model, new C4_ParserState());

		ic.add(header);
		ic.add(summary);

		ic.add(new C4_LogRecordFieldsProvider());

		// Rebuilds the shared parser registry with this parser's lookup.
		C4_LogLineParserProvider.init(getLookup());
	}

	static C4_LogParser create(final C4_LogModel model) {
		final C4_LogParser parser = new C4_LogParser(model);

		C4_ParseReplaySupport.init(parser);
		lineFormat = null;
		// Resetting here keeps a format confirmed for a previous log from being reused on this
		// one.
		parseFunction = C4_LogParser::parseRawStringGuessFormat;
		return parser;
	}


	public static LogLineWithTime parseRawString(final CharSequence line) {
		return parseFunction.apply(line);
	}

	public static LogLineWithTime parseRawStringKnownFormat(final CharSequence line) {
		// Installed only after confirmLineFormat has seen a non-null format.
		return lineFormat.parse(line);
	}

	public static LogLineWithTime parseRawStringGuessFormat(final CharSequence line) {
		if (line.length() == 0) return null;

		// The unified format is tried before the legacy one.
		if (lineFormat == null) {
			if ((lineFormat = C4_UnifiedGCLogLineFormat.guess(line)) == null) {
				if ((lineFormat = C4_LegacyGCLogLineFormat.guess(line)) == null) {
					// giving up
					// lineFormat should be null
					return null;
				}
			}
		}

		final LogLineWithTime res = lineFormat.parse(line);
		if (res == null) {
			// reset log format guess results
			lineFormat = null;

			// do not change parseFunction
			// keep guessing log format line-by-line
		}
		return res;
	}

	/**
	 * Called only after a line has produced records, so a format that merely parsed timestamps
	 * does not end the guessing.
	 */
	private static void confirmLineFormat() {
		if (lineFormat != null) {
			// Chosen line format was able to parse at least 1 line
			// Stop guessing and always use the known format
			parseFunction = C4_LogParser::parseRawStringKnownFormat;
		}
	}

	@Override
	protected LogLineWithTime parseLogLineImpl(final CharSequence line) {

		final LogLineWithTime logLineWithTime = parseRawString(line);

		if (logLineWithTime == null) {
			// A line without recognised decorations is still returned, wrapped without any
			// timestamps.
			return new LogLineWithTime(line);
		}

		final AbsoluteTimestamp abs = logLineWithTime.getAbsoluteTimestamp();
		final RelativeTimestamp rel = logLineWithTime.getRelativeTimestamp();

		if (abs == null && rel == null) {
			return logLineWithTime;
		}

		//----------------------------------------------------------------

		if (header.jvm_start_time == null && abs != null) {
			// Start time = absolute − relative, set only once. Example: abs 10:00:05.000 with rel
			// 5 s gives a start of 10:00:00.000.
			header.jvm_start_time = rel == null ? abs : abs.shift(-rel.getInUnits(LogUnits.NANOSECONDS), LogUnits.NANOSECONDS);

			final ZoneId timeZoneId = CommonUtils.guessTimeZone(header.jvm_start_time.toEpochTime(), header.jvm_start_time.toString());

			state.getLogTimeModel().processAbsoluteTimestamp(header.jvm_start_time);
			state.getLogTimeModel().setTimeZoneId(timeZoneId);
		}

		if (header.jvm_start_time != null) {
			if (abs == null) {
				// With the start at 10:00:00 and rel 2.5 s, the missing absolute time becomes
				// 10:00:02.500.
				logLineWithTime.setAbsoluteTimestamp(header.jvm_start_time.shift(rel.getInUnits(LogUnits.NANOSECONDS), LogUnits.NANOSECONDS));
			}

			if (rel == null) {
				// The missing relative time is abs − start, in nanoseconds. When both timestamps
				// are present, neither is changed.
				logLineWithTime.setRelativeTimestamp(RelativeTimestamp.of(AbsoluteTimestamp.delta(abs, header.jvm_start_time, TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS));
			}
		}

		return logLineWithTime;
	}

	@Override
	protected List<? extends LogRecord> getLogRecordsImpl(final String data) throws ParserException {
		final DataLine dataLine = DataLine.parse(data);

		List<LogRecord> records = null;

		// A null DataLine, meaning the line is not bracketed, yields null records and leaves the
		// format unconfirmed.
		if (dataLine != null && (records = parseLine(dataLine)) != null) {
			confirmLineFormat();
			records.forEach(summary::processRecord);
		}

		return records;
	}

	private List<LogRecord> parseLine(final DataLine dataLine) throws ParserException {
		final ArrayList<LogRecord> records = new ArrayList<>();

		// A DUMMY_RESULT still marks the line as handled, but it adds no record.
		boolean processed = false;

		final Set<C4_LogLineParser> parsers = C4_LogLineParserProvider.getParsers(dataLine);

		if (parsers != null) {
			// Every parser for the prefix gets the line, in HashSet order, so one line can yield
			// several records.
			for (final C4_LogLineParser parser : parsers) {
				final C4_LogLineParser.DataLineParseResult result = parser.parseDataLine(state, dataLine);

				if (result != null) {
					processed = true;
					if (result != C4_LogLineParser.DataLineParseResult.DUMMY_RESULT) {
						records.add(result.record);
					}
				}
			}
		}

		// Content parsers are tried only when no prefix parser accepted the line.
		if (!processed) {
			for (final C4_ContentMatchedLineParser parser : C4_LogLineParserProvider.getContentParsers()) {
				if (parser.matches(dataLine)) {
					final C4_LogLineParser.DataLineParseResult result = parser.parseDataLine(state, dataLine);

					if (result != null) {
						processed = true;
						if (result != C4_LogLineParser.DataLineParseResult.DUMMY_RESULT) {
							records.add(result.record);
						}
					}
				}
			}
		}

		if (processed) {
			return records;
		} else {
			// Only lines whose prefix has registered parsers are queued for replay; lines with
			// unknown prefixes just yield null.
			if (parsers != null) {
				// line was not parsed by any known parser; keep it for replay
				C4_ParseReplaySupport.push(state.getCurrentLineNumber(), state.getCurrentLine(), dataLine.prefix);
			}
			return null;
		}
	}

	@Override
	public void teardown() {
		C4_ParseReplaySupport.teardown();
		((C4_LogModel) model).setLogUID(calculateLogUID());
	}

	private String calculateLogUID() {
		final String hostName = header.machine_name;
		final Integer pid = header.current_process_id;
		final AbsoluteTimestamp jvm_start_time = header.jvm_start_time;
		// The UID is the hex hashCode of the concatenation ts + pid + hostName. A null pid or host
		// name becomes the text "null" through string concatenation.
		final String ts = jvm_start_time == null ? "null" : Long.toString(jvm_start_time.toEpochTime());

		return Integer.toHexString((ts + pid + hostName).hashCode());
	}

	//=======================================================================

	@SuppressWarnings("PublicInnerClass")
	public static final class DataLine {
		public final String prefix;
		public final String data;

		public DataLine(final String prefix, final String data) {
			this.prefix = prefix;
			this.data = data;
		}

		/**
		 * Expects "[prefix body]". The prefix runs up to the first space, and trailing spaces
		 * before ']' are dropped. Example: "[GCHH 1 2 ]" gives prefix "GCHH" and data "1 2". A
		 * line with no space yields null, and "[GCHH ]" gives empty data.
		 */
		public static DataLine parse(final String dataLine) {
			if (dataLine.startsWith("[") && dataLine.endsWith("]")) {
				final int start_idx = dataLine.indexOf(' ');
				int end_idx = dataLine.length() - 2;
				while (end_idx > start_idx && dataLine.charAt(end_idx) == ' ') end_idx--;

				return start_idx > 0 ? new DataLine(dataLine.substring(1, start_idx), dataLine.substring(start_idx + 1, end_idx + 1)) : null;
			}

			return null;
		}
	}
}
