/*
 * Declares, entirely through the GraphsDescription annotation, the C4 graphs built from the cgroup
 * columns of SYSINFO records; the class body adds only the filter type. Each GraphSeries names a
 * SysinfoRecord field by string, so renaming a field there means changing the matching string
 * here. Positions 10 to 60 order the graphs within the category: memory figures in megabytes,
 * cumulative CPU and throttled times in milliseconds, throttling periods as counts, and two
 * percentage graphs that each set an instant value beside 30- and 60-second variants. Only the
 * request-percentage graph carries a filter; the other five are offered for every C4 log.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphDescriptionFilter;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;

/**
 * The cgroup columns of the SYSINFO lines (the cg_* fields of SysinfoRecord). Category position
 * 48 places it just after CPU Usage Breakdown (47). The "% of Request" graph, like those of CPU
 * Usage Breakdown and Compiler Statistics that name the filter below, is offered only when the
 * log header gives cpu shares.
 */
@GraphsDescription(
  model = "C4", category = "CGroup", position = 48,
  graphs = {
    @GraphDescription(position = 10, title = "CGroup Memory Use", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_limit_bytes", label = "Limit"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_usage_bytes", label = "Usage"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_max_usage_bytes", label = "Max Usage"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_total_rss_bytes", label = "RSS"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_total_shmem_bytes", label = "Shared Memory"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_total_active_file_bytes", label = "Active File"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_mem_total_inactive_file_bytes", label = "Inactive File")
      }
    ),
    @GraphDescription(position = 20, title = "CGroup CPU Time", units = LogUnits.MILLISECONDS,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_ms", label = "Total"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_user_usage_ms", label = "User"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_system_usage_ms", label = "System")
      }
    ),
    @GraphDescription(position = 30, title = "CGroup CPU Use (% of Limit)", units = LogUnits.PERCENT,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_limit", label = "Instant"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_limit_30", label = "Over 30 seconds"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_limit_60", label = "Over 60 seconds")
      }
    ),
    @GraphDescription(position = 40, title = "CGroup CPU Use (% of Request)", units = LogUnits.PERCENT,
      filter = CGroupGraphsDescription.IncludeIfCPUSharesEnabled.class,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_request", label = "Instant"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_request_30", label = "Over 30 seconds"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_request_60", label = "Over 60 seconds")
      }
    ),
    @GraphDescription(position = 50, title = "CPU Throttled Time", units = LogUnits.MILLISECONDS,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_throttle_throttled_ms", label = "Throttled Time")
      }
    ),
    @GraphDescription(position = 60, title = "CPU Throttling Periods", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_throttle_nof_periods", label = "Elapsed Periods"),
        @GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_throttle_nof_throttle", label = "Throttled Periods")
      }
    )
  }
)
public class CGroupGraphsDescription extends GraphsDefinitionProvider {

    /**
     * Named by class literal in this file, in CPUUsageGraphsDescription and in
     * CompstatsGraphsDescription.
     */
    public static final class IncludeIfCPUSharesEnabled implements GraphDescriptionFilter {
        /**
         * The model argument is not consulted, so every model asked while SysinfoRecord is in the
         * same state gets the same answer. The three graphs that name this filter therefore appear
         * or vanish together.
         */
        @Override
        public boolean isApplicable(LogModel model) {
            // Static state of SysinfoRecord, set by the first SYSINFO line of the log parsed last.
            return SysinfoRecord.isCPUSharesDefined();
        }
    }
}
