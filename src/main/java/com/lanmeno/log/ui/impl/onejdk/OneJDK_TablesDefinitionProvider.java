/*
 * Declares a SysInfo table built from SysinfoRecord for each of the models G1, PGC, ZGC and CMS.
 * It yields tables only when the log model contains SysinfoRecord entries, and in that case the
 * inherited getTablesDefinition produces them.
 */
package com.lanmeno.log.ui.impl.onejdk;

import com.lanmeno.log.gui.tables.api.TableDefinition;
import com.lanmeno.log.gui.tables.api.TablesDefinitionProvider;
import com.lanmeno.log.gui.tables.api.annotations.TableDescription;
import com.lanmeno.log.gui.tables.api.annotations.TablesDescription;
import com.lanmeno.log.gui.tables.api.annotations.TablesDescriptions;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;

import java.util.Collection;
import java.util.List;

/**
 * The four entries differ only in model name and match the models served by
 * OneJDK_GraphsDefinitionProvider.
 */
@TablesDescriptions({
        @TablesDescription(
                model = "G1",
                category = "SysInfo",
                tables = {
                        @TableDescription(title = "SysInfo", source = SysinfoRecord.class)
                }
        ),
        @TablesDescription(
                model = "PGC",
                category = "SysInfo",
                tables = {
                        @TableDescription(title = "SysInfo", source = SysinfoRecord.class)
                }
        ),
        @TablesDescription(
                model = "ZGC",
                category = "SysInfo",
                tables = {
                        @TableDescription(title = "SysInfo", source = SysinfoRecord.class)
                }
        ),
        @TablesDescription(
                model = "CMS",
                category = "SysInfo",
                tables = {
                        @TableDescription(title = "SysInfo", source = SysinfoRecord.class)
                }
        )
})
public final class OneJDK_TablesDefinitionProvider extends TablesDefinitionProvider {

    @Override
    public Collection<? extends TableDefinition> getTablesDefinition(final LogModel logModel) {
        // Without Sysinfo records this returns an empty immutable list and never consults the
        // annotations; with them it defers entirely to the inherited method.
        if (!logModel.getRecordsMap().containsKey(SysinfoRecord.class)) {
            return List.of();
        }
        return super.getTablesDefinition(logModel);
    }
}
