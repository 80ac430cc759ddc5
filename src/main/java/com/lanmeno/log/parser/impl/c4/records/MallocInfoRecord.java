package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

/**
 * The statistics of the C library allocator: lines tagged "MALLOCINFOH" carry the header and
 * lines tagged "MALLOCINFO" the values, sizes in bytes.
 */
@C4_LogDataRecord(header_marker = "MALLOCINFOH", data_marker = "MALLOCINFO")
@C4_FieldsDescription(file = "c4/MallocInfoRecord")
public final class MallocInfoRecord extends C4_LogRecord {

	/**
	 * Size of the heap.
	 */
	@C4_GCLogRecordField(header = "arena", defaultUnits = LogUnits.BYTES)
	public long arena;

	/**
	 * Number of free chunks.
	 */
	@C4_GCLogRecordField(header = "ordblks", defaultUnits = LogUnits.COUNT)
	public long ordblks;

	/**
	 * Number of free fastbin blocks.
	 */
	@C4_GCLogRecordField(header = "smblks", defaultUnits = LogUnits.COUNT)
	public long smblks;

	/**
	 * Number of mmapped regions.
	 */
	@C4_GCLogRecordField(header = "hblks", defaultUnits = LogUnits.COUNT)
	public long hblks;

	/**
	 * Space in mmapped regions, the huge allocations outside the heap.
	 */
	@C4_GCLogRecordField(header = "hblkhd", defaultUnits = LogUnits.BYTES)
	public long hblkhd;

	/**
	 * Space in freed fastbin blocks.
	 */
	@C4_GCLogRecordField(header = "fsmblks", defaultUnits = LogUnits.BYTES)
	public long fsmblks;

	/**
	 * Space used in the heap.
	 */
	@C4_GCLogRecordField(header = "uordblks", defaultUnits = LogUnits.BYTES)
	public long uordblks;

	/**
	 * Free space in the heap.
	 */
	@C4_GCLogRecordField(header = "fordblks", defaultUnits = LogUnits.BYTES)
	public long fordblks;

	/**
	 * Top-most space of the heap that can be released.
	 */
	@C4_GCLogRecordField(header = "keepcost", defaultUnits = LogUnits.BYTES)
	public long keepcost;

	/**
	 * Used heap plus the huge allocations outside it.
	 */
	@LogRecordCalculatedField(deps = {"uordblks", "hblkhd"}, defaultUnits = LogUnits.BYTES)
	public long mallocLiveSet;

	public static final class Parser extends C4_SingleHeaderDataParser<MallocInfoRecord> {
		public Parser() {
			super(MallocInfoRecord.class);
		}

		@Override
		protected void computeCalculatedFields(final MallocInfoRecord record) throws ParserException {
			record.mallocLiveSet = record.uordblks + record.hblkhd;
		}
	}
}
