/*
 * Shows a time-series chart with a version label and a range slider below it, and keeps the
 * chart's visible time and value ranges in step with shared models from Context. A change in the
 * shared visible time range moves the chart's domain axis. A change on either chart axis is
 * written back to the time model and the per-graph value range, and visibleRangeChangedBySelf
 * stops that write from echoing back into the axis. Listeners are added in addNotify and removed
 * in removeNotify, so the panel follows the shared models only while it is part of a displayed
 * hierarchy.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.ClipboardTransferable;
import com.lanmeno.log.gui.actions.spi.VersionProvider;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.model.VisibleValueRangeModel;
import com.lanmeno.log.gui.model.spi.Savable;
import com.lanmeno.log.gui.utils.jfreechart.ChartEx;
import com.lanmeno.log.gui.utils.jfreechart.ChartPanelEx;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeries;
import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

/**
 * Panel with the graph plus the scrollbar below
 */
@SuppressWarnings("serial")
public final class GraphPanel extends ContentPanel {

    /**
     * One listener is registered on both the domain and range axes of the main chart, so a change
     * to either axis writes both ranges back to the models.
     */
    private final GraphListener graphListener = new GraphListener();

    private final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel;
    private final TimeSelectionListener timeSelectionListener;

    private final VisibleValueRangeModel visibleValueRangeModel;
    private final ValueRangeSelectionListener visibleValueRangeListener;

    private final SelectionListener selectionListener;

    private ChartPanelEx chartPanel;
    private RangeSlider rangeSlider;

    /**
     * True only while GraphListener writes the chart's range into the time model, so
     * TimeSelectionListener ignores the change event that write causes instead of setting the axis
     * again.
     */
    private boolean visibleRangeChangedBySelf = false;

    /**
     * Both charts are drawn from the same series array built in create, so they show the same
     * data; sliderChart is drawn inside the range slider.
     */
    private final ChartEx mainChart;
    private final ChartEx sliderChart;

    /**
     * Builds the series once and creates two charts over them, the main chart with flags (false,
     * true) and the slider chart with (true, false).
     */
    public static GraphPanel create(GraphDefinition gd) {
        TimeSeries[] series = JFreeChartSupport.initTimeSeries(gd);

        ChartEx mainChart = JFreeChartSupport.createXYGraph(gd, series, false, true);
        ChartEx sliderChart = JFreeChartSupport.createXYGraph(gd, series, true, false);

        return new GraphPanel(mainChart, sliderChart);
    }

    private GraphPanel(ChartEx mainChart, ChartEx sliderChart) {
        // The panel's lookup proxies the main chart's lookup, so whatever that chart exposes can
        // be found through the panel.
        super(new ProxyLookup(mainChart.getLookup()));

        // Both models and timeSelectionListener must exist before addCharts runs, because
        // addCharts calls timeSelectionListener.stateChanged, which reads visibleTimeRangeModel.
        this.visibleTimeRangeModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        this.timeSelectionListener = new TimeSelectionListener();

        this.visibleValueRangeModel = Context.lookup(VisibleValueRangeModel.class);
        this.visibleValueRangeListener = new ValueRangeSelectionListener();

        this.mainChart = mainChart;
        this.sliderChart = sliderChart;
        setLayout(new BorderLayout());
        addCharts();
        selectionListener = new SelectionListener(mainChart);
    }

    private void addCharts() {
        chartPanel = new ChartPanelEx(mainChart, true, true);
        // Applies the current shared selection to the new chart right away. GraphListener is not
        // registered yet, so setting the axis here does not write back to the models.
        timeSelectionListener.stateChanged(null);
        add(chartPanel, BorderLayout.CENTER);
        addBottomPanel();

        // Registers save and copy-to-clipboard capabilities that delegate to the chart panel.
        ic.add((Savable )() -> chartPanel.doSaveAs());
        ic.add((ClipboardTransferable )() -> chartPanel.copyToClipboard());
    }

    private void addBottomPanel() {
        // The shared time range model is cast to BoundedRangeModel so the slider can drive it
        // directly; the model object must implement that interface, or the cast throws
        // ClassCastException.
        rangeSlider = new RangeSlider(sliderChart.getChart(), (BoundedRangeModel) visibleTimeRangeModel);

        // Joins the versions of all registered VersionProvider services, one per line; with no
        // providers the label is empty.
        String versionStr = Lookup.getDefault().lookupAll(VersionProvider.class)
                .stream()
                .map(VersionProvider::getVersion)
                .collect(Collectors.joining("\n"));

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));

        JPanel versionPanel = new JPanel(new BorderLayout());

        JLabel label = new JLabel(versionStr);
        versionPanel.add(label, BorderLayout.EAST);
        label.setForeground(Color.GRAY);
        versionPanel.setBackground(Color.WHITE);

        bottomPanel.add(versionPanel);
        bottomPanel.add(rangeSlider);

        add(bottomPanel, BorderLayout.SOUTH);
    }

    @Override
    public void addNotify() {
        // Calls super first, then starts following the shared models.
        super.addNotify();

        installListeners();
    }

    @Override
    public void removeNotify() {
        // Stops following the shared models before the superclass detaches the component.
        uninstallListeners();

        super.removeNotify();
    }

    private void installListeners() {
        // The slider follows the shared time range model again, which it left at removeNotify, and
        // the chart takes the range chosen while the panel was detached.
        rangeSlider.setModel((BoundedRangeModel) visibleTimeRangeModel);
        timeSelectionListener.stateChanged(null);
        visibleTimeRangeModel.addChangeListener(timeSelectionListener);
        visibleValueRangeModel.addChangeListener(visibleValueRangeListener);
        UIElementSelectionModel.getInstance().addChangeListener(selectionListener);

        XYPlot plot = mainChart.getChart().getXYPlot();
        plot.getDomainAxis().addChangeListener(graphListener);
        plot.getRangeAxis().addChangeListener(graphListener);

        // Runs after graphListener is on the axes, so setting the range axis fires GraphListener,
        // which pushes the current domain range into the time model and stores this value range
        // for the graph.
        visibleValueRangeListener.stateChanged(null);
    }

    private void uninstallListeners() {
        // Gives the slider a fresh private model so it no longer follows the shared time range
        // model while the panel is detached.
        rangeSlider.setModel(new DefaultBoundedRangeModel());
        visibleTimeRangeModel.removeChangeListener(timeSelectionListener);
        visibleValueRangeModel.removeChangeListener(visibleValueRangeListener);
        UIElementSelectionModel.getInstance().removeChangeListener(selectionListener);

        XYPlot plot = mainChart.getChart().getXYPlot();
        plot.getDomainAxis().removeChangeListener(graphListener);
        plot.getRangeAxis().removeChangeListener(graphListener);
    }

    /**
     * Reads the stored value range for this graph's ID. With no stored range (null), the range
     * axis switches to auto range. The event argument is unused, so it is also called directly
     * with null.
     */
    private class ValueRangeSelectionListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            ValueAxis rangeAxis = mainChart.getChart().getXYPlot().getRangeAxis();
            Range range = visibleValueRangeModel.getVisibleValueRange(mainChart.getGraphDefinition().getID());
            if (range != null) {
                rangeAxis.setRange(range);
            } else {
                rangeAxis.setAutoRange(true);
            }
        }
    }

    private class TimeSelectionListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // The change came from GraphListener writing this chart's own range, so the axis
            // already shows it.
            if (visibleRangeChangedBySelf) {
                return;
            }

            TimeRange selection = visibleTimeRangeModel.getSelection();

            // Only selections longer than 10 ms move the axis. For example, a 5 ms selection
            // leaves the previous zoom in place, but the panel is still revalidated and repainted.
            // The range is converted with nanoseconds as the axis unit.
            if (selection.length(TimeUnit.MILLISECONDS) > 10) {
                Range range = JFreeChartSupport.toJFCRange(selection, TimeUnit.NANOSECONDS);
                JFreeChart chart = chartPanel.getChart();
                if (chart != null) {
                    chart.getXYPlot().getDomainAxis().setRange(range);
                }
            }

            revalidate();
            repaint();
        }
    }

    /**
     * Fires for changes on either axis, including the changes the panel makes itself. It writes
     * the domain range as the shared time selection and the range axis as this graph's visible
     * value range.
     */
    private class GraphListener implements AxisChangeListener {
        @Override
        public void axisChanged(AxisChangeEvent ace) {
            JFreeChart chart = chartPanel.getChart();
            if (chart != null) {
                Range xrange = chart.getXYPlot().getDomainAxis().getRange();
                TimeRange timeRange = JFreeChartSupport.fromJFCRange(xrange, TimeUnit.NANOSECONDS);
                try {
                    // The flag is cleared in finally, so an exception from setSelection cannot
                    // leave the time listener muted for good.
                    visibleRangeChangedBySelf = true;
                    visibleTimeRangeModel.setSelection(timeRange);
                } finally {
                    visibleRangeChangedBySelf = false;
                }

                Range yrange = chart.getXYPlot().getRangeAxis().getRange();
                visibleValueRangeModel.setVisibleValueRange(mainChart.getGraphDefinition().getID(), yrange);
            }
        }
    }

    /**
     * Static and holding only the chart, it forces a chart redraw whenever the UI element
     * selection changes.
     */
    private static class SelectionListener implements ChangeListener {

        private final ChartEx mainChart;

        public SelectionListener(ChartEx mainChart) {
            this.mainChart = mainChart;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            mainChart.getChart().fireChartChanged();
        }
    }
}
