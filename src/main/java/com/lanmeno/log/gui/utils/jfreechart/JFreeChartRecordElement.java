package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.LogRecordElement;

/**
 * A selected item of a chart: the record behind item itemIndex of series seriesIndex of a graph.
 * Made inside TimeAdjustmentSupport.withLogModel of the graph's log.
 */
public class JFreeChartRecordElement extends LogRecordElement {

    final GraphDefinition graphDefinition;
    final int seriesIndex;
    final int itemIndex;

    JFreeChartRecordElement(GraphDefinition graphDefinition, int seriesIndex, int itemIndex) {
        super(graphDefinition.getGraphData().get(seriesIndex).getData().get(itemIndex), graphDefinition.getLogModel());
        this.graphDefinition = graphDefinition;
        this.seriesIndex = seriesIndex;
        this.itemIndex = itemIndex;
    }

    /**
     * The series, the time and the value plotted, separated by tabs.
     */
    public String getAsText() {
        DataSeries series = graphDefinition.getGraphData().get(seriesIndex);
        Number value = JFreeChartSupport.initTimeSeries(graphDefinition)[seriesIndex].getValue(itemIndex);
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        String time = dtm == null ? String.valueOf(getTimestamp()) : dtm.toString(getTimestamp());
        return series.getLabel() + "\t" + time + "\t" + value;
    }
}
