/*
 * Declares a heap manager statistics record whose public fields are each bound by annotation to a
 * header column name and a unit, plus a nested parser built from the record class alone; the class
 * is left open for extension.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import static com.lanmeno.log.model.api.LogUnits.COUNT;
import static com.lanmeno.log.model.api.LogUnits.MEGABYTES;

/**
 * Virtual memory mapping and caching of the heap manager: lines tagged "HMVH" carry the header
 * and lines tagged "HMV" the values. HeapManagementVStatsMultiSpaceRecord extends it with a line
 * per generation. Sizes are in megabytes, calls, hits, misses, flushes, stomps and reuses are
 * counts.
 */
@C4_LogDataRecord(header_marker = "HMVH", data_marker = "HMV")
@C4_FieldsDescription(file = "c4/HeapManagementVStatsRecord")
@SuppressWarnings({ "WeakerAccess", "unused" })
public class HeapManagementVStatsRecord extends C4_LogRecord {
    // Counts are held as int, the megabyte sizes below as long.
    @C4_GCLogRecordField(header = "maps", defaultUnits = COUNT)
    public int maps;

    // Field name and header column name differ in form here, so the annotation's header string
    // carries the column name.
    @C4_GCLogRecordField(header = "mapReuses", defaultUnits = COUNT)
    public int map_reuses;

    @C4_GCLogRecordField(header = "mapStomps", defaultUnits = COUNT)
    public int map_stomps;

    @C4_GCLogRecordField(header = "cached", defaultUnits = MEGABYTES)
    public long cached;

    // cachedMin and cachedMax sit beside cached as separate columns; nothing here checks that
    // cached lies between them.
    @C4_GCLogRecordField(header = "cachedMin", defaultUnits = MEGABYTES)
    public long cachedMin;

    @C4_GCLogRecordField(header = "cachedMax", defaultUnits = MEGABYTES)
    public long cachedMax;

    @C4_GCLogRecordField(header = "watermark", defaultUnits = MEGABYTES)
    public long watermark;

    @C4_GCLogRecordField(header = "cacheHits", defaultUnits = COUNT)
    public int cache_hits;

    @C4_GCLogRecordField(header = "cacheMisses", defaultUnits = COUNT)
    public int cache_misses;

    @C4_GCLogRecordField(header = "cacheFullFlushes", defaultUnits = COUNT)
    public int cache_full_flushes;

    @C4_GCLogRecordField(header = "cachePartFlushes", defaultUnits = COUNT)
    public int cache_part_flushes;


    // Overrides no computeCalculatedFields, as this record declares no calculated field.
    @SuppressWarnings("override")
    public static final class Parser extends C4_SingleHeaderDataParser<HeapManagementVStatsRecord> {
        public Parser() {
            // Passes this record's class, matching the generic argument of the base parser.
            super(HeapManagementVStatsRecord.class);
        }
    }
}
