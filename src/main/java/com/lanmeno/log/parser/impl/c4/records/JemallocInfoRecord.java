/*
 * Declares a record of five allocator byte sizes, each read from the header column named in its
 * annotation, and a parser that needs only the record class.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * The statistics of the native memory allocator: lines tagged "JEMALLOCINFOH" carry the header
 * and lines tagged "JEMALLOCINFO" the sizes, in bytes.
 */
@C4_LogDataRecord(header_marker = "JEMALLOCINFOH", data_marker = "JEMALLOCINFO")
@C4_FieldsDescription(file = "c4/JemallocInfoRecord")
public final class JemallocInfoRecord extends C4_LogRecord {

	/**
	 * All five sizes are long, as byte counts can pass the int range.
	 */
	@C4_GCLogRecordField(header = "allocated", defaultUnits = LogUnits.BYTES)
	public long allocated;

	@C4_GCLogRecordField(header = "active", defaultUnits = LogUnits.BYTES)
	public long active;

	@C4_GCLogRecordField(header = "metadata", defaultUnits = LogUnits.BYTES)
	public long metadata;

	@C4_GCLogRecordField(header = "resident", defaultUnits = LogUnits.BYTES)
	public long resident;

	@C4_GCLogRecordField(header = "mapped", defaultUnits = LogUnits.BYTES)
	public long mapped;

	/**
	 * No calculated fields, so the base parser is used with nothing overridden.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<JemallocInfoRecord> {
		public Parser() {
			// The class given here must be this record's, matching the generic argument.
			super(JemallocInfoRecord.class);
		}
	}
}
