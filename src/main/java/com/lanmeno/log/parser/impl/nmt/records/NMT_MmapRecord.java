package com.lanmeno.log.parser.impl.nmt.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_FieldsDescription;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogDataRecord;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogRecordField;

/**
 * A reserved region of the virtual memory map, e.g.
 * "[0x00007fde97000000 - 0x00007fde9b000000] reserved 65536KB for Metaspace from", with the
 * regions committed in it and the stack that reserved it.
 */
@NMT_LogDataRecord(name = "Mmap", position = 0)
@NMT_FieldsDescription(file = "nmt/NMT_MmapRecord")
public final class NMT_MmapRecord extends NMT_LogRecord {

    @NMT_LogRecordField(name = "range")
    public String range;
    @NMT_LogRecordField(name = "reserved", defaultUnits = LogUnits.KILOBYTES)
    public long reserved;
    @NMT_LogRecordField(name = "type")
    public String type;
    @NMT_LogRecordField(name = "committed")
    public String committed;
    @NMT_LogRecordField(name = "reserved stack")
    public String reservedStack;
}
