/*
 * Declares a native memory tracking record with one annotated long field per header column, sizes
 * in bytes and counts as counts, grouped by memory category, and one calculated field; its nested
 * parser is built from the record class and fills the calculated field from three of the column
 * fields.
 */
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
 * The native memory tracking summary of the VM: lines tagged "NMTH" carry the header and lines
 * tagged "NMT" the values, in bytes (sizes) and counts, per memory category and in total.
 */
@C4_LogDataRecord(header_marker = "NMTH", data_marker = "NMT")
@C4_FieldsDescription(file = "c4/NMTRecord")
public final class NMTRecord extends C4_LogRecord {

	/**
	 * A committed total kept apart from the mapping totals; the calculated field starts from
	 * totalMmapCommitted, not from this one.
	 */
	@C4_GCLogRecordField(header = "totalCommittedBytes", defaultUnits = LogUnits.BYTES)
	public long totalCommittedBytes;

	/**
	 * Bytes, paired with the count of totalMallocCnt.
	 */
	@C4_GCLogRecordField(header = "totalMallocBytes", defaultUnits = LogUnits.BYTES)
	public long totalMallocBytes;

	/**
	 * Every Cnt field is a count held as long, like the byte fields.
	 */
	@C4_GCLogRecordField(header = "totalMallocCnt", defaultUnits = LogUnits.COUNT)
	public long totalMallocCnt;

	/**
	 * First operand of nonJavaHeapMmapMinusCodeMmapCommitted; the code and Java heap committed
	 * figures are subtracted from it.
	 */
	@C4_GCLogRecordField(header = "totalMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long totalMmapCommitted;

	/**
	 * Reserved rather than committed, so it takes no part in the calculation.
	 */
	@C4_GCLogRecordField(header = "totalMmapReserved", defaultUnits = LogUnits.BYTES)
	public long totalMmapReserved;

	/**
	 * Second subtrahend in computeCalculatedFields, named as a string in the calculated field's
	 * deps.
	 */
	@C4_GCLogRecordField(header = "javaHeapMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long javaHeapMmapCommitted;

	/**
	 * Reserved counterpart, unused by the calculation.
	 */
	@C4_GCLogRecordField(header = "javaHeapMmapReserved", defaultUnits = LogUnits.BYTES)
	public long javaHeapMmapReserved;

	/**
	 * Counts for class arrays and instances come first, then the class category's malloc bytes and
	 * count.
	 */
	@C4_GCLogRecordField(header = "classArrayCnt", defaultUnits = LogUnits.COUNT)
	public long classArrayCnt;

	@C4_GCLogRecordField(header = "classInstanceCnt", defaultUnits = LogUnits.COUNT)
	public long classInstanceCnt;

	/**
	 * Bytes, with classMallocCnt as its count.
	 */
	@C4_GCLogRecordField(header = "classMallocBytes", defaultUnits = LogUnits.BYTES)
	public long classMallocBytes;

	@C4_GCLogRecordField(header = "classMallocCnt", defaultUnits = LogUnits.COUNT)
	public long classMallocCnt;

	/**
	 * Thread arena bytes and their count, then thread count, malloc and stack figures.
	 */
	@C4_GCLogRecordField(header = "threadArenaBytes", defaultUnits = LogUnits.BYTES)
	public long threadArenaBytes;

	/**
	 * Count of thread arenas, paired with threadArenaBytes.
	 */
	@C4_GCLogRecordField(header = "threadArenaCnt", defaultUnits = LogUnits.COUNT)
	public long threadArenaCnt;

	/**
	 * Number of threads, a count like the other Cnt fields.
	 */
	@C4_GCLogRecordField(header = "threadCnt", defaultUnits = LogUnits.COUNT)
	public long threadCnt;

	@C4_GCLogRecordField(header = "threadMallocBytes", defaultUnits = LogUnits.BYTES)
	public long threadMallocBytes;

	@C4_GCLogRecordField(header = "threadMallocCnt", defaultUnits = LogUnits.COUNT)
	public long threadMallocCnt;

	/**
	 * Stack sizes come as committed and reserved pairs, like the mapping figures.
	 */
	@C4_GCLogRecordField(header = "threadStackCommitted", defaultUnits = LogUnits.BYTES)
	public long threadStackCommitted;

	/**
	 * Reserved stack bytes, unused by the calculation.
	 */
	@C4_GCLogRecordField(header = "threadStackReserved", defaultUnits = LogUnits.BYTES)
	public long threadStackReserved;

	/**
	 * Code category: malloc bytes and count, then committed and reserved mappings.
	 */
	@C4_GCLogRecordField(header = "codeMallocBytes", defaultUnits = LogUnits.BYTES)
	public long codeMallocBytes;

	@C4_GCLogRecordField(header = "codeMallocCnt", defaultUnits = LogUnits.COUNT)
	public long codeMallocCnt;

	/**
	 * Subtracted from totalMmapCommitted in computeCalculatedFields, so a rename must also change
	 * the deps list.
	 */
	@C4_GCLogRecordField(header = "codeMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long codeMmapCommitted;

	/**
	 * Reserved only; not used in the calculation.
	 */
	@C4_GCLogRecordField(header = "codeMmapReserved", defaultUnits = LogUnits.BYTES)
	public long codeMmapReserved;

	/**
	 * Same four-field layout as the code category: malloc bytes, malloc count, committed and
	 * reserved mappings.
	 */
	@C4_GCLogRecordField(header = "gcMallocBytes", defaultUnits = LogUnits.BYTES)
	public long gcMallocBytes;

	@C4_GCLogRecordField(header = "gcMallocCnt", defaultUnits = LogUnits.COUNT)
	public long gcMallocCnt;

	@C4_GCLogRecordField(header = "gcMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long gcMmapCommitted;

	@C4_GCLogRecordField(header = "gcMmapReserved", defaultUnits = LogUnits.BYTES)
	public long gcMmapReserved;

	/**
	 * Compiler figures are split into arena and malloc pairs, each bytes then count.
	 */
	@C4_GCLogRecordField(header = "compilerArenaBytes", defaultUnits = LogUnits.BYTES)
	public long compilerArenaBytes;

	@C4_GCLogRecordField(header = "compilerArenaCnt", defaultUnits = LogUnits.COUNT)
	public long compilerArenaCnt;

	/**
	 * Compiler malloc bytes, with compilerMallocCnt as the count.
	 */
	@C4_GCLogRecordField(header = "compilerMallocBytes", defaultUnits = LogUnits.BYTES)
	public long compilerMallocBytes;

	@C4_GCLogRecordField(header = "compilerMallocCnt", defaultUnits = LogUnits.COUNT)
	public long compilerMallocCnt;

	/**
	 * compStream fields follow the same arena and malloc pairing.
	 */
	@C4_GCLogRecordField(header = "compStreamArenaBytes", defaultUnits = LogUnits.BYTES)
	public long compStreamArenaBytes;

	@C4_GCLogRecordField(header = "compStreamArenaCnt", defaultUnits = LogUnits.COUNT)
	public long compStreamArenaCnt;

	@C4_GCLogRecordField(header = "compStreamMallocBytes", defaultUnits = LogUnits.BYTES)
	public long compStreamMallocBytes;

	@C4_GCLogRecordField(header = "compStreamMallocCnt", defaultUnits = LogUnits.COUNT)
	public long compStreamMallocCnt;

	/**
	 * compilerRuntime fields repeat the arena and malloc pairing.
	 */
	@C4_GCLogRecordField(header = "compilerRuntimeArenaBytes", defaultUnits = LogUnits.BYTES)
	public long compilerRuntimeArenaBytes;

	@C4_GCLogRecordField(header = "compilerRuntimeArenaCnt", defaultUnits = LogUnits.COUNT)
	public long compilerRuntimeArenaCnt;

	@C4_GCLogRecordField(header = "compilerRuntimeMallocBytes", defaultUnits = LogUnits.BYTES)
	public long compilerRuntimeMallocBytes;

	@C4_GCLogRecordField(header = "compilerRuntimeMallocCnt", defaultUnits = LogUnits.COUNT)
	public long compilerRuntimeMallocCnt;

	/**
	 * persistentProfile fields repeat the arena and malloc pairing as well.
	 */
	@C4_GCLogRecordField(header = "persistentProfileArenaBytes", defaultUnits = LogUnits.BYTES)
	public long persistentProfileArenaBytes;

	@C4_GCLogRecordField(header = "persistentProfileArenaCnt", defaultUnits = LogUnits.COUNT)
	public long persistentProfileArenaCnt;

	@C4_GCLogRecordField(header = "persistentProfileMallocBytes", defaultUnits = LogUnits.BYTES)
	public long persistentProfileMallocBytes;

	@C4_GCLogRecordField(header = "persistentProfileMallocCnt", defaultUnits = LogUnits.COUNT)
	public long persistentProfileMallocCnt;

	/**
	 * The internal and other categories each carry malloc bytes and count plus committed and
	 * reserved mappings; neither feeds the calculated field.
	 */
	@C4_GCLogRecordField(header = "internalMallocBytes", defaultUnits = LogUnits.BYTES)
	public long internalMallocBytes;

	@C4_GCLogRecordField(header = "internalMallocCnt", defaultUnits = LogUnits.COUNT)
	public long internalMallocCnt;

	@C4_GCLogRecordField(header = "internalMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long internalMmapCommitted;

	@C4_GCLogRecordField(header = "internalMmapReserved", defaultUnits = LogUnits.BYTES)
	public long internalMmapReserved;

	@C4_GCLogRecordField(header = "otherMallocBytes", defaultUnits = LogUnits.BYTES)
	public long otherMallocBytes;

	@C4_GCLogRecordField(header = "otherMallocCnt", defaultUnits = LogUnits.COUNT)
	public long otherMallocCnt;

	@C4_GCLogRecordField(header = "otherMmapCommitted", defaultUnits = LogUnits.BYTES)
	public long otherMmapCommitted;

	@C4_GCLogRecordField(header = "otherMmapReserved", defaultUnits = LogUnits.BYTES)
	public long otherMmapReserved;

	/**
	 * From here on most categories have only a malloc bytes and count pair.
	 */
	@C4_GCLogRecordField(header = "symbolMallocBytes", defaultUnits = LogUnits.BYTES)
	public long symbolMallocBytes;

	@C4_GCLogRecordField(header = "symbolMallocCnt", defaultUnits = LogUnits.COUNT)
	public long symbolMallocCnt;

	/**
	 * nmt bytes and count as a pair, followed by a separate overhead byte figure.
	 */
	@C4_GCLogRecordField(header = "nmtMallocBytes", defaultUnits = LogUnits.BYTES)
	public long nmtMallocBytes;

	@C4_GCLogRecordField(header = "nmtMallocCnt", defaultUnits = LogUnits.COUNT)
	public long nmtMallocCnt;

	/**
	 * A byte figure with no count beside it.
	 */
	@C4_GCLogRecordField(header = "nmtTrackingOverhead", defaultUnits = LogUnits.BYTES)
	public long nmtTrackingOverhead;

	/**
	 * Bytes only; no chunk count column is declared.
	 */
	@C4_GCLogRecordField(header = "chunkMallocBytes", defaultUnits = LogUnits.BYTES)
	public long chunkMallocBytes;

	/**
	 * Pairs from unsafe through objectMonitor each hold bytes then count.
	 */
	@C4_GCLogRecordField(header = "unsafeMallocBytes", defaultUnits = LogUnits.BYTES)
	public long unsafeMallocBytes;

	@C4_GCLogRecordField(header = "unsafeMallocCnt", defaultUnits = LogUnits.COUNT)
	public long unsafeMallocCnt;

	@C4_GCLogRecordField(header = "tracingMallocBytes", defaultUnits = LogUnits.BYTES)
	public long tracingMallocBytes;

	@C4_GCLogRecordField(header = "tracingMallocCnt", defaultUnits = LogUnits.COUNT)
	public long tracingMallocCnt;

	@C4_GCLogRecordField(header = "loggingMallocBytes", defaultUnits = LogUnits.BYTES)
	public long loggingMallocBytes;

	@C4_GCLogRecordField(header = "loggingMallocCnt", defaultUnits = LogUnits.COUNT)
	public long loggingMallocCnt;

	@C4_GCLogRecordField(header = "statisticsMallocBytes", defaultUnits = LogUnits.BYTES)
	public long statisticsMallocBytes;

	@C4_GCLogRecordField(header = "statisticsMallocCnt", defaultUnits = LogUnits.COUNT)
	public long statisticsMallocCnt;

	@C4_GCLogRecordField(header = "argumentsMallocBytes", defaultUnits = LogUnits.BYTES)
	public long argumentsMallocBytes;

	@C4_GCLogRecordField(header = "argumentsMallocCnt", defaultUnits = LogUnits.COUNT)
	public long argumentsMallocCnt;

	@C4_GCLogRecordField(header = "moduleMallocBytes", defaultUnits = LogUnits.BYTES)
	public long moduleMallocBytes;

	@C4_GCLogRecordField(header = "moduleMallocCnt", defaultUnits = LogUnits.COUNT)
	public long moduleMallocCnt;

	@C4_GCLogRecordField(header = "synchronizerMallocBytes", defaultUnits = LogUnits.BYTES)
	public long synchronizerMallocBytes;

	@C4_GCLogRecordField(header = "synchronizerMallocCnt", defaultUnits = LogUnits.COUNT)
	public long synchronizerMallocCnt;

	@C4_GCLogRecordField(header = "serviceabilityMallocBytes", defaultUnits = LogUnits.BYTES)
	public long serviceabilityMallocBytes;

	@C4_GCLogRecordField(header = "serviceabilityMallocCnt", defaultUnits = LogUnits.COUNT)
	public long serviceabilityMallocCnt;

	@C4_GCLogRecordField(header = "objectMonitorMallocBytes", defaultUnits = LogUnits.BYTES)
	public long objectMonitorMallocBytes;

	/**
	 * The calculated field below has no column annotation and is set only in
	 * computeCalculatedFields.
	 */
	@C4_GCLogRecordField(header = "objectMonitorMallocCnt", defaultUnits = LogUnits.COUNT)
	public long objectMonitorMallocCnt;

	/**
	 * Mapped memory committed outside the Java heap and the code cache, e.g. 900 MB in total with
	 * a 512 MB heap and 48 MB of code gives 340 MB.
	 */
	@LogRecordCalculatedField(deps = {"totalMmapCommitted", "codeMmapCommitted", "javaHeapMmapCommitted"}, defaultUnits = LogUnits.BYTES)
	public long nonJavaHeapMmapMinusCodeMmapCommitted;

	/**
	 * The parser adds to the base only the calculated-field hook.
	 */
	public static final class Parser extends C4_SingleHeaderDataParser<NMTRecord> {
		public Parser() {
			// Binds the base parser to NMTRecord, matching the generic argument.
			super(NMTRecord.class);
		}

		/**
		 * Reads three column fields of the record and writes the fourth, leaving all others as
		 * they are.
		 */
		@Override
		protected void computeCalculatedFields(final NMTRecord record) throws ParserException {
			// No clamp is applied, so the result can be negative: with 500 MB total, 48 MB code
			// and 512 MB heap it gives -60 MB; the long subtraction keeps byte totals well within
			// range.
			record.nonJavaHeapMmapMinusCodeMmapCommitted = record.totalMmapCommitted - record.codeMmapCommitted - record.javaHeapMmapCommitted;
		}
	}
}
