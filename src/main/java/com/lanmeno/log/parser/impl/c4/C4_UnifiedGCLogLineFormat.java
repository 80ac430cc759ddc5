/*
 * Reads the bracketed decorations at the start of unified-style GC log lines as absolute and
 * relative timestamp text. guess scans the leading [..] groups up to the first space outside
 * brackets, classifies each group with Decorator.guess, and fixes the decorator sequence. parse
 * walks a line against that sequence; if the line no longer fits, it re-guesses from that line and
 * retries once. Millisecond and nanosecond values are converted, uptimes to seconds text and
 * wall-clock values to the shared UTC date format, whose single static instance serves both
 * guessing and formatting.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineFormat;
import com.lanmeno.log.parser.utils.TextUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final class C4_UnifiedGCLogLineFormat implements C4_LogLineFormat {
	/**
	 * Produces fixed 28-character text such as 2020-01-01T00:00:00.000+0000, which the TIME branch
	 * relies on.
	 */
	private static final SimpleDateFormat time_fmt = initTimeFormat();
	/**
	 * Not final: parse replaces the sequence when a line stops matching it.
	 */
	private       Decorator[]             decorators;

	private C4_UnifiedGCLogLineFormat(final Decorator[] decorators) {
		this.decorators = decorators;
	}

	private static SimpleDateFormat initTimeFormat() {
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt;
	}

	public static C4_UnifiedGCLogLineFormat guess(final CharSequence line) {
		if (line == null || line.length() == 0) return null;
		if (line.charAt(0) != '[') return null;

		int start = 0;

		final List<CharSequence> fields = new ArrayList<>();

		final StringBuilder sb = new StringBuilder();
		int  i             = 0;

		boolean in_decorator = false;

		for (; i < line.length(); i++) {
			final char c = line.charAt(i);

			// Spaces inside brackets belong to the field; the first space outside brackets ends
			// the decorations.
			if (!in_decorator && c == ' ') {
				break;
			}

			switch (c) {
				case '[':
					start = i + 1;
					sb.setLength(0);
					in_decorator = true;
					break;
				case ']':
					final int end = i;
					fields.add(line.subSequence(start, end));
					in_decorator = false;
					break;
				default:
					sb.append(c);
			}
		}

		// A line must have a space directly after its decorations; otherwise it is not this
		// format.
		if (i >= line.length() || line.charAt(i) != ' ') {
			// no space after the decorations
			// probably wrong line format
			return null;
		}

		// At least one bracket group is required, and one unclassifiable group rejects the whole
		// line.
		if (fields.isEmpty()) return null;

		final List<Decorator> decorators = new ArrayList<>();

		for (final CharSequence field : fields) {
			final Decorator decorator = Decorator.guess(TextUtils.trim(field));
			if (decorator == null) return null;

			decorators.add(decorator);
		}

		return new C4_UnifiedGCLogLineFormat(decorators.toArray(new Decorator[0]));
	}

	/**
	 * An out-of-range index or a malformed number raised while walking the line turns into a plain
	 * null result.
	 */
	private DecorationsParseResult parseDecorations(final CharSequence line) {
		try {
			return parseDecorationsExpectExceptions(line);
		} catch (final Exception e) {
			return null;
		}
	}

	private DecorationsParseResult parseDecorationsExpectExceptions(final CharSequence line) {
		int pos = 0;

		CharSequence absTime   = null;
		CharSequence relTime = null;

		for (final Decorator decorator : decorators) {
			// Each group must begin exactly at pos, so no spaces may sit between groups.
			if (line.charAt(pos) != '[') return null;

			switch (decorator) {
				case TIME:
					// Assumes the fixed 28-character timestamp; the extra two positions cover both
					// brackets.
					absTime = line.subSequence(pos + 1, pos + 29); // yyyy-MM-dd'T'HH:mm:ss.SSSZ
					pos += 30; // timestamp with both brackets
					break;
				case UPTIME_S: {
					final int numEnd;
					if ((numEnd = readNum(line, 's', pos + 1)) < 0) return null;
					relTime = line.subSequence(pos + 1, numEnd);

					if ((pos = skipPastCloseBracket(line, numEnd + 1)) < 0) return null;
					break;
				}
				case TIME_MS:
				case UPTIME_MS: {
					final int numEnd;
					if ((numEnd = readNum(line, 'm', pos + 1)) < 0) return null;

					// The conversion is skipped only once both timestamps are already set;
					// otherwise this value overwrites the matching one.
					if (relTime == null || absTime == null) {
						final CharSequence numText = line.subSequence(pos + 1, numEnd);
						// readNum accepts '.' and ',' in the number, but Long.parseLong does not,
						// so such a value ends in a null result.
						final long       num     = Long.parseLong((String) numText);


						if (decorator == Decorator.UPTIME_MS) {
							relTime = "" + RelativeTimestamp.of(num, TimeUnit.MILLISECONDS).getInUnits(LogUnits.SECONDS);
						} else {
							final StringBuffer sb = new StringBuffer();
							// Epoch milliseconds are formatted in UTC using the same pattern as
							// TIME.
							time_fmt.format(new Date(num), sb, new FieldPosition(0));
							absTime = sb.toString();
						}
					}

					if ((pos = skipPastCloseBracket(line, numEnd + 1)) < 0) return null;
					break;
				}
				case TIME_NS:
				case UPTIME_NS: {
					final int numEnd;
					if ((numEnd = readNum(line, 'n', pos + 1)) < 0) return null;

					if (relTime == null || absTime == null) {
						final CharSequence numText = line.subSequence(pos + 1, numEnd);
						final long       num     = Long.parseLong((String) numText);


						if (decorator == Decorator.UPTIME_NS) {
							relTime = "" + RelativeTimestamp.of(num, TimeUnit.NANOSECONDS).getInUnits(LogUnits.SECONDS);
						} else {
							final StringBuffer sb = new StringBuffer();
							// Nanoseconds are truncated to milliseconds before formatting.
							time_fmt.format(new Date(TimeUnit.MILLISECONDS.convert(num, TimeUnit.NANOSECONDS)), sb, new FieldPosition(0));
							absTime = sb.toString();
						}
					}

					if ((pos = skipPastCloseBracket(line, numEnd + 1)) < 0) return null;
					break;
				}
				default:
					// Other decorators carry no time; pos moves just past their closing bracket.
					if ((pos = skipPastCloseBracket(line, pos)) < 0) return null;

					if (pos >= line.length()) return null;

					break;
			}
		}

		// At least three characters must remain: the separating space and two more. For a line of
		// length 10, pos may be at most 7.
		if (pos >= line.length() - 2) return null;

		if (line.charAt(pos) != ' ') return null;

		// decorationsLength is the index of the space after the last group.
		return new DecorationsParseResult(
				absTime,
				relTime,
				pos
		);
	}

	private int skipPastCloseBracket(final CharSequence line, final int from) {
		final int i = TextUtils.indexOf(line, ']', from);
		// Returns -1 when no ']' follows.
		return i < 0 ? -1 : i + 1;
	}

	/**
	 * Returns the index of the suffix, or -1 if any character other than a digit, '.' or ',' comes
	 * first, or the line ends. Example: "123ms]" with 'm' gives 3.
	 */
	private int readNum(final CharSequence line, final char suffix, int pos) {
		for (; pos < line.length(); pos++) {
			final char c = line.charAt(pos);
			if (c == suffix) {
				return pos;
			} else if ((c < '0' || c > '9') && c != '.' && c != ',') {
				break;
			}
		}
		return -1;
	}

	//===============================================================================


	@Override
	public LogLineWithTime parse(final CharSequence line) {

		if (line == null || line.length() == 0 || line.charAt(0) != '[') {
			return null;
		}

		DecorationsParseResult dpr = parseDecorations(line);

		if (dpr == null) {
			// Re-guessing from the failing line replaces the decorators of this shared instance
			// for all later lines.
			final C4_UnifiedGCLogLineFormat f = guess(line);
			if (f == null) {
				return null;
			}
			this.decorators = f.decorators;

			dpr = parseDecorations(line);
		}

		return dpr == null ? null :
				new LogLineWithTime(dpr.absoluteTimestamp, dpr.relativeTimestamp, dpr.decorationsLength, line);
	}

	enum Decorator {
		TIME,
		UPTIME_S,
		TIME_MS,
		UPTIME_MS,
		TIME_NS,
		UPTIME_NS,
		OTHER
	    ;

		private static final NumberFormat intFormat = NumberFormat.getIntegerInstance();

		/**
		 * 365 days in milliseconds, with YEAR_NS the same in nanoseconds. Larger values count as
		 * epoch wall-clock time, smaller as uptime: 1500ms is UPTIME_MS, while 1600000000000ms is
		 * TIME_MS.
		 */
		private static final long YEAR_MS = 31536000_000L;
		private static final long YEAR_NS = 31536000_000_000_000L;

		private static Decorator guess(final CharSequence text) {
			final String field = text.toString();
			try {
				// SimpleDateFormat.parse(String) need only match the start of the field.
				time_fmt.parse(field);
				return TIME;
			} catch (final ParseException e) {
				// not an absolute timestamp
			}

			int i = 0;
			for (; i < field.length(); i++) {
				final char c = field.charAt(i);

				if (Character.isDigit(c) || c == '.' || c == ',') {
					continue;
				}

				break;
			}

			// A field that does not start with a number, such as a level or tag, is OTHER.
			if (i == 0) {
				return OTHER;
			}

			try {
				// The unit after the number picks the kind. A bare number is OTHER, and an unknown
				// unit returns null, which fails the whole guess.
				switch (field.substring(i)) {
					case "s":
						return UPTIME_S;
					case "ms": {
						// The integer parser reads the leading number and stops at the unit.
						final long val = intFormat.parse(field).longValue();


						return val > YEAR_MS ? TIME_MS : UPTIME_MS;
					}
					case "ns": {
						final long val = intFormat.parse(field).longValue();


						return val > YEAR_NS ? TIME_NS : UPTIME_NS;
					}
					case "":
						return OTHER;
					default:
						return null;
				}
			} catch (final ParseException e) {
				return null;
			}
		}

	}

	/**
	 * Holds the timestamp texts and the index where the decorations end.
	 */
	private static final class DecorationsParseResult {
		private final CharSequence absoluteTimestamp;
		private final CharSequence relativeTimestamp;
		private final int  decorationsLength;

		public DecorationsParseResult(
				final CharSequence absoluteTimestamp,
				final CharSequence relativeTimestamp,
				final int decorationsLength
		) {

			this.absoluteTimestamp = absoluteTimestamp;
			this.relativeTimestamp = relativeTimestamp;
			this.decorationsLength = decorationsLength;
		}
	}
}
