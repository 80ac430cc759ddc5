/*
 * Maps HMP data lines onto three long fields by column name through the inherited single-header
 * parser. Two are sizes in megabytes and one is a call count. No field is calculated.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Physical memory mapping of the heap manager: lines tagged "HMPH" carry the header and lines
 * tagged "HMP" the values.
 */
@C4_LogDataRecord(header_marker = "HMPH", data_marker = "HMP")
@C4_FieldsDescription(file = "c4/HeapManagementPStatsRecord")
public final class HeapManagementPStatsRecord extends C4_LogRecord {

	/**
	 * Field and column names match here, and sizes are in megabytes, not the kilobytes used by
	 * GCNativeMemRecord.
	 */
	@C4_GCLogRecordField(header = "mapped", defaultUnits = LogUnits.MEGABYTES)
	public long mapped;

	@C4_GCLogRecordField(header = "unmapped", defaultUnits = LogUnits.MEGABYTES)
	public long unmapped;

	/**
	 * Mapping calls.
	 */
	@C4_GCLogRecordField(header = "maps", defaultUnits = LogUnits.COUNT)
	public long maps;

	/**
	 * All parsing is inherited; the constructor only binds the record class.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<HeapManagementPStatsRecord> {
		public Parser() {
			super(HeapManagementPStatsRecord.class);
		}
	}
}
