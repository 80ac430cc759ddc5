package com.lanmeno.log.gui.graphs.impl;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.spi.GraphTooltipProvider;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.text.NumberFormat;

/**
 * The tooltip of a chart item: its series, its time in the units the window shows and the value
 * plotted; with SHOW_ITEM_NUM_IN_TOOLTIP active, the item's index in the series as well.
 */
public final class GraphItemTooltipProvider implements GraphTooltipProvider {

    @Override
    public String getTooltip(GraphDefinition gd, int series, int item, int valueFractionDigits) {
        DataSeries ser = gd.getGraphData().get(series);
        // Read with the log's time adjustment, as the chart plots it.
        RelativeTimestamp time = TimeAdjustmentSupport.withLogModel(gd.getLogModel(),
                () -> ser.getData().get(item).getEventRelativeTimestamp());
        Number value = JFreeChartSupport.initTimeSeries(gd)[series].getValue(item);
        NumberFormat nf = UIUtils.getNumberFormat();
        // A negative count, from ticks of 10 or more, shows no fraction digits.
        nf.setMaximumFractionDigits(valueFractionDigits);
        StringBuilder sb = new StringBuilder("<html><b>").append(ser.getLabel()).append("</b><br>");
        if (Config.isActive(Config.PROPERTY_SHOW_ITEM_NUM_IN_TOOLTIP)) {
            sb.append("Item: ").append(item).append("<br>");
        }
        sb.append("Time: ").append(Context.lookup(DisplayTimeModel.class).toString(time)).append("<br>");
        sb.append("Value: ").append(nf.format(value)).append("</html>");
        return sb.toString();
    }
}
