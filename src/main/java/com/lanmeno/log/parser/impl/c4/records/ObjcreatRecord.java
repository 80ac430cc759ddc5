package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Object allocation per generation: lines tagged "OBJCREATH" carry the header and lines tagged
 * "OBJCREAT" the values, the kilobytes allocated since the VM start and the allocation rate.
 */
@C4_LogDataRecord(header_marker = "OBJCREATH", data_marker = "OBJCREAT")
@C4_FieldsDescription(file = "c4/ObjcreatRecord")
public final class ObjcreatRecord extends C4_LogRecord {

	@C4_GCLogRecordField(header = "newGen_kb", defaultUnits = LogUnits.KILOBYTES)
	public long newGen_kb;

	@C4_GCLogRecordField(header = "newGen_mbs", defaultUnits = LogUnits.RATE_MBPS)
	public double newGen_mbs;

	/**
	 * Promoted to the old generation.
	 */
	@C4_GCLogRecordField(header = "oldGen_kb", defaultUnits = LogUnits.KILOBYTES)
	public long oldGen_kb;

	@C4_GCLogRecordField(header = "oldGen_mbs", defaultUnits = LogUnits.RATE_MBPS)
	public double oldGen_mbs;

	@C4_GCLogRecordField(header = "permGen_kb", defaultUnits = LogUnits.KILOBYTES)
	public long permGen_kb;

	@C4_GCLogRecordField(header = "permGen_mbs", defaultUnits = LogUnits.RATE_MBPS)
	public double permGen_mbs;

	public static final class Parser extends C4_SingleHeaderDataParser<ObjcreatRecord> {
		public Parser() {
			super(ObjcreatRecord.class);
		}
	}
}
