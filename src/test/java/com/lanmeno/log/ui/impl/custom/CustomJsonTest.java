/*
 * Defines custom records and a graph in a JSON file, points C4_CustomLineParsersSupport at it, and
 * parses a C4 log with lines for one of those records. It then checks the record class by
 * reflection and checks the graph plotted from the parsed model. The JSON location is static state
 * of the support class, so it is set before the log is parsed.
 */
package com.lanmeno.log.ui.impl.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.impl.c4.custom.C4_CustomLineParsersSupport;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomJsonTest {

    /**
     * CustSize names CustBase after the colon as its parent, while CustBroken names a parent no
     * record defines, yet parsing still succeeds. The graph's series keeps only the CustSize
     * records that pass isBusy.
     */
    private static final String JSON = "{\"records\": ["
            + "{\"class\": \"CustBase\", \"marker\": \"CUSTBASE\","
            + " \"fields\": [{\"name\": \"count\", \"header\": \"Count\", \"units\": \"COUNT\", \"type\": \"int\"}],"
            + " \"filters\": [{\"name\": \"isBusy\", \"expression\": \"count > 1\"},"
            // an expression that declares a class of its own
            + " {\"name\": \"isMany\", \"expression\": \"new java.util.function.IntPredicate() { public boolean test(int c) { return c > 2; } }.test(count)\"}]},"
            + "{\"class\": \"CustSize:CustBase\", \"marker\": \"CUSTSIZE\","
            + " \"fields\": [{\"name\": \"size\", \"header\": \"Size\", \"units\": \"MEGABYTES\", \"type\": \"double\"}]},"
            + "{\"class\": \"CustBroken:NoSuchParent\", \"marker\": \"CUSTBROKEN\", \"fields\": []}],"
            + "\"graphs\": [{\"category\": \"Custom Things\", \"position\": 99, \"graphs\": ["
            + "{\"title\": \"Busy Sizes\", \"units\": \"KILOBYTES\", \"series\": ["
            + "{\"source\": \"CustSize\", \"field\": \"size\", \"label\": \"size when busy\", \"filter\": \"isBusy\"}]}]}]}";

    /**
     * CUSTSIZEH gives the column headers, and the data lines give count 1 with size 10.5 and count
     * 3 with size 20.25.
     */
    private static final String LOG = "[GCHH : sequence no. : 0]\n"
            + "[GCHH : start time ms : 1714557600000]\n"
            + "[2024-05-01T10:00:01.000+0000][1.000s][info][gc] [CUSTSIZEH Count Size]\n"
            + "[2024-05-01T10:00:02.000+0000][2.000s][info][gc] [CUSTSIZE 1 10.5]\n"
            + "[2024-05-01T10:00:03.000+0000][3.000s][info][gc] [CUSTSIZE 3 20.25]\n";

    @Test
    void customRecordsParseAndTheirGraphIsPlotted(@TempDir Path dir) throws Exception {
        C4_CustomLineParsersSupport.setDefaultCustomJsonUri(Files.writeString(dir.resolve("custom.json"), JSON).toUri());
        final Path logPath = Files.writeString(dir.resolve("custom.log"), LOG);

        final LogParserBase parser = LogParserBase.getParserFor(logPath, (title, question) -> Response.NO);
        parser.parse(new ProgressModel());
        final LogModel model = parser.getModel();

        // the child record has the parent's field and filter as well as its own field
        final Class<? extends LogRecord> klass = C4_CustomLineParsersSupport.getClass("CustSize");
        final List<? extends LogRecord> records = model.getRecordsMap().get(klass);
        assertEquals(2, records.size());
        assertEquals(3, klass.getField("count").get(records.get(1)));
        assertEquals(20.25, klass.getField("size").get(records.get(1)));
        // Record 0 has count 1, so isBusy (count > 1) is false. Record 1 has count 3, so the
        // anonymous-class filter c > 2 is true.
        assertEquals(false, klass.getMethod("isBusy").invoke(records.get(0)));
        assertEquals(true, klass.getMethod("isMany").invoke(records.get(1)));

        final PlotData plotData = PlotData.create(model, new ProgressModel());
        GraphDefinition graph = null;
        // If no graph is named Busy Sizes, graph stays null and the category check below fails.
        for (int i = 0; i < plotData.getGraphsCount(); i++) {
            if ("Busy Sizes".equals(plotData.getGraphName(i))) {
                graph = plotData.getGraphDefinition(i);
            }
        }
        assertEquals("Custom Things", graph.getCategoryName());
        final DataSeries series = graph.getGraphData().get(0);
        // Only the count 3 record passes isBusy, so the series has one point.
        assertEquals(1, series.getData().size());
        // The size of 20.25 megabytes is shown in kilobytes: 20.25 × 1024 = 20736.
        assertEquals(20.25 * 1024, series.getConverter().getValue(series.getData().get(0)));
        assertTrue(graph.hasData());
    }
}
