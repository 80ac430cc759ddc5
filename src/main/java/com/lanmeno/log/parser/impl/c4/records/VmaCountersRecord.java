/*
 * Holds the virtual memory area counters of a C4 log line as five int fields, named by the header
 * columns in their annotations. The header line and the data line are told apart by their two
 * markers. The nested Parser binds the shared single header and data parser to this class.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * The process's virtual memory areas: lines tagged "VMACOUNTERSH" carry the header and lines
 * tagged "VMACOUNTERS" the values.
 */
@C4_LogDataRecord(header_marker = "VMACOUNTERSH", data_marker = "VMACOUNTERS")
@C4_FieldsDescription(file = "c4/VmaCountersRecord")
public final class VmaCountersRecord extends C4_LogRecord {

	/**
	 * Each counter uses COUNT units, so its value is a plain number of areas and not a size.
	 */
	@C4_GCLogRecordField(header = "vmaCount", defaultUnits = LogUnits.COUNT)
	public int vmaCount;

	@C4_GCLogRecordField(header = "vmaStack", defaultUnits = LogUnits.COUNT)
	public int vmaStack;

	@C4_GCLogRecordField(header = "vmaHeap", defaultUnits = LogUnits.COUNT)
	public int vmaHeap;

	@C4_GCLogRecordField(header = "vmaOther", defaultUnits = LogUnits.COUNT)
	public int vmaOther;

	/**
	 * The system's limit of areas per process (vm.max_map_count).
	 */
	@C4_GCLogRecordField(header = "vmaMax", defaultUnits = LogUnits.COUNT)
	public int vmaMax;

	/**
	 * Passes only this record class to the generic parser; it has no logic of its own.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<VmaCountersRecord> {
		public Parser() {
			super(VmaCountersRecord.class);
		}
	}
}
