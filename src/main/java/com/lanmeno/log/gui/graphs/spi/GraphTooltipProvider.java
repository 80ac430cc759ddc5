package com.lanmeno.log.gui.graphs.spi;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;

/**
 * Gives the tooltip of a graph item; looked up in the default Lookup.
 */
public interface GraphTooltipProvider {

    /**
     * @param series the index of the series in the graph data
     * @param item the index of the record in the series data
     * @param valueFractionDigits the number of fraction digits the value is shown with
     */
    String getTooltip(GraphDefinition gd, int series, int item, int valueFractionDigits);
}
