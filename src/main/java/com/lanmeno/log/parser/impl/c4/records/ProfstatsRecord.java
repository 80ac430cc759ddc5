package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

/**
 * Profiler statistics, written while a ReadyNow profile is recorded: lines tagged "PROFSTATSH"
 * carry the header and lines tagged "PROFSTATS" the counts of the entries the profile holds so
 * far.
 */
@C4_LogDataRecord(header_marker = "PROFSTATSH", data_marker = "PROFSTATS")
@C4_FieldsDescription(file = "c4/ProfstatsRecord")
public final class ProfstatsRecord extends C4_LogRecord {

	@C4_GCLogRecordField(header = "ClassLoaders", defaultUnits = LogUnits.COUNT)
	public long classLoaders;

	@C4_GCLogRecordField(header = "Classes", defaultUnits = LogUnits.COUNT)
	public long classes;

	@C4_GCLogRecordField(header = "Methods", defaultUnits = LogUnits.METHODS)
	public long methods;

	@C4_GCLogRecordField(header = "Compilations", defaultUnits = LogUnits.METHODS)
	public long compilations;

	@C4_GCLogRecordField(header = "UncommonTraps", defaultUnits = LogUnits.COUNT)
	public long uncommonTraps;

	public static final class Parser extends C4_SingleHeaderDataParser<ProfstatsRecord> {
		public Parser() {
			super(ProfstatsRecord.class);
		}
	}
}
