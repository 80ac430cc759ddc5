package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the lines of known prefixes that no parser could read when they came, typically data
 * lines written before their header, and reads them again once the whole log is read, with the
 * headers known by then. Lines still unread are reported and dropped.
 */
final class C4_ParseReplaySupport {

	private static C4_LogParser parser;
	private static final List<PendingLine> pendingLines = new ArrayList<>();
	private static boolean replaying;

	private C4_ParseReplaySupport() {
	}

	static void init(final C4_LogParser logParser) {
		parser = logParser;
		pendingLines.clear();
		replaying = false;
	}

	static void push(final int lineNumber, final String line, final String prefix) {
		if (!replaying) {
			pendingLines.add(new PendingLine(lineNumber, line, prefix));
		}
	}

	static void teardown() {
		replaying = true;
		final Set<String> unread = new TreeSet<>();
		for (final PendingLine pending : pendingLines) {
			final int lineNumber = pending.lineNumber;
			try {
				final LogLineWithTime logLineWithTime = parser.parseLogLineImpl(pending.line);
				final List<? extends LogRecord> records = parser.getLogRecordsImpl(logLineWithTime.getData());
				if (records != null) {
					parser.addRecords(records, lineNumber, logLineWithTime.getRelativeTimestamp());
					continue;
				}
			} catch (final ParserException ex) {
				Logger.getLogger(C4_ParseReplaySupport.class.getName()).log(Level.WARNING, "Line " + lineNumber + ": " + ex.getMessage());
			}
			unread.add(pending.prefix);
		}
		if (!unread.isEmpty()) {
			Logger.getLogger(C4_ParseReplaySupport.class.getName()).log(Level.WARNING, "Lines with prefixes {0} could not be read: no header came for them", unread);
		}
		pendingLines.clear();
		parser = null;
	}

	private static final class PendingLine {
		private final int lineNumber;
		private final String line;
		private final String prefix;

		private PendingLine(final int lineNumber, final String line, final String prefix) {
			this.lineNumber = lineNumber;
			this.line = line;
			this.prefix = prefix;
		}
	}
}
