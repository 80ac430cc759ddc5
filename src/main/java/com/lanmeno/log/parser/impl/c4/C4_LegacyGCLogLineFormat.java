package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lines whose bracketed data is preceded by an absolute time, an uptime in seconds, or both, each
 * followed by ": ", e.g. "2024-05-01T10:00:00.123+0000: 12.345: [GC ...]" or "12.345: [GC ...]".
 */
final class C4_LegacyGCLogLineFormat implements C4_LogLineFormat {

	private static final Pattern DECORATIONS = Pattern.compile(
			"^(?:(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+[+-]\\d{4}): )?(?:(\\d+[.,]\\d+): )?(?=\\[)");

	private C4_LegacyGCLogLineFormat() {
	}

	/**
	 * @return the format if the line has its decorations, or null
	 */
	static C4_LogLineFormat guess(final CharSequence line) {
		final C4_LegacyGCLogLineFormat format = new C4_LegacyGCLogLineFormat();
		return format.parse(line) == null ? null : format;
	}

	@Override
	public LogLineWithTime parse(final CharSequence line) {
		final Matcher m = DECORATIONS.matcher(line);
		if (!m.find() || m.end() == 0) {
			return null;
		}
		return new LogLineWithTime(m.group(1), m.group(2), m.end(), line);
	}
}
