package com.lanmeno.log.gui.model;

import org.jfree.data.Range;

/**
 * The value (y) range shown for each graph, by graph id, so a graph keeps its zoom when shown
 * again.
 */
public interface VisibleValueRangeModel extends Model {

    void setVisibleValueRange(int graphID, Range range);

    /**
     * @return null when none was set for the graph
     */
    Range getVisibleValueRange(int graphID);
}
