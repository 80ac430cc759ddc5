/*
 * Holds one COMPSTREAMSTATS data row of lookup, hit and miss counts, stream install results,
 * segment counts and bytes downloaded, read through a single header line. The Parser's
 * computeCalculatedFields runs after the columns are filled and derives activeSegments from the
 * loaded and evicted segment counts. The timestamp comes from the end(s) column when that column
 * set end_s, and otherwise from the C4_LogRecord default.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.concurrent.TimeUnit;

import static com.lanmeno.log.model.api.LogUnits.BYTES;
import static com.lanmeno.log.model.api.LogUnits.COUNT;
import static com.lanmeno.log.model.api.LogUnits.METHODS;
import static com.lanmeno.log.model.api.LogUnits.MILLISECONDS;
import static com.lanmeno.log.model.api.LogUnits.SECONDS;

@C4_LogDataRecord(header_marker = "COMPSTREAMSTATSH", data_marker = "COMPSTREAMSTATS")
@C4_FieldsDescription(file = "c4/CompStreamStatsRecord")
@SuppressWarnings({ "WeakerAccess", "unused" })
public final class CompStreamStatsRecord extends C4_LogRecord {
    // The lookup, hit, miss and stream counters are method counts. SegmentsLoaded and
    // SegmentsEvicted use COUNT, and BytesDownloaded uses BYTES.
    @C4_GCLogRecordField(header = "Lookups", defaultUnits = METHODS)
    public long lookups;

    @C4_GCLogRecordField(header = "Hits", defaultUnits = METHODS)
    public long hits;

    @C4_GCLogRecordField(header = "MissNotFound", defaultUnits = METHODS)
    public long missNotFound;

    @C4_GCLogRecordField(header = "MissValidationFailed", defaultUnits = METHODS)
    public long missValidationFailed;

    @C4_GCLogRecordField(header = "StreamInstalls", defaultUnits = METHODS)
    public long streamInstalls;

    @C4_GCLogRecordField(header = "StreamFailed", defaultUnits = METHODS)
    public long streamFailed;

    @C4_GCLogRecordField(header = "StreamWallTime", defaultUnits = MILLISECONDS)
    public long streamWallTime;

    @C4_GCLogRecordField(header = "SegmentsLoaded", defaultUnits = COUNT)
    public long segmentsLoaded;

    @C4_GCLogRecordField(header = "SegmentsEvicted", defaultUnits = COUNT)
    public long segmentsEvicted;

    @C4_GCLogRecordField(header = "BytesDownloaded", defaultUnits = BYTES)
    public long bytesDownloaded;

    // -1 serves as a "not read" marker. It stays in place when a row has no end(s) value, so
    // getEventRelativeTimestampEx can tell that case apart from a real time of 0.
    @C4_GCLogRecordField(header = "end(s)", defaultUnits = SECONDS)
    public double end_s = -1;


    // @formatter:off
    @LogRecordCalculatedField(deps = {"segmentsLoaded", "segmentsEvicted"}, defaultUnits = COUNT)
    public long activeSegments;
    // @formatter:on


    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        // This is an exact comparison against the -1 marker. Any value the parser wrote, including
        // 0, is used as the event time.
        if (end_s != -1) {
            return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
        }

        // With no end column, the inherited timestamp logic decides the event time.
        return super.getEventRelativeTimestampEx();
    }

    @SuppressWarnings("override")
    public static final class Parser extends C4_SingleHeaderDataParser<CompStreamStatsRecord> {
        public Parser() {
            super(CompStreamStatsRecord.class);
        }

        @Override
        protected void computeCalculatedFields(CompStreamStatsRecord record) throws ParserException {

            // Loaded minus evicted. For example, 50 loaded and 20 evicted give 30 active segments;
            // the result goes negative if evictions exceed loads.
            record.activeSegments = record.segmentsLoaded - record.segmentsEvicted;
        }
    }
}
