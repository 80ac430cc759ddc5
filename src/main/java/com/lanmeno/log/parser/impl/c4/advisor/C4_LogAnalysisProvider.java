/*
 * Turns a parsed log model and its header into a set of tuning advices about JVM flags, kernel
 * memory and clock settings, pauses, load, swapping, throttling and heap sizing. process reads the
 * C4_LogHeader from the parser lookup and uses it in every check. The flag-dependency,
 * min_free_kbytes and clock-source checks run once, while process runs, and register fixed advices
 * only when they fire. All the other checks are lambdas that query the model when later called
 * with a range start and end. The two private enums help with this: TrendType labels a series of
 * values, and THP holds the huge page sysfs paths and their preferred values.
 */
package com.lanmeno.log.parser.impl.c4.advisor;

import com.lanmeno.log.advisor.api.Advice;
import com.lanmeno.log.advisor.api.Advices;
import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.advisor.utils.Utils;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfstatsRecord;
import com.lanmeno.log.parser.impl.c4.records.SafepointRecord;
import com.lanmeno.log.parser.impl.c4.records.SysinfoRecord;
import com.lanmeno.log.parser.impl.c4.records.VmaCountersRecord;
import com.lanmeno.log.utils.TextToHTML;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

import static com.lanmeno.log.advisor.api.Advice.Severity.L1;
import static com.lanmeno.log.advisor.api.Advice.Severity.L2;

/**
 * Supplies the advice checks for logs whose model ID is "C4". Values taken from the log header are
 * read once, when process runs. Each added lambda is then evaluated later against a visible range
 * and returns empty when it has nothing to report.
 */
public final class C4_LogAnalysisProvider implements AdvicesProvider {
    /**
     * Compared against the value read from /proc/sys/vm/min_free_kbytes; it equals 1024 × 1024 and
     * is also printed in the suggested echo command.
     */
    private static final int recommendedMinFreeKBytes = 1_048_576;
    /**
     * Used twice: the VMA advice fires only while the known max_map_count is below this value, and
     * the same value is the one suggested for max_map_count.
     */
    private static final int recommendedVMASize       = 1_000_000;

    /**
     * The provider applies only when the model ID is exactly "C4"; calling equals on the literal
     * makes a null ID return false.
     */
    @Override
    public boolean canHandle(final String logModelID) {
        return "C4".equals(logModelID);
    }

    @Override
    public Advices process(final LogModel model, final Lookup parserLookup) {
        // Every check below adds to this one container, which process returns at the end after all
        // checks are registered.
        final Advices advices = new Advices();
        // Every check below reads fields of this header, either right away or when its lambda is
        // called later.
        final C4_LogHeader headers = parserLookup.lookup(C4_LogHeader.class);

        // +++ Are the dependent VM Flags missing? This should be the first advice.
        VMFlagsDependencyInfo vmFlagsDependencyInfo = VMFlagsDependencyInfo.create(headers.jvm_arguments);
        // Only flags that appear on the command line are checked, so a flag is reported here only
        // when it is set and some flag it depends on is absent.
        for (String vmFlag : vmFlagsDependencyInfo.getVMFlagsOnCmdLineAsList()) {
            List<String> missingDependentFlags = vmFlagsDependencyInfo.getMissingDependentsFor(vmFlag);

            if (!missingDependentFlags.isEmpty()) {
                // Joins the missing flags into one bracketed, comma-separated list, for example
                // two flags become "[A, B]" with each flag highlighted.
                String highlightedMissingFlags = missingDependentFlags.stream()
                        .map(TextToHTML::highlightJVMFlag)
                        .collect(Collectors.joining(", ", "[", "]"));

                // The lambda ignores its range and only captures vmFlag and the joined list, so
                // the same advice is returned for any range it is called with; one advice is added
                // for each flag that has missing dependents.
                advices.add((rangeStart, rangeEnd) -> Optional.of(
                        new Advice(
                                "Missing dependent options for " + vmFlag,
                                String.format("Option %s is set, but its dependent option(s) %s are missing\n",
                                        TextToHTML.highlightJVMFlag(vmFlag), highlightedMissingFlags),
                                L1, null, null)
                        ));
            }
        }
        // --- Are the dependent VM Flags missing? This should be the first advice.

        // +++ Is the /proc/sys/vm/min_free_kbytes setting too low?
        Utils.getInt(headers.sys_data, "/proc/sys/vm/min_free_kbytes")
            .filter(val -> val < recommendedMinFreeKBytes)
            .ifPresent(val -> advices.add((rangeStart, rangeEnd) -> Optional.of(new Advice("Current setting of min_free_kbytes is too low (" + val + ")",
                                                      "Consider increasing the setting to at least " + recommendedMinFreeKBytes +" by doing: \n'" + TextToHTML.toItalic("echo " + recommendedMinFreeKBytes +" > /proc/sys/vm/min_free_kbytes") + "' as root",
                                                      L2,
                                                      "https://linuxhint.com/vm_min_free_kbytes_sysctl",
                                                      ""+headers.sys_data.get("/proc/sys/vm/min_free_kbytes").lineNumber)))
            );
        // --- Is the /proc/sys/vm/min_free_kbytes setting too low?

        // +++ Is the system using a native clock as a clock source?
        Optional<List<String>> availableClockSources = Utils.getStringList(headers.sys_data, "/sys/devices/system/clocksource/clocksource0/available_clocksource");
        // Fires only when the current source is not "tsc" and "tsc" is listed among the available
        // sources, for example current "hpet" with available [hpet, tsc]. If tsc is not available,
        // or the available list cannot be read, no advice is added.
        Utils.getString(headers.sys_data, "/sys/devices/system/clocksource/clocksource0/current_clocksource")
                .filter(src -> !src.equals("tsc") && availableClockSources.filter(val -> val.contains("tsc")).isPresent())
                .ifPresent(src -> advices.add((rangeStart, rangeEnd) -> Optional.of(new Advice("Current setting of clock source is '" + src + "'",
                        "Consider changing the clock source to 'tsc' by doing: \n'" + TextToHTML.toItalic("echo \"tsc\" > /sys/devices/system/clocksource/clocksource0/current_clocksource")  + "' as a root",
                        L2,
                        "https://access.redhat.com/solutions/18627",
                        ""+headers.sys_data.get("/sys/devices/system/clocksource/clocksource0/current_clocksource").lineNumber)))
                );
        // --- Is the system using a native clock?

        // +++ Memory Compaction Pauses Observed
        advices.add((rangeStart, rangeEnd) -> {
            // When this file has a value, shared-memory THP counts as supported on the host.
            Optional<List<String>> thpSharedMemOptions = Utils.getStringList(headers.sys_data, THP.SHMEM_ENABLED.file);
            final boolean isSharedMemTHPSupported = thpSharedMemOptions.isPresent();
            // A null header value counts as not enabled, so the check below can still fire when
            // the log does not record the flag.
            final boolean isSharedMemTHPEnabled = Optional.ofNullable(headers.thp_for_java_heap_enabled).orElse(false);

            // When supported but not enabled, this advice is returned right away and the
            // compaction-stall check below does not run in that call.
            if (isSharedMemTHPSupported && !isSharedMemTHPEnabled) {
                return Optional.of(new Advice("THP for shared memory is not enabled",
                        "Consider enabling THP for shared memory which can improve performance and CPU usage.\nRecommend settings are:" +
                                "\n\t" + THP.SHMEM_ENABLED.getRecommendationSetting() +
                                "\n\t" + THP.ENABLED.getRecommendationSetting() +
                                "\n\t" + THP.DEFRAG.getRecommendationSetting() +
                                "\n\t" + THP.KHUGEPAGE_DEFRAG.getRecommendationSetting() + "\n",
                        L2,
                        "https://docs.lanmeno.com/prime/Enable-Huge-Pages"
                ));
            }

            // Only records that the HUGE_PAGE_COMPACTION_STALLS filter selects within the given
            // range are considered; an empty list makes the lambda return empty.
            final List<HugePageStatRecord> hugePageStatRecordsWithStalls = RecordFilters.HUGE_PAGE_COMPACTION_STALLS.getRecordsInVisibleRange(model, rangeStart, rangeEnd);

            if (!hugePageStatRecordsWithStalls.isEmpty()) {
                // url stays null unless the THP settings below call for the link, so the advice
                // may carry no link.
                String url = null;
                final StringBuilder recipeMessageBuilder = new StringBuilder();
                recipeMessageBuilder.append("Observed system-wide pauses caused by Linux memory defragmentation.").append("\n");
                Optional<List<String>> thpAnonMemOptions = Utils.getStringList(headers.sys_data, THP.ENABLED.file);
                Optional<List<String>> thpDefragOptions = Utils.getStringList(headers.sys_data, THP.DEFRAG.file);
                Optional<String> thpKHPDefragOption = Utils.getString(headers.sys_data, THP.KHUGEPAGE_DEFRAG.file);

                // The isSharedMemTHPSupported test comes first and short-circuits, so get() is
                // only called on a present Optional.
                final boolean isPreferredTHPSharedMemOption = isSharedMemTHPSupported && thpSharedMemOptions.get().contains(THP.SHMEM_ENABLED.expectedSetting);
                final boolean isPreferredTHPAnonMemOption = thpAnonMemOptions.filter(value -> value.contains(THP.ENABLED.expectedSetting)).isPresent();
                boolean isPreferredTHPDefragOption = thpDefragOptions.filter(value -> value.contains(THP.DEFRAG.expectedSetting)).isPresent();
                // Unlike the three list settings, the khugepaged defrag value is read as a single
                // string and must equal "1" exactly.
                final boolean isPreferredTHPKHPDefragOption = thpKHPDefragOption.filter(value -> value.equals(THP.KHUGEPAGE_DEFRAG.expectedSetting)).isPresent();
                final boolean isAnonMemTHPEnabled = isPreferredTHPAnonMemOption;
                // Any one of the shared-memory, defrag or khugepaged values not being the
                // preferred one is enough; the anonymous-memory setting is checked apart from
                // these.
                final boolean foundIncorrectTHPSetting = !isPreferredTHPSharedMemOption || !isPreferredTHPDefragOption || !isPreferredTHPKHPDefragOption;
                // The extra sentence and link are added only when anonymous THP is already
                // "[madvise]"; otherwise the stall advice is still returned, with just the first
                // sentence and no link.
                if (isAnonMemTHPEnabled && foundIncorrectTHPSetting) {
                    recipeMessageBuilder.append("Consider recommended THP settings provided in the link below to reduce system-wide Linux memory defragmentation pauses.");
                    url = "https://docs.lanmeno.com/prime/Enable-Huge-Pages#transparent-huge-pages-thp";
                }

                return Optional.of(new Advice("Stalls due to Memory Compaction observed",
                        recipeMessageBuilder.toString(),
                        L2,
                        url,
                        "Memory Compaction"
                ));
            } else {
                return Optional.empty();
            }
        });
        // --- Memory Compaction Pauses Observed

        // +++ High VMA Use
        advices.add((rangeStart, rangeEnd) -> {
            // These are the values that the VMA_GREATER_THAN_50PCT filter selects within the
            // range; the advice needs at least one such value.
            final List<Double> vmaCounterRecordsBeyondThreshold = RecordFilters.VMA_GREATER_THAN_50PCT.getValuesInVisibleRange(model, rangeStart, rangeEnd);
            final Optional<Integer> vmaMaxValue = Utils.getInt(headers.sys_data, "/proc/sys/vm/max_map_count");
            // If the sysctl file was not captured, the limit falls back to vmaMax of the first
            // VmaCountersRecord in the model, and to 0 when there is none; a 0 limit always passes
            // the below-recommended test.
            final int vmaCountMax = vmaMaxValue.orElseGet(()->
                    Utils.getLogRecordsAsStream(model, VmaCountersRecord.class)
                            .map(vmaCountersRecord -> vmaCountersRecord.vmaMax)
                            .findFirst()
                            .orElse(0));

            if (!vmaCounterRecordsBeyondThreshold.isEmpty() && vmaCountMax < recommendedVMASize) {
                var stats = StatsProvider.getStats(vmaCounterRecordsBeyondThreshold);
                // Both conditions above only open the check; the advice is returned only when
                // StatsProvider reports an upward trend in the values over the threshold.
                if (stats.isShowingUpTrend) {
                    return Optional.of(new Advice("VMA use has exceeded 50% of the current max. value (" + vmaCountMax + ") and continues to show upward trend",
                            "Consider increasing the number of virtual memory areas (VMAs) by doing: \n'" + TextToHTML.toItalic("echo \"" + recommendedVMASize + "\" > /proc/sys/vm/max_map_count") + "' as a root",
                            L1,
                            "https://docs.lanmeno.com/prime/installation-and-configuration#_ensuring-sufficient-virtual-memory-areas",
                            "VMA Use"
                    ));
                }
            }
            return Optional.empty();
        });
        // --- High VMA Use

        // +++ Was 'Find Deadlock' event seen high frequency?
        advices.add((rangeStart, rangeEnd) -> {
            // Only safepoint records in the range whose label is exactly "Find Deadlocks Pause"
            // count.
            List<SafepointRecord> findDeadlocksPauseEvents = Utils.getLogRecordsInGivenRangeAsStream(model, SafepointRecord.class, rangeStart, rangeEnd)
                    .filter(safepointRecord -> safepointRecord.op_name_label.equals("Find Deadlocks Pause"))
                    .collect(Collectors.toList());
            if (!findDeadlocksPauseEvents.isEmpty()) {
                // The average gap between these events decides the advice; the message presents it
                // in seconds, so an average of 4.0 reads "1 every 4.0 sec" and fires, while 12.0
                // does not.
                double avgTimeBetweenEvents = Utils.getAvgEventFrequencyGivenLogRecords(findDeadlocksPauseEvents);
                final int numberOfEvents = findDeadlocksPauseEvents.size();

                // A gap below 10 counts as too frequent, matching the "1 every 10 sec" figure
                // suggested in the message.
                if (avgTimeBetweenEvents < 10) {
                    return Optional.of(new Advice(
                            "Multiple (" + numberOfEvents + ") pauses due to 'Find Deadlock' event is detected",
                            "The frequency of such event is : 1 every " + String.format("%.1f", avgTimeBetweenEvents) + " sec, which is too high. " + "\n" +
                            "The application may be experiencing these due profiling tools (such as JProfiler, AppDynamics etc.) attached to it." + "\n\n" +
                            "Consider reducing it (to say 1 every 10 sec) by appropriately configuring the profiler " + "\n" +
                            "or explicitly set JVM flag " + TextToHTML.highlightJVMFlag("-XX:-AllowExplicitFindDeadlocks") + "\n" +
                            " and restart to request JVM to ignore such calls IFF you do not wish to profile the Deadlock events." + "\n",
                            L2,
                            null,
                            "Pause Duration"
                            ));
                }
            }
            return Optional.empty();
        });
        // --- Was 'Find Deadlock' event seen high frequency?

        // +++ Was 'GetAllStackTraces' event seen high frequency?
        advices.add((rangeStart, rangeEnd) -> {
            // Same check as the deadlock one, but only records labelled exactly "Get All Stack
            // Traces Pause" are counted.
            List<SafepointRecord> getAllStackTracesPauseEvents = Utils.getLogRecordsInGivenRangeAsStream(model, SafepointRecord.class, rangeStart, rangeEnd)
                    .filter(safepointRecord -> safepointRecord.op_name_label.equals("Get All Stack Traces Pause"))
                    .collect(Collectors.toList());
            if (!getAllStackTracesPauseEvents.isEmpty()) {
                double avgTimeBetweenEvents = Utils.getAvgEventFrequencyGivenLogRecords(getAllStackTracesPauseEvents);
                final int numberOfEvents = getAllStackTracesPauseEvents.size();

                // The same 10 threshold as the deadlock check applies; the message suggests a
                // different JVM flag.
                if (avgTimeBetweenEvents < 10) {
                    return Optional.of(new Advice("Multiple (" + numberOfEvents + ") pauses due to 'Get All Stack Traces' event is detected",
                            "The frequency of such event is : 1 every " + String.format("%.1f", avgTimeBetweenEvents) + " sec, which is too high." + "\n" +
                            "The application may be experiencing these due profiling tools (such as JProfiler, AppDynamics etc.) attached to it." + "\n\n" +
                            "Consider reducing it (to say 1 every 10 sec) by appropriately configuring the profiler" + "\n" +
                            "or explicitly set JVM flag " + TextToHTML.highlightJVMFlag("-XX:-AllowExplicitThreadDumps") + "\n" +
                            " and restart to request JVM to ignore such calls IFF you do not wish to profile the StackTrace events." + "\n",
                            L2,
                            null,
                            "Pause Duration"
                            ));
                }
            }
            return Optional.empty();
        });
        // --- Was 'GetAllStackTraces' event seen high frequency?

        // +++ Was 'Profiler Stats' *not* present, which indicates possible absence of ReadyNow.
        Optional<ProfstatsRecord> profstatsRecord = Utils.getLogRecordsAsStream(model, ProfstatsRecord.class).findFirst();
        // The presence of a profiler stats record is checked once over the whole model while
        // process runs; when one exists, this lambda is never registered.
        if (profstatsRecord.isEmpty()) {
            advices.add((rangeStart, rangeEnd) -> {

                // These records come from the whole model, not from the given range, so this
                // advice does not depend on the range it is called with.
                final List<SafepointRecord> deoptPauseRecords = RecordFilters.DEOPT_PAUSE_OP_TIME.getRecords(model);
                // Keeps deopt pauses with a positive op time that happened less than 60 seconds
                // after the log start; for example, a pause at 59.9 s counts and one at 60.0 s
                // does not.
                final List<SafepointRecord> deoptPauseRecordsFirst60Seconds =
                        deoptPauseRecords.stream()
                                .filter(safepointRecord -> safepointRecord.op_ms > 0.0)
                                .filter(safepointRecord -> safepointRecord.getEventRelativeTimestamp(TimeUnit.SECONDS) < 60.0)
                                .collect(Collectors.toList());

                // if there's deoptimization at startup then recommend ReadyNow
                if (!deoptPauseRecordsFirst60Seconds.isEmpty()) {
                    final int numberOfEvents = deoptPauseRecordsFirst60Seconds.size();
                    return Optional.of(new Advice("Multiple (" + numberOfEvents + ") deopt pauses occurred during the application startup",
                            "Consider using Azul Prime's ReadyNow technology to eliminate such deopt pauses.",
                            L2,
                            "https://docs.lanmeno.com/prime/Use-ReadyNow",
                            "Pause Duration"
                    ));
                }

                return Optional.empty();
            });
        }
        // --- Was 'Profiler Stats' *not* present, which indicates possible absence of ReadyNow.

        // +++ Did the application face any Allocation Delays/Stalls??
        advices.add((rangeStart, rangeEnd) -> {
            // Only GC records in the range with a positive max_thread_delay are kept, so records
            // without a delay do not trigger the advice.
            List<GCRecord> gcRecordsWithDelays = RecordFilters.ALLOC_DELAY.getRecordsInVisibleRange(model,
                    gcRecord -> gcRecord.max_thread_delay > 0.0,
                    rangeStart,
                    rangeEnd);

            if (!gcRecordsWithDelays.isEmpty()) {
                // Sorts the list in descending order of delay, so index 0 holds the longest stall,
                // whose delay and uptime are reported.
                gcRecordsWithDelays.sort((o1, o2) -> Double.compare(o2.max_thread_delay, o1.max_thread_delay));
                GCRecord largestThreadDelayRecord = gcRecordsWithDelays.get(0);
                double longestStallUptimeSeconds = Utils.getLogRecordTimeStampInSeconds(largestThreadDelayRecord);
                return Optional.of(new Advice("Application faced one or more Allocation Delays/Stalls",
                        String.format("Longest Delay/Stall : %.2f sec @ an uptime of %.2f seconds", (largestThreadDelayRecord).max_thread_delay, longestStallUptimeSeconds),
                        L2,
                        null,
                        "Application Thread Allocation Delayed"
                        ));
            }

            return Optional.empty();
        });
        // --- Did the application face any Allocation Delays/Stalls??

        advices.add((rangeStart, rangeEnd) -> {
            // The threshold scales with the header's active processor count; with 4 processors a
            // record needs load1 above 6.0, so 6.5 counts and 6.0 does not.
            List<SysinfoRecord> highLoadAvgRecords = RecordFilters.LOAD_AVG_1MIN.getRecordsInVisibleRange(model,
                    logRecord -> logRecord.load1 > 1.5 * headers.cg_active_processor_count, // load avg > 1.5x of available processors
                    rangeStart,
                    rangeEnd);

            if (!highLoadAvgRecords.isEmpty()) {
                // Descending sort by load1, so the first element is the peak reported in the
                // message, while the count covers all matching records.
                highLoadAvgRecords.sort((o1, o2) -> Double.compare(o2.load1, o1.load1));
                SysinfoRecord peakLoadAvgRecord = highLoadAvgRecords.get(0);
                double peakLoadUptimeSeconds = Utils.getLogRecordTimeStampInSeconds(peakLoadAvgRecord);

                return Optional.of(new Advice("High load average",
                        String.format("Application has operated under 1 minute load average at >1.5x of the available processor limit on %d occasion(s).\n" +
                                      "Peak 1min load avg being %.2f @ an uptime of %.2f seconds.", highLoadAvgRecords.size(), peakLoadAvgRecord.load1, peakLoadUptimeSeconds),
                        L2,
                        null,
                        "Load Average"));
            } else {
                return Optional.empty();
            }
        });

        advices.add((rangeStart, rangeEnd) -> {
            // Values must be strictly above 80, so exactly 80 is not counted; the message reports
            // how many values passed.
            List<Double> highGCTimePercentValues = RecordFilters.GC_TIME_PERCENT.getValuesInVisibleRange(model, rangeStart, rangeEnd)
                    .stream()
                    .filter(y -> y > 80) // gc time percent above 80%
                    .collect(Collectors.toList());

            if (!highGCTimePercentValues.isEmpty()) {
                return Optional.of(new Advice("High GC Time",
                        String.format("GC Time Percent above 80 percent seen on %d occasion(s).\n", highGCTimePercentValues.size()),
                        L2,
                        null,
                        "GC Time (Percent)"));
            } else {
                return Optional.empty();
            }
        });

        advices.add((rangeStart, rangeEnd) -> {
            // Records with swap-in activity in the range; the largest delta among them is
            // reported, or 0 when there are none.
            final List<SysinfoRecord> swapPageInRecords = RecordFilters.SWAP_PAGE_IN_GT_0.getRecordsInVisibleRange(model, rangeStart, rangeEnd);
            // Collections.max would throw on an empty list, so the empty case is handled by the 0
            // branch.
            final double swapInPagesMax =  !swapPageInRecords.isEmpty()
                    ? Collections.max(swapPageInRecords.stream().map(x -> x.delta_swapPageIn).collect(Collectors.toList()))
                    : 0;

            // Same treatment for swap-out, so the advice fires if either direction has a positive
            // maximum.
            final List<SysinfoRecord> swapPageOutRecords = RecordFilters.SWAP_PAGE_OUT_GT_0.getRecordsInVisibleRange(model, rangeStart, rangeEnd);
            final double swapOutPagesMax = !swapPageOutRecords.isEmpty()
                    ? Collections.max(swapPageOutRecords.stream().map(x -> x.delta_swapPageOut).collect(Collectors.toList()))
                    : 0;

            // %.0f prints the double maxima with no decimals, for example 37.0 becomes "37".
            if (swapInPagesMax > 0 || swapOutPagesMax > 0) {
                return Optional.of(new Advice("Non-zero Swap Usage",
                        "Any non-zero Swap usage may introduce application latency." + "\n" +
                                String.format("Number of pages Swapped In  since application start : %.0f\n", swapInPagesMax) +
                                String.format("Number of pages Swapped Out since application start : %.0f", swapOutPagesMax),
                        L2,
                        null,
                        "Swapping Behavior"));
            } else {
                return Optional.empty();
            }
        });

        advices.add((rangeStart, rangeEnd) -> {
            // Keeps only range values from records with a positive throttled time; the largest of
            // them is printed in the message.
            List<Double> nonZeroCGThrottledTimeValues = RecordFilters.CG_THROTTLED_TIME.getValuesInVisibleRange(model,
                    (SysinfoRecord logRecord) -> {
                        // The throttled time is compared with 0L, so only strictly positive values
                        // are kept.
                        return logRecord.cg_cpu_throttle_throttled_ms > 0L; // Filter to collect records where CGroup throttling time is non-zero
                    },
                    rangeStart,
                    rangeEnd);

            if (!nonZeroCGThrottledTimeValues.isEmpty()) {
                return Optional.of(new Advice("CGroup CPU throttling time is non-zero",
                        "Application latency may have been affected due to CGroup CPU throttling." + "\n" +
                        String.format("Total time duration for which entities of the group have been throttled: %.2f ms.", Collections.max(nonZeroCGThrottledTimeValues)),
                        L2,
                        null,
                        "CPU Throttled Time"));
            } else {
                return Optional.empty();
            }
        });

        advices.add((rangeStart, rangeEnd) -> {
            // Either heap size may be null in the header; the Xms/Xmx comparison below is skipped
            // in that case.
            final Integer javaHeapXmsMb = headers.java_heap_Xms_mb;
            final Integer javaHeapXmxMb = headers.java_heap_Xmx_mb;
            final StringBuilder recipeMessageBuilder = new StringBuilder();
            // Holds the advice title: the Xms/Xmx sentence if the sizes differ, replaced by
            // "Dynamic Heap Sizing detected" if committed memory also changes.
            String advice = "";
            // Stays null unless commit or uncommit values are found, so only then does the advice
            // point to the "Commit/Uncommit Sizes" element.
            String lookupElement = null;

            // +++ Is Xms != Xmx detected?
            boolean elasticHeapModeDetected = false;
            // intValue() compares the numbers rather than Integer references, so equal sizes above
            // the small cached range are not wrongly seen as different.
            if (javaHeapXmsMb != null && javaHeapXmxMb != null && javaHeapXmsMb.intValue() != javaHeapXmxMb.intValue()) {
                advice += "Application started with " + TextToHTML.highlightJVMFlag("Xms") + " (" + javaHeapXmsMb + " MB)" +
                        " != " +
                        TextToHTML.highlightJVMFlag("Xmx") + " (" + javaHeapXmxMb + " MB)";
                elasticHeapModeDetected = true;
            }
            // --- Is Xms != Xmx detected?

            // +++ Is Committed memory changing thru out the run?
            List<Double> peakCommittedValues = RecordFilters.PEAK_COMMITTED.getValuesInVisibleRange(model, rangeStart, rangeEnd);
            // Fewer than two peak-committed values give UNKNOWN, which is treated here the same as
            // CONSTANT.
            TrendType trendType = TrendType.detectTrend(peakCommittedValues);

            if (trendType != TrendType.UNKNOWN && trendType != TrendType.CONSTANT) {
                List<Double> numberOfHeapCommits = RecordFilters.HEAP_COMMITS.getValuesInVisibleRange(model, rangeStart, rangeEnd);
                List<Double> numberOfHeapUnCommits = RecordFilters.HEAP_UNCOMMITS.getValuesInVisibleRange(model, rangeStart, rangeEnd);

                // We have started with different Xms & Xmx, as identified earlier
                if (!advice.isEmpty()) {
                    recipeMessageBuilder.append(advice).append("\n");
                }

                advice = "Dynamic Heap Sizing detected";
                // The trend is shown by its label, for example "Growing and Shrinking" in quotes.
                recipeMessageBuilder.append("\"" + trendType + "\" trend detected in Peak Committed values").append("\n");
                if (!numberOfHeapCommits.isEmpty() || !numberOfHeapUnCommits.isEmpty()) {
                    recipeMessageBuilder.append(String.format("Number of Heap Commits    detected : %d", numberOfHeapCommits.size())).append("\n");
                    recipeMessageBuilder.append(String.format("Number of Heap Un-Commits detected : %d", numberOfHeapUnCommits.size()));
                    lookupElement = "Commit/Uncommit Sizes";
                }

                elasticHeapModeDetected = true;
            } else {
                // Reached with a differing Xms and Xmx but flat committed memory: the advice is
                // then titled with the Xms/Xmx sentence and carries this line as its body; with
                // equal sizes nothing is returned.
                recipeMessageBuilder.append("No Heap Resizing occurred, the committed memory remained unchanged.");
            }
            // --- Is Committed memory changing thru out the run?

            if (elasticHeapModeDetected) {
                return Optional.of(new Advice(advice,
                        recipeMessageBuilder.toString(),
                        L2,
                        null,
                        lookupElement));
            } else {
                return Optional.empty();
            }
        });

        return advices;
    }

    /**
     * Sorts a series into one of five kinds from the direction of each step between neighbouring
     * values.
     */
    private enum TrendType {
        GROWING("Growing"),
        SHRINKING("Shrinking"),
        GROWING_AND_SHRINKING("Growing and Shrinking"),
        CONSTANT("Constant"),
        UNKNOWN(""); // when there's not enough data points to determine a proper trend, UNKNOWN is returned

        /**
         * The label returned by toString, which the heap advice puts into its message.
         */
        private String toString;
        TrendType(String toString) {
            this.toString = toString;
        }

        /**
         * Marks growth or shrinkage from each step; equal neighbours change nothing. For example
         * [1,2,2] is GROWING, [3,1,2] is GROWING_AND_SHRINKING, [5,5] is CONSTANT and [7] is
         * UNKNOWN.
         */
        static TrendType detectTrend(List<Double> data) {
            if (data == null || data.size() < 2) {
                return UNKNOWN;
            }
            boolean isGrowing = false, isShrinking = false, isConstant = true;
            double currVal, prevVal;
            for (int i = 1; i < data.size(); i++) {
                currVal = data.get(i);
                prevVal = data.get(i - 1);

                if (currVal > prevVal) {
                    isGrowing = true;
                    isConstant = false;
                } else if (currVal < prevVal) {
                    isShrinking = true;
                    isConstant = false;
                }
            }

            // isConstant stays true only when no step changed the value, so it is tested first.
            if (isConstant)
                return CONSTANT;
            if (isGrowing && isShrinking)
                return GROWING_AND_SHRINKING;
            if (isGrowing)
                return GROWING;
            // Reached only when no step grew and at least one step shrank.
            return SHRINKING;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Each constant pairs a transparent huge page sysfs path with its preferred value; bracketed
     * values are looked for within a list read from the header, and the khugepaged value is
     * compared as a whole string.
     */
    private enum THP {
        SHMEM_ENABLED("/sys/kernel/mm/transparent_hugepage/shmem_enabled", "[advise]"),
        ENABLED("/sys/kernel/mm/transparent_hugepage/enabled", "[madvise]"),
        DEFRAG("/sys/kernel/mm/transparent_hugepage/defrag", "[defer]"),
        KHUGEPAGE_DEFRAG("/sys/kernel/mm/transparent_hugepage/khugepaged/defrag", "1");

        final String file;
        final String expectedSetting;

        THP(String file, String expectedSetting) {
            this.file = file;
            this.expectedSetting = expectedSetting;
        }

        public String getRecommendationMessage() {
            // Strips every non-alphanumeric character from the preferred value, so "[madvise]" is
            // shown as "madvise".
            return "Recommended setting for " + TextToHTML.toItalic(file) + " is " + expectedSetting.replaceAll("[^a-zA-Z0-9]", "");
        }

        public String getRecommendationSetting() {
            // Formats the path and raw preferred value as one italic line, for example the enabled
            // file followed by "=[madvise]", used in the shared-memory advice body.
            return TextToHTML.toItalic(file + "=" + expectedSetting);
        }
    }
}
