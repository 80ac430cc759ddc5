/*
 * Turns each line starting with PROFMSG into a record holding that line's data text, with no
 * header line involved.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogLineField;
import com.lanmeno.log.parser.support.LogDataFieldsAccessor;

import java.util.Collection;
import java.util.List;

import org.openide.util.Lookup;

/**
 * A message of the ReadyNow profile handling, a line tagged "PROFMSG" whose text is the message,
 * e.g. "[PROFMSG Profile transfer over HTTP succeeded]".
 */
@C4_FieldsDescription(file = "c4/ProfMsgRecord")
public final class ProfMsgRecord extends C4_LogRecord {

	/**
	 * Filled by reflection through its name in parseDataLine, so a rename must change that string
	 * too.
	 */
	@LogLineField
	public String msgLogLine;

	public static final class Parser implements C4_LogLineParser {
		@Override
		public Collection<String> getPrefixes() {
			// The only prefix this parser answers to.
			return List.of("PROFMSG");
		}

		@Override
		public DataLineParseResult parseDataLine(final C4_ParserState state, final C4_LogParser.DataLine line) {
			// Builds a new record per line and reads nothing from the parser state.
			final ProfMsgRecord record = new ProfMsgRecord();
			LogDataFieldsAccessor.getInstance().setFieldValueFromString(record, getField(ProfMsgRecord.class, "msgLogLine"), line.data);
			return new DataLineParseResult(record);
		}

		/**
		 * Nothing to set up; the lookup is not used.
		 */
		@Override
		public void init(final Lookup lookup) {
		}
	}
}
