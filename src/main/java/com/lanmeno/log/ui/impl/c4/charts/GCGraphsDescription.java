/*
 * Declares, entirely through one class-level annotation, the charts offered for the C4 log model
 * under the GC category. Each GraphDescription gives a title, units, a position and a list of
 * series, and each series plots one named field of GCRecord or SafepointRecord. Most series come
 * in pairs that read the same field through the string filters isNew and isOld, so new and old
 * generation collections appear side by side. The class adds no members of its own apart from a
 * nested filter that limits the request-based CPU chart to logs where GCRecord reports CPU shares.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphDescriptionFilter;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.SafepointRecord;

/**
 * The position values run from 10 to 90, and both CPU percent charts use 90. Field, filter and
 * label are plain strings, so a renamed GCRecord field or filter is not caught by the compiler. GC
 * Reason plots numeric reason_code values and names GCRecord.ReasonCodes.GCInfoLabelConverter to
 * turn them into labels. GC Time (Percent) has three series: isNewNotPureFullGC for the default
 * new generation line, a second isNew line that includes pure full GCs and starts hidden through
 * default_state, and an isOld line. Pause Duration is the only chart built from SafepointRecord.
 * It has no filter and no color, and instead names distinct_field op_name_label with the label
 * template {dv}. Several later series also omit color. The trailing commas inside some series
 * arrays are legal in Java array initializers.
 */
@GraphsDescription(model="C4", category="GC", position=10, graphs={
    @GraphDescription(
        title="GC Concurrent Phase Times",
        units=LogUnits.SECONDS,
        position=10,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="premark_time",         filter="isNew", label="New GC PreMark"),
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="mark_time",            filter="isNew", label="New GC Mark"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="ref_proc_time",        filter="isNew", label="New GC Ref Processing and Weak Mark"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="mcar_setup_time",      filter="isNew", label="New GC MarkCleanup and Relocation Setup"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="reloc_time",           filter="isNew", label="New GC Relocation"),
            @GraphSeries(color="#28DC8E", source=GCRecord.class, field="mark_time",            filter="isOld", label="Old GC Mark"),
            @GraphSeries(color="#DF833E", source=GCRecord.class, field="ref_proc_time",        filter="isOld", label="Old GC Ref Processing and Weak Mark"),
            @GraphSeries(color="#9EB6D2", source=GCRecord.class, field="mcar_setup_time",      filter="isOld", label="Old GC MarkCleanup and Relocation Setup"),
            @GraphSeries(color="#D9A09F", source=GCRecord.class, field="reloc_time",           filter="isOld", label="Old GC Relocation")
        }
    ),
    @GraphDescription(
        title="GC Count",
        units=LogUnits.GCCYCLES,
        position=20,
        series={
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="gc_count",         filter="isNew", label="New GC Count"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="gc_count",         filter="isOld", label="Old GC Count")
        }
    ),
    @GraphDescription(
        title="GC Duration",
        units=LogUnits.SECONDS,
        position=30,
        series={
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="intra_seconds",    filter="isNew", label="New GC Duration"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="intra_seconds",    filter="isOld", label="Old GC Duration")
        }
    ),
    @GraphDescription(
        title="GC Reason",
        ylabel="GC Reason Code",
        units=LogUnits.UNSPECIFIED,
        label_converter=GCRecord.ReasonCodes.GCInfoLabelConverter.class,
        position=40,
        series={
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="reason_code",      filter="isNew", label="New GC Reason"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="reason_code",      filter="isOld", label="Old GC Reason")
        }
    ),
    @GraphDescription(
        title="GC Time (Percent)",
        ylabel="Percent of Time Collector is Running Concurrently With User Program",
        units=LogUnits.PERCENT,
        position=50,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="percent_time_in_gc",         filter="isNewNotPureFullGC", label="NewGC Time Percent"),
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="percent_time_in_gc",         filter="isNew", label="NewGC Time Percent including Pure Full GCs",      default_state="hidden"),
            @GraphSeries(color="#28DC8E", source=GCRecord.class, field="percent_time_in_gc",         filter="isOld", label="OldGC Time Percent")
        }
    ),
    @GraphDescription(title="Pause Duration", units=LogUnits.MILLISECONDS, position=60, series={
            @GraphSeries(source=SafepointRecord.class, field="op_ms", distinct_field="op_name_label", label="{dv}")
    }),
    @GraphDescription(
        title="GC Time Between Cycles",
        units=LogUnits.SECONDS,
        position=70,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="inter_seconds",    filter="isNew", label="New GC Time between End of Last GC and Start of this GC"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="inter_seconds",    filter="isOld", label="Old GC Time between End of Last GC and Start of this GC")
        }
    ),
    @GraphDescription(title="Application Thread Allocation Delayed", units=LogUnits.SECONDS, position=75, series={
            @GraphSeries(source=GCRecord.class, field="max_thread_delay", filter="isNew", label="New GC Max Delay"),
            @GraphSeries(source=GCRecord.class, field="max_thread_delay", filter="isOld", label="Old GC Max Delay"),
    }),
    @GraphDescription(
        title="GC CPU Usage",
        units=LogUnits.MILLISECONDS,
        position=80,
        series={
            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_mark",   filter="isNew", label="New GC Mark"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_reloc",  filter="isNew", label="New GC Reloc"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_fixup",  filter="isNew", label="New GC Fixup"),

            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_mark",   filter="isOld", label="Old GC Mark"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_reloc",  filter="isOld", label="Old GC Reloc"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_ms_fixup",  filter="isOld", label="Old GC Fixup"),
        }
    ),
    @GraphDescription(
        title="GC CPU Usage Percent (% of Limit)",
        position=90,
        ylabel="Percent of CPU Time Consumed by GC",
        units=LogUnits.PERCENT,
        series={
            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit",     filter="isNew", label="Avg New GC CPU Percent (Instant)"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit_30",  filter="isNew", label="Avg New GC CPU Percent (Over 30 seconds)"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit_60",  filter="isNew", label="Avg New GC CPU Percent (Over 60 seconds)"),

            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit",     filter="isOld", label="Avg Old GC CPU Percent (Instant)"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit_30",  filter="isOld", label="Avg Old GC CPU Percent (Over 30 seconds)"),
            @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_limit_60",  filter="isOld", label="Avg Old GC CPU Percent (Over 60 seconds)"),
        }
    ),
    @GraphDescription(
       title="GC CPU Usage Percent (% of Request)",
       position=90,
       ylabel="Percent of CPU Time Consumed by GC",
       units=LogUnits.PERCENT,
       filter=GCGraphsDescription.IncludeIfCPUSharesEnabled.class,
       series={
           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request",     filter="isNew", label="Avg New GC CPU Percent (Instant)"),
           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request_30",  filter="isNew", label="Avg New GC CPU Percent (Over 30 seconds)"),
           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request_60",  filter="isNew", label="Avg New GC CPU Percent (Over 60 seconds)"),

           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request",     filter="isOld", label="Avg Old GC CPU Percent (Instant)"),
           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request_30",  filter="isOld", label="Avg Old GC CPU Percent (Over 30 seconds)"),
           @GraphSeries(source=GCRecord.class, field="cpu_usage_percent_of_request_60",  filter="isOld", label="Avg Old GC CPU Percent (Over 60 seconds)"),
       }
   )
})
public class GCGraphsDescription extends GraphsDefinitionProvider {
    // A static nested class, so it can be named as a class literal in the filter attribute of the
    // last GraphDescription without needing an enclosing GCGraphsDescription instance. Only that
    // "% of Request" chart carries a filter. All other charts in the annotation name none, and the
    // series-level filter strings are a separate mechanism from this GraphDescriptionFilter.
    public static final class IncludeIfCPUSharesEnabled implements GraphDescriptionFilter {
        /**
         * Decides whether the whole "GC CPU Usage Percent (% of Request)" chart applies. When it
         * returns false, that chart's six cpu_usage_percent_of_request series, instant plus 30 and
         * 60 second averages for new and old collections, are covered by the same decision.
         */
        @Override
        public boolean isApplicable(LogModel model) {
            // The model argument is not consulted. The answer comes from a static query on
            // GCRecord, so two different LogModel instances get the same result if GCRecord's
            // state is unchanged between the calls. The "% of Limit" chart above has no such
            // filter.
            return GCRecord.isCPUSharesDefined();
        }
    }
}
