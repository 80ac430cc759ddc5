package com.lanmeno.log.gui.graphs.spi;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.model.api.LogRecord;

/**
 * Gives the shapes of the items of the graphs it knows; looked up in the default Lookup.
 */
public interface ChartElementShapeProviderFactory {

    /**
     * @return the shape provider of the graph's items, or null when this factory does not serve
     * the graph
     */
    ChartElementShapeProvider getProvider(GraphDefinition gd);

    interface ChartElementShapeProvider extends com.lanmeno.log.gui.utils.jfreechart.ChartElementShapeProvider<LogRecord> {
    }
}
