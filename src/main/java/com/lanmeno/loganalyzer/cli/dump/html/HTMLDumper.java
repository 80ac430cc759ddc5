/*
 * Renders the graphs of every opened log into one directory as PNG files plus an index.html that
 * shows them in order. dump walks the logs and their graph definitions by index, writing a heading
 * per log and one per run of equal category, and hands each graph with data to createChart, which
 * turns its series into a line chart saved at the width and height held in the arguments. Progress
 * is reported once per graph definition, against the total over all logs.
 */
package com.lanmeno.loganalyzer.cli.dump.html;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;
import com.lanmeno.log.gui.utils.jfreechart.NumberFormatEx;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;
import com.lanmeno.log.utils.ProgressModel;
import com.lanmeno.log.utils.TextToHTML;
import com.lanmeno.loganalyzer.Arguments;
import com.lanmeno.loganalyzer.Version;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.FieldPosition;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Writes an HTML page of the graphs of the opened logs: per log its name, then per category
 * every graph that has data, as a PNG image of the requested size.
 */
public final class HTMLDumper {

    private HTMLDumper() {
    }

    /**
     * Missing parent directories are created too, and an existing directory is no error; the try
     * block closes index.html even when saving an image throws, keeping whatever was written up to
     * then.
     */
    public static void dump(LogFilesModel logFilesModel, Arguments args, ProgressModel progress) throws IOException {
        final Path dir = Paths.get(args.htmlDumpDir);
        Files.createDirectories(dir);
        final List<LogFile> logFiles = logFilesModel.getLogFiles();
        // The total counts every graph definition, including the ones skipped below, so it matches
        // the number of progress steps the loop takes.
        final int total = logFiles.stream().mapToInt(f -> f.lookup(PlotData.class).getGraphsCount()).sum();
        int done = 0;
        try (Writer html = Files.newBufferedWriter(dir.resolve("index.html"), StandardCharsets.UTF_8)) {
            html.write("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>" + TextToHTML.escape(Version.VERSION_STRING) + "</title></head>\n<body>\n");
            for (int k = 0; k < logFiles.size(); k++) {
                final LogFile logFile = logFiles.get(k);
                final PlotData plotData = logFile.lookup(PlotData.class);
                html.write("<h1>" + TextToHTML.escape(logFile.lookup(LogModel.class).getLogName()) + "</h1>\n");
                String category = null;
                // The progress update sits in the loop's update clause, so it also runs after a
                // continue: with 3 graphs in one log and 5 in another, done climbs to 8, equal to
                // total.
                for (int i = 0; i < plotData.getGraphsCount(); i++, progress.setProgress(++done, total)) {
                    final GraphDefinition gd = plotData.getGraphDefinition(i);
                    // Graphs without data, or with an empty category name, get neither an image
                    // nor a heading.
                    if (!gd.hasData() || gd.getCategoryName().isEmpty()) {
                        continue;
                    }
                    // category holds the last heading written, so a new heading appears only where
                    // the category differs from that of the previous drawn graph; a skipped graph
                    // does not reset it.
                    if (!gd.getCategoryName().equals(category)) {
                        category = gd.getCategoryName();
                        html.write("<h2>" + TextToHTML.escape(category) + "</h2>\n");
                    }
                    // The name joins the log index and the graph index, e.g. graph_1_3.png for
                    // graph 3 of the second log, so no two graphs share a file.
                    final String image = "graph_" + k + "_" + i + ".png";
                    ChartUtils.saveChartAsPNG(dir.resolve(image).toFile(), createChart(gd), args.width, args.height);
                    // The src is a bare file name, which resolves because every image is written
                    // next to index.html.
                    html.write("<img src=\"" + image + "\" width=\"" + args.width + "\" height=\"" + args.height + "\" alt=\"" + TextToHTML.escape(gd.getTitle()) + "\">\n");
                }
            }
            html.write("<p>" + TextToHTML.escape(Version.VERSION_STRING) + "</p>\n</body>\n</html>\n");
        }
    }

    /**
     * A plain line chart of the graph's series over the log time in seconds.
     */
    private static JFreeChart createChart(GraphDefinition gd) {
        // Entry i of timeSeries is paired with entry i of graphData for label, color and
        // visibility; a null entry still adds an empty series, so dataset and renderer indices
        // stay aligned.
        final TimeSeries[] timeSeries = JFreeChartSupport.initTimeSeries(gd);
        final List<DataSeries> graphData = gd.getGraphData();
        final XYSeriesCollection dataset = new XYSeriesCollection();
        // Lines are drawn and shapes are hidden by default; shapes are turned back on per series
        // below.
        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        for (int i = 0; i < timeSeries.length; i++) {
            // Auto-sort is off and duplicate x values are allowed, so points keep the order the
            // time series gives them; e.g. 2,500,000,000 in the period becomes x = 2.5.
            final XYSeries series = new XYSeries(graphData.get(i).getLabel(), false, true);
            if (timeSeries[i] != null) {
                for (Object item : timeSeries[i].getItems()) {
                    final TimeSeriesDataItem dataItem = (TimeSeriesDataItem) item;
                    // the period holds the time in nanoseconds
                    series.add(dataItem.getPeriod().getFirstMillisecond() / 1e9, dataItem.getValue());
                }
            }
            dataset.addSeries(series);
            // a line needs two points: a series of one point is drawn as its shape
            renderer.setSeriesShapesVisible(i, series.getItemCount() == 1);
            renderer.setSeriesPaint(i, graphData.get(i).getColor());
            renderer.setSeriesVisible(i, !graphData.get(i).isHiddenByDefault());
        }
        final NumberAxis rangeAxis = new NumberAxis(gd.getYLabel());
        final LogRecordLabelConverter labelConverter = gd.getLabelConverter();
        if (labelConverter != null) {
            // A tick unit of 1.0 puts a tick on each whole number, and the overridden format asks
            // the converter for its text, so the y axis shows the converter's labels instead of
            // numbers.
            rangeAxis.setTickUnit(new NumberTickUnit(1.0, new NumberFormatEx() {
                @Override
                public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                    return toAppendTo.append(labelConverter.convert(number));
                }
            }));
        }
        // The x axis is in seconds, matching the division in the loop above; the final true in the
        // JFreeChart constructor adds a legend.
        final XYPlot plot = new XYPlot(dataset, new NumberAxis(gd.getXLabel() + " (s)"), rangeAxis, renderer);
        return new JFreeChart(gd.getCategoryName() + ": " + gd.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }
}
