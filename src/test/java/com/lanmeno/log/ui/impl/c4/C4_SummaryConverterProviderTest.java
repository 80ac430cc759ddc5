/*
 * Parses a C4 log, places its display time model and lookup in the shared Context, and asks every
 * registered LogSummaryToUIModelConverterProvider for converters, requiring exactly one to accept.
 * That converter reports the summary through callbacks, which sections() gathers into ordered maps
 * of row name to value, one map per section. Context is static state, so converter() sets it
 * before the providers are asked, and each test calls converter() afresh.
 */
package com.lanmeno.log.ui.impl.c4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The summary of a parsed C4 log, as the summary view gets it: from the registered converter
 * providers that can convert what the Context holds; it is made again once the VM flags of the log's
 * release have been looked up.
 */
class C4_SummaryConverterProviderTest {

    @Test
    void summaryOfAParsedC4LogHasItsSections() throws Exception {
        Path path = Paths.get(getClass().getResource("/c4-test.log").toURI());
        Map<String, Map<String, Object>> sections = sections(converter(path));
        assertEquals(List.of("Log Info", "System Info", "Execution Environment Info", "VM Process Info", "VM Process Performance Summary",
                "ReadyNow/RNO information"),
                new ArrayList<>(sections.keySet()));
        // The Log File row holds the path followed by the header's sequence number, and trim
        // removes the padding around it.
        assertEquals(path.toString() + "   [Sequence no: 0]", String.valueOf(sections.get("Log Info").get("Log File")).trim());
        assertEquals("testhost", sections.get("System Info").get("Host Name"));
        assertEquals("Linux (5.15.0-105-generic)", sections.get("System Info").get("OS"));
        assertEquals("4242", sections.get("VM Process Info").get("Process ID"));
    }

    @Test
    void headerThreadCountsAreShownAndTheSummaryIsRedoneOnceTheFlagsAreLookedUp(@TempDir Path dir) throws Exception {
        // The log holds only GCHH header lines, and the old and new gc threads entries are what
        // the thread-count row is built from.
        Path path = Files.write(dir.resolve("threads.log"), List.of(
                "[GCHH : sequence no. : 0]",
                "[GCHH : start time ms : 1714557600000]",
                "[GCHH : zing release : 21.0.1-summary-test]",
                "[GCHH : jvm arguments : -Xmx1g]",
                "[GCHH : old gc threads : 3]",
                "[GCHH : new gc threads : 5]"));
        LogSummaryToUIModelConverter converter = converter(path);
        CountDownLatch changed = new CountDownLatch(1);
        // The latch opens on the first change event, which the converter sends when it redoes the
        // summary.
        converter.addListener(e -> changed.countDown());

        // Old 3 and new 5 give "3 Old, 5 New", and the row name keeps its two leading spaces.
        assertEquals("3 Old, 5 New", sections(converter).get("VM Process Performance Summary").get("  Number of GC Threads"));
        // the flags of a release they are not known for are looked up at once, with no list
        assertTrue(changed.await(10, TimeUnit.SECONDS));
    }

    private static LogSummaryToUIModelConverter converter(Path path) throws Exception {
        // The interaction handler answers NO to every question, so parsing never waits on a user.
        LogFile logFile = LogParserBase.getParserFor(path, (title, question) -> Response.NO).parse(new ProgressModel());
        DisplayTimeModel dtm = DisplayTimeModel.create(logFile.lookup(LogTimeModel.class));
        // Providers decide through canCreateConverter from what the Context holds, so the time
        // model and the log lookup must be in place before lookupAll runs.
        Context.setContext(new ProxyLookup(Lookups.fixed(dtm), logFile.getLookup()));

        List<LogSummaryToUIModelConverter> converters = Lookup.getDefault().lookupAll(LogSummaryToUIModelConverterProvider.class).stream()
                .filter(LogSummaryToUIModelConverterProvider::canCreateConverter)
                .map(LogSummaryToUIModelConverterProvider::createConverter)
                .collect(Collectors.toList());
        // Exactly one provider must accept this log, and none or several fails the test.
        assertEquals(1, converters.size());
        return converters.get(0);
    }

    private static Map<String, Map<String, Object>> sections(LogSummaryToUIModelConverter converter) {
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        converter.convert(new LogSummaryToUIModelConverter.Callback() {
            // Points at the map of the latest section, so addValue relies on addSection having
            // come first.
            private Map<String, Object> rows;

            @Override
            public void addSection(String name) {
                sections.put(name, rows = new LinkedHashMap<>());
            }

            @Override
            public void addValue(String name, Object value) {
                // A repeated row name within a section keeps its first value.
                rows.putIfAbsent(name, value);
            }

            // Indents are not recorded.
            @Override
            public void addIndent() {
            }
        });
        return sections;
    }
}
