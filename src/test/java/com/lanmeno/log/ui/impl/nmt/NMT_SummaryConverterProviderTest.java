/*
 * Parses a bundled NMT summary and puts its lookup alone in the shared Context. It requires
 * exactly one registered summary converter provider to accept it, then flattens the converter's
 * callbacks into a list of strings compared line for line with the expected summary.
 */
package com.lanmeno.log.ui.impl.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

/**
 * The summary of a parsed NMT log, as the summary view gets it: from the registered converter
 * providers that can convert what the Context holds.
 */
class NMT_SummaryConverterProviderTest {

    @Test
    void summaryOfAnNMTLogListsTheTotalsAndEachPart() throws Exception {
        Path path = Paths.get(getClass().getResource("/nmt-summary-head.txt").toURI());
        LogFile logFile = LogParserBase.getParserFor(path, (title, question) -> Response.NO).parse(new ProgressModel());
        // Unlike the C4 summary, no display time model is added, so the log file's lookup alone is
        // the Context.
        Context.setContext(logFile.getLookup());

        // The providers are found through the default Lookup and filtered by what they accept of
        // the Context just set.
        List<LogSummaryToUIModelConverter> converters = Lookup.getDefault().lookupAll(LogSummaryToUIModelConverterProvider.class).stream()
                .filter(LogSummaryToUIModelConverterProvider::canCreateConverter)
                .map(LogSummaryToUIModelConverterProvider::createConverter)
                .collect(Collectors.toList());
        // One provider, and only one, must accept this log.
        assertEquals(1, converters.size());

        // Sections become "# name" rows and values become "name | value" rows, in the order the
        // converter reports them.
        List<String> rows = new ArrayList<>();
        converters.get(0).convert(new LogSummaryToUIModelConverter.Callback() {
            @Override
            public void addSection(String name) {
                rows.add("# " + name);
            }

            @Override
            public void addValue(String name, Object value) {
                rows.add(name + " | " + value);
            }

            // Indents are dropped, so continuation rows show only as an empty name before the bar.
            @Override
            public void addIndent() {
            }
        });
        // Each row with an empty name holds detail lines for the total or part listed above it,
        // such as its malloc and mmap shares.
        assertEquals(List.of(
                "# Log Info",
                "Log File | " + path,
                "# Native Memory Total",
                "Total | reserved=1575270KB, committed=197382KB",
                " | malloc: 7838KB #6958",
                " | mmap:   reserved=1567432KB, committed=189544KB",
                "# Native Memory by Part",
                "Java Heap | reserved=131072KB, committed=131072KB",
                " | mmap: reserved=131072KB, committed=131072KB",
                "Class | reserved=1048652KB, committed=204KB",
                " | classes #490",
                " |   instance classes #405, array classes #85",
                " | malloc=76KB #584 at peak",
                " | mmap: reserved=1048576KB, committed=128KB",
                "Thread | reserved=20533KB, committed=901KB",
                " | thread #20",
                " | stack: reserved=20480KB, committed=848KB",
                " | malloc=31KB #124 peak=39KB #128",
                " | arena=22KB #38 peak=52KB #36"), rows);
    }
}
