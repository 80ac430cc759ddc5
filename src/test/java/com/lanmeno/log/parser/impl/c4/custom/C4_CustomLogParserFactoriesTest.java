/*
 * Opens a raw print-compilation VM log and a ReadyNow (RN) log through LogParserBase, which writes
 * each as a .xlog beside it and parses it. The tests check record fields, the time base and
 * plotted graph series, then reopen the .xlog directly. Record classes are resolved by name
 * through C4_CustomLineParsersSupport and fields are read by reflection. The value helper returns
 * null for a field the record does not define. The open helper answers YES to every question and
 * records each title, so a test can see whether reopening the raw log asked about the existing
 * .xlog.
 */
package com.lanmeno.log.parser.impl.c4.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class C4_CustomLogParserFactoriesTest {

    private final List<ParserException> errors = new ArrayList<>();
    /**
     * Titles of the questions asked during open, in order; the list is never cleared within a
     * test, so later asserts see every earlier question.
     */
    private final List<String> questions = new ArrayList<>();

    /**
     * Opens the log as a user does, answering YES to any question, and parses it.
     */
    private LogFile open(Path path, String modelId) throws Exception {
        // The title is recorded before answering; the question text is ignored.
        final LogParserBase parser = LogParserBase.getParserFor(path, (title, question) -> {
            questions.add(title);
            return UserInteractionHandler.Response.YES;
        });
        assertEquals(modelId, parser.getModel().getModelID());
        parser.addParserExceptionHandler(errors::add);
        final LogFile log = parser.parse(new ProgressModel());
        // Every open in a test must end with no reported errors, since errors accumulates across
        // calls.
        assertEquals(List.of(), errors);
        return log;
    }

    /**
     * Copies a classpath resource into dir under the same file name, without the leading slash, so
     * the .xlog made by conversion lands in dir beside the copy.
     */
    private static Path copy(String resource, Path dir) throws Exception {
        return Files.copy(Paths.get(C4_CustomLogParserFactoriesTest.class.getResource(resource).toURI()), dir.resolve(resource.substring(1)));
    }

    private static LogRecordsList<LogRecord> records(LogFile log, String recordClass) throws Exception {
        // Resolves the record class from the given name and returns all its records.
        return log.lookup(LogModel.class).getRecordsMap().getRecords(C4_CustomLineParsersSupport.<LogRecord>getClass(recordClass), null, null, null, null);
    }

    private static Object value(LogRecord record, String field) throws Exception {
        // Reads the public field only when isFieldDefined reports it set; otherwise the result is
        // null, so a missing score or bci is asserted with assertNull.
        return record.isFieldDefined(record.getClass().getField(field)) ? record.getClass().getField(field).get(record) : null;
    }

    private static double seconds(LogRecord record) {
        // Relative log time as seconds, divided as a double so that 1250 ms gives 1.25.
        return record.getLogRelativeTimestamp(TimeUnit.MILLISECONDS) / 1000d;
    }

    /**
     * The values plotted in the series of the graph of the JSON, from the graphs of the log.
     */
    private static List<Double> plotted(LogFile log, String title, String label) {
        // Builds every graph of the model, takes the first graph with the title and then its
        // series with the label, and throws if either is absent. Each data point is mapped through
        // the series' converter.
        final PlotData data = PlotData.create(log.lookup(LogModel.class), new ProgressModel());
        final DataSeries series = IntStream.range(0, data.getGraphsCount()).mapToObj(data::getGraphDefinition)
                .filter(gd -> gd.getTitle().equals(title)).findFirst().orElseThrow().getGraphData().stream()
                .filter(s -> s.getLabel().equals(label)).findFirst().orElseThrow();
        return series.getData().stream().map(series.getConverter()::getValue).collect(Collectors.toList());
    }

    @Test
    void printCompilationLogIsConvertedParsedAndItsXlogOpened(@TempDir Path dir) throws Exception {
        final Path raw = copy("/vm-console.log", dir);
        // The first open of the raw log converts it and parses it as a VM model without asking
        // anything.
        final LogRecordsList<LogRecord> starts = records(open(raw, "VM"), "CompileStart");
        final Path xlog = dir.resolve("vm-console.log.xlog");
        assertTrue(Files.exists(xlog));
        assertEquals(List.of(), questions);

        // both line forms, without the installed, made-not-entrant and untimed lines
        assertEquals(6, starts.size());
        // Index 1 is an OSR compile start: it carries osr_bci 12 along with score, bytes, wait and
        // the full method signature.
        final LogRecord osr = starts.get(1);
        assertEquals(1.25, seconds(osr));
        assertEquals(17, value(osr, "id"));
        assertEquals(2, value(osr, "tier"));
        assertEquals(12, value(osr, "osr_bci"));
        assertEquals(2100, value(osr, "score"));
        assertEquals(162, value(osr, "bytes"));
        assertEquals(3, value(osr, "wait"));
        assertEquals("java.util.HashMap::put (Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", value(osr, "method"));
        // This line form has a compiler number but no score, so score reads as null.
        final LogRecord bare = starts.get(2);
        assertEquals(3, value(bare, "compiler"));
        assertEquals(2, value(bare, "tier"));
        assertNull(value(bare, "score"));
        final LogRecord dusterOsr = starts.get(4);
        assertEquals(31, value(dusterOsr, "id"));
        assertEquals(25, value(dusterOsr, "osr_bci"));
        assertEquals(9000, value(dusterOsr, "score"));
        assertEquals("com.example.Loop::run ()V", value(dusterOsr, "method"));
        // The start at index 3 has no OSR bci.
        assertNull(value(starts.get(3), "osr_bci"));

        final LogFile xlogFile = open(xlog, "VM");
        assertEquals(6, records(xlogFile, "CompileStart").size());
        // The Tier 2 series of the Compile Score graph holds four scores, among them the two OSR
        // scores 2100 and 9000 checked above.
        assertEquals(List.of(2100.0, 1200.0, 9000.0, 5000.0), plotted(xlogFile, "Compile Score", "Tier 2"));
        // the raw log again: the existing .xlog is offered, and taken
        final long converted = Files.getLastModifiedTime(xlog).toMillis();
        assertEquals(6, records(open(raw, "VM"), "CompileStart").size());
        // Exactly one question is asked, about the existing pre-processed file. Answering YES uses
        // that file, so its modification time stays the same.
        assertEquals(List.of("Pre-processed VM log file already exists"), questions);
        assertEquals(converted, Files.getLastModifiedTime(xlog).toMillis());
    }

    @Test
    void readyNowLogIsConvertedParsedAndItsXlogOpenedFromTheVmStart(@TempDir Path dir) throws Exception {
        // The raw RN log is converted beside the copy and parsed as an RN model.
        final LogFile log = open(copy("/rn-profile.log", dir), "RN");
        final Path xlog = dir.resolve("rn-profile.log.xlog");

        final LogTimeModel time = log.lookup(LogTimeModel.class);
        // The time base is the VM start, 1714557600000 epoch ms, with the zone UTC.
        assertEquals(1714557600000L, time.getAbsoluteTimestampBase().toEpochTime());
        assertEquals(ZoneOffset.UTC, time.getTimeZoneId());
        assertEquals(1, records(log, "VmStart").size());
        assertEquals("app", value(records(log, "KlassLoader").get(1), "name"));
        assertEquals(2, records(log, "Method").size());
        assertEquals("java/lang/String", value(records(log, "Method").get(1), "klass"));

        // an array of an array whose element is loaded later takes its name and loader from it
        final LogRecordsList<LogRecord> classes = records(log, "ClassLoad");
        assertEquals(4, classes.size());
        // The name keeps the two-level array form; loader and kind come as described above, and
        // count is 2.
        assertEquals("[[com/example/Foo", value(classes.get(1), "name"));
        assertEquals("app", value(classes.get(1), "loader"));
        assertEquals("array", value(classes.get(1), "kind"));
        assertEquals(2, value(classes.get(1), "count"));

        final LogRecordsList<LogRecord> compilations = records(log, "Compilation");
        assertEquals(2, compilations.size());
        assertEquals(2.5, seconds(compilations.get(1)));
        assertEquals("com/example/Foo.bar(I)V", value(compilations.get(1), "method"));

        final LogRecordsList<LogRecord> traps = records(log, "UncommonTrap");
        assertEquals(2, traps.size());
        final LogRecord trap = traps.get(0);
        // The first trap lies 3.25 s into the log and holds the compile id, reason, action, bci,
        // opcode, thread and method.
        assertEquals(3.25, seconds(trap));
        assertEquals(8, value(trap, "compile"));
        assertEquals("null_check", value(trap, "reason"));
        assertEquals("reprofile", value(trap, "action"));
        assertEquals(5, value(trap, "bci"));
        assertEquals(182, value(trap, "opcode"));
        assertEquals(12, value(trap, "thread"));
        assertEquals("com/example/Foo.bar(I)V", value(trap, "method"));
        // The second trap has no bci, which reads as null.
        assertNull(value(traps.get(1), "bci"));

        final LogFile reopened = open(xlog, "RN");
        // Reopening the .xlog directly gives the same VM-start time base and the same traps; the
        // Uncommon Traps graph plots 1.0 and 2.0.
        assertEquals(1714557600000L, reopened.lookup(LogTimeModel.class).getAbsoluteTimestampBase().toEpochTime());
        assertEquals(2, records(reopened, "UncommonTrap").size());
        assertEquals(List.of(1.0, 2.0), plotted(reopened, "Uncommon Traps", "Uncommon traps"));
    }
}
