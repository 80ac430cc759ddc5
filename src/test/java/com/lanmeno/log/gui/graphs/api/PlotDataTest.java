/*
 * Tests that PlotData built from the C4 test log offers the expected graphs in category runs, with
 * the expected series, record data and unit conversions, and that a graph is left out when the log
 * lacks what its filter needs. plot parses a log and builds its plot data; graphs selects graph
 * definitions by exact title and labels lists their series labels for the assertions.
 */
package com.lanmeno.log.gui.graphs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRefRecord;
import com.lanmeno.log.parser.impl.c4.records.ObjcreatRecord;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotDataTest {

    /**
     * Shared by both tests, so the presence check and the absence check use the same titles.
     */
    private static final String PERCENT_OF_REQUEST = "GC CPU Usage Percent (% of Request)";
    private static final String CGROUP_PERCENT_OF_REQUEST = "CGroup CPU Use (% of Request)";

    private static PlotData plot(Path log) throws Exception {
        // The handler answers YES to every question the parser asks, so parsing goes ahead without
        // user input.
        final LogParserBase parser = LogParserBase.getParserFor(log, (title, question) -> Response.YES);
        parser.parse(new ProgressModel());
        return PlotData.create(parser.getModel(), new ProgressModel());
    }

    private static List<GraphDefinition> graphs(PlotData data, String title) {
        return IntStream.range(0, data.getGraphsCount()).mapToObj(data::getGraphDefinition)
                .filter(gd -> gd.getTitle().equals(title)).collect(Collectors.toList());
    }

    private static List<String> labels(GraphDefinition gd) {
        return gd.getGraphData().stream().map(DataSeries::getLabel).collect(Collectors.toList());
    }

    /**
     * The log is read from the root of the test classpath.
     */
    private static Path testLog() throws Exception {
        return Paths.get(PlotDataTest.class.getResource("/c4-test.log").toURI());
    }

    @Test
    void plotsTheGraphsOfTheC4Log() throws Exception {
        final PlotData data = plot(testLog());

        // one run per category, in category order, each with data
        final List<String> runs = new ArrayList<>();
        // A new run starts whenever the category changes, and the assert fails if that category
        // already had a run, so each category must form one contiguous block.
        for (int i = 0; i < data.getGraphsCount(); i++) {
            final String category = data.getGraphCategory(i);
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(category)) {
                assertTrue(!runs.contains(category), category);
                runs.add(category);
            }
        }
        final List<String> expected = List.of("GC", "Java Heap", "Native Memory Usage", "CPU Usage Breakdown", "CGroup",
                "Non ZST Heap Management", "Process", "System Info", "Compiler Statistics", "Deoptimization Statistics",
                "Recompilation Scanner", "ReadyNow");
        // Filtering the runs down to the expected names and comparing in order checks their
        // relative order while allowing other categories in between.
        assertEquals(expected, runs.stream().filter(expected::contains).collect(Collectors.toList()));
        for (String category : expected) {
            // Each expected category needs at least one graph with data, not only a heading.
            assertTrue(IntStream.range(0, data.getGraphsCount())
                    .anyMatch(i -> data.getGraphCategory(i).equals(category) && data.getGraphDefinition(i).hasData()), category);
        }

        // one graph per category and title: of the two "VMEM Caching Sizes", the one with data
        assertEquals(List.of("Cached", "Cached Min", "Cached Max"), labels(graphs(data, "VMEM Caching Sizes").get(0)));
        // Only one graph with that title remains.
        assertEquals(1, graphs(data, "VMEM Caching Sizes").size());

        // a distinct_field series: one series per value of "type", {dv} replaced by it
        final GraphDefinition refs = graphs(data, "Weak/Soft Reference Stats").get(0);
        assertEquals(List.of("New GC Total Ref Gets", "Old GC Total Ref Gets",
                "New GC Total Strengthened Refs", "Old GC Total Strengthened Refs"), labels(refs));
        // The second series belongs to the Old type, as its first record shows.
        assertEquals("Old", ((GCRefRecord) refs.getGraphData().get(1).getData().get(0)).type);
        // its colors provider gives reserved thread names their color
        final DataSeries thread = graphs(data, "Thread CPU usage").get(0).getGraphData().get(0);
        assertEquals("C1CompThrX", thread.getLabel());
        // The first series is that thread, and it carries the color reserved for its name.
        assertEquals(Color.decode("#47A7B9"), thread.getColor());

        // a series filter keeps only the records it accepts
        final List<DataSeries> counts = graphs(data, "GC Count").get(0).getGraphData();
        // The first series keeps only new GCs and the second only old ones: 3 and 1 records here.
        assertEquals(3, counts.get(0).getData().size());
        assertTrue(counts.get(0).getData().stream().allMatch(r -> ((GCRecord) r).isNew()));
        assertEquals(1, counts.get(1).getData().size());
        assertTrue(((GCRecord) counts.get(1).getData().get(0)).isOld());

        // a plotted value is the record field in the graph's units: kilobytes shown in megabytes
        final DataSeries allocated = graphs(data, "Memory Allocation Total").get(0).getGraphData().get(0);
        final LogRecord record = allocated.getData().get(0);
        // The kilobyte field divided by 1024.0, e.g. 2048 KB is plotted as 2.0.
        assertEquals(((ObjcreatRecord) record).newGen_kb / 1024.0, allocated.getConverter().getValue(record));

        // With cpu shares present each percent-of-request graph appears once; the second test
        // removes them.
        assertEquals(1, graphs(data, PERCENT_OF_REQUEST).size());
        assertEquals(1, graphs(data, CGROUP_PERCENT_OF_REQUEST).size());

        // the graphs the advice points at
        for (String title : List.of("Pause Duration", "Memory Compaction", "Load Average", "Swapping Behavior",
                "CPU Throttled Time", "Commit/Uncommit Sizes", "Application Thread Allocation Delayed",
                "GC Time (Percent)", "VMA Use")) {
            // get(0) throws if no graph has the title, so this checks presence as well as data.
            assertTrue(graphs(data, title).get(0).hasData(), title);
        }

        // a graph per deoptimization reason, its series per column of the reason and tier
        assertEquals(List.of("Tier 1 Entr", "Tier 2 Entr", "Tier 1 NonEntr", "Tier 2 NonEntr"),
                labels(graphs(data, "Deoptimizations (null_check)").get(0)));
    }

    @Test
    void leavesOutAGraphItsFilterRefuses(@TempDir Path dir) throws Exception {
        // without cpu shares in the header the percent-of-request graph is not offered
        final Path log = dir.resolve("no-shares.log");
        // Every line mentioning cpu shares is dropped and the rest is written to a temporary copy,
        // leaving the resource unchanged.
        Files.write(log, Files.readAllLines(testLog()).stream()
                .filter(line -> !line.contains("cpu shares")).collect(Collectors.toList()));
        final PlotData data = plot(log);
        assertTrue(graphs(data, PERCENT_OF_REQUEST).isEmpty());
        assertTrue(graphs(data, CGROUP_PERCENT_OF_REQUEST).isEmpty());
        // The % of Limit graph is still offered, so only the request-based graphs depend on the
        // shares.
        assertEquals(1, graphs(data, "GC CPU Usage Percent (% of Limit)").size());
    }
}
