/*
 * Extends the heap-management record with a gen text column and two count columns, mapMisses and
 * unmaps, and reads HMSV rows through a single header line. It uses the same field description
 * file as its parent. The nested Parser accepts only headers that begin with "gen", and it puts a
 * space after "gen" before the base parser splits the columns.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;

import static com.lanmeno.log.model.api.LogUnits.COUNT;

/**
 * Rows start with HMSVH or HMSV. The fields description file is shared with
 * HeapManagementVStatsRecord.
 */
@C4_LogDataRecord(header_marker = "HMSVH", data_marker = "HMSV")
@C4_FieldsDescription(file = "c4/HeapManagementVStatsRecord")
@SuppressWarnings({ "WeakerAccess", "unused" })
public class HeapManagementVStatsMultiSpaceRecord extends HeapManagementVStatsRecord {
    // No units are given, since this column holds text.
    @C4_GCLogRecordField(header = "gen")
    public String gen;

    @C4_GCLogRecordField(header = "mapMisses", defaultUnits = COUNT)
    public int map_misses;

    @C4_GCLogRecordField(header = "unmaps", defaultUnits = COUNT)
    public int unmaps;


    @SuppressWarnings("override")
    public static final class Parser extends C4_SingleHeaderDataParser<HeapManagementVStatsMultiSpaceRecord> {
        public Parser() {
            super(HeapManagementVStatsMultiSpaceRecord.class);
        }

        @Override
        protected boolean parseHeaderImpl(String header) throws ParserException {
            // Headers not starting with "gen" return false without parsing. For example, "gen:
            // used ..." becomes "gen : used ..." before the base parser sees it. replace changes
            // every occurrence of "gen:", not only the first.
            return header.startsWith("gen") && super.parseHeaderImpl(header.replace("gen:", "gen :"));

        }
    }
}
