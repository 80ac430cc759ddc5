package com.lanmeno.log.ui.impl.c4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The summary of a parsed C4 log, as the summary view gets it: from the registered converter
 * providers that can convert what the Context holds.
 */
class C4_SummaryConverterProviderTest {

    @Test
    void summaryOfAParsedC4LogHasItsSections() throws Exception {
        Path path = Paths.get(getClass().getResource("/c4-test.log").toURI());
        LogFile logFile = LogParserBase.getParserFor(path, (title, question) -> Response.NO).parse(new ProgressModel());
        DisplayTimeModel dtm = DisplayTimeModel.create(logFile.lookup(LogTimeModel.class));
        Context.setContext(new ProxyLookup(Lookups.fixed(dtm), logFile.getLookup()));

        List<LogSummaryToUIModelConverter> converters = Lookup.getDefault().lookupAll(LogSummaryToUIModelConverterProvider.class).stream()
                .filter(LogSummaryToUIModelConverterProvider::canCreateConverter)
                .map(LogSummaryToUIModelConverterProvider::createConverter)
                .collect(Collectors.toList());
        assertEquals(1, converters.size());

        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        converters.get(0).convert(new LogSummaryToUIModelConverter.Callback() {
            private Map<String, Object> rows;

            @Override
            public void addSection(String name) {
                sections.put(name, rows = new LinkedHashMap<>());
            }

            @Override
            public void addValue(String name, Object value) {
                rows.putIfAbsent(name, value);
            }

            @Override
            public void addIndent() {
            }
        });
        assertEquals(List.of("Log Info", "System Info", "Execution Environment Info", "VM Process Info", "VM Process Performance Summary",
                "ReadyNow/RNO information"),
                new ArrayList<>(sections.keySet()));
        assertEquals(path.toString() + "   [Sequence no: 0]", String.valueOf(sections.get("Log Info").get("Log File")).trim());
        assertEquals("testhost", sections.get("System Info").get("Host Name"));
        assertEquals("Linux (5.15.0-105-generic)", sections.get("System Info").get("OS"));
        assertEquals("4242", sections.get("VM Process Info").get("Process ID"));
    }
}
