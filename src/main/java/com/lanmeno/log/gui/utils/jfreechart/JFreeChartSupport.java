/*
 * Builds JFreeChart charts from a GraphDefinition. initTimeSeries converts each DataSeries into a
 * TimeSeries, either in parallel on a shared thread pool or from a soft cache kept on the
 * DataSeries, and blocks until all are ready. createXYGraph puts those series into a PlotEx with a
 * ChartExRenderer whose mode follows the slider and legend flags. addXYGraphToScratchpad instead
 * rescales the series to a shared 0–100 band and adds them as an extra dataset and renderer pair,
 * at the same index, on a main plot and a slider plot. The remaining helpers convert time ranges,
 * resize fonts and draw star shapes.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.spi.LogDataConverter;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.lang.ref.SoftReference;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public final class JFreeChartSupport {
    /**
     * Cached pool shared by every initTimeSeries call; threads are created on demand, so each
     * series that has to be rebuilt gets its own worker.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private JFreeChartSupport() {
    }

    /**
     * Returns false and changes nothing for any component that isn't a ChartPanel. Legend items
     * and axis titles get fontSize, and tick labels get two points less, so 14 gives 12-point
     * ticks. The chart must have an XYPlot.
     */
    public static boolean adjustFontSize(Component c, float fontSize) {
        if (!(c instanceof ChartPanel)) {
            return false;
        }
        final ChartPanel cp = (ChartPanel)c;
        JFreeChart chart = cp.getChart();
        Stream<?> stream = chart.getSubtitles().stream();
        stream.filter(LegendTitle.class::isInstance)
              .map(LegendTitle.class::cast)
              .forEachOrdered(t -> t.setItemFont(t.getItemFont().deriveFont(fontSize)));
        XYPlot plot = cp.getChart().getXYPlot();
        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickLabelFont(domainAxis.getTickLabelFont().deriveFont(fontSize - 2));
        domainAxis.setLabelFont(domainAxis.getLabelFont().deriveFont(fontSize));
        ValueAxis rangeAxis = plot.getRangeAxis();
        rangeAxis.setTickLabelFont(rangeAxis.getTickLabelFont().deriveFont(fontSize - 2));
        rangeAxis.setLabelFont(rangeAxis.getLabelFont().deriveFont(fontSize));
        return true;
    }

    /**
     * Each end is expressed in timeUnit; fromJFCRange does the reverse conversion.
     */
    public static Range toJFCRange(TimeRange timeRange, TimeUnit timeUnit) {
        double start = timeRange.getStart().getInUnits(timeUnit);
        double end = timeRange.getEnd().getInUnits(timeUnit);
        return new Range(start, end);
    }

    /**
     * k is the number of nanoseconds in one timeUnit, e.g. 1_000_000 for MILLISECONDS, so
     * Range(2.5, 4.0) becomes 2_500_000..4_000_000 ns. The long cast drops any fraction of a
     * nanosecond.
     */
    public static TimeRange fromJFCRange(Range range, TimeUnit timeUnit) {
        long k = TimeUnit.NANOSECONDS.convert(1, timeUnit);
        long start = (long)(range.getLowerBound() * k);
        long end = (long)(range.getUpperBound() * k);
        return new TimeRange(start, end, TimeUnit.NANOSECONDS);
    }

    /**
     * Blocks until initTimeSeries has built every series, then delegates.
     */
    public static ChartEx createXYGraph(GraphDefinition gd, boolean forSlider, boolean hasLegend) {
        TimeSeries[] timeSeries = initTimeSeries(gd);
        return createXYGraph(gd, timeSeries, forSlider, hasLegend);
    }

    /**
     * timeSeries must be in the same order as gd.getGraphData(), because series idx takes the
     * color of graph data idx.
     */
    public static ChartEx createXYGraph(GraphDefinition gd,
            TimeSeries[] timeSeries, boolean forSlider, boolean hasLegend) {
        PlotEx plot = new PlotEx(forSlider, hasLegend);
        JFreeChart chart = new JFreeChart(gd.getCategoryName() + ": " + gd.getTitle(),
                JFreeChart.DEFAULT_TITLE_FONT, plot, hasLegend);
        // Slider takes precedence: forSlider gives SLIDER whatever hasLegend is. Otherwise a
        // legend means the main chart, and no legend means a preview.
        final ChartExRenderer.ChartRendererMode mode;
        if (forSlider) {
            mode = ChartExRenderer.ChartRendererMode.SLIDER;
        } else if (hasLegend) {
            mode = ChartExRenderer.ChartRendererMode.MAIN;
        } else {
            mode = ChartExRenderer.ChartRendererMode.PREVIEW;
        }
        // The theme is applied while the plot has no dataset or renderer yet, so it styles the
        // chart and plot but not the ChartExRenderer installed afterwards.
        ChartFactory.getChartTheme().apply(chart);
        ChartExRenderer renderer = new ChartExRenderer(gd, mode);
        TimeSeriesCollection dataset = new org.jfree.data.time.TimeSeriesCollection();
        List<DataSeries> graphData = gd.getGraphData();
        for (int idx = 0; idx < timeSeries.length; idx++) {
            TimeSeries ts = timeSeries[idx];
            dataset.addSeries(ts);
            // An empty series is drawn in light grey instead of its configured color.
            renderer.setSeriesPaint(idx, ts.isEmpty() ? new Color(230, 230, 230) : graphData.get(idx).getColor());
        }
        plot.init(dataset, renderer);
        final LogRecordLabelConverter labelConverter = gd.getLabelConverter();
        // The cast holds because PlotEx.init installs a NumberAxis as the range axis.
        final NumberAxis rangeAxis = (NumberAxis)chart.getXYPlot().getRangeAxis();
        // With a label converter, ticks are fixed one unit apart and each tick value is shown
        // through the converter. Otherwise the axis keeps choosing its own tick unit, and labels
        // are formatted against that unit.
        if (labelConverter != null) {
            rangeAxis.setTickUnit(new NumberTickUnit(1.0, new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    return toAppendTo.append(labelConverter.convert(number));
                }
            }));
        } else {
            rangeAxis.setNumberFormatOverride(new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    // The tick size is read each time a label is formatted, so labels follow
                    // whatever unit the axis picks after a zoom.
                    double size = rangeAxis.getTickUnit().getSize();
                    return toAppendTo.append(formatNumberForUnitSize(number, size));
                }
            });
        }
        // Only the main chart has its domain axis replaced by a NumberAxisEx.
        boolean isMainChart = !forSlider && hasLegend;
        if (isMainChart) {
            chart.getXYPlot().setDomainAxis(new NumberAxisEx());
        }
        return new ChartEx(gd, chart, isMainChart);
    }

    /**
     * All series are scaled together against 1.05 times the largest value found in any of them, so
     * that maximum lands near 95.2. For example, a maximum of 200 gives a bound of 210, and a
     * value of 100 becomes about 47.6. This matches the fixed 0–100 range axis set by
     * PlotEx.initScratchpad.
     */
    public static void addXYGraphToScratchpad(GraphDefinition gd,
            TimeSeries[] timeSeries, PlotEx mainPlot, PlotEx sliderPlot, int insertIndex) {
        ChartExRenderer mainRenderer = new ChartExRenderer(gd, ChartExRenderer.ChartRendererMode.MAIN_SCRATCHPAD);
        ChartExRenderer sliderRenderer = new ChartExRenderer(gd, ChartExRenderer.ChartRendererMode.SLIDER_SCRATCHPAD);
        TimeSeriesCollection dataset = new org.jfree.data.time.TimeSeriesCollection();
        List<DataSeries> graphData = gd.getGraphData();
        // Starts at the most negative double, so negative data still raises it.
        double maxValue = -Double.MAX_VALUE;
        for (TimeSeries currTs : timeSeries) {
            for (int j = 0; j < currTs.getItemCount(); j++) {
                double currValue = currTs.getDataItem(j).getValue().doubleValue();
                maxValue = Math.max(currValue, maxValue);
            }
        }
        if (maxValue == Double.MIN_VALUE) {
            return;
        }
        //Now we scale this to 100
        final double yAxisUpperBound = maxValue * 1.05d;
        // Only a maximum of exactly zero gives a zero bound. Every point is then placed at 50
        // instead of being divided by zero.
        final boolean zeroUpperBound = yAxisUpperBound == 0d;
        for (int i = 0; i < timeSeries.length; i++) {
            TimeSeries currTs = timeSeries[i];
            // A new plain TimeSeries receives the scaled values and the input series is left
            // untouched. addOrUpdate replaces any earlier value at the same period.
            TimeSeries newRelativeTs = new TimeSeries(currTs.getDescription());
            newRelativeTs.setDescription(currTs.getDescription());
            int seriesCount = currTs.getItemCount();
            for (int j = 0; j < seriesCount; j++) {
                TimeSeriesDataItem currentItem = currTs.getDataItem(j);
                if (zeroUpperBound) {
                    newRelativeTs.addOrUpdate(currentItem.getPeriod(), 50d);
                } else {
                    newRelativeTs.addOrUpdate(currentItem.getPeriod(),
                                              currentItem.getValue().doubleValue() / yAxisUpperBound * 100d);
                }
            }
            dataset.addSeries(newRelativeTs);
            boolean empty = newRelativeTs.isEmpty();
            Paint paint = empty ? new Color(230, 230, 230) : graphData.get(i).getColor();
            mainRenderer.setSeriesPaint(i, paint);
            sliderRenderer.setSeriesPaint(i, paint);
            // An empty series is hidden on both renderers as well as greyed.
            if (empty) {
                mainRenderer.setSeriesVisible(i, false);
                sliderRenderer.setSeriesVisible(i, false);
            }
        }
        final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel =
                Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        // Using the same insertIndex on both plots keeps each scratchpad entry's main and slider
        // views paired.
        mainPlot.setDataset(insertIndex, dataset);
        mainPlot.setRenderer(insertIndex, mainRenderer);
        // When a visible time range model is registered, the slider's domain axis is set to its
        // full range in nanoseconds.
        if (visibleTimeRangeModel != null) {
            mainPlot.setDomainAxis(new NumberAxisEx());
            sliderPlot.getDomainAxis().setRange(visibleTimeRangeModel.getMinimum(TimeUnit.NANOSECONDS),
                     visibleTimeRangeModel.getMaximum(TimeUnit.NANOSECONDS));
        }
        sliderPlot.setDataset(insertIndex, dataset);
        sliderPlot.setRenderer(insertIndex, sliderRenderer);
    }

    /**
     * Alternates between outer and inner radius at steps of PI/rays, giving 2*rays vertices around
     * the origin; rays=5 steps 36° at a time. angle is the direction of the first outer point, in
     * radians.
     */
    public static Shape createStarShape(double r_in, double r_out, int rays, double angle) {
        Path2D path = new Path2D.Double();
        double step = Math.PI / rays;
        path.moveTo(Math.cos(angle)*r_out, Math.sin(angle)*r_out);
        for (int i = 1; i < rays+1; i++) {
            angle += step;
            path.lineTo(Math.cos(angle)*r_in,  Math.sin(angle)*r_in);
            angle += step;
            path.lineTo(Math.cos(angle)*r_out, Math.sin(angle)*r_out);
        }
        path.closePath();
        return path;
    }

    /**
     * Returns series in the same order as gd.getGraphData(), once all of them are finished.
     */
    public static TimeSeries[] initTimeSeries(GraphDefinition gd) {
        List<DataSeries> graphData = gd.getGraphData();
        TimeSeries[] result = new TimeSeries[graphData.size()];
        // One count per series. Cached series count down immediately; the others count down in
        // their task's finally block, so the await below returns even if a conversion throws,
        // leaving that slot null.
        CountDownLatch latch = new CountDownLatch(graphData.size());
        for (int idx = 0; idx < graphData.size(); idx++) {
            final int serIdx = idx;
            final DataSeries ser = graphData.get(idx);
            SoftReference<?> ref = ser.getUserObjectRef();
            Object val = ref == null ? null : ref.get();
            final long timeAdjustmentNano = gd.getLogModel().getTimeAdjustmentNano();
            // The cached series is reused only if the soft reference still holds it and it was
            // built with the log model's current time adjustment. Otherwise the series is rebuilt.
            if (val instanceof TimeSeriesImpl && ((TimeSeriesImpl)val).adjustment == timeAdjustmentNano) {
                result[serIdx] = (TimeSeriesImpl)val;
                latch.countDown();
            } else {
                EXECUTOR.submit(() -> {
                    try {
                        TimeAdjustmentSupport.withLogModel(gd.getLogModel(),
                                () -> {
                                    LogRecordsList<? extends LogRecord> data = ser.getData();
                                    LogDataConverter converter = ser.getConverter();
                                    TimeSeriesImpl series = new TimeSeriesImpl(ser.getLabel(), data.size(),
                                            timeAdjustmentNano);
                                    LogRecordsList.LogRecordsIterator<? extends LogRecord> it = data.iterator();
                                    while (it.hasNext()) {
                                        LogRecord record = it.next();
                                        // The iterator's aggregated value takes precedence over
                                        // the converter. Records where both give null are left
                                        // out.
                                        Double value = it.getAggregatedValue();
                                        if (value == null) {
                                            value = converter.getValue(record);
                                        }
                                        if (value != null) {
                                            series.add(record, value);
                                        }
                                    }
                                    // Held softly, so memory pressure can clear it; the next call
                                    // then rebuilds the series.
                                    ser.setUserObjectRef(new SoftReference<>(series));
                                    result[serIdx] = series;
                                });
                    } finally {
                        latch.countDown();
                    }
                });
            }
        }
        try {
            // If interrupted, the error is logged and the array is returned, with null in any slot
            // whose task had not finished.
            latch.await();
        } catch (InterruptedException ex) {
            Logger.getLogger(JFreeChartSupport.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Items are appended straight into the inherited data list, skipping the ordering and
     * duplicate checks and the change events of TimeSeries.add. The series therefore depends on
     * the iterator yielding records in time order. Methods that would change the series later
     * throw instead.
     */
    private static class TimeSeriesImpl extends TimeSeries {
        /**
         * Time adjustment, in nanoseconds, that the series was built with; initTimeSeries compares
         * it with the log model's to decide whether the cache is still valid.
         */
        private final long adjustment;

        public TimeSeriesImpl(String name, int size, long adjustment) {
            super(name);
            super.setDescription(name);
            // Set directly because items never go through TimeSeries.add, which would otherwise
            // record the period class.
            this.timePeriodClass = FixedMillisecond.class;
            this.adjustment = adjustment;
            ((java.util.ArrayList)data).ensureCapacity(size);
        }

        private void add(LogRecord record, Double value) {
            // The nanosecond timestamp is stored as the FixedMillisecond value, so x values are in
            // nanoseconds. This matches the nanosecond bounds PlotEx gives the domain axis.
            long ns = record.getEventRelativeTimestamp().getInUnits(TimeUnit.NANOSECONDS);
            data.add(new TimeSeriesDataItem(new FixedMillisecond(ns), value));
        }

        /**
         * A built series may be shared with other charts through the soft cache, so changes after
         * construction are rejected.
         */
        @Override
        public void update(int index, Number y) {
            throw new IllegalStateException();
        }

        @Override
        public TimeSeriesDataItem addOrUpdate(TimeSeriesDataItem item) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(boolean notify) {
            throw new IllegalStateException();
        }

        @Override
        public void removeAgedItems(long latest, boolean notify) {
            throw new IllegalStateException();
        }
    }
}
