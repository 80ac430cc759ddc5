/*
 * Maps GCNATIVEMEM data lines onto four long fields by column name through the inherited
 * single-header parser. Units are kilobytes and no field is calculated.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Native memory of the garbage collector: lines tagged "GCNATIVEMEMH" carry the header and lines
 * tagged "GCNATIVEMEM" the sizes, in kilobytes.
 */
@C4_LogDataRecord(header_marker = "GCNATIVEMEMH", data_marker = "GCNATIVEMEM")
@C4_FieldsDescription(file = "c4/GCNativeMemRecord")
public final class GCNativeMemRecord extends C4_LogRecord {

	/**
	 * The field names carry a _kb suffix that the columns lack; the header attribute, not the
	 * field name, picks the column.
	 */
	@C4_GCLogRecordField(header = "mapped", defaultUnits = LogUnits.KILOBYTES)
	public long mapped_kb;

	@C4_GCLogRecordField(header = "markStacks", defaultUnits = LogUnits.KILOBYTES)
	public long markStacks_kb;

	@C4_GCLogRecordField(header = "memoryManager", defaultUnits = LogUnits.KILOBYTES)
	public long memoryManager_kb;

	@C4_GCLogRecordField(header = "pageStats", defaultUnits = LogUnits.KILOBYTES)
	public long pageStats_kb;

	/**
	 * All parsing is inherited; the constructor only binds the record class.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<GCNativeMemRecord> {
		public Parser() {
			super(GCNativeMemRecord.class);
		}
	}
}
