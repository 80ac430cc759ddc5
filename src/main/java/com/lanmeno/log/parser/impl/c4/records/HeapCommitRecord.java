/*
 * Maps HEAPCOMMIT data lines onto two megabyte fields by column name through the inherited
 * single-header parser. No field is calculated.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Java heap memory committed or returned: lines tagged "HEAPCOMMITH" carry the header and lines
 * tagged "HEAPCOMMIT" the values.
 */
@C4_LogDataRecord(header_marker = "HEAPCOMMITH", data_marker = "HEAPCOMMIT")
@C4_FieldsDescription(file = "c4/HeapCommitRecord")
public final class HeapCommitRecord extends C4_LogRecord {

	/**
	 * Held as int, so the column must hold whole megabytes within int range.
	 */
	@C4_GCLogRecordField(header = "commit_mb", defaultUnits = LogUnits.MEGABYTES)
	public int commit_mb;

	@C4_GCLogRecordField(header = "uncommit_mb", defaultUnits = LogUnits.MEGABYTES)
	public int uncommit_mb;

	/**
	 * All parsing is inherited; the constructor only binds the record class.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<HeapCommitRecord> {
		public Parser() {
			super(HeapCommitRecord.class);
		}
	}
}
