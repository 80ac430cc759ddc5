package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Statistics of the connection to the compile service: lines tagged "CNCSTATSH" carry the header
 * and lines tagged "CNCSTATS" the values.
 */
@C4_LogDataRecord(header_marker = "CNCSTATSH", data_marker = "CNCSTATS")
@C4_FieldsDescription(file = "c4/CNCStatsRecord")
public final class CNCStatsRecord extends C4_LogRecord {

	/**
	 * The id of this VM at the service, "-" when it has none yet.
	 */
	@C4_GCLogRecordField(header = "VmId")
	public String vmId;

	public static final class Parser extends C4_SingleHeaderDataParser<CNCStatsRecord> {
		public Parser() {
			super(CNCStatsRecord.class);
		}
	}
}
