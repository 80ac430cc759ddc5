package com.lanmeno.log.parser.impl.c4.advisor;

import com.lanmeno.log.advisor.api.Advice;
import com.lanmeno.log.advisor.api.Advices;
import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.advisor.utils.Utils;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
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

/**
 * Supplies the advice checks for logs whose model ID is "C4". Values taken from the log header are
 * read once, when process runs. Each added lambda is then evaluated later against a visible range
 * (l, h) and returns empty when it has nothing to report.
 */
public final class C4_LogAnalysisProvider implements AdvicesProvider {
    /**
     * Value is in kilobytes: 1048576 KB = 1024 × 1024 KB = 1 GiB.
     */
    private static final int recommendedMinFreeKBytes = 1048576;
    /**
     * Recommended lower bound for /proc/sys/vm/max_map_count.
     */
    private static final int recommendedVMASize = 1000000;


    public C4_LogAnalysisProvider() {
    }

    @Override
    public boolean canHandle(String logModelID) {
        // Exact, case-sensitive match; a null ID gives false.
        return "C4".equals(logModelID);
    }

    @Override
    public Advices process(LogModel model, Lookup parserLookup) {
        final Advices advices = new Advices();

        // Header system data and flags are read by most checks below.
        C4_LogHeader headers = parserLookup.lookup(C4_LogHeader.class);

        {
            //checks /proc/sys/vm/min_free_kbytes against the recommended threshold
            Utils.getInt(headers.sys_data, "/proc/sys/vm/min_free_kbytes")
                    .filter(val -> val < recommendedMinFreeKBytes)
                    .ifPresent(val -> {
                        // The threshold test already ran at process time, so this advice ignores
                        // the range and always reports. The reference is the header line of the
                        // min_free_kbytes entry, as text.
                        advices.add((l, h) -> Optional.of(new Advice("Current setting of min_free_kbytes is too low (" + val + "). At least " + recommendedMinFreeKBytes + " is expected.",
                                "Please change the configuration by doing: \'" + TextToHTML.toItalic("echo " + recommendedMinFreeKBytes + " > /proc/sys/vm/min_free_kbytes") + "\' as root",
                                Advice.Severity.L2, "https://linuxhint.com/vm_min_free_kbytes_sysctl",
                                headers.sys_data.get("/proc/sys/vm/min_free_kbytes").lineNumber + "")));
                    });
        }

        {
            // checks /sys/devices/system/clocksource/clocksource0/available_clocksource
            // if available -> /sys/devices/system/clocksource/clocksource0/current_clocksource is tsc
            final Optional<List<String>> availableClockSources = Utils.getStringList(headers.sys_data,
                    "/sys/devices/system/clocksource/clocksource0/available_clocksource");
            // Advice only when the current source is not "tsc" and the available list is present
            // and contains "tsc". Example: current "hpet" with available "tsc hpet acpi_pm" gives
            // advice. If the available list is missing, no advice is given.
            Utils.getString(headers.sys_data,
                    "/sys/devices/system/clocksource/clocksource0/current_clocksource")
                    .filter(src -> !src.equals("tsc") && availableClockSources.filter(val -> val.contains("tsc")).isPresent())
                    .ifPresent(src -> {
                        advices.add((l, h) -> Optional.of(new Advice("Current setting of clock source is " + src + ". It is recommended to use \'tsc\' clock source.",
                                "Please change the configuration by doing: \'" + TextToHTML.toItalic("echo \"tsc\" > /sys/devices/system/clocksource/clocksource0/current_clocksource") + "\' as a root",
                                Advice.Severity.L2, "https://access.redhat.com/solutions/18627",
                                headers.sys_data.get("/sys/devices/system/clocksource/clocksource0/current_clocksource").lineNumber + "")));
                    });
        }

        {
            // checks whether THP for shared memory is supported but not enabled, and otherwise
            // checks for memory compaction stalls within the visible range of the chart
            advices.add((l, h) -> {
                // Support means only that the shmem_enabled file appears in the header data,
                // whatever its value.
                Optional<List<String>> thpSharedMemOptions = Utils.getStringList(headers.sys_data, THP.SHMEM_ENABLED.file);
                boolean isSharedMemTHPSupported = thpSharedMemOptions.isPresent();
                // A missing header flag counts as not enabled.
                boolean isSharedMemTHPEnabled = Optional.ofNullable(headers.thp_for_java_heap_enabled).orElse(false);
                // Returning here skips the compaction-stall check below for this evaluation.
                if (isSharedMemTHPSupported && !isSharedMemTHPEnabled) {
                    return Optional.of(new Advice("Enabling THP for shared memory can improve performance and CPU usage",
                            "Recommend settings are:\n\t" + THP.SHMEM_ENABLED.getRecommendationSetting()
                                    + "\n\t" + THP.ENABLED.getRecommendationSetting()
                                    + "\n\t" + THP.DEFRAG.getRecommendationSetting()
                                    + "\n\t" + THP.KHUGEPAGE_DEFRAG.getRecommendationSetting() + "\n",
                            Advice.Severity.L2, "https://docs.lanmeno.com/prime/Enable-Huge-Pages"));
                }
                // Only stalls inside the visible range count.
                final List<HugePageStatRecord> hugePageStatRecordsWithStalls =
                        RecordFilters.HUGE_PAGE_COMPACTION_STALLS.getRecordsInVisibleRange(model, l, h);
                if (!hugePageStatRecordsWithStalls.isEmpty()) {
                    // Stays null, meaning no link, unless the THP condition below holds.
                    String url = null;
                    final StringBuilder recipeMessageBuilder = new StringBuilder();
                    recipeMessageBuilder.append("System-wide pauses caused by Linux memory defragmentation seen.").append("\n");

                    final Optional<List<String>> thpAnonMemOptions = Utils.getStringList(headers.sys_data, THP.ENABLED.file);
                    final Optional<List<String>> thpDefragOptions = Utils.getStringList(headers.sys_data, THP.DEFRAG.file);
                    final Optional<String> thpKHPDefragOption = Utils.getString(headers.sys_data, THP.KHUGEPAGE_DEFRAG.file);

                    // Sysfs list files mark the selected option in brackets, so this checks for
                    // the exact token such as "[advise]".
                    final boolean isPreferredTHPSharedMemOption = thpSharedMemOptions.filter(value -> value.contains(THP.SHMEM_ENABLED.expectedSetting)).isPresent();
                    final boolean isPreferredTHPAnonMemOption = thpAnonMemOptions.filter(value -> value.contains(THP.ENABLED.expectedSetting)).isPresent();
                    final boolean isPreferredTHPDefragOption = thpDefragOptions.filter(value -> value.contains(THP.DEFRAG.expectedSetting)).isPresent();
                    // The khugepaged defrag file holds a single value, so this compares it with
                    // equals rather than a list lookup.
                    final boolean isPreferredTHPKHPDefragOption = thpKHPDefragOption.filter(value -> value.equals(THP.KHUGEPAGE_DEFRAG.expectedSetting)).isPresent();


                    final boolean isAnonMemTHPEnabled = isPreferredTHPAnonMemOption;
                    // Any one of the shared-memory, defrag or khugepaged settings differing from
                    // its expected value counts. A file missing from the header also counts as
                    // differing.
                    final boolean foundIncorrectTHPSetting = !isPreferredTHPSharedMemOption || !isPreferredTHPDefragOption || !isPreferredTHPKHPDefragOption;

                    // The THP link is added only when anonymous THP is already set to madvise;
                    // otherwise the advice reports the stalls without a link.
                    if (isAnonMemTHPEnabled && foundIncorrectTHPSetting) {
                        recipeMessageBuilder.append("Refer to recommended THP settings provided in the link below to reduce system-wide Linux memory defragmentation pauses.");
                        url = "https://docs.lanmeno.com/prime/Enable-Huge-Pages#transparent-huge-pages-thp";
                    }

                    // The last argument here is a label, not a header line number.
                    return Optional.of(new Advice("Stalls due to Memory Compaction",
                            recipeMessageBuilder.toString(),
                            Advice.Severity.L2, url, "Memory Compaction"));
                }
                return Optional.empty();
            });
        }

        {
            //checks if the maximal vma count is lower than recommended threshold + vma counters are getting close to the limit
            advices.add((low, hight) -> {
                // Values of VMA counter records above 50% of the limit, inside the range.
                final List<Double> vmaCounterRecordsBeyondThreshold = RecordFilters.VMA_GREATER_THAN_50PCT.getValuesInVisibleRange(model, low, hight);
                final Optional<Integer> vmaMaxValue = Utils.getInt(headers.sys_data, "/proc/sys/vm/max_map_count");

                // The header value wins. Otherwise the vmaMax of the first VMA counter record is
                // used, and 0 when neither exists.
                int vmaCountMax = vmaMaxValue.orElseGet(() -> Utils.getLogRecordsAsStream(model, VmaCountersRecord.class)
                        .map(VmaCountersRecord.class::cast)
                        .map(vmaCountersRecord -> vmaCountersRecord.vmaMax)
                        .findFirst()
                        .orElse(0));

                // The upward-trend advice needs both readings above 50% and a limit below 1000000.
                if (!vmaCounterRecordsBeyondThreshold.isEmpty() && vmaCountMax < recommendedVMASize) {
                    StatsProvider.Stats vmaGreaterThan50PercentStats = StatsProvider.getStats(vmaCounterRecordsBeyondThreshold);
                    if (vmaGreaterThan50PercentStats.isShowingUpTrend) {
                        return Optional.of(new Advice("Please consider increasing the number of virtual memory areas (VMAs) ",
                                "VMA use has exceeded 50% of the current max. value (" + vmaCountMax + ")" +
                                        " and continues to show upward trend" +
                                        "\nPlease change the configuration by doing: \'" +
                                        TextToHTML.toItalic("echo \"" + recommendedVMASize + "\" > /proc/sys/vm/max_map_count") +
                                        "\' as a root", Advice.Severity.L1, "https://docs.lanmeno.com/prime/installation-and-configuration#_ensuring-sufficient-virtual-memory-areas", "VMA Use"));
                    } else {
                        // Readings above 50% without an upward trend give no advice at all. The
                        // low-limit branch below is not reached.
                        return Optional.empty();
                    }
                } else if (vmaCountMax < recommendedVMASize) {
                    String message = "Current configured VMA size is too low (" + vmaCountMax + ")." + " At least " + recommendedVMASize + " is expected." +
                            "\nChange the configuration by doing: \'" +
                            TextToHTML.toItalic("echo \"" + recommendedVMASize + "\" > /proc/sys/vm/max_map_count") +
                            "\' as a root";
                    // the header line is only known when the max count came from the sys data
                    String reference = vmaMaxValue.isPresent()
                            ? headers.sys_data.get("/proc/sys/vm/max_map_count").lineNumber + ""
                            : "VMA Use";
                    return Optional.of(new Advice("Please consider increasing the number of virtual memory areas (VMAs) ", message, Advice.Severity.L2, "https://docs.lanmeno.com/prime/installation-and-configuration#_ensuring-sufficient-virtual-memory-areas", reference));
                } else {
                    return Optional.empty();
                }
            });
        }

        {
            // checks for find deadlocks pause events seen within the visible range of the chart and paints an advice
            // if the average frequency of such event greater than 1 / 10sec
            advices.add((l, h) -> {
                // Exact label match within the visible range.
                List<SafepointRecord> findDeadlocksPauseEvents =
                    Utils.getLogRecordsInGivenRangeAsStream(model, SafepointRecord.class, l, h)
                        .filter(safepointRecord -> safepointRecord.op_name_label.equals("Find Deadlocks Pause"))
                        .collect(Collectors.toList());

                if (!findDeadlocksPauseEvents.isEmpty()) {
                    //check average event frequency
                    final double avgTimeBetweenEvents = Utils.getAvgEventFrequencyGivenLogRecords(findDeadlocksPauseEvents);
                    final int numberOfEvents = findDeadlocksPauseEvents.size();

                    // Strictly under 10 s between events. Example: pauses at 0, 4 and 8 s average
                    // 4.0 and give advice; a 10.0 s average does not.
                    if (avgTimeBetweenEvents < 10) {
                        return Optional.of(new Advice("Minimize effects of 'Find Deadlock' events",
                                "Multiple (" + numberOfEvents + ") pauses due to \'Find Deadlock\' event is detected"
                                        + "\nThe frequency of such event is : 1 every "
                                        + String.format("%.1f", avgTimeBetweenEvents)
                                        + " sec, which is too high\n"
                                        + "The application may be experiencing these due profiling tools (such as JProfiler, AppDynamics etc.) attached to it\n"
                                        + "Consider reducing it (to say 1 every 10 sec) by appropriately configuring the profiler\n"
                                        + "Or explicitly set JVM flag " + TextToHTML.toItalic("-XX:-AllowExplicitFindDeadlocks")
                                        + " and restart to request JVM to ignore such calls IFF you do not wish to profile the Deadlock events\n",

                                Advice.Severity.L2, null, "Pause Duration"));
                    }
                }
                return Optional.empty();
            });
        }

        {
            // checks for get all stack traces pause events seen within the visible range of the chart and paints an advice
            // if the average frequency of such event greater than 1 / 10sec
            advices.add((l, h) -> {
                List<SafepointRecord> getAllStackTracesPauseEvents =
                        Utils.getLogRecordsInGivenRangeAsStream(model, SafepointRecord.class, l, h)
                        .filter(safepointRecord -> safepointRecord.op_name_label.equals("Get All Stack Traces Pause"))
                        .collect(Collectors.toList());

                if (!getAllStackTracesPauseEvents.isEmpty()) {
                    // Average gap in seconds between events, tested the same way as for Find
                    // Deadlocks.
                    final double avgTimeBetweenEvents = Utils.getAvgEventFrequencyGivenLogRecords(getAllStackTracesPauseEvents);
                    final int numberOfEvents = getAllStackTracesPauseEvents.size();

                    if (avgTimeBetweenEvents < 10) {
                        return Optional.of(new Advice("Minimize effects of 'Get All Stack Traces' events",
                                "Multiple (" + numberOfEvents + ") pauses due to \'Get All Stack Traces\' event is detected"
                                        + "\nThe frequency of such event is : 1 every "
                                        + String.format("%.1f", avgTimeBetweenEvents)
                                        + " sec, which is too high\n"
                                        + "The application may be experiencing these due profiling tools (such as JProfiler, AppDynamics etc.) attached to it\n"
                                        + "Consider reducing it (to say 1 every 10 sec) by appropriately configuring the profiler\n"
                                        + "Or explicitly set JVM flag " + TextToHTML.toItalic("-XX:-AllowExplicitThreadDumps")
                                        + " and restart to request JVM to ignore such calls IFF you do not wish to profile the StackTrace events\n",

                                Advice.Severity.L2, null, "Pause Duration"));
                    }
                }
                return Optional.empty();
            });
        }

        {
            // checks for presence of Deopt Pause events during the first 60 seconds and paints an advice
            // suggesting use of Prime ReadyNow to minimize their occurrence
            advices.add((l, h) -> {
                // Reads the whole model, not the visible range; l and h are unused here.
                List<SafepointRecord> deoptPauseRecords = RecordFilters.DEOPT_PAUSE_OP_TIME.getRecords(model);
                final List<SafepointRecord> deoptPauseRecordsFirst60Seconds = deoptPauseRecords.stream()
                        .filter(safepointRecord -> safepointRecord.op_ms > 0)
                        .filter(safepointRecord -> safepointRecord.getEventRelativeTimestamp(TimeUnit.SECONDS) < 60)
                        .collect(Collectors.toList());
                if (!deoptPauseRecordsFirst60Seconds.isEmpty()) {
                    final int numberOfEvents = deoptPauseRecordsFirst60Seconds.size();
                    return Optional.of(new Advice("Using ReadyNow can help eliminate deopt pauses seen during the application startup",
                            "Multiple (" + numberOfEvents + ") deopt pauses are visible during the application startup" +
                                    "\nConsider using Azul Prime's ReadyNow technology to eliminate such pause",
                            Advice.Severity.L2,
                            "https://docs.lanmeno.com/prime/Use-ReadyNow", "Pause Duration"));
                }
                return Optional.empty();
            });
        }

        {
            // checks for allocation delay events within the visible range of the chart and paints an advice
            // if >=1 such events are seen
            advices.add((l, h) -> {

                List<GCRecord> gcRecordsWithDelays =
                    RecordFilters.ALLOC_DELAY.getRecordsInVisibleRange(model,
                        gcRecord -> gcRecord.max_thread_delay > 0,
                        l,
                        h);

                // Only records with a positive max_thread_delay reach this point.
                if (!gcRecordsWithDelays.isEmpty()) {
                    //advise using the event with max. allocation delay value
                    //so let's put them into descending order and return the first one from this list
                    gcRecordsWithDelays.sort((o1, o2) -> Double.compare(o2.max_thread_delay, o1.max_thread_delay));
                    GCRecord largestThreadDelayRecord = gcRecordsWithDelays.get(0);

                    return Optional.of(new Advice("Application faced one or more Allocation Delays/Stalls",
                            String.format("Longest Delay/Stall : %.2f sec @ an uptime of %.2f seconds",
                                    largestThreadDelayRecord.max_thread_delay,
                                    Utils.getLogRecordTimeStampInSeconds(largestThreadDelayRecord)),
                            Advice.Severity.L2, null, "Application Thread Allocation Delayed"));
                } else {
                    return Optional.empty();
                }
            });
        }

        {
            // checks for system load average events within the visible range of the chart and paints an advice
            // if # active processors less than 1.5X 1 min load avg
            advices.add((l, h) -> {

                List<SysinfoRecord> highLoadAvgRecords =
                    RecordFilters.LOAD_AVG_1MIN.getRecordsInVisibleRange(model,
                        logRecord -> logRecord.load1 > 1.5 * headers.cg_active_processor_count,
                        l,
                        h);

                boolean adviceRequired = !highLoadAvgRecords.isEmpty();
                if (adviceRequired) {
                    //high "load1" is sign of work pile up for active processors
                    //raise advice for the most extreme case seen

                    highLoadAvgRecords.sort((o1, o2) -> Double.compare(o2.load1, o1.load1));
                    final SysinfoRecord peakLoadAvgRecord = highLoadAvgRecords.get(0);
                    // The count includes every flagged record in the range, not only the peak.
                    final int numberOfOccurrences = highLoadAvgRecords.size();
                    final String message =
                            String.format("Application has operated under (1min) load avg > 1.5X of the available processor limit on %d occasion(s)\nPeak 1min load avg being %.2f @ an uptime of %.2f seconds",
                                    numberOfOccurrences,
                                    peakLoadAvgRecord.load1,
                                    Utils.getLogRecordTimeStampInSeconds(peakLoadAvgRecord));

                    return Optional.of(new Advice("High load average",
                            message,
                            Advice.Severity.L2, null, "Load Average"));
                } else {
                    return Optional.empty();
                }
            });
        }

        {
            //check for High GC Time % i.e > 80 percent
            advices.add((l, h) -> {
                final List<Double> gcTimePercentValues =
                        RecordFilters.GC_TIME_PERCENT.getValuesInVisibleRange(model, l, h);

                final List<Double> highGCTimePercentValues = gcTimePercentValues.stream()
                        .filter(y -> y > 80)
                        .collect(Collectors.toList());

                if (!highGCTimePercentValues.isEmpty()) {
                    return Optional.of(new Advice("High GC Time %",
                            String.format("GC Time Percent > 80 percent seen on %d occasion(s)\n", highGCTimePercentValues.size()),
                            Advice.Severity.L2, null, "GC Time (Percent)"));
                } else {
                    return Optional.empty();
                }
            });
        }

        {
            //check for any non-zero swapPageIn or swapPageOut
            advices.add((l, h) -> {
                final List<SysinfoRecord> swapPageInRecords =
                        RecordFilters.SWAP_PAGE_IN_GT_0.getRecordsInVisibleRange(model, l, h);
                // Largest swap-in value among records with page-ins above 0; 0 when there are
                // none.
                final double swapInPagesMax = !swapPageInRecords.isEmpty() ?
                        Collections.max(swapPageInRecords.stream().map(x -> x.swapPageIn).collect(Collectors.toList())) : 0;

                final List<SysinfoRecord> swapPageOutRecords =
                        RecordFilters.SWAP_PAGE_OUT_GT_0.getRecordsInVisibleRange(model, l, h);
                // Same as swap-in: the largest value, or 0 when none.
                final double swapOutPagesMax = !swapPageOutRecords.isEmpty() ?
                        Collections.max(swapPageOutRecords.stream().map(x -> x.swapPageOut).collect(Collectors.toList())) : 0;

                // Either direction alone is enough to report.
                if (swapInPagesMax > 0 || swapOutPagesMax > 0) {
                    final String message =
                            "Any non-zero Swap usage may introduce application latency\n" +
                                    String.format("Number of pages Swapped In  since application start : %.0f\n", swapInPagesMax) +
                                    String.format("Number of pages Swapped Out since application start : %.0f", swapOutPagesMax);

                    return Optional.of(new Advice("Non-zero Swap Usage",
                            message,
                            Advice.Severity.L2, null, "Swapping Behavior"));
                } else {
                    return Optional.empty();
                }
            });
        }

        {
            //check for 'cgCpuThrottledTime' > 0
            advices.add((l, h) -> {
                final List<Double> nonZeroCGThrottledTimeValues =
                        RecordFilters.CG_THROTTLED_TIME.getValuesInVisibleRange(model, (SysinfoRecord logRecord) -> logRecord.cg_cpu_throttle_throttled_ms > 0, l, h);

                if (!nonZeroCGThrottledTimeValues.isEmpty()) {
                    final String message =
                            "Application latency MAY have been affected due to CGroup CPU throttling\n" +
                                    String.format("Total time duration for which entities of the group have been throttled: %.2f ms.",
                                            Collections.max(nonZeroCGThrottledTimeValues));

                    return Optional.of(new Advice("CGroup CPU throttling time is non-zero",
                            message,
                            Advice.Severity.L2, null, "CPU Throttled Time"));
                } else {
                    return Optional.empty();
                }
            });
        }

        return advices;
    }

    /**
     * Each constant pairs a transparent huge page sysfs file with its expected setting. Bracketed
     * values are matched as list entries; KHUGEPAGE_DEFRAG is matched as a plain value.
     */
    private enum THP {
        SHMEM_ENABLED("/sys/kernel/mm/transparent_hugepage/shmem_enabled", "[advise]"),
        ENABLED("/sys/kernel/mm/transparent_hugepage/enabled", "[madvise]"),
        DEFRAG("/sys/kernel/mm/transparent_hugepage/defrag", "[defer]"),
        KHUGEPAGE_DEFRAG("/sys/kernel/mm/transparent_hugepage/khugepaged/defrag", "1");

        final String file, expectedSetting;

        THP(String file, String expectedSetting) {
            this.file = file;
            this.expectedSetting = expectedSetting;
        }

        public String getRecommendationMessage() {
            // Strips non-alphanumeric characters, so "[madvise]" is shown as "madvise".
            return "Recommended setting for " + TextToHTML.toItalic(file) + " is " + expectedSetting.replaceAll("[^a-zA-Z0-9]", "");
        }

        public String getRecommendationSetting() {
            // Keeps the brackets, e.g. ".../enabled=[madvise]" in italics.
            return TextToHTML.toItalic(file + "=" + expectedSetting);
        }
    }

}
