package com.lanmeno.log.gui.ui.nodes;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.model.api.LogFile;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * A graph of a log. Its lookup holds the graph definition and everything of its log file, so the
 * log stays in the Context while the graph is selected.
 */
public final class GraphNode extends Node {

    private final Lookup lookup;
    private final String tag;

    /**
     * @param tag the "category.graph" number shown when graphs are enumerated; null for none
     */
    public GraphNode(LogFile logFile, String name, GraphDefinition graphDefinition, String tag) {
        super(name);
        this.lookup = new ProxyLookup(Lookups.fixed(graphDefinition), logFile.getLookup());
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
}
