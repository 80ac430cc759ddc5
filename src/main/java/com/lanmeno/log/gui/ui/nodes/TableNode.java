package com.lanmeno.log.gui.ui.nodes;

import com.lanmeno.log.gui.tables.api.TableDefinition;
import com.lanmeno.log.model.api.LogFile;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * A table of a log. Its lookup holds the table definition and everything of its log file.
 */
public final class TableNode extends Node {

    private final Lookup lookup;

    public TableNode(LogFile logFile, String name, TableDefinition tableDefinition) {
        super(name);
        this.lookup = new ProxyLookup(Lookups.fixed(tableDefinition), logFile.getLookup());
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
}
