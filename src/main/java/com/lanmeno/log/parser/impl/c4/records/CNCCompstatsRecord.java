/*
 * Holds one CNCCOMPSTATS data row of compilation counters, failure and cache counts, total times
 * and per-bucket histograms, with each annotated field bound to a column by a "group#column"
 * header that pairs a name from the first header line with one from the second. The nested Parser
 * lets the two-header base parser fill those fields, then derives the calculated fields from them.
 * It also reads the last CompstatsRecord held in the shared C4_ParserState and adds its counts to
 * this record's counts to form running totals. init_impl must run before computeCalculatedFields,
 * because only it sets that state. The record's event time is end_s in seconds.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.openide.util.Lookup;

import static com.lanmeno.log.model.api.LogUnits.METHODS;

/**
 * Header lines carry the CNCCOMPSTATSH marker and data lines carry CNCCOMPSTATS. The base parser
 * needs both markers to pair each data row with the header that names its columns.
 */
@C4_LogDataRecord(header_marker = "CNCCOMPSTATSH", data_marker = "CNCCOMPSTATS")
@C4_FieldsDescription(file = "c4/CNCCompstatsRecord")
@SuppressWarnings({"WeakerAccess", "unused"})
public final class CNCCompstatsRecord extends C4_LogRecord {
    // CompileCounts
    @C4_GCLogRecordField(header = "CompileCounts#CompilesStarted", defaultUnits = LogUnits.METHODS)
    public long compilesStarted;

    // Every counter in the Compile, Failure and Cached groups is a number of methods, so each one
    // is tagged with METHODS units.
    @C4_GCLogRecordField(header = "CompileCounts#CompilesInstalled", defaultUnits = LogUnits.METHODS)
    public long compilesInstalled;

    @C4_GCLogRecordField(header = "CompileCounts#CompilesEvicted", defaultUnits = LogUnits.METHODS)
    public long compilesEvicted;

    // The field name differs from its column: the value comes from the CurrentStarted column, not
    // from a column named after the field.
    @C4_GCLogRecordField(header = "CompileCounts#CurrentStarted", defaultUnits = LogUnits.METHODS)
    public long inFlightCompilations;

    // This value comes from the CurrentStartedRemotely column. No calculated field below reads it.
    @C4_GCLogRecordField(header = "CompileCounts#CurrentStartedRemotely", defaultUnits = LogUnits.METHODS)
    public long currentCompilesStartedRemotely;


    // FailureCounts
    @C4_GCLogRecordField(header = "FailureCounts#ValidationFailed", defaultUnits = LogUnits.METHODS)
    public long validationFailed;

    // Read by inFlightCompilationsDerived, which subtracts it from compilesStarted.
    @C4_GCLogRecordField(header = "FailureCounts#InterruptedCompiles", defaultUnits = LogUnits.METHODS)
    public long interruptedCompiles;

    @C4_GCLogRecordField(header = "FailureCounts#CompileRequestsNotSent", defaultUnits = LogUnits.METHODS)
    public long compileRequestsNotSent;

    // Read by three calculations: failedRemoteCompiles, inFlightCompilationsDerived and, through
    // failedRemoteCompiles, totalFailedCompiles.
    @C4_GCLogRecordField(header = "FailureCounts#ServerAborted", defaultUnits = LogUnits.METHODS)
    public long serverAborted;


    // CachedCounts
    @C4_GCLogRecordField(header = "CachedCounts#NotCached", defaultUnits = LogUnits.METHODS)
    public long notCached;

    @C4_GCLogRecordField(header = "CachedCounts#IdealMatch", defaultUnits = LogUnits.METHODS)
    public long idealMatch;

    @C4_GCLogRecordField(header = "CachedCounts#NonIdealMatch", defaultUnits = LogUnits.METHODS)
    public long nonIdealMatch;

    @C4_GCLogRecordField(header = "CachedCounts#ExtraUnknown", defaultUnits = LogUnits.METHODS)
    public long extraUnknown;


    // TotalTimes
    @C4_GCLogRecordField(header = "TotalTimes ms#ActualCPUTime", defaultUnits = LogUnits.MILLISECONDS)
    public long actualCPUTime;

    // The four TotalTimes columns sit under the group header "TotalTimes ms", including the space
    // and unit. The group part of each header string has to match that text exactly.
    @C4_GCLogRecordField(header = "TotalTimes ms#CachedCPUTime", defaultUnits = LogUnits.MILLISECONDS)
    public long cachedCPUTime;

    @C4_GCLogRecordField(header = "TotalTimes ms#WallClockTime", defaultUnits = LogUnits.MILLISECONDS)
    public long wallClockTime;

    @C4_GCLogRecordField(header = "TotalTimes ms#WaitInQueueTime", defaultUnits = LogUnits.MILLISECONDS)
    public long waitInQueueTime;


    // WaitTimes
    @C4_GCLogRecordField(header = "WaitTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
    public long waitTimes_10;

    // Each histogram field is named after one past its bucket's upper bound, times ten at the low
    // end. For example, _100 holds the 10-99 bucket, and _10000000 holds the open-ended
    // 1000000-INF bucket. Each value counts methods, not time.
    @C4_GCLogRecordField(header = "WaitTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
    public long waitTimes_100;

    @C4_GCLogRecordField(header = "WaitTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
    public long waitTimes_1000;

    @C4_GCLogRecordField(header = "WaitTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
    public long waitTimes_10000;

    @C4_GCLogRecordField(header = "WaitTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
    public long waitTimes_100000;

    @C4_GCLogRecordField(header = "WaitTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
    public long waitTimes_1000000;

    @C4_GCLogRecordField(header = "WaitTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
    public long waitTimes_10000000;


    // ActualCPUTimes
    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_10;

    // The same bucket naming as WaitTimes is used here: _1000 is the 100-999 bucket.
    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_100;

    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_1000;

    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_10000;

    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_100000;

    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_1000000;

    @C4_GCLogRecordField(header = "ActualCPUTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
    public long actualCPUTimes_10000000;


    // CachedCPUTimes
    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_10;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_100;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_1000;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_10000;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_100000;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_1000000;

    @C4_GCLogRecordField(header = "CachedCPUTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
    public long cachedCPUTimes_10000000;


    // WallTimes
    @C4_GCLogRecordField(header = "WallTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
    public long wallTimes_10;

    @C4_GCLogRecordField(header = "WallTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
    public long wallTimes_100;

    @C4_GCLogRecordField(header = "WallTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
    public long wallTimes_1000;

    @C4_GCLogRecordField(header = "WallTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
    public long wallTimes_10000;

    @C4_GCLogRecordField(header = "WallTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
    public long wallTimes_100000;

    @C4_GCLogRecordField(header = "WallTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
    public long wallTimes_1000000;

    @C4_GCLogRecordField(header = "WallTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
    public long wallTimes_10000000;


    // StreamWallTimes
    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_10;

    // The StreamWallTimes buckets follow the same naming pattern. No calculated field reads them.
    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_100;

    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_1000;

    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_10000;

    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_100000;

    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_1000000;

    @C4_GCLogRecordField(header = "StreamWallTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
    public long streamWallTimes_10000000;


    // The time column sits under the group "end" as "end(s)". getEventRelativeTimestampEx turns it
    // into the record's timestamp.
    @C4_GCLogRecordField(header = "end#end(s)", defaultUnits = LogUnits.SECONDS)
    public double end_s;


    // The timestamp is always built from end_s, with no sentinel check, unlike
    // CompStreamStatsRecord. If end_s is never set, it stays at the double default of 0.0.
    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        // A fractional value is kept, so 12.5 means twelve and a half seconds after the log's
        // start point.
        return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
    }


    // @formatter:off
    @LogRecordCalculatedField(deps = {"validationFailed", "serverAborted"}, defaultUnits = METHODS)
    public long failedRemoteCompiles;

    // The sum of the two cache-match columns. NotCached and ExtraUnknown are left out.
    @LogRecordCalculatedField(deps = {"idealMatch", "nonIdealMatch"}, defaultUnits = METHODS)
    public long cachedMethodCompiles;

    // Read by usedCompiles and by inFlightCompilationsDerived. computeCalculatedFields therefore
    // has to set it before either of them.
    @LogRecordCalculatedField(deps = {"compilesInstalled", "validationFailed"}, defaultUnits = METHODS)
    public long codeDeliveries;

    // Besides the listed dependency, this total also reads methodCompiles from the last
    // CompstatsRecord in the parser state.
    @LogRecordCalculatedField(deps = "compilesStarted", defaultUnits = METHODS)
    public long totalMethodCompiles;

    @LogRecordCalculatedField(deps = "compilesEvicted", defaultUnits = METHODS)
    public long totalMethodsEvicted;

    // The deps list names the raw columns. At run time the total adds failedRemoteCompiles to the
    // last CompstatsRecord's methodsFailedToInstall.
    @LogRecordCalculatedField(deps = {"validationFailed", "serverAborted"}, defaultUnits = METHODS)
    public long totalFailedCompiles;

    // usedCompiles depends on codeDeliveries, a field that is itself calculated. Because
    // codeDeliveries adds validationFailed and this field subtracts it back, the result equals
    // compilesInstalled.
    @LogRecordCalculatedField(deps = {"codeDeliveries", "validationFailed"}, defaultUnits = METHODS)
    public long usedCompiles;

    // An estimate of compilations still running, derived from the counters rather than read from
    // the CurrentStarted column.
    @LogRecordCalculatedField(deps = {"compilesStarted", "compilesInstalled", "validationFailed", "serverAborted", "interruptedCompiles"}, defaultUnits = METHODS)
    public long inFlightCompilationsDerived;
    // @formatter:on


    @SuppressWarnings("override")
    public static final class Parser extends C4_DoubleHeaderDataParser<CNCCompstatsRecord> {
        /**
         * The base parser gets these strings through getFirstLineFixupMatrix. They are whole
         * header lines with groups separated by " : " and aligned with spaces. The second string
         * lists column names, and the other two are group lines that differ in the width of the
         * FailureCounts group.
         */
        private static final String[] firstLineFixupMatrix = new String[] {
            " : CompileCounts                                        : FailureCounts                    : ServerAbortedDetails                                                              : CachedCounts                                    : TotalTimes ms                               : WaitTimes Histogram                                               : ActualCPUTimes Histogram                                          : CachedCPUTimes Histogram                                          : WallTimes Histogram                                               : end",
            " : CompilesStarted  CompilesInstalled  CompilesEvicted  : ValidationFailed  InterruptedCompiles  CompileRequestsNotSent  ServerAborted  : ErrorUndefined  ServerError  ServerBackpressure  ServerCompilerError  BadRequest  : NotCached IdealMatch NonIdealMatch ExtraUnknown : ActualCPUTime WallClockTime WaitInQueueTime : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF : 0-9 10-99 100-999 1000-9999 10000-99999 100000-999999 1000000-INF : end(s)",
            " : CompileCounts                                        : FailureCounts                                                                 : ServerAbortedDetails                                                              : CachedCounts                                    : TotalTimes ms                               : WaitTimes Histogram                                               : ActualCPUTimes Histogram                                          : CachedCPUTimes Histogram                                          : WallTimes Histogram                                               : end"};


        /**
         * Null until init_impl runs. computeCalculatedFields dereferences it, so a record computed
         * before init_impl throws NullPointerException.
         */
        private C4_ParserState state;


        public Parser() {
            // The record class is passed so the base parser knows which record type to create and
            // which annotated fields to fill.
            super(CNCCompstatsRecord.class);
        }


        @Override
        protected String[] getFirstLineFixupMatrix() {
            return firstLineFixupMatrix;
        }

        @Override
        protected void computeCalculatedFields(CNCCompstatsRecord record) throws ParserException {
            // Worked example: compilesStarted 100, compilesInstalled 80, validationFailed 5,
            // serverAborted 3, interruptedCompiles 2. This line gives failedRemoteCompiles 8.
            record.failedRemoteCompiles = record.validationFailed + record.serverAborted;
            record.cachedMethodCompiles = record.idealMatch + record.nonIdealMatch;
            // Continuing the example: codeDeliveries is 80 + 5 = 85. It must be assigned before
            // the next two lines read it.
            record.codeDeliveries = record.compilesInstalled + record.validationFailed;
            // Continuing the example: usedCompiles is 85 - 5 = 80.
            record.usedCompiles = record.codeDeliveries - record.validationFailed;
            // Continuing the example: 100 - 85 - 3 - 2 = 10 compilations counted as in flight. The
            // result goes negative if the subtracted counters exceed compilesStarted.
            record.inFlightCompilationsDerived = record.compilesStarted - record.codeDeliveries - record.serverAborted - record.interruptedCompiles;


            // Totals add this record's counts to those of the last compstats record seen
            CompstatsRecord lastCompstatsRecord = Optional.ofNullable(state.getLastRecordOfType(CompstatsRecord.class)).orElseGet(CompstatsRecord::new); // empty record if none seen yet
            // For example, with methodCompiles 1000 in the last CompstatsRecord and
            // compilesStarted 100 here, totalMethodCompiles is 1100.
            record.totalMethodCompiles = lastCompstatsRecord.methodCompiles + record.compilesStarted;
            record.totalMethodsEvicted = lastCompstatsRecord.methodsEvicted + record.compilesEvicted;
            record.totalFailedCompiles = lastCompstatsRecord.methodsFailedToInstall + record.failedRemoteCompiles;
        }

        @Override
        protected void init_impl(Lookup lookup) {
            // Lookup returns null when no C4_ParserState is registered. state then stays null, and
            // computeCalculatedFields fails.
            state = lookup.lookup(C4_ParserState.class);
        }
    }
}
