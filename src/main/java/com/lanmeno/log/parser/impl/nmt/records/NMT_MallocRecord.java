/*
 * Record of one malloc site in the NMT details. Size, type and count are filled in field order
 * from the tokens of its line. The malloc stack field is then given the site's frames by name
 * through updateField.
 */
package com.lanmeno.log.parser.impl.nmt.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_FieldsDescription;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogDataRecord;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogRecordField;

/**
 * A malloc site of the details, e.g. "(malloc=2048KB type=GC #2)", with its stack.
 */
@NMT_LogDataRecord(name = "Malloc", position = 1)
@NMT_FieldsDescription(file = "nmt/NMT_MallocRecord")
public final class NMT_MallocRecord extends NMT_LogRecord {

    /**
     * A token such as "2048KB" is converted into kilobytes, and a bare number is taken as
     * kilobytes.
     */
    @NMT_LogRecordField(name = "size", defaultUnits = LogUnits.KILOBYTES)
    public long size;
    @NMT_LogRecordField(name = "type")
    public String type;
    @NMT_LogRecordField(name = "count", defaultUnits = LogUnits.COUNT)
    public int count;
    /**
     * Each frame is added by this name and shown on its own line.
     */
    @NMT_LogRecordField(name = "malloc stack")
    public String mallocStack;
}
