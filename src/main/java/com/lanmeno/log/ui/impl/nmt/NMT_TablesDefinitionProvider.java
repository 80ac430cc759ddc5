package com.lanmeno.log.ui.impl.nmt;

import com.lanmeno.log.gui.tables.api.TablesDefinitionProvider;
import com.lanmeno.log.gui.tables.api.annotations.TableDescription;
import com.lanmeno.log.gui.tables.api.annotations.TablesDescription;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MallocRecord;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MmapRecord;

/**
 * The tables of an NMT log: the reserved regions of its virtual memory map and its malloc sites.
 */
@TablesDescription(
        model = "NMT",
        category = "NMT",
        tables = {
                @TableDescription(title = "Mmap", source = NMT_MmapRecord.class, position = 0),
                @TableDescription(title = "Malloc", source = NMT_MallocRecord.class, position = 1)
        }
)
public final class NMT_TablesDefinitionProvider extends TablesDefinitionProvider {
}
