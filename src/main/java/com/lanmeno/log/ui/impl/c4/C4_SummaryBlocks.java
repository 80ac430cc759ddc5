/*
 * Feeds summary rows about a C4 log header to a UI converter callback: huge page setup, cgroup
 * resource limits, and ReadyNow profile settings derived from command-line flags. Both header
 * methods write a label row, then two-space-indented value rows, and finish with addIndent.
 * formatCPUInfo is a standalone formatter.
 */
package com.lanmeno.log.ui.impl.c4;

import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.utils.StringUtils;

import java.util.function.Consumer;

public final class C4_SummaryBlocks {

    private static final String NA = "n/a";

    private C4_SummaryBlocks() {
    }

    //
    // Huge Page Type
    //

    public static void addHugePageType(LogSummaryToUIModelConverter.Callback callback, C4_LogHeader header) {
        var label = "Java Heap Huge Page Type";
        // Prints each kernel setting from the header's sys_data under its path, or n/a when that
        // path was not recorded.
        Consumer<String> addSysSetting = name -> callback.addValue("  " + name,
            header.sys_data.containsKey(name) ? header.sys_data.get(name).value : NA);
        // The checks run in priority order, so use_zmm wins even when a huge page flag is also
        // set; null flags count as false.
        if (isTrue(header.use_zmm)) {
            callback.addValue(label, "ZST");
        } else if (isTrue(header.is_static_hp_for_java_heap_enabled)) {
            callback.addValue(label, "Static");
            addSysSetting.accept("/proc/sys/vm/nr_hugepages");
        } else if (isTrue(header.thp_for_java_heap_enabled)) {
            // The shmem_enabled setting is shown only for the shmem variant; the three THP
            // settings after it apply to both variants.
            if (isTrue(header.is_tbi_mode)) {
                callback.addValue(label, "THP-anonymous");
            } else {
                callback.addValue(label, "THP-shmem");
                addSysSetting.accept("/sys/kernel/mm/transparent_hugepage/shmem_enabled");
            }
            addSysSetting.accept("/sys/kernel/mm/transparent_hugepage/enabled");
            addSysSetting.accept("/sys/kernel/mm/transparent_hugepage/defrag");
            addSysSetting.accept("/sys/kernel/mm/transparent_hugepage/khugepaged/defrag");
        } else {
            callback.addValue(label, "None");
        }
        callback.addIndent();
    }

    //
    // Resource Management
    //

    public static void addCGroupsInfo(LogSummaryToUIModelConverter.Callback callback, C4_LogHeader header) {
        final String[] data = {
            cgLimits(header.cg_cpu_quota_us, "us"),
            cgLimits(header.cg_cpu_period_us, "us"),
            cgLimits(header.cg_cpu_shares, null),
            cgLimitsInGB(header.cg_memory_and_swap_limit_bytes),
            cgLimitsInGB(header.cg_memory_limit_bytes),
            cgLimitsInGB(header.cg_memory_soft_limit_bytes),
        };
        // Pads each CPU value and the memory value in the same column to a shared width so the two
        // rows line up: "unlimited" and "2.00 GB" both become nine characters wide.
        for (int i = 0; i < 3; i++) {
            int len = Math.max(data[i].length(), data[i + 3].length());
            data[i] = String.format("%-" + len + "s", data[i]);
            data[i + 3] = String.format("%-" + len + "s", data[i + 3]);
        }
        callback.addValue("Resource Management Information:", "");
        callback.addValue("  Control Group System", header.cg_type);
        callback.addValue("  Active Processors Count", "" + header.active_processor_count);
        callback.addValue("  Available Memory Nodes", header.cg_available_memory_nodes);
        callback.addValue("  Available CPUs", header.cg_available_cpus);
        callback.addValue("  CPU Limits    (Quota  / Period  / Shares)", data[0] + " / " + data[1] + " / " + data[2]);
        callback.addValue("  Memory Limits (Mem and Swap / Mem / Soft)", data[3] + " / " + data[4] + " / " + data[5]);
        callback.addIndent();
    }

    public static String formatCPUInfo(int... values) {
        final StringBuilder sb = new StringBuilder();
        for (int v : values){
            // Non-positive values print as "?", so (4, 0, 8) gives "4/?/8"; the trailing slash is
            // removed, and no values give an empty string.
            sb.append(v > 0 ? v : "?").append('/');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    private static String cgLimitsInGB(long bytes) {
        // -1 means no limit, and any other negative value is shown as "-"; 2147483648 bytes gives
        // "2.00 GB".
        if (bytes == -1) {
            return "unlimited";
        } else if (bytes < 0) {
            return "-";
        }
        return String.format("%.2f", bytes / (1024.0 * 1024.0 * 1024.0)) + " GB";
    }

    /**
     * Uses the same sentinels as cgLimitsInGB; a null suffix prints the bare number, as used for
     * CPU shares.
     */
    private static String cgLimits(int value, String suffix) {
        if (value == -1) {
            return "unlimited";
        } else if (value < 0) {
            return "-";
        }
        return suffix == null ? "" + value : value + " " + suffix;
    }

    private static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    //
    // ReadyNow Flags
    //

    public static final class ReadyNowFlags {
        public final boolean enabled;
        public final String cncHost;
        public final String outputProfileLogName;
        public final String inputProfileLogName;

        private ReadyNowFlags(boolean enabled, String cncHost,
                              String outputProfileLogName, String inputProfileLogName) {
            this.enabled = enabled;
            this.cncHost = cncHost;
            this.outputProfileLogName = outputProfileLogName;
            this.inputProfileLogName = inputProfileLogName;
        }

        public static ReadyNowFlags of(String[] arguments) {
            // Arguments are matched after trimming against prefixes that start with XX: and carry
            // no leading dash; later arguments override earlier ones because each match reassigns.
            String outputProfileLogName = NA;
            String inputProfileLogName = NA;
            String cncHost = NA;
            boolean enabled = false;
            for (String argument : arguments) {
                final String arg = argument.trim();
                if (arg.startsWith("XX:ProfileLogName=")) {
                    // ProfileLogName sets both the input and output logs, while ProfileLogIn and
                    // ProfileLogOut set only one, so a later ProfileLogIn replaces just the input.
                    outputProfileLogName = inputProfileLogName = C4_VMFlags.Utils.getXXFlagValue(arg);
                    enabled = true;
                } else if (arg.startsWith("XX:ProfileLogIn=")) {
                    inputProfileLogName = C4_VMFlags.Utils.getXXFlagValue(arg);
                    enabled = true;
                } else if (arg.startsWith("XX:ProfileLogOut=")) {
                    outputProfileLogName = C4_VMFlags.Utils.getXXFlagValue(arg);
                    enabled = true;
                } else if (arg.startsWith("XX:CCHost=") ||
                           arg.startsWith("XX:CNCHost=") ||
                           arg.startsWith("XX:OptHubHost=")) {
                    // A host flag on its own does not mark the feature as enabled.
                    cncHost = C4_VMFlags.Utils.getXXFlagValue(arg);
                } else if (arg.startsWith("XX:ProfileName=")) {
                    // ProfileName counts only when the EnableRNO entry found across all arguments
                    // contains a plus, as in +EnableRNO, whatever its position relative to this
                    // argument.
                    final String flag = StringUtils.getLastEntryMatchingSubstring(arguments, "EnableRNO");
                    if (flag.contains("+")) {
                        outputProfileLogName = inputProfileLogName = C4_VMFlags.Utils.getXXFlagValue(arg);
                        enabled = true;
                    }
                }
            }
            return new ReadyNowFlags(enabled, cncHost, outputProfileLogName, inputProfileLogName);
        }

        public void addValues(LogSummaryToUIModelConverter.Callback callback) {
            // Only the host and the profile log names are shown; enabled is not written here.
            callback.addValue("Hostname", cncHost);
            callback.addValue("Output Profile Log", outputProfileLogName);
            callback.addValue("Input Profile Log", inputProfileLogName);
        }
    }

}
