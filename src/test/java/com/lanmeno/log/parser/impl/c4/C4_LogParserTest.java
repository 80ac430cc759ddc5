/*
 * Parses a C4 log through LogParserBase and checks what comes out of it. The first test covers the
 * record count for each record class, header fields, single field values and the C4_Summary. Other
 * tests cover the advice that AdvicesProvider services give, nanosecond time decorations, a data
 * line holding only a prefix, and a rotated series opened whole or as one file. Each test first
 * calls open, which picks the parser for the path, asserts the C4 model and sends parse errors to
 * the shared errors list. Records and lookups are read only after parse has run. The answer passed
 * to open settles any question the parser asks, such as whether to read the other files of a
 * rotated series.
 */
package com.lanmeno.log.parser.impl.c4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeno.log.advisor.api.Advice;
import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.records.CNCCompstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CNCStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CompStreamStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CompstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.DeoptstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.GCNativeMemRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRefRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapCommitRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementPStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementVStatsMultiSpaceRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementVStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
import com.lanmeno.log.parser.impl.c4.records.JemallocInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.MallocInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.NMTRecord;
import com.lanmeno.log.parser.impl.c4.records.ObjcreatRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfChunkInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfErrRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfMsgRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfRateRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfTransferStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.RecompScanStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.SafepointRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ThreadCpuUsageRecord;
import com.lanmeno.log.parser.impl.c4.records.VmaCountersRecord;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

class C4_LogParserTest {

    /**
     * Every ParserException reported during a test lands here; JUnit makes a new test instance for
     * each test method, so each test starts with an empty list.
     */
    private final List<ParserException> errors = new ArrayList<>();

    /**
     * Builds the parser with a handler that ignores title and question and always returns the
     * given answer, and fails at once if the path was not taken as a C4 log. The error handler is
     * added before parse, so errors raised while parsing are collected.
     */
    private LogParserBase open(Path path, Response answer) throws Exception {
        final LogParserBase parser = LogParserBase.getParserFor(path, (title, question) -> answer);
        assertEquals("C4", parser.getModel().getModelID());
        parser.addParserExceptionHandler(errors::add);
        return parser;
    }

    /**
     * Returns every record of one class; the four nulls leave the remaining arguments of
     * getRecords unset.
     */
    private static <T extends LogRecord> LogRecordsList<T> records(LogModel model, Class<T> klass) {
        return model.getRecordsMap().getRecords(klass, null, null, null, null);
    }

    @Test
    void readsEveryKindOfLineOfTheC4Log() throws Exception {
        // Reads the bundled c4-test.log from the test classpath, answering YES to any question.
        final LogParserBase parser = open(Paths.get(getClass().getResource("/c4-test.log").toURI()), Response.YES);
        final LogFile log = parser.parse(new ProgressModel());
        final LogModel model = parser.getModel();

        // the GC line whose cycle id does not parse
        assertEquals(List.of(93), errors.stream().map(ParserException::getLineNumber).collect(Collectors.toList()));

        // Tallies the list size of every record class the parser produced, so the comparison with
        // the full expected map also fails when an extra or missing class appears, not only on a
        // wrong count.
        final Map<Class<?>, Integer> counts = new HashMap<>();
        model.getRecordsMap().forEach((klass, list) -> counts.put(klass, list.size()));
        final Map<Class<?>, Integer> expected = new HashMap<>();
        expected.put(GCRecord.class, 4);
        expected.put(SysinfoRecord.class, 3);
        expected.put(CompstatsRecord.class, 4);
        expected.put(CNCCompstatsRecord.class, 1);
        expected.put(CompStreamStatsRecord.class, 1);
        expected.put(RecompScanStatsRecord.class, 1);
        expected.put(DeoptstatsRecord.class, 2);
        expected.put(SafepointRecord.class, 5);
        expected.put(VmaCountersRecord.class, 3);
        expected.put(HugePageStatRecord.class, 3);
        expected.put(HeapCommitRecord.class, 2);
        expected.put(NMTRecord.class, 1);
        expected.put(GCNativeMemRecord.class, 2);
        expected.put(MallocInfoRecord.class, 1);
        expected.put(JemallocInfoRecord.class, 1);
        expected.put(GCRefRecord.class, 2);
        expected.put(ObjcreatRecord.class, 1);
        expected.put(HeapManagementPStatsRecord.class, 1);
        expected.put(HeapManagementVStatsRecord.class, 1);
        expected.put(HeapManagementVStatsMultiSpaceRecord.class, 2);
        expected.put(ThreadCpuUsageRecord.class, 3);
        expected.put(ProfstatsRecord.class, 1);
        expected.put(CNCStatsRecord.class, 1);
        expected.put(ProfInfoRecord.class, 1);
        expected.put(ProfChunkInfoRecord.class, 4);
        expected.put(ProfErrRecord.class, 1);
        expected.put(ProfMsgRecord.class, 1);
        expected.put(ProfRateRecord.class, 1);
        expected.put(ProfTransferStatsRecord.class, 1);
        assertEquals(expected, counts);

        // The header is taken from the LogFile lookup, not from the records map, and
        // jvm_start_time is compared in epoch milliseconds.
        final C4_LogHeader header = log.lookup(C4_LogHeader.class);
        assertEquals(1714557600000L, header.jvm_start_time.toEpochTime());
        assertEquals(8, header.cpu_info.processor_count);
        assertEquals(4.0, header.active_processor_count);
        assertEquals(2048, header.cg_cpu_shares);
        assertEquals("testhost", header.machine_name);
        // sys_data keeps, for each /proc path, the log line it was read from.
        assertEquals(12, header.sys_data.get("/proc/sys/vm/min_free_kbytes").lineNumber);

        // the GC cycle: its columns under the two header lines, its line and its own end time
        final GCRecord gc = records(model, GCRecord.class).get(0);
        assertEquals(57, gc.getLogLineNumber());
        // The timestamps come back in milliseconds and are divided by 1000 to compare in seconds:
        // 10500 ms becomes 10.5.
        assertEquals(10.5, gc.getLogRelativeTimestamp(TimeUnit.MILLISECONDS) / 1000);
        assertEquals(10.5, gc.getEventRelativeTimestamp(TimeUnit.MILLISECONDS) / 1000);
        assertEquals(1, gc.gc_count);
        assertEquals(3000, gc.peak_committed_mb);
        assertEquals(0.0012, gc.pause1_duration);
        // The max thread delay is checked on the fourth GC record (index 3), which holds 0.25.
        assertEquals(0.25, records(model, GCRecord.class).get(3).max_thread_delay);
        // its readable field name, from the record's field descriptions
        assertEquals("Cycle duration", gc.getFieldDescription(GCRecord.class.getField("intra_seconds")).name());

        // a data line written before its header is read once the log is read
        final GCNativeMemRecord early = records(model, GCNativeMemRecord.class).stream()
                .filter(r -> r.getLogLineNumber() == 14).findFirst().orElseThrow();
        assertEquals(16384, early.mapped_kb);
        // The event time is checked in milliseconds here, 2000 ms, with no conversion to seconds.
        assertEquals(2000, early.getEventRelativeTimestamp(TimeUnit.MILLISECONDS));

        // Indexes 0 and 4 are the first and last of the five safepoints counted above; the last
        // one is also checked for its 3 ms duration.
        final LogRecordsList<SafepointRecord> safepoints = records(model, SafepointRecord.class);
        assertEquals("Deoptimize Pause", safepoints.get(0).op_name_label);
        assertEquals("Get All Stack Traces Pause", safepoints.get(4).op_name_label);
        assertEquals(3.0, safepoints.get(4).op_ms);

        // tier 2 compiled 8000 ms of CPU in the 20 s between its lines, with 4 processors and
        // 2048 CPU shares (2 CPUs)
        final CompstatsRecord tier2 = records(model, CompstatsRecord.class).get(3);
        assertEquals("2", tier2.tier);
        assertEquals(268, tier2.methodCompiles);
        assertEquals(1, tier2.cnc_queue_active);
        // 8000 ms over 20000 ms is 0.4 CPU. Against the limit of 4 processors that is 10%, and
        // against the request of 2 CPUs from 2048 shares it is 20%.
        assertEquals(10.0, tier2.cpu_usage_percent_of_limit);
        assertEquals(20.0, tier2.cpu_usage_percent_of_request);
        // The total is held in a static on CompstatsRecord rather than on any record: 4500 + 14000
        // = 18500 ms.
        assertEquals(4500 + 14000, CompstatsRecord.getTotalCumulativeCompilerCpuMs());
        // the compiler CPU the system line sees: 9000 ms in 20 s of 4 processors
        assertEquals(11.25, records(model, SysinfoRecord.class).get(1).compiler_cpu_usage_percent_of_limit);

        final LogRecordsList<HeapManagementVStatsMultiSpaceRecord> spaces = records(model, HeapManagementVStatsMultiSpaceRecord.class);
        // Index 1 of the multi-space records is the Old generation, with watermark 224.
        assertEquals("Old", spaces.get(1).gen);
        assertEquals(224, spaces.get(1).watermark);
        assertEquals("VM Thread", records(model, ThreadCpuUsageRecord.class).get(2).threadName);
        // The derived value subtracts two figures from 1250000000: 1250000000 − 50331648 −
        // 1073741824 = 125926528.
        assertEquals(1250000000L - 50331648 - 1073741824, records(model, NMTRecord.class).get(0).nonJavaHeapMmapMinusCodeMmapCommitted);
        // The live set is the sum of two byte counts, 100663296 + 33554432 = 134217728.
        assertEquals(100663296L + 33554432, records(model, MallocInfoRecord.class).get(0).mallocLiveSet);
        assertEquals(9, records(model, DeoptstatsRecord.class).get(1).unloaded_entr);

        // C4_Summary is also read from the log lookup; it holds the thread counts per role, the
        // peak Java heap use and the input and output profile summaries.
        final C4_Summary summary = log.lookup(C4_Summary.class);
        assertEquals(4, summary.newGCThreads);
        assertEquals(2, summary.oldGCThreads);
        assertEquals(2, summary.compTier1Threads);
        assertEquals(3, summary.compTier2Threads);
        assertEquals(2600, summary.javaHeapUseMax);
        assertEquals("3", summary.inputProfileSummary.getGenerationInfo());
        assertEquals("orders-profile", summary.inputProfileSummary.getProfileId());
        assertEquals(2, summary.inputProfileSummary.getActualChunkCount());
        assertEquals(List.of("ERROR : Profile chunk 1 arrived twice, the copy was dropped"), summary.inputProfileSummary.getAdditionalInfo());
        assertEquals("vm-7f3a", summary.outputProfileSummary.getProfileId());
        // The output size adds two byte counts: 524288 + 262144 = 786432.
        assertEquals(524288 + 262144, summary.outputProfileSummary.getSizeInBytes());
        // The last update is 60000 ms after 1714557600000, which gives 1714557660000.
        assertEquals(1714557600000L + 60000, summary.outputProfileSummary.getLastUpdateEpochTimeMillis());
    }

    @Test
    void adviceComesFromTheHeaderAndTheRecords() throws Exception {
        // A new parser over the same resource, so this test does not rely on state left by the
        // first test.
        final LogParserBase parser = open(Paths.get(getClass().getResource("/c4-test.log").toURI()), Response.YES);
        final LogFile log = parser.parse(new ProgressModel());

        final List<Advice> advice = new ArrayList<>();
        // Each AdvicesProvider registered in the default Lookup is asked whether it handles the C4
        // model ID. Each one that does processes the model together with the log's lookup, and
        // evaluate(0, 100) yields its advice list.
        for (AdvicesProvider provider : Lookup.getDefault().lookupAll(AdvicesProvider.class)) {
            if (provider.canHandle(parser.getModel().getModelID())) {
                advice.addAll(provider.process(parser.getModel(), log.getLookup()).evaluate(0, 100));
            }
        }
        // Keyed by title, so when two advices share a title only the last reference is kept.
        final Map<String, String> references = new HashMap<>();
        advice.forEach(a -> references.put(a.getTitle(), a.getReference()));
        assertEquals("12", references.get("Current setting of min_free_kbytes is too low (65536)"));
        // This advice references a name, "Pause Duration", instead of a line number.
        assertEquals("Pause Duration", references.get("Multiple (3) pauses due to 'Find Deadlock' event is detected"));
    }

    @Test
    void readsTheTimesOfDecorationsInNanoseconds(@TempDir Path dir) throws Exception {
        // the epoch time, and an uptime of 40000 s (more than a year's milliseconds in nanoseconds)
        final Path path = Files.write(dir.resolve("ns.log"), List.of(
                "[GCHH : sequence no. : 0]",
                "[SYSINFOH sysMemUsed end(s)]",
                "[1714557640000000000ns][40000000000000ns] [SYSINFO 1000 40000.000]"));
        // NO is the answer here, so any question the parser asks is declined.
        final LogParserBase parser = open(path, Response.NO);
        final LogFile log = parser.parse(new ProgressModel());

        // Both decorations are in nanoseconds: 1714557640000000000 ns is 1714557640000 ms and
        // 40000000000000 ns is 40000000 ms. The start time is their difference, 1714517640000.
        assertEquals(1714557640000L - 40000000, log.lookup(C4_LogHeader.class).jvm_start_time.toEpochTime());
        // The record's relative time is 40000 s, matching the uptime decoration on its line.
        assertEquals(40000.0, records(parser.getModel(), SysinfoRecord.class).get(0).getLogRelativeTimestamp(TimeUnit.SECONDS));
        // All three lines parse with no error reported.
        assertEquals(List.of(), errors);
    }

    @Test
    void dataLineOfAPrefixAndSpacesHasNoData() {
        // A prefix followed only by spaces gives the bare prefix and an empty data string, not
        // null.
        final C4_LogParser.DataLine line = C4_LogParser.DataLine.parse("[SPS   ]");
        assertEquals("SPS", line.prefix);
        assertEquals("", line.data);
    }

    @Test
    void opensARotatedSeriesWholeOrAsTheOneFile(@TempDir Path dir) throws Exception {
        // Writes gc.log.0 and gc.log.1. Each has its sequence number, the same start time, a
        // SYSINFO header and one data line whose sysMemUsed is 1000 plus the sequence.
        for (int sequence = 0; sequence < 2; sequence++) {
            Files.write(dir.resolve("gc.log." + sequence), List.of(
                    "[GCHH : sequence no. : " + sequence + "]",
                    "[GCHH : start time ms : 1714557600000]",
                    "[SYSINFOH sysMemUsed end(s)]",
                    "[SYSINFO " + (1000 + sequence) + " " + (10 + sequence) + ".000]"));
        }

        // Opening the later file with YES reads the whole series: both paths, a name listing the
        // sequences, and the records of sequence 0 followed by those of sequence 1.
        final LogParserBase whole = open(dir.resolve("gc.log.1"), Response.YES);
        whole.parse(new ProgressModel());
        assertEquals(2, whole.getModel().getPaths().size());
        assertEquals("gc.log [Sequences: 0, 1]", whole.getModel().getLogName());
        assertEquals(List.of(1000, 1001), records(whole.getModel(), SysinfoRecord.class).stream()
                .map(r -> r.sysMemUsed).collect(Collectors.toList()));

        // With NO, only the file that was opened is read, under its own name.
        final LogParserBase one = open(dir.resolve("gc.log.1"), Response.NO);
        one.parse(new ProgressModel());
        assertEquals(List.of(dir.resolve("gc.log.1")), one.getModel().getPaths());
        assertEquals("gc.log.1", one.getModel().getLogName());
        assertEquals(List.of(1001), records(one.getModel(), SysinfoRecord.class).stream()
                .map(r -> r.sysMemUsed).collect(Collectors.toList()));
        // errors is shared by both parses in this test, so this checks that neither parse reported
        // anything.
        assertEquals(List.of(), errors);
    }
}
