/*
 * Parses Native Memory Tracking text with LogParserBase. A detail report gives mmap region and
 * malloc site records, which TableData shows as the Mmap and Malloc tables. In a summary, a
 * section line with no figures is reported as an error while the lines after it are still read.
 * open picks the parser for the path, asserts the NMT model and gathers errors into the per-test
 * list; the String overload first resolves a classpath resource.
 */
package com.lanmeno.log.parser.impl.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.tables.api.TableData;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MallocRecord;
import com.lanmeno.log.parser.impl.nmt.records.NMT_MmapRecord;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.utils.ProgressModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NMT_LogParserTest {

    private final List<ParserException> errors = new ArrayList<>();

    private LogParserBase open(Path path) throws Exception {
        // The handler answers YES to any question, whatever its title or text.
        final LogParserBase parser = LogParserBase.getParserFor(path, (title, question) -> UserInteractionHandler.Response.YES);
        assertEquals("NMT", parser.getModel().getModelID());
        parser.addParserExceptionHandler(errors::add);
        return parser;
    }

    private LogParserBase open(String resource) throws Exception {
        return open(Paths.get(getClass().getResource(resource).toURI()));
    }

    @Test
    void detailGivesMmapAndMallocTables() throws Exception {
        final LogParserBase parser = open("/nmt-detail-head.txt");
        parser.parse(new ProgressModel());
        assertEquals(List.of(), errors);

        final LogRecordsList<NMT_MmapRecord> mmaps = parser.getModel().getRecordsMap().getRecords(NMT_MmapRecord.class, null, null, null, null);
        assertEquals(2, mmaps.size());
        final NMT_MmapRecord heap = mmaps.get(0);
        assertEquals("0x00000000f8000000 - 0x0000000100000000", heap.range);
        // reserved holds the KB figure of the region, 131072.
        assertEquals(131072, heap.reserved);
        assertEquals("Java Heap", heap.type);
        // each region carries the line of its own header
        assertEquals(16, heap.getLogLineNumber());
        assertEquals(27, mmaps.get(1).getLogLineNumber());
        // The reserved stack splits into two lines of frames.
        assertEquals(2, heap.reservedStack.split("\n").length);
        // the reserved-and-committed line, then the two committed regions, each with the frames
        // that came after it was attached
        final String committed = heap.getFieldValueAsString(NMT_MmapRecord.class.getField("committed"));
        // The whole committed text is used as the assertion message, so a failure shows what was
        // parsed.
        assertTrue(committed.startsWith("0x00000000f8000000 - 0x0000000100000000 131072KB [0x00007fdf16d1a27c] ReservedSpace::reserve("), committed);
        assertTrue(committed.contains("0x00000000f8000000 - 0x00000000ffe00000 129024KB [0x00007fdf16532e26] G1PageBasedVirtualSpace::commit("), committed);
        assertTrue(committed.contains("0x00000000ffe00000 - 0x00000000ffe75000 468KB [0x00007fdf164be6de] FileMapInfo::map_heap_regions_impl()"), committed);
        assertEquals("Metaspace", mmaps.get(1).type);
        assertTrue(mmaps.get(1).getFieldValueAsString(NMT_MmapRecord.class.getField("committed")).startsWith("0x00007fde97000000 - 0x00007fde97010000 64KB [0x00007fdf16d18b75]"));

        final LogRecordsList<NMT_MallocRecord> mallocs = parser.getModel().getRecordsMap().getRecords(NMT_MallocRecord.class, null, null, null, null);
        // the closing line "(12 call sites ... omitted.)" gives no record
        assertEquals(2, mallocs.size());
        // size is converted to megabytes for the check: 2.0 MB.
        assertEquals(2.0, mallocs.get(0).getDoubleValue(NMT_MallocRecord.class.getField("size"), LogUnits.MEGABYTES));
        assertEquals("GC", mallocs.get(0).type);
        assertEquals(2, mallocs.get(0).count);
        // Each malloc site's stack splits into four frame lines.
        assertEquals(4, mallocs.get(0).mallocStack.split("\n").length);
        assertEquals("Symbol", mallocs.get(1).type);
        assertTrue(mallocs.get(1).mallocStack.startsWith("[0x00007fdf16be3b61] StringTable::create_table()"));
        assertEquals(4, mallocs.get(1).mallocStack.split("\n").length);

        // TableData builds one table for each kind of record here: Mmap first, then Malloc. Column
        // 2 of the Mmap table is Reserved, and column 3 of row 0 holds the Java Heap type.
        final TableData tables = TableData.create(parser.getModel());
        assertEquals(2, tables.getTablesCount());
        assertEquals("Mmap", tables.getTableName(0));
        assertEquals("Malloc", tables.getTableName(1));
        assertEquals(2, tables.getTableDefinition(0).getRowCount());
        assertEquals("Reserved", tables.getTableDefinition(0).getColumnName(2));
        assertEquals("Java Heap", tables.getTableDefinition(0).getValueAt(0, 3));
    }

    @Test
    void sectionLineWithoutFiguresIsReportedAndParsingGoesOn(@TempDir Path dir) throws Exception {
        final Path log = Files.writeString(dir.resolve("nmt.txt"), "Native Memory Tracking:\n\n"
                + "Total: reserved=2KB, committed=2KB\n"
                + "-                    Broken\n"
                + "-                 Java Heap (reserved=1KB, committed=1KB)\n");
        // parse returns the log, whose lookup supplies the NMT_Summary.
        final NMT_Summary summary = open(log).parse(new ProgressModel()).lookup(NMT_Summary.class);

        assertEquals(1, errors.size());
        assertEquals(4, errors.get(0).getLineNumber());
        // The heap line after the broken one is still read; heapMem holds the text inside its
        // parentheses.
        assertEquals("reserved=1KB, committed=1KB", summary.heapMem);
    }
}
