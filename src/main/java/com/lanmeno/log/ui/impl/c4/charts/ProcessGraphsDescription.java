/*
 * Declares six C4 "Process" graphs at position 60, ordered by their own positions 10 through 60.
 * They cover memory use, page faults, threads, VMA counts, class loading and per-thread CPU. Most
 * series read GCRecord, SysinfoRecord or VmaCountersRecord with fixed hex colors. The thread CPU
 * graph splits ThreadCpuUsageRecord by threadName. Its colors come from the nested ColorsProvider,
 * which the annotation names by class literal.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.ColorsProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.gui.ui.ColorPalette;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ThreadCpuUsageRecord;
import com.lanmeno.log.parser.impl.c4.records.VmaCountersRecord;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Threads graph reads the same GCRecord fields twice, split by the filter strings "isNew" and
 * "isOld". The old-GC side has no delay_count series. The last graph has one series whose
 * distinct_field is "threadName" and whose label is just "{dv}", with colors from the nested
 * provider.
 */
@GraphsDescription(
  model = "C4", position = 60, category = "Process",
  graphs = {
    @GraphDescription(title = "Memory Use", position = 10, units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = GCRecord.class, color = "#AC3E39", field = "total_process_memory_mb",
          label = "Total Committed Process Memory"),
        @GraphSeries(source = GCRecord.class, color = "#46A4B5", field = "heap_committed_total_mb",
          label = "Committed Java Heap Memory"),
        @GraphSeries(source = GCRecord.class, color = "#92AB61", field = "off_heap_committed_mb",
          label = "Committed Off Heap Memory"),
        @GraphSeries(source = GCRecord.class, color = "#3774A6", field = "used_after_gc_mb",
          label = "Java Heap Used After Collection")
      }
    ),
    @GraphDescription(title = "Page Fault Behavior", position = 20, units = LogUnits.PAGES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, color = "#47A7B9", field = "majorFaults",
          label = "Number of Attempts to Access Pages that Required Retrieval from Disk (Major)"),
        @GraphSeries(source = SysinfoRecord.class, color = "#AC3E39", field = "cMajorFaults",
          label = "Number of Attempts to Access Pages Not in Memory Made by Process's Waited-For Children (CMajor)")
      }
    ),
    @GraphDescription(title = "Threads", position = 30, units = LogUnits.THREADS,
      series = {
        @GraphSeries(source = GCRecord.class, color = "#AC3E39", field = "threads", filter = "isNew", label = "New GC App Threads"),
        @GraphSeries(source = GCRecord.class, color = "#3774A6", field = "thread_count", filter = "isNew", label = "New GC GC Threads"),
        @GraphSeries(source = GCRecord.class, color = "#92AB61", field = "delay_count", filter = "isNew", label = "New GC App Threads Alloc Delayed"),
        @GraphSeries(source = GCRecord.class, color = "#47A7B9", field = "threads", filter = "isOld", label = "Old GC App Threads"),
        @GraphSeries(source = GCRecord.class, color = "#82559A", field = "thread_count", filter = "isOld", label = "Old GC GC Threads")
      }
    ),
    @GraphDescription(title = "VMA Use", position = 40, units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = VmaCountersRecord.class, color = "#AC3E39", field = "vmaMax", label = "VMA Max"),
        @GraphSeries(source = VmaCountersRecord.class, color = "#3774A6", field = "vmaStack", label = "VMA Stack"),
        @GraphSeries(source = VmaCountersRecord.class, color = "#92AB61", field = "vmaHeap", label = "VMA Heap"),
        @GraphSeries(source = VmaCountersRecord.class, color = "#47A7B9", field = "vmaOther", label = "VMA Other"),
        @GraphSeries(source = VmaCountersRecord.class, color = "#82559A", field = "vmaCount", label = "VMA Total")
      }
    ),
    @GraphDescription(title = "Classes Loaded/Unloaded", position = 50, units = LogUnits.COUNT, ylabel = "Classes loaded/unloaded Since Program Start",
      series = {
        @GraphSeries(source = GCRecord.class, color = "#47A7B9", field = "total_loaded_classes", label = "Total number of Classes Loaded"),
        @GraphSeries(source = GCRecord.class, color = "#AC3E39", field = "total_unloaded_classes", label = "Total number of Classes Unloaded")
      }
    ),
    @GraphDescription(title = "Thread CPU usage", position = 60, units = LogUnits.CORES, ylabel = "CPU Utilization (cores)",
      series = {
        @GraphSeries(colors_provider = ProcessGraphsDescription.ThreadCpuUsageRecordColorsProvider.class,
          source = ThreadCpuUsageRecord.class, field = "cores", distinct_field = "threadName", label = "{dv}")
      }
    )
  }
)
public final class ProcessGraphsDescription extends GraphsDefinitionProvider {

  // Maps a thread name to a color. Three exact names get fixed colors. Any other name gets the
  // next palette color that is not one of those three.
  public static class ThreadCpuUsageRecordColorsProvider implements ColorsProvider {
    /**
     * Filled only in the constructor and only read afterwards, so it always holds exactly the
     * three reserved entries.
     */
    private final Map<String, Color> colors = new HashMap<>();
    /**
     * One iterator per provider instance, so palette order starts afresh for each new provider.
     */
    private final Iterator<Color> iterator = ColorPalette.iterator();

    /**
     * Keys must equal the thread name string exactly. No pattern matching is applied.
     */
    public ThreadCpuUsageRecordColorsProvider() {
      colors.put("C1CompThrX", Color.decode("#47A7B9"));
      colors.put("GC_task_thr#X", Color.decode("#92AB61"));
      colors.put("Tier2_CompilerX", Color.decode("#AC3E39"));
    }

    @Override
    public Color getColor(String value) {
      // A known name returns its reserved color on every call.
      Color color = colors.get(value);
      if (color != null) {
        return color;
      }
      // Skip palette colors already reserved for known threads
      do {
        // Color.equals compares RGBA values, so containsValue catches a palette entry equal to a
        // reserved color. For example, if the palette yields a color decoding to #47A7B9, it is
        // skipped and the following entry is tried. Per the Iterator contract, next throws
        // NoSuchElementException once the palette iterator is exhausted.
        color = iterator.next();
      } while (colors.containsValue(color));
      // Unknown names are not stored in the map. Each such call advances the shared iterator, so
      // asking twice for the same unknown name returns two different palette colors.
      return color;
    }
  }
}
