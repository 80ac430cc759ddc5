/*
 * Turns each line starting with PROFERR into a record that keeps the line's data text, using a
 * line parser that works without any header line.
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
 * An error of the ReadyNow profile handling, a line tagged "PROFERR" whose text is the message,
 * e.g. "[PROFERR Profile transfer over HTTP failed: timeout]".
 */
@C4_FieldsDescription(file = "c4/ProfErrRecord")
public final class ProfErrRecord extends C4_LogRecord {

	/**
	 * Looked up by this name string in parseDataLine; renaming the field alone would break that
	 * lookup.
	 */
	@LogLineField
	public String errorLogLine;

	public static final class Parser implements C4_LogLineParser {
		@Override
		public Collection<String> getPrefixes() {
			// Claims just this one prefix.
			return List.of("PROFERR");
		}

		@Override
		public DataLineParseResult parseDataLine(final C4_ParserState state, final C4_LogParser.DataLine line) {
			final ProfErrRecord record = new ProfErrRecord();
			// Stores line.data as text through the shared field accessor rather than by direct
			// assignment.
			LogDataFieldsAccessor.getInstance().setFieldValueFromString(record, getField(ProfErrRecord.class, "errorLogLine"), line.data);
			return new DataLineParseResult(record);
		}

		/**
		 * The lookup is ignored; there is nothing to set up.
		 */
		@Override
		public void init(final Lookup lookup) {
		}
	}
}
