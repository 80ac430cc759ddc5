/*
 * Declares a profile information record of five annotated columns, read through a parser that only
 * passes in the record class.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * The ReadyNow profile the VM reads: lines tagged "PROFINFOH" carry the header and lines tagged
 * "PROFINFO" the values.
 */
@C4_LogDataRecord(header_marker = "PROFINFOH", data_marker = "PROFINFO")
@C4_FieldsDescription(file = "c4/ProfInfoRecord")
public final class ProfInfoRecord extends C4_LogRecord {

	/**
	 * Counted with LogUnits.COUNT, like chunkCount.
	 */
	@C4_GCLogRecordField(header = "Generation", defaultUnits = LogUnits.COUNT)
	public int generation;

	/**
	 * Text column, so no unit is given.
	 */
	@C4_GCLogRecordField(header = "Id")
	public String id;

	@C4_GCLogRecordField(header = "ByteSize", defaultUnits = LogUnits.BYTES)
	public long byteSize;

	/**
	 * Held as int, while byteSize is long.
	 */
	@C4_GCLogRecordField(header = "ChunkCount", defaultUnits = LogUnits.COUNT)
	public int chunkCount;

	/**
	 * Epoch time in milliseconds.
	 */
	@C4_GCLogRecordField(header = "LastUpdated")
	public long lastUpdated;

	/**
	 * Needs no calculated-field hook; every field comes straight from a column.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<ProfInfoRecord> {
		public Parser() {
			// Binds the base parser to this record class.
			super(ProfInfoRecord.class);
		}
	}
}
