package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Huge page statistics of the system: lines tagged "HUGEPAGESTATH" carry the header and lines
 * tagged "HUGEPAGESTAT" the values.
 */
@C4_LogDataRecord(header_marker = "HUGEPAGESTATH", data_marker = "HUGEPAGESTAT")
@C4_FieldsDescription(file = "c4/HugePageStatRecord")
public final class HugePageStatRecord extends C4_LogRecord {

	/**
	 * Allocations that stalled on memory compaction.
	 */
	@C4_GCLogRecordField(header = "compact_stall", defaultUnits = LogUnits.COUNT)
	public long compact_stall;

	public static final class Parser extends C4_SingleHeaderDataParser<HugePageStatRecord> {
		public Parser() {
			super(HugePageStatRecord.class);
		}
	}
}
