package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

/**
 * One safepoint pause: lines tagged "SPSH" carry the header and lines tagged "SPS" the values,
 * e.g. "[SPS FindDeadlocks 1.250]".
 */
@C4_LogDataRecord(header_marker = "SPSH", data_marker = "SPS")
@C4_FieldsDescription(file = "c4/SafepointRecord")
public final class SafepointRecord extends C4_LogRecord {

	/**
	 * The VM operation run at the safepoint, e.g. "Deoptimize" or "GetAllStackTraces".
	 */
	@C4_GCLogRecordField(header = "op_name")
	public String op_name;

	@C4_GCLogRecordField(header = "op_ms", defaultUnits = LogUnits.MILLISECONDS)
	public double op_ms;

	/**
	 * The operation name in words followed by "Pause", e.g. "Get All Stack Traces Pause".
	 */
	@LogRecordCalculatedField(deps = "op_name")
	public String op_name_label;

	public static final class Parser extends C4_SingleHeaderDataParser<SafepointRecord> {
		public Parser() {
			super(SafepointRecord.class);
		}

		@Override
		protected void computeCalculatedFields(final SafepointRecord record) throws ParserException {
			// A blank goes before each capital that follows a lower-case letter.
			record.op_name_label = record.op_name.replaceAll("(?<=[a-z])(?=[A-Z])", " ") + " Pause";
		}
	}
}
