package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;

/**
 * The system as the SYSINFO lines show it: memory, caches, swap, paging, load and processes, and
 * the memory compaction stalls of the HUGEPAGESTAT lines. The paging, swapping and process counts
 * are the delta_* fields, counted from the first SYSINFO line, as the swap advice reads them. The
 * cgroup fields of the same record are in CGroupGraphsDescription.
 */
@GraphsDescription(
  model = "C4", category = "System Info", position = 65,
  graphs = {
    @GraphDescription(position = 10, title = "System Memory Use", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "sysMemUsed", label = "Used"),
        @GraphSeries(source = SysinfoRecord.class, field = "memAvailable", label = "Available"),
        @GraphSeries(source = SysinfoRecord.class, field = "sysLinuxMemTotal", label = "Linux Memory Total"),
        @GraphSeries(source = SysinfoRecord.class, field = "sysZingMemTot", label = "Reserved for the VM")
      }
    ),
    @GraphDescription(position = 20, title = "Cache Use", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cacheUseTotal", label = "Total"),
        @GraphSeries(source = SysinfoRecord.class, field = "cacheActiveAnon", label = "Active Anon"),
        @GraphSeries(source = SysinfoRecord.class, field = "cacheInactiveAnon", label = "Inactive Anon"),
        @GraphSeries(source = SysinfoRecord.class, field = "cacheActiveFile", label = "Active File"),
        @GraphSeries(source = SysinfoRecord.class, field = "cacheInactiveFile", label = "Inactive File"),
        @GraphSeries(source = SysinfoRecord.class, field = "buffers", label = "Buffers"),
        @GraphSeries(source = SysinfoRecord.class, field = "dirty", label = "Dirty"),
        @GraphSeries(source = SysinfoRecord.class, field = "mapped", label = "Mapped")
      }
    ),
    @GraphDescription(position = 30, title = "Swap Use", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "swapUsed", label = "Used"),
        @GraphSeries(source = SysinfoRecord.class, field = "swapMax", label = "Max"),
        @GraphSeries(source = SysinfoRecord.class, field = "swapCached", label = "Cached")
      }
    ),
    @GraphDescription(position = 40, title = "Swapping Behavior", units = LogUnits.PAGES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "delta_swapPageIn", label = "Pages Swapped In"),
        @GraphSeries(source = SysinfoRecord.class, field = "delta_swapPageOut", label = "Pages Swapped Out")
      }
    ),
    @GraphDescription(position = 50, title = "Paging Behavior", units = LogUnits.PAGES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "delta_pageIn", label = "Pages In"),
        @GraphSeries(source = SysinfoRecord.class, field = "delta_pageOut", label = "Pages Out")
      }
    ),
    @GraphDescription(position = 60, title = "Memory Compaction", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HugePageStatRecord.class, field = "compact_stall", label = "Allocation Stalls on Memory Compaction")
      }
    ),
    @GraphDescription(position = 70, title = "Load Average", units = LogUnits.THREADS, ylabel = "Load Average",
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "load1", label = "1 Minute"),
        @GraphSeries(source = SysinfoRecord.class, field = "load5", label = "5 Minutes"),
        @GraphSeries(source = SysinfoRecord.class, field = "load15", label = "15 Minutes")
      }
    ),
    @GraphDescription(position = 80, title = "Processes", units = LogUnits.PROCESSES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "procsRunning", label = "Running"),
        @GraphSeries(source = SysinfoRecord.class, field = "procsBlocked", label = "Blocked"),
        @GraphSeries(source = SysinfoRecord.class, field = "delta_processes", label = "Created")
      }
    )
  }
)
public class SysinfoGraphsDescription extends GraphsDefinitionProvider {
}
