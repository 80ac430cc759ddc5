package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Weak and soft reference counts of a collector: lines tagged "GCREFH" carry the header and lines
 * tagged "GCREF" the values, one line per collector type.
 */
@C4_LogDataRecord(header_marker = "GCREFH", data_marker = "GCREF")
@C4_FieldsDescription(file = "c4/GCRefRecord")
public final class GCRefRecord extends C4_LogRecord {

	/**
	 * "New" or "Old".
	 */
	@C4_GCLogRecordField(header = "type")
	public String type;

	@C4_GCLogRecordField(header = "weakRefTotalGets", defaultUnits = LogUnits.COUNT)
	public long weakRefTotalGets;

	@C4_GCLogRecordField(header = "weakRefTotalStrengthenedRefs", defaultUnits = LogUnits.COUNT)
	public long weakRefTotalStrengthenedRefs;

	public static final class Parser extends C4_SingleHeaderDataParser<GCRefRecord> {
		public Parser() {
			super(GCRefRecord.class);
		}
	}
}
