/*
 * Maps each DEOPTSTATS line onto one tier's deoptimization counts through the inherited
 * double-header parser. No field is calculated. Each reason has a pair of long fields, one for
 * entrant and one for non-entrant counts.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Deoptimizations of one compiler tier by reason: lines tagged "DEOPTSTATSH" carry the two header
 * lines, a reason over its "Entr" and "NonEntr" columns, and lines tagged "DEOPTSTATS" the counts
 * since the VM start.
 */
@C4_LogDataRecord(header_marker = "DEOPTSTATSH", data_marker = "DEOPTSTATS")
@C4_FieldsDescription(file = "c4/DeoptstatsRecord")
public final class DeoptstatsRecord extends C4_LogRecord {

	/**
	 * Names the tier that a line's counts belong to.
	 */
	@C4_GCLogRecordField(header = "Tier")
	public String tier;

	/**
	 * Key "reason#column": the reason title comes from the first header line, and Entr or NonEntr
	 * comes from the second. Field names are the reason plus _entr or _nonentr.
	 */
	@C4_GCLogRecordField(header = "null_check#Entr", defaultUnits = LogUnits.METHODS)
	public long null_check_entr;

	@C4_GCLogRecordField(header = "null_check#NonEntr", defaultUnits = LogUnits.METHODS)
	public long null_check_nonentr;

	@C4_GCLogRecordField(header = "range_check#Entr", defaultUnits = LogUnits.METHODS)
	public long range_check_entr;

	@C4_GCLogRecordField(header = "range_check#NonEntr", defaultUnits = LogUnits.METHODS)
	public long range_check_nonentr;

	@C4_GCLogRecordField(header = "div0_check#Entr", defaultUnits = LogUnits.METHODS)
	public long div0_check_entr;

	@C4_GCLogRecordField(header = "div0_check#NonEntr", defaultUnits = LogUnits.METHODS)
	public long div0_check_nonentr;

	@C4_GCLogRecordField(header = "unloaded#Entr", defaultUnits = LogUnits.METHODS)
	public long unloaded_entr;

	@C4_GCLogRecordField(header = "unloaded#NonEntr", defaultUnits = LogUnits.METHODS)
	public long unloaded_nonentr;

	@C4_GCLogRecordField(header = "uninitialized#Entr", defaultUnits = LogUnits.METHODS)
	public long uninitialized_entr;

	@C4_GCLogRecordField(header = "uninitialized#NonEntr", defaultUnits = LogUnits.METHODS)
	public long uninitialized_nonentr;

	@C4_GCLogRecordField(header = "unhandled#Entr", defaultUnits = LogUnits.METHODS)
	public long unhandled_entr;

	@C4_GCLogRecordField(header = "unhandled#NonEntr", defaultUnits = LogUnits.METHODS)
	public long unhandled_nonentr;

	/**
	 * All parsing is inherited. The constructor only passes this class to the base parser.
	 */
	public static final class Parser extends C4_DoubleHeaderDataParser<DeoptstatsRecord> {
		public Parser() {
			super(DeoptstatsRecord.class);
		}
	}
}
