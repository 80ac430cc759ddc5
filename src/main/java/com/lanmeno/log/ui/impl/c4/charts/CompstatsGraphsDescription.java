/*
 * Declares the C4 "Compiler Statistics" graphs through one class-level annotation. Each graph
 * lists series, and each series names a parsed record class and one of its fields by string. Most
 * series read CompstatsRecord rows and keep only those whose "tier" field matches "1" or "2". The
 * class body adds no drawing logic: it extends GraphsDefinitionProvider and holds one nested
 * filter that gates the Tier 2 "% of Request" graph. Because record fields are named as plain
 * strings, renaming a field in a record class is not caught by the compiler and needs the matching
 * string here changed too.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphDescriptionFilter;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.CNCCompstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CompStreamStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.CompstatsRecord;

/**
 * The sixteen graphs have distinct position values from 0 to 100 but are not declared in that
 * order; "Compiler Queues" is last in the list with position 0. Tier 1 graphs use 5 to 40 and Tier
 * 2 graphs 50 to 100, and the two shared graphs at 0 and 5 mix series from both tiers. Filter
 * values are the strings "1" and "2", not numbers. In the time histograms each field suffix is the
 * bucket's exclusive upper bound in milliseconds, so compileTimes_1000 carries the label "100 -
 * 999 ms", and only the last bucket is labelled open-ended. "Tier 2 Compile Counts" mixes three
 * sources and sets no colours: its CNCCompstatsRecord and CompStreamStatsRecord series have no
 * tier filter, and its CompstatsRecord series filter on tier "2". The CPU percent graphs set no
 * colours either. The Tier 1 "% of Request" graph names the IncludeIfCPUSharesEnabled filter on
 * CGroupGraphsDescription, while the Tier 2 one names the nested class below.
 */
@GraphsDescription(
        model = "C4",
        category = "Compiler Statistics",
        position = 80,
        graphs = {
                @GraphDescription(
                        title = "Tier 1 Compile Counts",
                        position = 20,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_fullMethodCompiles",
                                        label = "Full Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_osrMethodCompiles",
                                        label = "OSR Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_methodFailToInstall",
                                        label = "Method Fail To Install"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_osrFailToInstall",
                                        label = "OSR Fail To Install"
                                ),
                        }
                ),
                @GraphDescription(
                        title = "Tier 1 Times",
                        position = 30,
                        units = LogUnits.MILLISECONDS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpuTime",
                                        label = "CPU Time"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "wallClockTime",
                                        label = "Wall Time"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitInQueueTime",
                                        label = "Wait-in-Queue Time"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 1 CPU Use Percent (% of Limit)",
                        ylabel = "Percent of CPU Time Consumed by Tier 1 Compiler Threads",
                        position = 35,
                        units = LogUnits.PERCENT,
                        series = {
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_limit",
                                        label = "Total CPU Percent (Instant)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_limit_30",
                                        label = "Total CPU Percent (Over 30 seconds)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_limit_60",
                                        label = "Total CPU Percent (Over 60 seconds)"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 1 CPU Use Percent (% of Request)",
                        ylabel = "Percent of CPU Time Consumed by Tier 1 Compiler Threads",
                        position = 36,
                        units = LogUnits.PERCENT,
                        filter = CGroupGraphsDescription.IncludeIfCPUSharesEnabled.class,
                        series = {
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_request",
                                        label = "Total CPU Percent (Instant)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_request_30",
                                        label = "Total CPU Percent (Over 30 seconds)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "cpu_usage_percent_of_request_60",
                                        label = "Total CPU Percent (Over 60 seconds)"
                                )

                        }
                ),
                @GraphDescription(
                        title = "Tier 1 Compilation Time Distribution",
                        position = 10,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_10",
                                        label = "0 - 9 ms"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_100",
                                        label = "10 - 99 ms"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_1000",
                                        label = "100 - 999 ms"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_10000",
                                        label = "1,000 - 9,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_100000",
                                        label = "10,000 - 99,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_1000000",
                                        label = "100,000 - 999,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "compileTimes_10000000",
                                        label = "1,000,000 - \u221e"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 1 Wait Time Distribution",
                        position = 40,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_10",
                                        label = "0 - 9 ms"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_100",
                                        label = "10 - 99 ms"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_1000",
                                        label = "100 - 999 ms"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_10000",
                                        label = "1,000 - 9,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_100000",
                                        label = "10,000 - 99,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_1000000",
                                        label = "100,000 - 999,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "waitTimes_10000000",
                                        label = "1,000,000 - \u221e"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Compile Counts",
                        position = 60,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "totalMethodCompiles",
                                        label = "Method Compiles"
                                ),
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "totalFailedCompiles",
                                        label = "Method Compiles Failed"
                                ),
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "totalMethodsEvicted",
                                        label = "Method Evicted"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "methodCompiles",
                                        label = "Local Method Compiles"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "methodsFailedToInstall",
                                        label = "Local Method Failed To Install"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "methodsEvicted",
                                        label = "Local Method Evicted"
                                ),
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "compilesStarted",
                                        label = "Remote Method Compiles"
                                ),
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "cachedMethodCompiles",
                                        label = "Remote Methods Compiles (Cached)"
                                ),
                                @GraphSeries(
                                        source = CNCCompstatsRecord.class,
                                        field = "failedRemoteCompiles",
                                        label = "Remote Compiles Failed"
                                ),
                                @GraphSeries(
                                        source = CompStreamStatsRecord.class,
                                        field = "hits",
                                        label = "Stream Hits"
                                ),
                                @GraphSeries(
                                        source = CompStreamStatsRecord.class,
                                        field = "streamFailed",
                                        label = "Stream Installs Failed"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Compile Counts (Local)",
                        position = 65,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_fullMethodCompiles",
                                        label = "Full Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_osrMethodCompiles",
                                        label = "OSR Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_methodFailToInstall",
                                        label = "Method Fail To Install"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_osrFailToInstall",
                                        label = "OSR Fail To Install"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_fullMethodEvicted",
                                        label = "Full Method Evicted"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_osrMethodEvicted",
                                        label = "OSR Method Evicted"
                                ),
                                @GraphSeries(
                                        color = "#DDBB00",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_hotRankMethodCompiles",
                                        label = "Hot Rank Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#00FF00",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_warmRankMethodCompiles",
                                        label = "Warm Rank Method Compiles"
                                ),
                                @GraphSeries(
                                        color = "#000000",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_promotionSkippedMethods",
                                        label = "Promotion Skipped Methods"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_midTierCompileMethods",
                                        label = "Mid-Tier Compiles"
                                ),
                                @GraphSeries(
                                        color = "#00A000",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_finalTierCompilesMethods",
                                        label = "Final-Tier Compiles"
                                )

                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Compile Stashing",
                        position = 80,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_fullMethodCompiles",
                                        label = "Stash Hit"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_methodFailToInstall",
                                        label = "Stash Miss"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_osrMethodCompiles",
                                        label = "OSR Stash Hit"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_osrFailToInstall",
                                        label = "OSR Stash Miss"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_fullMethodEvicted",
                                        label = "Stash Compile Evicted"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_osrMethodEvicted",
                                        label = "OSR Stash Compile Evicted"
                                ),

                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Times",
                        position = 90,
                        units = LogUnits.MILLISECONDS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpuTime",
                                        label = "CPU Time"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "wallClockTime",
                                        label = "Wall Time"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitInQueueTime",
                                        label = "Wait-in-Queue Time"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 CPU Use Percent (% of Limit)",
                        ylabel = "Percent of CPU Time Consumed by Tier 2 Compiler Threads",
                        position = 95,
                        units = LogUnits.PERCENT,
                        series = {
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_limit",
                                        label = "Total CPU Percent (Instant)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_limit_30",
                                        label = "Total CPU Percent (Over 30 seconds)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_limit_60",
                                        label = "Total CPU Percent (Over 60 seconds)"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 CPU Use Percent (% of Request)",
                        ylabel = "Percent of CPU Time Consumed by Tier 2 Compiler Threads",
                        position = 96,
                        units = LogUnits.PERCENT,
                        filter = CompstatsGraphsDescription.IncludeIfCPUSharesEnabled.class,
                        series = {
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_request",
                                        label = "Total CPU Percent (Instant)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_request_30",
                                        label = "Total CPU Percent (Over 30 seconds)"
                                ),
                                @GraphSeries(
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cpu_usage_percent_of_request_60",
                                        label = "Total CPU Percent (Over 60 seconds)"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Compilation Time Distribution",
                        position = 50,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_10",
                                        label = "0 - 9 ms"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_100",
                                        label = "10 - 99 ms"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_1000",
                                        label = "100 - 999 ms"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_10000",
                                        label = "1,000 - 9,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_100000",
                                        label = "10,000 - 99,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_1000000",
                                        label = "100,000 - 999,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "compileTimes_10000000",
                                        label = "1,000,000 - \u221e"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Tier 2 Wait Time Distribution",
                        position = 100,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_10",
                                        label = "0 - 9 ms"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_100",
                                        label = "10 - 99 ms"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_1000",
                                        label = "100 - 999 ms"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_10000",
                                        label = "1,000 - 9,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_100000",
                                        label = "10,000 - 99,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_1000000",
                                        label = "100,000 - 999,999 ms"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "waitTimes_10000000",
                                        label = "1,000,000 - \u221e"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Compiler Threads",
                        position = 5,
                        units = LogUnits.THREADS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "threads_total",
                                        label = "Tier1 Total Threads"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "threads_active",
                                        label = "Tier1 Active Threads"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "threads_total",
                                        label = "Tier2 Total Threads"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "threads_active",
                                        label = "Tier2 Active Threads"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Compiler Queues",
                        position = 0,
                        units = LogUnits.METHODS,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_queue_peak",
                                        label = "Tier1 Peak"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "1",
                                        field = "comp_queue_active",
                                        label = "Tier1 Active"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_peak",
                                        label = "Tier2 Peak"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_active",
                                        label = "Tier2 Active"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_queue_peak",
                                        label = "Stash Lookup Peak"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "stash_queue_active",
                                        label = "Stash Lookup Active"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cnc_queue_peak",
                                        label = "CNC Queue Peak"
                                ),
                                @GraphSeries(
                                        color = "#00A000",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "cnc_queue_active",
                                        label = "CNC Queue Active"
                                ),
                                @GraphSeries(
                                        color = "#00FF00",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_by_hot_rank_peak",
                                        label = "Tier2 Hot Rank in Queue Peak"
                                ),
                                @GraphSeries(
                                        color = "#DDBB00",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_by_hot_rank_active",
                                        label = "Tier2 Hot Rank in Queue Active"
                                ),
                                @GraphSeries(
                                        color = "#8A8A8A",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_by_warm_rank_peak",
                                        label = "Tier2 Warm Rank in Queue Peak"
                                ),
                                @GraphSeries(
                                        color = "#000000",
                                        source = CompstatsRecord.class,
                                        filter_field = "tier",
                                        filter_value = "2",
                                        field = "comp_queue_by_warm_rank_active",
                                        label = "Tier2 Warm Rank in Queue Active"
                                )
                        }
                )
        }
)
public class CompstatsGraphsDescription extends GraphsDefinitionProvider {

    // Graph filter named by the "Tier 2 CPU Use Percent (% of Request)" description above. It
    // holds no fields, so one instance behaves the same as any other. It is public, static and
    // final so the annotation can refer to it as a class literal.
    public static final class IncludeIfCPUSharesEnabled implements GraphDescriptionFilter {

        /**
         * Ignores the LogModel it is given and answers from a static check on CompstatsRecord
         * instead. Every model passed in gets the same answer for as long as that static check
         * returns the same value.
         */
        @Override
        public boolean isApplicable(LogModel logModel) {
            // Returns true only when CompstatsRecord reports that CPU shares are defined. That
            // makes the "% of Request" series, which read the cpu_usage_percent_of_request fields,
            // depend on that condition, while the "% of Limit" graphs carry no filter.
            return CompstatsRecord.isCPUSharesDefined();
        }

    }
}
