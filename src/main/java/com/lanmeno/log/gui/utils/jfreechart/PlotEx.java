/*
 * XYPlot variant used for main, preview, slider and scratchpad charts. The two-argument
 * constructor leaves all setup to init, which JFreeChartSupport.createXYGraph calls with the
 * dataset and ChartExRenderer. The one-argument constructor sets up an empty scratchpad plot at
 * once, and datasets are added to it later by index. render hands each dataset whose renderer is a
 * ChartExRenderer to that renderer's drawAllSeries, and both flags take part in equals and
 * hashCode.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public final class PlotEx extends XYPlot {
    /**
     * Turned on with the system property TRACE_RENDERING=true; render then prints timings and
     * entity counts to standard output.
     */
    private static final boolean TRACE_RENDERING = Boolean.getBoolean("TRACE_RENDERING");
    private final boolean forSlider;
    private final boolean hasLegend;

    public PlotEx(boolean forSlider, boolean hasLegend) {
        this.forSlider = forSlider;
        this.hasLegend = hasLegend;
    }

    /**
     * Scratchpad plots never have a legend.
     */
    public PlotEx(boolean forSlider) {
        this.forSlider = forSlider;
        this.hasLegend = false;
        initScratchpad();
    }

    /**
     * The axes are created here, labelled by the renderer and with no margins, so the data reaches
     * both edges. When a visible time range model is registered, the domain axis is bounded to it
     * in nanoseconds.
     */
    void init(TimeSeriesCollection dataset, ChartExRenderer renderer) {
        setBackgroundPaint(Color.white);
        setDataset(dataset);
        setRenderer(renderer);
        TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel =
                Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        NumberAxis rangeAxis = new NumberAxis(renderer.getYLabel());
        ValueAxis domainAxis = new NumberAxis(renderer.getXLabel());
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);
        if (visibleTimeRangeModel != null) {
            domainAxis.setUpperBound(visibleTimeRangeModel.getMaximum(TimeUnit.NANOSECONDS));
            domainAxis.setLowerBound(visibleTimeRangeModel.getMinimum(TimeUnit.NANOSECONDS));
        }
        if (forSlider) {
            setRangeGridlinesVisible(false);
            setDomainGridlinesVisible(false);
            setInsets(RectangleInsets.ZERO_INSETS);
            setAxisOffset(RectangleInsets.ZERO_INSETS);
            setOutlineVisible(false);
            rangeAxis.setVisible(false);
            domainAxis.setVisible(false);
        } else {
            setRangeGridlinePaint(Color.gray);
            setDomainGridlinePaint(Color.gray);
            setNoDataMessage("No Data");
            setNoDataMessagePaint(Color.LIGHT_GRAY);
            setNoDataMessageFont(new Font("Arial", Font.PLAIN, 50));
        }
        // The legend is fixed to the items present at this point, so it doesn't follow later
        // dataset changes.
        if (hasLegend) {
            setFixedLegendItems(getLegendItems());
        }
        setDomainAxis(domainAxis);
        setRangeAxis(rangeAxis);
    }

    /**
     * The range axis is fixed at 0 to 100, matching the values scaled by addXYGraphToScratchpad.
     * Its tick labels are hidden because those values are relative.
     */
    void initScratchpad() {
        setDomainAxis(new org.jfree.chart.axis.NumberAxis(""));
        NumberAxis rangeAxis = new org.jfree.chart.axis.NumberAxis("Non-normalized Y axis");
        rangeAxis.setTickLabelsVisible(false);
        setRangeAxis(rangeAxis);
        getRangeAxis().setRange(0, 100d);
        setBackgroundPaint(Color.WHITE);
        if (forSlider) {
            setRangeGridlinesVisible(false);
            setDomainGridlinesVisible(false);
            setInsets(RectangleInsets.ZERO_INSETS);
            setAxisOffset(RectangleInsets.ZERO_INSETS);
            setOutlineVisible(false);
            getRangeAxis().setVisible(false);
            getDomainAxis().setVisible(false);
        } else {
            setRangeGridlinePaint(Color.gray);
            setDomainGridlinePaint(Color.gray);
            setNoDataMessage("Empty Scratchpad");
            setNoDataMessagePaint(Color.LIGHT_GRAY);
            setNoDataMessageFont(new Font("Arial", Font.PLAIN, 50));
        }
    }

    @Override
    public boolean render(Graphics2D g2, Rectangle2D dataArea, int index,
                          PlotRenderingInfo info, CrosshairState crosshairState) {
        // -1 when tracing is off; it is only read when tracing is on.
        final long startTime = TRACE_RENDERING ? System.currentTimeMillis() : -1L;
        if (TRACE_RENDERING) System.out.println(startTime + ": STARTED RENDERING");
        XYDataset dataset = getDataset(index);
        // Returning false means this index drew no data, so XYPlot can show the no-data message if
        // no index draws any.
        if (DatasetUtils.isEmptyOrNull(dataset)) {
            return false;
        }
        XYItemRenderer renderer = getRenderer(index);
        if (!(renderer instanceof ChartExRenderer)) { // fall back to standard implementation
            return super.render(g2, dataArea, index, info, crosshairState);
        }
        // The axes are looked up for this dataset index, so each scratchpad dataset is drawn
        // against its own mapped axes.
        ValueAxis xAxis = getDomainAxisForDataset(index);
        ValueAxis yAxis = getRangeAxisForDataset(index);

        ((ChartExRenderer)renderer).drawAllSeries(g2, dataArea, this, dataset, xAxis, yAxis, info);

        if (TRACE_RENDERING) {
            final long endTime = System.currentTimeMillis();
            System.out.println(endTime + ": RENDERING DONE in " + (endTime - startTime) + " ms.");
            if (info != null) {
                // info.getOwner() is the ChartRenderingInfo that collects the chart entities.
                EntityCollection entityCollection = info.getOwner().getEntityCollection();
                System.out.println(entityCollection.getEntityCount() + " entities added");
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlotEx)) {
            return false;
        }
        PlotEx that = (PlotEx) obj;
        // super.equals also compares the inherited XYPlot state, so equal flags alone are not
        // enough.
        return forSlider == that.forSlider && hasLegend == that.hasLegend && super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 47 * hash + (this.forSlider ? 1 : 0);
        hash = 47 * hash + (this.hasLegend ? 1 : 0);
        return hash;
    }
}
