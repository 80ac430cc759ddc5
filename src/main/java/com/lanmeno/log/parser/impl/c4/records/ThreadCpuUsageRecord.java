package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * The CPU use of a thread or group of threads: lines tagged "THREADCPUUSAGEH" carry the header and
 * lines tagged "THREADCPUUSAGE" the values, one line per thread name.
 */
@C4_LogDataRecord(header_marker = "THREADCPUUSAGEH", data_marker = "THREADCPUUSAGE")
@C4_FieldsDescription(file = "c4/ThreadCpuUsageRecord")
public final class ThreadCpuUsageRecord extends C4_LogRecord {

	/**
	 * CPU used, in cores.
	 */
	@C4_GCLogRecordField(header = "cores", defaultUnits = LogUnits.CORES)
	public double cores;

	/**
	 * The last column; it may hold blanks.
	 */
	@C4_GCLogRecordField(header = "threadName")
	public String threadName;

	public static final class Parser extends C4_SingleHeaderDataParser<ThreadCpuUsageRecord> {
		public Parser() {
			super(ThreadCpuUsageRecord.class);
		}
	}
}
