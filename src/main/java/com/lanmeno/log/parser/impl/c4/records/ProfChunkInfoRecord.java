package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import java.util.concurrent.TimeUnit;

/**
 * A chunk of a ReadyNow profile, read (incoming) or written (outgoing): lines tagged
 * "PROFCHUNKINFOH" carry the header and lines tagged "PROFCHUNKINFO" the values. The profile
 * name is the last column.
 */
@C4_LogDataRecord(header_marker = "PROFCHUNKINFOH", data_marker = "PROFCHUNKINFO")
@C4_FieldsDescription(file = "c4/ProfChunkInfoRecord")
public final class ProfChunkInfoRecord extends C4_LogRecord {

	@C4_GCLogRecordField(header = "Incoming")
	public boolean incoming;

	/**
	 * -1 for a line that is not a chunk of the profile.
	 */
	@C4_GCLogRecordField(header = "SeqNumber", defaultUnits = LogUnits.COUNT)
	public int seqNumber;

	@C4_GCLogRecordField(header = "SizeInBytes", defaultUnits = LogUnits.BYTES)
	public long sizeInBytes;

	@C4_GCLogRecordField(header = "end(s)", defaultUnits = LogUnits.SECONDS)
	public double end_s;

	@C4_GCLogRecordField(header = "Name")
	public String name;

	public boolean isIncoming() {
		return incoming;
	}

	/**
	 * Public, and read from the record's own end time, because the summary reads it while the
	 * line is parsed, before the line's time is set.
	 */
	@Override
	public RelativeTimestamp getEventRelativeTimestampEx() {
		return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
	}

	public static final class Parser extends C4_SingleHeaderDataParser<ProfChunkInfoRecord> {
		public Parser() {
			super(ProfChunkInfoRecord.class);
		}
	}
}
