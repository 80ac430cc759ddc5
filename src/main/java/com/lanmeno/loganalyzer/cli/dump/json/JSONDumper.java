/*
 * Serializes the parsed data of every opened log into a single JSON document written to a stream.
 * dump builds one object per log, filling its records through dumpRecords and its graph points
 * through dumpGraphs, both run inside TimeAdjustmentSupport.withLogModel for that log's model. The
 * whole tree is turned into one string and written only after every log is done. Both helpers
 * apply the same per-list item limit and give times in seconds.
 */
package com.lanmeno.loganalyzer.cli.dump.json;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;
import com.lanmeno.log.utils.ProgressModel;
import com.lanmeno.loganalyzer.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import mjson.Json;

/**
 * Writes the data of the opened logs as JSON: per log its name, model id, the records of each
 * record class (line number, time in seconds and the field values, as the tables show them) and
 * the series of its graphs (time in seconds and value).
 */
public final class JSONDumper {

    private JSONDumper() {
    }

    /**
     * @param limit the most items written of each list of records or points
     */
    public static void dump(LogFilesModel logFilesModel, OutputStream out, int limit, ProgressModel progress) throws IOException {
        final List<LogFile> logFiles = logFilesModel.getLogFiles();
        final Json logs = Json.array();
        for (int i = 0; i < logFiles.size(); i++) {
            final LogFile logFile = logFiles.get(i);
            final LogModel model = logFile.lookup(LogModel.class);
            final Json log = Json.object()
                    .set("name", model.getLogName())
                    .set("model", model.getModelID());
            TimeAdjustmentSupport.withLogModel(model, () -> {
                log.set("records", dumpRecords(model, limit));
                log.set("graphs", dumpGraphs(logFile.lookup(PlotData.class), limit));
            });
            logs.add(log);
            // Progress advances once per log, after its records and graphs are built.
            progress.setProgress(i + 1, logFiles.size());
        }
        // The writer is flushed but not closed, so the caller's stream stays open; since the
        // output comes from one toString of the whole tree, nothing is written if building any log
        // throws.
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(Json.object().set("version", Version.VERSION_STRING).set("logs", logs).toString());
        writer.flush();
    }

    private static Json dumpRecords(LogModel model, int limit) {
        final Json records = Json.object();
        // One array per record class, keyed by the class's simple name.
        for (Map.Entry<Class<? extends LogRecord>, LogRecordsList<? extends LogRecord>> entry : model.getRecordsMap().entrySet()) {
            final Json list = Json.array();
            for (LogRecord record : entry.getValue()) {
                // Checked before each add, so a list holds at most limit records, and a limit of
                // zero or less gives empty arrays.
                if (list.asJsonList().size() >= limit) {
                    break;
                }
                final Json item = Json.object().set("line", record.getLogLineNumber());
                final RelativeTimestamp time = record.getEventRelativeTimestamp();
                // A record without a timestamp is still written, only without a time key.
                if (time != null) {
                    item.set("time", time.getInUnits(LogUnits.SECONDS));
                }
                for (Field field : record.getAllFields()) {
                    final Object value = record.getFieldValue(field);
                    if (value != null) {
                        // Numbers and booleans stay JSON numbers and booleans; any other value
                        // becomes its toString text, and fields whose value is null are left out.
                        item.set(field.getName(), value instanceof Number || value instanceof Boolean ? value : value.toString());
                    }
                }
                list.add(item);
            }
            records.set(entry.getKey().getSimpleName(), list);
        }
        return records;
    }

    private static Json dumpGraphs(PlotData plotData, int limit) {
        final Json graphs = Json.array();
        // A null plotData gives an empty array, since the loop condition fails at once.
        for (int i = 0; plotData != null && i < plotData.getGraphsCount(); i++) {
            final GraphDefinition gd = plotData.getGraphDefinition(i);
            if (!gd.hasData()) {
                continue;
            }
            final Json series = Json.array();
            for (DataSeries ds : gd.getGraphData()) {
                final Json points = Json.array();
                for (LogRecord record : ds.getData()) {
                    final Double value = ds.getConverter().getValue(record);
                    final RelativeTimestamp time = record.getEventRelativeTimestamp();
                    // Only points actually added count toward the limit: records whose value or
                    // time is null are skipped without using it up.
                    if (points.asJsonList().size() >= limit) {
                        break;
                    }
                    if (value != null && time != null) {
                        points.add(Json.array(time.getInUnits(LogUnits.SECONDS), value));
                    }
                }
                series.add(Json.object()
                        .set("label", ds.getLabel())
                        .set("color", String.format("#%06x", ds.getColor().getRGB() & 0xFFFFFF))
                        .set("points", points));
            }
            graphs.add(Json.object()
                    .set("category", gd.getCategoryName())
                    .set("title", gd.getTitle())
                    .set("xlabel", gd.getXLabel())
                    .set("ylabel", gd.getYLabel())
                    .set("series", series));
        }
        return graphs;
    }
}
