/*
 * Builds the C4 part of a log summary tab. The provider reports whether both a parsed C4_Summary
 * and a C4_LogHeader are registered in Context. Its Converter takes those two objects when it is
 * created and walks them section by section, pushing labelled rows into the Callback. Header
 * fields supply most values, while summary fields supply measured maxima and thread counts and act
 * as fallbacks. Static value helpers turn null into "n/a" and append units, and formatTableRow
 * pads a small table into aligned text columns.
 */
package com.lanmeno.log.ui.impl.c4;

import com.lanmeno.log.constants.CPUDetails;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_FieldTypes;
import com.lanmeno.log.parser.impl.c4.C4_LogModel;
import com.lanmeno.log.parser.impl.c4.C4_Summary;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.utils.C4_LogFilesSupport;
import com.lanmeno.log.parser.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * C4 component of the default summary tab of the whole products log. 
 */
public final class C4_SummaryConverterProvider implements LogSummaryToUIModelConverterProvider {
    /**
     * Placeholder shown wherever a header or summary value is absent.
     */
    private static final String NA = "n/a";
    
    /**
     * Both lookups must succeed, because Converter reads fields from both objects without any null
     * checks.
     */
    @Override
    public boolean canCreateConverter() { 
        // Check if this component has anything to show
        return null != Context.lookup(C4_Summary.class) && null != Context.lookup(C4_LogHeader.class);
    }
    
    @Override
    public LogSummaryToUIModelConverter createConverter() {
        // Each call makes a fresh Converter, which captures whatever C4_Summary and C4_LogHeader
        // Context holds at that moment.
        return new Converter();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static class Converter extends LogSummaryToUIModelConverter {
        /**
         * Looked up once when the Converter is created, so later changes to Context are not seen
         * by this instance.
         */
        private final C4_Summary s = Context.lookup(C4_Summary.class);
        private final C4_LogHeader h = Context.lookup(C4_LogHeader.class);

        public Converter() {}

        /**
         * Rows appear in the order of the addValue calls, with addIndent separating groups inside
         * a section.
         */
        @Override
        public void convertImpl(LogSummaryToUIModelConverter.Callback cb) {
            cb.addSection("System Info");
                cb.addValue("Host Name", h.machine_name);
                cb.addValueIfPresent("Architecture", h.hardware_type);
                // Example: with max_cpu_id 7 and model "Intel  Xeon   Gold", the row is "8 x Intel
                // Xeon Gold". The id is zero-based, so one is added, and runs of spaces collapse
                // to one.
                cb.addValueIfPresent("CPUs", h.cpu_model, model -> h.max_cpu_id + 1 + " x " + model.replaceAll(" +", " "));
                // When a part number is present, a second "CPUs" row is added, mapped through
                // CPUDetails.GravitonSeries::get, so both rows can appear.
                cb.addValueIfPresent("CPUs", h.cpu_part_number, CPUDetails.GravitonSeries::get);

                // os starts as "n/a" when os_name is null, so a release alone reads as "n/a
                // (release)".
                String os = value(h.os_name);
                if (h.os_release != null) {
                    os = os + " (" + h.os_release + ")";
                }

                cb.addValue("OS", os);
                cb.addValueIfPresent("ZST Version", h.zst_version);
                cb.addValue("ZVM Version", h.vm_release);
                // Gives e.g. "16384 MB", or n/a when the field is null.
                cb.addValue("Total RAM", value(h.system_ram_total, "MB"));
                cb.addIndent();
                // A positive javaSystemMax_mb with no explicit use_zmm counts as ZST memory on.
                // This writes back into the header object from Context, so later readers of that
                // header see true as well.
                if (h.use_zmm == null && h.javaSystemMax_mb > 0) {
                    h.use_zmm = true;
                }
                final String zmmLabel = "Use ZST Memory";
                if (h.use_zmm == null) {
                    cb.addValue(zmmLabel, NA);
                } else if (h.use_zmm) {
                    cb.addValue(zmmLabel, "On");
                    cb.addValue("Configuration Policy", h.zmm_configuration_policy);
                    // Any policy other than "reserve-at-config", including an unrecognised string,
                    // falls into the reserve-at-launch branch.
                    if (h.zmm_configuration_policy != null) {
                        // The header row and the value rows share this format, so the four memory
                        // columns line up under Total, Reservable, Contingency and Pause
                        // Prevention.
                        var fmt = "%10s %16s %16s %18s";
                        if ("reserve-at-config".equals(h.zmm_configuration_policy)) {
                            cb.addValue("Linux Memory, MB", ""+h.reserve_at_config_linux_memory_max_mb);
                            cb.addValue("Zing Memory,  MB", String.format(fmt, "Total", "Reservable", "Contingency", "Pause Prevention"));
                            // The empty label makes this row read as the continuation of the Zing
                            // Memory header row.
                            cb.addValue("", String.format(fmt,
                                h.system_zing_memory_config_system_zing_memory_total_mb,
                                h.system_zing_memory_config_max_reservable_mb,
                                h.system_zing_memory_config_max_contingency_mb,
                                h.system_zing_memory_config_max_pause_mb
                            ));
                        } else { // reserve-at-launch
                            cb.addValue("Linux Memory, MB", ""+h.reserve_at_launch_linux_memory_available_mb);
                            cb.addValue("Zing Memory,  MB", String.format(fmt, "Total", "Reservable", "Contingency", "Pause Prevention"));
                            // Each of the three launch rows (initial, reserved, upper limit) is
                            // split the same four ways as the header row above it.
                            cb.addValue("   Initial Size", String.format(fmt,
                                h.system_zing_memory_launch_initial_reserved_mb,
                                h.system_zing_memory_launch_initial_reserved_reservable_mb,
                                h.system_zing_memory_launch_initial_reserved_contingency_mb,
                                h.system_zing_memory_launch_initial_reserved_pause_mb
                            ));
                            cb.addValue("   Reserved Size", String.format(fmt,
                                h.system_zing_memory_launch_total_reserved_mb,
                                h.system_zing_memory_launch_reserved_reservable_mb,
                                h.system_zing_memory_launch_reserved_contingency_mb,
                                h.system_zing_memory_launch_reserved_pause_mb
                            ));
                            cb.addValue("   Upper Limit", String.format(fmt,
                                h.system_zing_memory_launch_overall_upper_limit_mb,
                                h.system_zing_memory_launch_upper_limit_reservable_mb,
                                h.system_zing_memory_launch_upper_limit_contingency_mb,
                                h.system_zing_memory_launch_upper_limit_pause_mb
                            ));
                        }
                    }
                } else {
                    cb.addValue(zmmLabel, "Off");
                }
                cb.addIndent();
                C4_FieldTypes.CPUInfo cpu_info = h.cpu_info;
                // Each of the three CPU rows falls back to n/a when the header has no CPU info.
                cb.addValue("Hardware Threads / CPU cores installed ",  cpu_info == null ? NA : C4_SummaryBlocks.formatCPUInfo(cpu_info.processor_count, cpu_info.physical_core_count));
                cb.addValue("Hardware Threads available for this process ", cpu_info == null ? NA : C4_SummaryBlocks.formatCPUInfo(cpu_info.active_processor_count));
                cb.addValue("Hardware Threads / CPU cores assigned to this process ", cpu_info == null ? NA : C4_SummaryBlocks.formatCPUInfo(cpu_info.assigned_logical_core_count, cpu_info.assigned_physical_core_count));

                cb.addSection("Execution Environment Info");
                C4_SummaryBlocks.addHugePageType(cb, h);
                // An explicit engine name wins; otherwise a true in-container flag yields "other";
                // with no engine and a null or false flag the value is n/a.
                String containerEngine;
                if (h.container_engine != null) {
                    containerEngine = h.container_engine;
                } else if (h.zing_vm_is_running_in_container != null && h.zing_vm_is_running_in_container) {
                    containerEngine = "other";
                } else {
                    containerEngine = NA;
                }
                // An empty map skips the whole block; otherwise each entry becomes an indented row
                // in the map's key iteration order.
                if (!h.osInfo.isEmpty()) {
                    cb.addValue("OS Info", "");
                    for (var osInfoKey : h.osInfo.keySet()) {
                        cb.addValue("  " + osInfoKey, h.osInfo.get(osInfoKey));
                    }
                    cb.addIndent();
                }
                cb.addValue("Container Engine", containerEngine);

                // cgroup rows are added only when a cgroup type was recorded.
                if (h.cg_type != null) {
                    cb.addIndent();
                    C4_SummaryBlocks.addCGroupsInfo(cb, h);
                }

            cb.addSection("VM Process Info");
                // A missing, zero or negative process id is shown as n/a.
                cb.addValue("Process ID", h.current_process_id != null && h.current_process_id > 0 ?  "" + h.current_process_id : NA);
                cb.addValue("Process Number of CPU Threads/Cores ", cpu_info == null ? NA : C4_SummaryBlocks.formatCPUInfo(cpu_info.assigned_logical_core_count, cpu_info.assigned_physical_core_count));
                if (h.jvm_start_time != null) {
                    DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
                    // Shows the time in the display model's format, followed by the timestamp's
                    // own toString.
                    cb.addValue("Start Time", dtm.toString(h.jvm_start_time) + " / " + h.jvm_start_time.toString());
                } else {
                    cb.addValue("Start Time", NA);
                }
                cb.addValue("JVM Command", value(h.jvm_command));

                String argumentsLabel = "JVM Arguments";
                String jvm_arguments = h.jvm_arguments;
                // Example: "-Xmx1g -Dp=1" becomes " -Xmx1g -Dp=1", which splits into "", "Xmx1g"
                // and "Dp=1". The split consumes each dash, and the lookahead keeps a value such
                // as " -1" inside the previous token. The array is reused below for ReadyNow
                // parsing.
                String[] arguments = jvm_arguments == null ? new String[]{} :
                        (" " + jvm_arguments.trim()).split(" +-(?!\\d)");     // do not split on option values that start with numbers

                if (jvm_arguments != null) {
                    String vmVersion = h.vm_release;
                    // Flag decoration depends on the VM release; the callback lets C4_VMFlags
                    // trigger fireChange on this converter later.
                    C4_VMFlags vmFlags = C4_VMFlags.init(vmVersion, () -> fireChange(null));
                    // Index 0 is skipped because the leading space-dash match leaves an empty
                    // token there.
                    for (int i = 1; i < arguments.length; ++i) {// first token is always empty by design
                        String arg = arguments[i].trim();
                        // Listed option prefixes go through decorateFlagWithColor; all other
                        // tokens get back the dash that the split removed.
                        if (arg.startsWith("XX:") || arg.startsWith("X") || arg.startsWith("agent")  || arg.startsWith("javaagent")) {
                            cb.addValue(argumentsLabel, vmFlags.decorateFlagWithColor(arg));
                        } else {
                            cb.addValue(argumentsLabel, "-" + arg);
                        }
                        // Only the first argument row carries the label; the rest get an empty
                        // label so they read as a continuation.
                        argumentsLabel = "";
                    }
                } else {
                    cb.addValue(argumentsLabel, NA);
                }

            cb.addSection("VM Process Performance Summary");
                {
                    cb.addValue("Garbage Collector Information:", "");
                    cb.addValue("  Dynamic GC Thread Count Scheme", h.gc_thread_count_scheme == null ? "Disabled" : h.gc_thread_count_scheme);
                    // Header maxima come first, then header counts, then summary counts if both
                    // are positive. If none apply, no thread row is added.
                    if (h.maxOldGCThreads != null && h.maxNewGCThreads != null) {
                        cb.addValue("  Max Number of GC Threads", h.maxOldGCThreads + " Old, " + h.maxNewGCThreads + " New");
                    } else if (h.oldGCThreads != null && h.newGCThreads != null) {
                        cb.addValue("  Number of GC Threads", h.oldGCThreads + " Old, " + h.newGCThreads + " New");
                    } else if (s.oldGCThreads > 0 && s.newGCThreads > 0) {
                        cb.addValue("  Max Number of GC Threads", s.oldGCThreads + " Old, " + s.newGCThreads + " New");
                    }
                    cb.addValue("  Page Zeroing Threads", h.pageZeroingThreads);
                    cb.addValue("  Heap Commit Threads", h.heapCommitThreads);
                    // A missing or blank phase_bits_encoding falls back to encoding_mode, and to
                    // n/a if that is null too.
                    cb.addValue("  GC Phase Encoding", h.phase_bits_encoding != null && !h.phase_bits_encoding.isBlank() ? 
                        value(h.phase_bits_encoding) : value(h.encoding_mode));
                    Integer xmx = h.java_heap_Xmx_mb;
                    // A missing Xms is shown as equal to Xmx.
                    Integer xms = h.java_heap_Xms_mb == null ? h.java_heap_Xmx_mb : h.java_heap_Xms_mb;
                    cb.addValue("  Initial Heap Size", value(xms, "MB"));
                    cb.addValue("  Max Heap Size", value(xmx, "MB"));
                    // A negative value means not measured, so the row is skipped. Zero means under
                    // one MB and is written with the HTML entity already escaped.
                    if (s.javaHeapUseMax >= 0) {
                        cb.addValue("  Heap Max Use", (s.javaHeapUseMax == 0 ? "&lt; 1" : s.javaHeapUseMax) + " MB");
                    }

                    cb.addIndent();
                    cb.addValue("JIT Compiler Information:", "");
                    // With threads, the compiler name plus comma is left-padded to 10 characters.
                    // For example "C2," with 4 threads becomes "C2,       4 threads"; with no
                    // threads only the name, or n/a, is shown.
                    cb.addValue("  Tier 1", s.compTier1Threads > 0 ? String.format("%-10s%s",
                            value(h.tier1_compiler) + ",", s.compTier1Threads + " threads"
                    ) : value(h.tier1_compiler));
                    cb.addValue("  Tier 2", s.compTier2Threads > 0 ? String.format("%-10s%s",
                            value(h.tier2_compiler) + ",", s.compTier2Threads + " threads"
                    ) : value(h.tier2_compiler));

                    // The table is built only when at least one limit exists. Its first row is the
                    // header, which also takes part in the width calculation.
                    if (h.code_cache_size_limit_mb != null || h.monitor_cache_size_limit_mb != null) {

                        cb.addIndent();
                        List<String[]> tbl = new ArrayList<>();
                        tbl.add(new String[]{
                                "Internal Structures Information:", "Location", "MLocked", "Initial Size", "Peak Use", "Peak Alloc", "Size Limit"
                        });
                        if (h.code_cache_size_limit_mb != null) {
                            tbl.add(new String[]{
                                    "  Code Cache",
                                    h.code_cache_location == null ? NA : TextUtils.toCamelCase(h.code_cache_location.toString()),
                                    value(h.code_cache_is_mlocked),
                                    value(h.code_cache_initial_size_mb, "-","MB"),
                                    s.codeCacheUseMax < 0 ? NA : (s.codeCacheUseMax == 0 ? "< 1" : s.codeCacheUseMax) +  " MB",
                                    s.codeCacheAllocatedMax < 0 ? NA : (s.codeCacheAllocatedMax == 0 ? "< 1" : s.codeCacheAllocatedMax) + " MB",
                                    value(h.code_cache_size_limit_mb, "MB")
                            });
                        }
                        if (h.monitor_cache_size_limit_mb != null) {
                            tbl.add(new String[]{
                                    "  Monitor Cache",
                                    h.monitor_cache_location == null ? NA : TextUtils.toCamelCase(h.monitor_cache_location.toString()),
                                    value(h.monitor_cache_is_mlocked),
                                    value(h.monitor_cache_initial_size_mb, "-","MB"),
                                    s.monitorCacheUseMax < 0 ? NA : (s.monitorCacheUseMax == 0 ? "< 1" : s.monitorCacheUseMax) +  " MB",
                                    s.monitorCacheAllocatedMax < 0 ? NA : (s.monitorCacheAllocatedMax == 0 ? "< 1" : s.monitorCacheAllocatedMax) + " MB",
                                    value(h.monitor_cache_size_limit_mb, "MB")
                            });
                        }
                        // The first cell of each row becomes the label, and the remaining cells
                        // are padded to widths taken over the whole table.
                        tbl.forEach(d -> cb.addValue(d[0], formatTableRow(tbl, d)));
                    }
                }

            // Reads ReadyNow options from the split tokens; when arguments are null this is an
            // empty array.
            C4_SummaryBlocks.ReadyNowFlags rn = C4_SummaryBlocks.ReadyNowFlags.of(arguments);
            // The section appears when ReadyNow options are enabled or profile info exists in the
            // summary.
            if (rn.enabled || s.profInfo != null) {
                cb.addSection("ReadyNow/RNO information");
                rn.addValues(cb);
                if (s.cncStats != null) {
                    cb.addValue("VM Id", s.cncStats.vmId);
                }
                DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
                // Null profiles, or profiles without a summary, add nothing. Tabs indent the
                // profile type and its detail rows, and the last-update epoch millis are shown in
                // the display model's format.
                Consumer<C4_Summary.ProfileSummary> addProfileSummary = profileSummary -> {
                    if (profileSummary != null && profileSummary.isSummaryAvailable()) {
                        cb.addValue("\t" + profileSummary.getProfileType(), "");
                        cb.addValue("\t\tProfile Id", profileSummary.getProfileId());
                        cb.addValue("\t\tGeneration", profileSummary.getGenerationInfo());
                        cb.addValue("\t\tSize", profileSummary.getSizeInfo());
                        cb.addValue("\t\tTime", profileSummary.getTimeInfo());
                        cb.addValue("\t\tLastUpdate", dtm.toString(AbsoluteTimestamp.of(profileSummary.getLastUpdateEpochTimeMillis(), LogUnits.MILLISECONDS)));
                        profileSummary.getAdditionalInfo().forEach(msg -> cb.addValue("", msg));
                    }
                };
                // The input profile is listed before the output profile.
                addProfileSummary.accept(s.inputProfileSummary);
                addProfileSummary.accept(s.outputProfileSummary);
            }

        }

        @Override
        protected void convertLogFilesInfo(LogSummaryToUIModelConverter.Callback cb) {
            cb.addSection("Log Info");
            // logModel is inherited, and the cast assumes the converter runs on a C4_LogModel.
            List<C4_LogFilesSupport.C4_GCLogFile> gcLogFiles = ((C4_LogModel) logModel).getGCLogFiles();
            // This is the length of the longest path. It defaults to 0 when there are no files,
            // and then no rows are added at all.
            int maxFileNameLength = gcLogFiles.stream()
                .mapToInt(f -> f.getPath().toString().length())
                .max()
                .orElse(0);
            // The label is held in a StringBuilder so the lambda can clear it after the first row;
            // later files get an empty label.
            StringBuilder label = new StringBuilder("Log File");
            gcLogFiles.stream()
                .map(f -> String.format("%-" + maxFileNameLength + "s   [Sequence no: %d]", f.getPath().toString(), f.getSequenceNumber()))
                .forEach(v -> {
                    cb.addValue(label.toString(), v);
                    label.setLength(0);
                });
        }

    }


    //-----------------------------------------------------------------------------------------------------------------

    private static String value(String value, String defaultValue, String suffix) {
        // The suffix is added after a space only when it is non-null.
        return value == null ? defaultValue : value + (suffix == null ? "" : " " + suffix);
    }

    private static String value(String value) {
        return value(value, NA, null);
    }

    private static String value(Number value, String defaultValue, String suffix) {
        // The suffix is always appended, so callers pass a non-null unit.
        return value == null ? defaultValue : value + " " + suffix;
    }

    private static String value(Number value, String suffix) {
        return value(value, NA, suffix);
    }

    private static String value(Boolean value) {
        // Booleans are shown as Yes or No, and null as n/a.
        return value == null ? NA : value ? "Yes" : "No";
    }

    /**
     * Column 0 holds the label and is skipped; each other cell is right-aligned to the widest
     * entry of its column across all rows.
     */
    private static String formatTableRow(List<String[]> table, String[] data) {
        StringBuilder sb = new StringBuilder();
        // space is 0 for the first data column and 3 for every later column, which gives a
        // three-space gap between columns.
        int space = 0;
        for (int col = 1; col < data.length; col++) {
            int max_len = 0;
            for (String[] row : table) {
                // Widths are measured on the unescaped text, so a "<" counts as one character
                // here.
                max_len = Math.max(max_len, row[col].length());
            }
            // One "<" becomes "&lt;", which is 3 characters longer, so the field is widened by 3
            // to keep columns lined up once rendered. For example, "< 1 MB" (6 chars) becomes
            // "&lt; 1 MB" (9 chars). This allowance covers one "<" per cell.
            if (data[col].contains("<")) { // escape for HTML and widen the field by the extra entity characters
                sb.append(String.format("%" + (max_len + space + 3) + "s", data[col].replace("<", "&lt;")));
            } else {
                // Example: if column 2's widest entry is "MLocked" (7), then "Yes" is padded to
                // width 10 and comes out as seven spaces followed by "Yes".
                sb.append(String.format("%" + (max_len + space) + "s", data[col]));
            }
            space = 3;
        }
        return sb.toString();
    }
}
