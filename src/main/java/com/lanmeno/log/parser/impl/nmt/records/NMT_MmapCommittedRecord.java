package com.lanmeno.log.parser.impl.nmt.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_FieldsDescription;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogRecordField;

/**
 * A committed region of a reserved one, e.g. "[0x00000000f8000000 - 0x00000000ffe00000] committed
 * 129024KB from", with the stack that committed it.
 */
@NMT_FieldsDescription(file = "nmt/NMT_MmapCommittedRecord")
public final class NMT_MmapCommittedRecord extends NMT_LogRecord {

    @NMT_LogRecordField(name = "range")
    public String range;
    @NMT_LogRecordField(name = "committed", defaultUnits = LogUnits.KILOBYTES)
    public long committed;
    @NMT_LogRecordField(name = "committed stack")
    public String committedStack;
}
