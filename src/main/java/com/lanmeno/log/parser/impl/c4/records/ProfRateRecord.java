package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * A ReadyNow profile download: lines tagged "PROFRATEH" carry the header and lines tagged
 * "PROFRATE" the values.
 */
@C4_LogDataRecord(header_marker = "PROFRATEH", data_marker = "PROFRATE")
@C4_FieldsDescription(file = "c4/ProfRateRecord")
public final class ProfRateRecord extends C4_LogRecord {

	/**
	 * Compressed size in percent of the uncompressed profile.
	 */
	@C4_GCLogRecordField(header = "CompressionRate", defaultUnits = LogUnits.PERCENT)
	public double compressionRate;

	public static final class Parser extends C4_SingleHeaderDataParser<ProfRateRecord> {
		public Parser() {
			super(ProfRateRecord.class);
		}
	}
}
