/*
 * Holds one CNCPRODUCTIVITY data row: productivity rates and their up and down thresholds,
 * connection and circuit flags with nanosecond deltas, and local-fallback status with its last
 * reason. The single-header base parser fills every field from the column whose name matches the
 * annotation's header. The nested Parser adds nothing, so this record has no calculated fields and
 * takes its timestamp from C4_LogRecord.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import static com.lanmeno.log.model.api.LogUnits.NANOSECONDS;
import static com.lanmeno.log.model.api.LogUnits.UNSPECIFIED;

/**
 * Header rows carry CNCPRODUCTIVITYH and data rows carry CNCPRODUCTIVITY. These markers are how
 * the base parser finds the rows for this record.
 */
@C4_LogDataRecord(header_marker = "CNCPRODUCTIVITYH", data_marker = "CNCPRODUCTIVITY")
@C4_FieldsDescription(file = "c4/CNCProductivityRecord")
public final class CNCProductivityRecord extends C4_LogRecord {
    @C4_GCLogRecordField(header = "ProductivityRate", defaultUnits = UNSPECIFIED)
    public double productivityRate;

    @C4_GCLogRecordField(header = "ProductivityRateUpThreshold", defaultUnits = UNSPECIFIED)
    public double productivityRateUpThreshold;

    @C4_GCLogRecordField(header = "ProductivityRateDownThreshold", defaultUnits = UNSPECIFIED)
    public double productivityRateDownThreshold;


    /**
     * The boolean and String fields use UNSPECIFIED units, since they are flags or text rather
     * than amounts.
     */
    @C4_GCLogRecordField(header = "HasActiveConnection", defaultUnits = UNSPECIFIED)
    public boolean hasActiveConnection;

    @C4_GCLogRecordField(header = "HasActiveCircuit", defaultUnits = UNSPECIFIED)
    public boolean hasActiveCircuit;

    /**
     * The two delta fields are whole nanoseconds stored as long, tagged NANOSECONDS.
     */
    @C4_GCLogRecordField(header = "ConnectionDeltaNs", defaultUnits = NANOSECONDS)
    public long connectionDeltaNs;

    @C4_GCLogRecordField(header = "CircuitDeltaNs", defaultUnits = NANOSECONDS)
    public long circuitDeltaNs;


    @C4_GCLogRecordField(header = "EnoughWorkProvided", defaultUnits = UNSPECIFIED)
    public boolean enoughWorkProvided;

    @C4_GCLogRecordField(header = "LocalFallbackActive", defaultUnits = UNSPECIFIED)
    public boolean localFallbackActive;

    @C4_GCLogRecordField(header = "LastLocalFallbackReason", defaultUnits = UNSPECIFIED)
    public String lastLocalFallbackReason;


    @SuppressWarnings("override")
    public static final class Parser extends C4_SingleHeaderDataParser<CNCProductivityRecord> {
        /**
         * Only the record class is supplied. All header and data parsing comes from
         * C4_SingleHeaderDataParser.
         */
        public Parser() {
            super(CNCProductivityRecord.class);
        }
    }
}
