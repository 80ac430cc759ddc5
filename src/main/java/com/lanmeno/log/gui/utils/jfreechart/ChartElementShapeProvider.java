package com.lanmeno.log.gui.utils.jfreechart;

import java.awt.Shape;

/**
 * Help JFreeChart to know what shape to use for the chart elements associated with a particular record.
 *
 */
public interface ChartElementShapeProvider<T> {
    /**
     * Called per record; the returned shape is drawn for that record's chart items.
     */
    public Shape getItemShape(T record);
}
