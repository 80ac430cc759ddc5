/*
 * Declares through annotations the columns of RECOMPSCANSTATS lines, so the generic single-header
 * parser fills the fields from a data row. After parsing, computeCalculatedFields sets each delta
 * as the difference from the last record of this type held in the shared parser state. For the
 * first such record it falls back to a fresh record whose counts are zero. init_impl has to run
 * before parsing, because computeCalculatedFields dereferences the state that init_impl fetches
 * from the Lookup. When the optional end(s) column is present, it supplies the event timestamp.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.openide.util.Lookup;

@C4_LogDataRecord(header_marker = "RECOMPSCANSTATSH",
                  data_marker = "RECOMPSCANSTATS")
@C4_FieldsDescription(file = "c4/RecompScanStatsRecord")
public final class RecompScanStatsRecord extends C4_LogRecord {

    /**
     * scans has no matching delta field, unlike the method counts that follow.
     */
    @C4_GCLogRecordField(header = "Scans", defaultUnits = LogUnits.COUNT)
    public long scans;

    @C4_GCLogRecordField(header = "Inspected", defaultUnits = LogUnits.METHODS)
    public long inspected;

    @C4_GCLogRecordField(header = "Candidates", defaultUnits = LogUnits.METHODS)
    public long candidates;

    @C4_GCLogRecordField(header = "Enqueued", defaultUnits = LogUnits.METHODS)
    public long enqueued;

    /**
     * Number of methods skipped during recovery.
     */
    @C4_GCLogRecordField(header = "SkippedRecovery", defaultUnits = LogUnits.METHODS)
    public long skippedRecovery;

    /**
     * Wall clock time of the recompilation scan.
     */
    @C4_GCLogRecordField(header = "ScanWallTime", defaultUnits = LogUnits.MILLISECONDS)
    public long scanWallTime;

    /**
     * Event relative timestamp in seconds {@code end(s)=123.456}.
     * <p>
     * This field is optional - it can be missing.
     * Some logs have it, other may not.
     */
    @C4_GCLogRecordField(header = "end(s)", defaultUnits = LogUnits.SECONDS)
    public double end_s = -1;

    // calculated fields

    @LogRecordCalculatedField(deps = { "inspected" }, defaultUnits = LogUnits.METHODS)
    public long inspectedDelta;

    /**
     * Like the other deltas, this is the change since the previous record, not a running total.
     */
    @LogRecordCalculatedField(deps = { "candidates" }, defaultUnits = LogUnits.METHODS)
    public long candidatesDelta;

    @LogRecordCalculatedField(deps = { "enqueued" }, defaultUnits = LogUnits.METHODS)
    public long enqueuedDelta;

    @LogRecordCalculatedField(deps = { "skippedRecovery" }, defaultUnits = LogUnits.METHODS)
    public long skippedRecoveryDelta;

    // methods

    @Override
    public RelativeTimestamp<?> getEventRelativeTimestampEx() {
        // -1 is the field's initial value and stands for an absent column; a logged value of
        // exactly -1 would also fall back to the inherited timestamp.
        if (end_s != -1) {
            return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
        }
        return super.getEventRelativeTimestampEx();
    }

    /**
     * RECOMPSCANSTATS header parser.
     */
    public static final class Parser extends C4_SingleHeaderDataParser<RecompScanStatsRecord> {

        /**
         * Filled by init_impl and read by computeCalculatedFields for the previous record.
         */
        private C4_ParserState state;

        public Parser() {
            super(RecompScanStatsRecord.class);
        }

        @Override
        protected void computeCalculatedFields(RecompScanStatsRecord record) {
            // With no earlier record, the new RecompScanStatsRecord has zero counts, so each delta
            // equals the raw value.
            RecompScanStatsRecord previous = Optional.ofNullable(state.<RecompScanStatsRecord>getLastRecordOfType(RecompScanStatsRecord.class))
                                               .orElseGet(RecompScanStatsRecord::new);
            // For example, previous inspected 120 and current 150 give inspectedDelta 30; a
            // counter that drops gives a negative delta.
            record.inspectedDelta = record.inspected - previous.inspected;
            record.candidatesDelta = record.candidates - previous.candidates;
            record.enqueuedDelta = record.enqueued - previous.enqueued;
            record.skippedRecoveryDelta = record.skippedRecovery - previous.skippedRecovery;
        }

        @Override
        protected void init_impl(Lookup l) {
            this.state = l.lookup(C4_ParserState.class);
        }
    }
}
