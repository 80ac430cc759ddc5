package com.lanmeno.log.gui.model;

import java.awt.Paint;
import java.util.List;

import org.jfree.chart.entity.LegendItemEntity;

/**
 * Which series of the chart shown are visible (see PlotSeriesVisibilitySupport).
 */
public interface PlotSeriesVisibilityModel {

    /**
     * The series in menu order, grouped by graph.
     */
    List<SeriesInfo> getSeriesInfoData();

    /**
     * The number of menu rows the series need: one per series plus a separator between graphs.
     */
    int getMenuPresentersCount();

    void showAll(boolean visible);

    /**
     * @return the series of the legend item, or null when it is not one of this chart's
     */
    SeriesInfo getInfoForLegend(LegendItemEntity entity);

    interface SeriesInfo {

        int getGraphID();

        String getLabel();

        boolean isVisible();

        void setVisible(boolean visible);

        Paint getPaint();

        boolean hasData();
    }
}
