/*
 * Defines the CPU Usage Breakdown category for the C4 model as six annotation-only percent charts,
 * all fed from SysinfoRecord fields. The charts cover three time windows, instant, 30s average and
 * 60s average. Each window has one chart relative to the limit and one relative to the request.
 * The request charts carry the IncludeIfCPUSharesEnabled filter class from
 * CGroupGraphsDescription, while the limit charts carry no filter. The class body is empty, and
 * everything the graph framework reads is in the GraphsDescription annotation.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;

/**
 * Positions 10 to 60 alternate limit and request, so each request chart follows the limit chart
 * for the same window, and the category position 47 places it among other categories. Every chart
 * has the same five series in the same order and with the same labels. Field names follow one
 * pattern: a prefix of cg, jvm, non_jvm, gc or compiler, then cpu_usage_percent_of_limit or
 * cpu_usage_percent_of_request, then an optional _30 or _60 suffix. For example, the 60s request
 * chart's GC series reads gc_cpu_usage_percent_of_request_60. These are unchecked strings, so they
 * must match SysinfoRecord field names exactly.
 */
@GraphsDescription(model="C4", category="CPU Usage Breakdown", position=47, graphs = {
		@GraphDescription(
				title = "CPU Use - Instant (% of Limit)",
				ylabel = "Percent of CPU time consumed",
				units = LogUnits.PERCENT,
				position = 10,
				series = {
						@GraphSeries(source=SysinfoRecord.class, field="cg_cpu_usage_percent_of_limit", label="Total (CGroup)"),
						@GraphSeries(source=SysinfoRecord.class, field="jvm_cpu_usage_percent_of_limit", label="JVM (GC + Compiler)"),
						@GraphSeries(source=SysinfoRecord.class, field="non_jvm_cpu_usage_percent_of_limit", label="Non-JVM (Total - JVM)"),
						@GraphSeries(source=SysinfoRecord.class, field="gc_cpu_usage_percent_of_limit", label="GC"),
						@GraphSeries(source=SysinfoRecord.class, field="compiler_cpu_usage_percent_of_limit", label="Compiler"),
				}
		),

		@GraphDescription(
				title = "CPU Use - Instant (% of Request)",
				ylabel = "Percent of CPU time consumed",
				filter = CGroupGraphsDescription.IncludeIfCPUSharesEnabled.class,
				units = LogUnits.PERCENT,
				position = 20,
				series = {
						@GraphSeries(source=SysinfoRecord.class, field="cg_cpu_usage_percent_of_request", label="Total (CGroup)"),
						@GraphSeries(source=SysinfoRecord.class, field="jvm_cpu_usage_percent_of_request", label="JVM (GC + Compiler)"),
						@GraphSeries(source=SysinfoRecord.class, field="non_jvm_cpu_usage_percent_of_request", label="Non-JVM (Total - JVM)"),
						@GraphSeries(source=SysinfoRecord.class, field="gc_cpu_usage_percent_of_request", label="GC"),
						@GraphSeries(source=SysinfoRecord.class, field="compiler_cpu_usage_percent_of_request", label="Compiler"),
				}
		),
		@GraphDescription(
				title = "CPU Use - 30s Avg (% of Limit)",
				ylabel = "Percent of CPU time consumed",
				units = LogUnits.PERCENT,
				position = 30,
				series = {
						@GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_limit_30", label = "Total (CGroup)"),
						@GraphSeries(source = SysinfoRecord.class, field = "jvm_cpu_usage_percent_of_limit_30", label = "JVM (GC + Compiler)"),
						@GraphSeries(source = SysinfoRecord.class, field = "non_jvm_cpu_usage_percent_of_limit_30", label = "Non-JVM (Total - JVM)"),
						@GraphSeries(source = SysinfoRecord.class, field = "gc_cpu_usage_percent_of_limit_30", label = "GC"),
						@GraphSeries(source = SysinfoRecord.class, field = "compiler_cpu_usage_percent_of_limit_30", label = "Compiler"),
				}
		),

		@GraphDescription(
				title = "CPU Use - 30s Avg (% of Request)",
				ylabel = "Percent of CPU time consumed",
				filter = CGroupGraphsDescription.IncludeIfCPUSharesEnabled.class,
				units = LogUnits.PERCENT,
				position = 40,
				series = {
						@GraphSeries(source=SysinfoRecord.class, field="cg_cpu_usage_percent_of_request_30", label="Total (CGroup)"),
						@GraphSeries(source=SysinfoRecord.class, field="jvm_cpu_usage_percent_of_request_30", label="JVM (GC + Compiler)"),
						@GraphSeries(source=SysinfoRecord.class, field="non_jvm_cpu_usage_percent_of_request_30", label="Non-JVM (Total - JVM)"),
						@GraphSeries(source=SysinfoRecord.class, field="gc_cpu_usage_percent_of_request_30", label="GC"),
						@GraphSeries(source=SysinfoRecord.class, field="compiler_cpu_usage_percent_of_request_30", label="Compiler"),
				}
		),

		@GraphDescription(
				title = "CPU Use - 60s Avg (% of Limit)",
				ylabel = "Percent of CPU time consumed",
				units = LogUnits.PERCENT,
				position = 50,
				series = {
						@GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_limit_60", label = "Total (CGroup)"),
						@GraphSeries(source = SysinfoRecord.class, field = "jvm_cpu_usage_percent_of_limit_60", label = "JVM (GC + Compiler)"),
						@GraphSeries(source = SysinfoRecord.class, field = "non_jvm_cpu_usage_percent_of_limit_60", label = "Non-JVM (Total - JVM)"),
						@GraphSeries(source = SysinfoRecord.class, field = "gc_cpu_usage_percent_of_limit_60", label = "GC"),
						@GraphSeries(source = SysinfoRecord.class, field = "compiler_cpu_usage_percent_of_limit_60", label = "Compiler"),
				}
		),

		@GraphDescription(
				title = "CPU Use - 60s Avg (% of Request)",
				ylabel = "Percent of CPU time consumed",
				filter = CGroupGraphsDescription.IncludeIfCPUSharesEnabled.class,
				units = LogUnits.PERCENT,
				position = 60,
				series = {
						@GraphSeries(source = SysinfoRecord.class, field = "cg_cpu_usage_percent_of_request_60", label = "Total (CGroup)"),
						@GraphSeries(source = SysinfoRecord.class, field = "jvm_cpu_usage_percent_of_request_60", label = "JVM (GC + Compiler)"),
						@GraphSeries(source = SysinfoRecord.class, field = "non_jvm_cpu_usage_percent_of_request_60", label = "Non-JVM (Total - JVM)"),
						@GraphSeries(source = SysinfoRecord.class, field = "gc_cpu_usage_percent_of_request_60", label = "GC"),
						@GraphSeries(source = SysinfoRecord.class, field = "compiler_cpu_usage_percent_of_request_60", label = "Compiler"),
				}
		),


		} )
public class CPUUsageGraphsDescription extends GraphsDefinitionProvider {
}
