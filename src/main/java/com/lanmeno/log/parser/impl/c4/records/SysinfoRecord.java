/*
 * Turns each system-information line of the log into a record of host memory, load, paging,
 * process and cgroup memory and CPU counters, then derives totals, deltas and CPU usage
 * percentages for it. Each public field's annotation ties it to a header column, and the nested
 * Parser's computeCalculatedFields reads a record's column values and fills its calculated fields.
 * On the first record after init_impl, the parser stores baseline counters in static fields. If
 * the header gives a processor count, it also builds aggregators with windows of 0, 30 and 60
 * seconds for cgroup, GC, compiler, JVM and non-JVM CPU time. Each aggregator gets a setter lambda
 * that writes its result into one percentage field. sysMemMax, the baselines, the event counter
 * and the shares flag are static, so every record and every parser instance shares them.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;
import com.lanmeno.log.parser.support.SlidingWindowAggregator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.openide.util.Lookup;

@C4_LogDataRecord(
        header_marker = "SYSINFOH",
        data_marker = "SYSINFO"
)
@C4_FieldsDescription(file = "c4/SysinfoRecord")
public final class SysinfoRecord extends C4_LogRecord {

    /**
     * The header attribute gives the log column that fills each field and defaultUnits its unit;
     * the memory columns here are held as whole megabytes in int fields.
     */
    @C4_GCLogRecordField(header = "sysMemUsed", defaultUnits = LogUnits.MEGABYTES)
    public int sysMemUsed;
    @C4_GCLogRecordField(header = "cacheActiveFile", defaultUnits = LogUnits.MEGABYTES)
    public int cacheActiveFile;
    @C4_GCLogRecordField(header = "cacheInactiveFile", defaultUnits = LogUnits.MEGABYTES)
    public int cacheInactiveFile;
    @C4_GCLogRecordField(header = "cacheActiveAnon", defaultUnits = LogUnits.MEGABYTES)
    public int cacheActiveAnon;
    @C4_GCLogRecordField(header = "cacheInactiveAnon", defaultUnits = LogUnits.MEGABYTES)
    public int cacheInactiveAnon;
    @C4_GCLogRecordField(header = "swapCached", defaultUnits = LogUnits.MEGABYTES)
    public int swapCached;
    @C4_GCLogRecordField(header = "buffers", defaultUnits = LogUnits.MEGABYTES)
    public int buffers;
    @C4_GCLogRecordField(header = "unevictable", defaultUnits = LogUnits.MEGABYTES)
    public int unevictable;
    @C4_GCLogRecordField(header = "mlocked", defaultUnits = LogUnits.MEGABYTES)
    public int mlocked;
    @C4_GCLogRecordField(header = "mapped", defaultUnits = LogUnits.MEGABYTES)
    public int mapped;
    @C4_GCLogRecordField(header = "memAvailable", defaultUnits = LogUnits.MEGABYTES)
    public int memAvailable;
    @C4_GCLogRecordField(header = "dirty", defaultUnits = LogUnits.MEGABYTES)
    public int dirty;
    @C4_GCLogRecordField(header = "totalSysZingMemAcrossPartitions", defaultUnits = LogUnits.MEGABYTES)
    public int totalSysZingMemAcrossPartitions;
    @C4_GCLogRecordField(header = "sysZingMemTot", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingMemTot;
    @C4_GCLogRecordField(header = "sysZingReservableUsed", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingReservableUsed;
    @C4_GCLogRecordField(header = "sysZingReservableTot", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingReservableTot;
    @C4_GCLogRecordField(header = "sysZingContMemUsed", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingContMemUsed;
    @C4_GCLogRecordField(header = "sysZingContMemTot", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingContMemTot;
    @C4_GCLogRecordField(header = "sysZingPPMemUsed", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingPPMemUsed;
    @C4_GCLogRecordField(header = "sysZingPPMemTot", defaultUnits = LogUnits.MEGABYTES)
    public int sysZingPPMemTot;
    @C4_GCLogRecordField(header = "swapUsed", defaultUnits = LogUnits.MEGABYTES)
    public int swapUsed;
    @C4_GCLogRecordField(header = "swapMax", defaultUnits = LogUnits.MEGABYTES)
    public int swapMax;
    /**
     * Load averages are fractional, so these three fields are double, unlike the integer counters
     * around them.
     */
    @C4_GCLogRecordField(header = "load1", defaultUnits = LogUnits.THREADS)
    public double load1;
    @C4_GCLogRecordField(header = "load5", defaultUnits = LogUnits.THREADS)
    public double load5;
    @C4_GCLogRecordField(header = "load15", defaultUnits = LogUnits.THREADS)
    public double load15;
    /**
     * pageIn, pageOut and processes are long; the parser subtracts their first-record values from
     * them to produce the delta_ fields below.
     */
    @C4_GCLogRecordField(header = "pageIn", defaultUnits = LogUnits.PAGES)
    public long pageIn;
    @C4_GCLogRecordField(header = "pageOut", defaultUnits = LogUnits.PAGES)
    public long pageOut;
    @C4_GCLogRecordField(header = "swapPageIn", defaultUnits = LogUnits.PAGES)
    public int swapPageIn;
    @C4_GCLogRecordField(header = "swapPageOut", defaultUnits = LogUnits.PAGES)
    public int swapPageOut;
    @C4_GCLogRecordField(header = "majorFaults", defaultUnits = LogUnits.PAGES)
    public int majorFaults;
    @C4_GCLogRecordField(header = "cMajorFaults", defaultUnits = LogUnits.PAGES)
    public int cMajorFaults;
    @C4_GCLogRecordField(header = "processes", defaultUnits = LogUnits.PROCESSES)
    public long processes;
    @C4_GCLogRecordField(header = "procsRunning", defaultUnits = LogUnits.PROCESSES)
    public int procsRunning;
    @C4_GCLogRecordField(header = "procsBlocked", defaultUnits = LogUnits.PROCESSES)
    public int procsBlocked;
    @C4_GCLogRecordField(header = "procsTotal", defaultUnits = LogUnits.PROCESSES)
    public int procsTotal;
    /**
     * The header names use the cgMem_ and cgCPU_ spelling while the fields use cg_mem_ and
     * cg_cpu_, so the header attribute, not the field name, decides which column fills each field.
     */
    @C4_GCLogRecordField(header = "cgMem_limit_bytes", defaultUnits = LogUnits.BYTES)
    public double cg_mem_limit_bytes;
    @C4_GCLogRecordField(header = "cgMem_usage_bytes", defaultUnits = LogUnits.BYTES)
    public double cg_mem_usage_bytes;
    @C4_GCLogRecordField(header = "cgMem_max_usage_bytes", defaultUnits = LogUnits.BYTES)
    public double cg_mem_max_usage_bytes;
    @C4_GCLogRecordField(header = "cgMem_total_rss_bytes", defaultUnits = LogUnits.BYTES)
    public long cg_mem_total_rss_bytes;
    @C4_GCLogRecordField(header = "cgMem_total_shmem_bytes", defaultUnits = LogUnits.BYTES)
    public long cg_mem_total_shmem_bytes;
    @C4_GCLogRecordField(header = "cgMem_total_active_file_bytes", defaultUnits = LogUnits.BYTES)
    public long cg_mem_total_active_file_bytes;
    @C4_GCLogRecordField(header = "cgMem_total_inactive_file_bytes", defaultUnits = LogUnits.BYTES)
    public long cg_mem_total_inactive_file_bytes;
    /**
     * For every record, cg_cpu_usage_ms may be overwritten with the sum of the user and system
     * columns, depending on a check the parser makes on the first record.
     */
    @C4_GCLogRecordField(header = "cgCPU_usage_ms", defaultUnits = LogUnits.MILLISECONDS)
    public long cg_cpu_usage_ms;
    @C4_GCLogRecordField(header = "cgCPU_user_usage_ms", defaultUnits = LogUnits.MILLISECONDS)
    public long cg_cpu_user_usage_ms;
    @C4_GCLogRecordField(header = "cgCPU_system_usage_ms", defaultUnits = LogUnits.MILLISECONDS)
    public long cg_cpu_system_usage_ms;
    /**
     * These throttle header names only match because parseHeaderImpl rewrites the triple-t
     * spelling in the header line before the base parser sees it.
     */
    @C4_GCLogRecordField(header = "cgCPU_throttle_nof_periods", defaultUnits = LogUnits.COUNT)
    public long cg_cpu_throttle_nof_periods;
    @C4_GCLogRecordField(header = "cgCPU_throttle_nof_throttle", defaultUnits = LogUnits.COUNT)
    public long cg_cpu_throttle_nof_throttle;
    @C4_GCLogRecordField(header = "cgCPU_throttle_throttled_ms", defaultUnits = LogUnits.MILLISECONDS)
    public long cg_cpu_throttle_throttled_ms;

    /**
     * End time in seconds; computeCalculatedFields turns it into the event timestamp that
     * getEventRelativeTimestampEx returns.
     */
    @C4_GCLogRecordField(header = "end(s)", defaultUnits = LogUnits.SECONDS)
    public double end_s;

    /**
     * Static, so it is one value shared by every record: each computed record whose header has a
     * RAM total overwrites it, and all records report the last value written.
     */
    @LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
    public static int sysMemMax;

    /**
     * sysMemMax minus the larger of its two dependencies; it stays 0 when the header gives no RAM
     * total.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.MEGABYTES,
            deps = {"totalSysZingMemAcrossPartitions", "sysZingMemTot"}
    )
    public int sysLinuxMemTotal;

    /**
     * Sum of the four active and inactive cache columns, in megabytes.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.MEGABYTES,
            deps = {"cacheActiveAnon", "cacheInactiveAnon", "cacheActiveFile", "cacheInactiveFile"}
    )
    public long cacheUseTotal;

    /**
     * Each delta_ field is the current counter minus the value from the first record since
     * init_impl, so the first record gets 0; for example pageIn of 1000 first and 1500 later gives
     * delta_pageIn 500.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PROCESSES,
            deps = "processes"
    )
    public long delta_processes;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PAGES,
            deps = "pageIn"
    )
    public long delta_pageIn;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PAGES,
            deps = "pageOut"
    )
    public long delta_pageOut;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PAGES,
            deps = "swapPageIn"
    )
    public long delta_swapPageIn;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PAGES,
            deps = "swapPageOut"
    )
    public long delta_swapPageOut;

    /**
     * The _limit fields divide CPU time by the header processor count and are capped at 100. The
     * plain, _30 and _60 variants come from aggregators built with windows of 0, 30 and 60
     * seconds. All stay 0 when the header processor count is not positive.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_limit;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_limit_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_limit_60;

    /**
     * The _request fields divide by cg_cpu_shares / 1024 instead and are capped at processorCount
     * / (shares / 1024) * 100, so they can exceed 100; they are filled only when the header shares
     * are positive.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_request;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_request_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double cg_cpu_usage_percent_of_request_60;

    /**
     * The GC, compiler, JVM and non-JVM variants use the same baselines and caps as the cgroup
     * ones, but take their CPU time from the private cumulative counters below rather than from
     * cg_cpu_usage_ms.
     */
    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_limit;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_limit_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_limit_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_request;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_request_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double gc_cpu_usage_percent_of_request_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_limit;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_limit_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_limit_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_request;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_request_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double compiler_cpu_usage_percent_of_request_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_limit;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_limit_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_limit_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_request;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_request_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double jvm_cpu_usage_percent_of_request_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_limit;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_limit_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_limit_60;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_request;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_request_30;

    @LogRecordCalculatedField(
            defaultUnits = LogUnits.PERCENT,
            deps = "cg_cpu_usage_ms"
    )
    public double non_jvm_cpu_usage_percent_of_request_60;

    /**
     * Cumulative CPU milliseconds captured at compute time: GC from the GCRecord counter, compiler
     * from CompstatsRecord, JVM as their sum, and non-JVM as cgroup usage minus JVM, which can go
     * negative.
     */
    private long gc_cpu_cumulative_ms;
    private long compiler_cpu_cumulative_ms;
    private long jvm_cpu_cumulative_ms;
    private long non_jvm_cpu_cumulative_ms;

    /**
     * Null until computeCalculatedFields sets it from end_s.
     */
    private RelativeTimestamp eventTimestamp = null;
    /**
     * Counts records computed since the last init_impl; zero marks the first record, which sets
     * the baselines and builds the aggregators.
     */
    private static int eventCounter = 0;

    /**
     * First-record counter values, subtracted to form the delta_ fields; static, and overwritten
     * only when eventCounter is zero.
     */
    private static long initialPageIn;
    private static long initialPageOut;
    private static long initialSwapPageIn;
    private static long initialSwapPageOut;
    private static long initialProcesses;

    /**
     * Set from the header's cg_cpu_shares on the first record and reset to false by init_impl.
     */
    private static boolean isCPUSharesDefined;

    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return eventTimestamp;
    }

    public static boolean isCPUSharesDefined() {
        return isCPUSharesDefined;
    }

    /**
     * These four getters return counters that the parser fills; they read 0 on a record that has
     * not been through computeCalculatedFields.
     */
    public
    long getGcCpuCumulativeMs() {
        return gc_cpu_cumulative_ms;
    }

    public long getCompilerCpuCumulativeMs() {
        return compiler_cpu_cumulative_ms;
    }

    public long getJvmCpuCumulativeMs() {
        return jvm_cpu_cumulative_ms;
    }

    public long getNonJvmCpuCumulativeMs() {
        return non_jvm_cpu_cumulative_ms;
    }

    /**
     * The parser calls this with the last valid record when a record's cgroup CPU counter goes
     * backwards, so such a record also shows the earlier cgroup memory values.
     */
    void copyCgMemFrom(SysinfoRecord src) {
        cg_mem_limit_bytes = src.cg_mem_limit_bytes;
        cg_mem_usage_bytes = src.cg_mem_usage_bytes;
        cg_mem_max_usage_bytes = src.cg_mem_max_usage_bytes;
        cg_mem_total_rss_bytes = src.cg_mem_total_rss_bytes;
        cg_mem_total_shmem_bytes = src.cg_mem_total_shmem_bytes;
        cg_mem_total_active_file_bytes = src.cg_mem_total_active_file_bytes;
        cg_mem_total_inactive_file_bytes = src.cg_mem_total_inactive_file_bytes;
    }

    /**
     * Per-log state (header, last valid record, aggregator lists) lives in instance fields and
     * process-wide state in the outer class's static fields. init_impl must run before the first
     * computeCalculatedFields call, because that method dereferences header.
     */
    public static class Parser extends C4_SingleHeaderDataParser<SysinfoRecord> {

        /**
         * Decided on the first record only and then applied to every record; init_impl does not
         * clear it, but it is recomputed because init_impl resets eventCounter.
         */
        boolean useCgCPUStatOnly;
        private C4_LogHeader header;
        /**
         * Most recent record whose cg_cpu_usage_ms did not drop below its predecessor's; it is
         * both the comparison point and the source of cgroup memory values for rejected records.
         */
        private SysinfoRecord lastValidRecord;
        /**
         * One list per CPU measure: each gets three limit aggregators, plus three request
         * aggregators when shares are defined. All are empty until the first record is computed.
         */
        private final List<CGCpuUsage> cgCpuUsageStats = new ArrayList<>();
        private final List<GcCpuUsage> gcCpuUsageStats = new ArrayList<>();
        private final List<CompilerCpuUsage> compilerCpuUsageStats = new ArrayList<>();
        private final List<JvmCpuUsage> jvmCpuUsageStats = new ArrayList<>();
        private final List<NonJvmCpuUsage> nonJvmCpuUsageStats = new ArrayList<>();

        public Parser() {
            super(SysinfoRecord.class);
        }

        /**
         * Returns whatever GCRecord's static cumulative counter holds when this record is
         * computed, so the GC figure depends on the records processed before this one.
         */
        protected long cumulativeGcCpuMs() {
            return GCRecord.cumulative_gc_cpu_usage_ms;
        }

        /**
         * Example: sysMemMax 16384 with the two dependency fields at 4096 and 6144 gives 16384 -
         * 6144 = 10240.
         */
        protected void computeSysLinuxMemTotal(SysinfoRecord record) {
            record.sysLinuxMemTotal = sysMemMax - Math.max(record.totalSysZingMemAcrossPartitions, record.sysZingMemTot);
        }

        @Override
        protected boolean parseHeaderImpl(String header) throws ParserException {
            // normalize misspelled and unit-suffixed header names
            header = header.replaceAll("throtttle", "throttle");
            // The throttle line above can use replaceAll because its pattern has no regex
            // metacharacters. Here replace treats its argument literally, which matters because
            // the parentheses would form a regex group; dropping the unit suffix lets the column
            // match the swapMax field.
            header = header.replace("swapMax(MB)", "swapMax");
            return super.parseHeaderImpl(header);
        }

        /**
         * Order matters: the cumulative counters and the cg_cpu_usage_ms substitution are set
         * before the validity check and the aggregators run, because the aggregators compare these
         * fields between records, and NonJvmCpuUsage reads non_jvm_cpu_cumulative_ms.
         */
        @Override
        protected void computeCalculatedFields(SysinfoRecord record) {
            record.eventTimestamp = RelativeTimestamp.of(record.end_s, TimeUnit.SECONDS);
            record.cacheUseTotal =  record.cacheActiveAnon + record.cacheInactiveAnon + record.cacheActiveFile + record.cacheInactiveFile;

            // TODO: Do not change static context on each event
            Integer ramMax = header.system_ram_total;
            // When the header has no RAM total, sysMemMax keeps any earlier value and
            // sysLinuxMemTotal is left at 0.
            if (ramMax != null) {
                sysMemMax = ramMax;
                computeSysLinuxMemTotal(record);
            }
            // cpu
            // First, GC
            record.gc_cpu_cumulative_ms = cumulativeGcCpuMs();
            // JVM CPU is counted as GC plus compiler time only.
            record.compiler_cpu_cumulative_ms = CompstatsRecord.getTotalCumulativeCompilerCpuMs();
            record.jvm_cpu_cumulative_ms = record.gc_cpu_cumulative_ms + record.compiler_cpu_cumulative_ms;
            // Only the first record after init_impl captures the counter baselines, decides which
            // CPU column to use and builds the aggregators. The lists are not rebuilt afterwards,
            // so header values read on later records change neither the baselines nor the caps.
            if (eventCounter == 0) {
                // scheme for limit calculations: keep last 30 and 60 seconds values in corresponding arrays
                initialPageIn = record.pageIn;
                initialPageOut = record.pageOut;
                initialSwapPageIn = record.swapPageIn;
                initialSwapPageOut = record.swapPageOut;
                initialProcesses = record.processes;
                // now let's check existence of cg_cpu_usage_ms
                useCgCPUStatOnly = (record.cg_cpu_usage_ms / (record.cg_cpu_system_usage_ms + record.cg_cpu_user_usage_ms + 1)) > 2;
                // useCgCPUStatOnly, set just above, uses integer division: it is true only when
                // cg_cpu_usage_ms is at least three times (system + user + 1). With user 2000 and
                // system 1000, usage 9000 gives 9000 / 3001 = 2 and keeps the column, while 12000
                // gives 3 and switches to the sum. The +1 keeps the divisor non-zero when both
                // columns are 0.
                isCPUSharesDefined = header.cg_cpu_shares > 0;
                // No aggregators are created when the processor count is zero or negative, so
                // every percentage field then stays 0.
                if (header.active_processor_count > 0) {
                    // Limit aggregators use the processor count as their baseline and a cap of 100
                    // percent.
                    double standard_upper_limit = 100.0;
                    double cgActiveProcessorCount = header.active_processor_count;
                    cgCpuUsageStats.add(new CGCpuUsage(0L, (r, u) -> r.cg_cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standard_upper_limit));
                    cgCpuUsageStats.add(new CGCpuUsage(30L, (r, u) -> r.cg_cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standard_upper_limit));
                    cgCpuUsageStats.add(new CGCpuUsage(60L, (r, u) -> r.cg_cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standard_upper_limit));
                    
                    gcCpuUsageStats.add(new GcCpuUsage(0L, (r, u) -> r.gc_cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standard_upper_limit));
                    gcCpuUsageStats.add(new GcCpuUsage(30L, (r, u) -> r.gc_cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standard_upper_limit));
                    gcCpuUsageStats.add(new GcCpuUsage(60L, (r, u) -> r.gc_cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standard_upper_limit));
                    
                    compilerCpuUsageStats.add(new CompilerCpuUsage(0L, (r, u) -> r.compiler_cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standard_upper_limit));
                    compilerCpuUsageStats.add(new CompilerCpuUsage(30L, (r, u) -> r.compiler_cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standard_upper_limit));
                    compilerCpuUsageStats.add(new CompilerCpuUsage(60L, (r, u) -> r.compiler_cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standard_upper_limit));
                    
                    jvmCpuUsageStats.add(new JvmCpuUsage(0L, (r, u) -> r.jvm_cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standard_upper_limit));
                    jvmCpuUsageStats.add(new JvmCpuUsage(30L, (r, u) -> r.jvm_cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standard_upper_limit));
                    jvmCpuUsageStats.add(new JvmCpuUsage(60L, (r, u) -> r.jvm_cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standard_upper_limit));

                    nonJvmCpuUsageStats.add(new NonJvmCpuUsage(0L, (r, u) -> r.non_jvm_cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standard_upper_limit));
                    nonJvmCpuUsageStats.add(new NonJvmCpuUsage(30L, (r, u) -> r.non_jvm_cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standard_upper_limit));
                    nonJvmCpuUsageStats.add(new NonJvmCpuUsage(60L, (r, u) -> r.non_jvm_cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standard_upper_limit));

                    if (isCPUSharesDefined) {
                        // Shares are scaled at 1024 per CPU. Example: 4 processors and shares 2048
                        // give a baseline of 2.0 and a cap of 4 / 2.0 * 100 = 200 percent.
                        double cpuCountRelativeToCGShares = (header.cg_cpu_shares / 1024.0);
                        double upperLimit = cgActiveProcessorCount / cpuCountRelativeToCGShares * standard_upper_limit;

                        cgCpuUsageStats.add(new CGCpuUsage(0L, (r, u) -> r.cg_cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
                        cgCpuUsageStats.add(new CGCpuUsage(30L, (r, u) -> r.cg_cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
                        cgCpuUsageStats.add(new CGCpuUsage(60L, (r, u) -> r.cg_cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));

                        gcCpuUsageStats.add(new GcCpuUsage(0L, (r, u) -> r.gc_cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
                        gcCpuUsageStats.add(new GcCpuUsage(30L, (r, u) -> r.gc_cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
                        gcCpuUsageStats.add(new GcCpuUsage(60L, (r, u) -> r.gc_cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));

                        compilerCpuUsageStats.add(new CompilerCpuUsage(0L, (r, u) -> r.compiler_cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
                        compilerCpuUsageStats.add(new CompilerCpuUsage(30L, (r, u) -> r.compiler_cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
                        compilerCpuUsageStats.add(new CompilerCpuUsage(60L, (r, u) -> r.compiler_cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));

                        jvmCpuUsageStats.add(new JvmCpuUsage(0L, (r, u) -> r.jvm_cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
                        jvmCpuUsageStats.add(new JvmCpuUsage(30L, (r, u) -> r.jvm_cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
                        jvmCpuUsageStats.add(new JvmCpuUsage(60L, (r, u) -> r.jvm_cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));

                        nonJvmCpuUsageStats.add(new NonJvmCpuUsage(0L, (r, u) -> r.non_jvm_cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
                        nonJvmCpuUsageStats.add(new NonJvmCpuUsage(30L, (r, u) -> r.non_jvm_cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
                        nonJvmCpuUsageStats.add(new NonJvmCpuUsage(60L, (r, u) -> r.non_jvm_cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));

                    }
                }
            }
            // Applied to every record, including the first, so the validity check and the
            // aggregators only ever see the substituted value.
            if (useCgCPUStatOnly) {
                record.cg_cpu_usage_ms = record.cg_cpu_system_usage_ms + record.cg_cpu_user_usage_ms;
            }

            // may be negative when JVM CPU accounting exceeds cgroup usage
            record.non_jvm_cpu_cumulative_ms = record.cg_cpu_usage_ms - record.jvm_cpu_cumulative_ms;

            // A record is valid when it is the first one or its cgroup CPU counter did not
            // decrease; invalid records are kept out of every aggregator, so none computes from a
            // negative cgroup CPU difference.
            boolean cgCpuDataValid = lastValidRecord == null || record.cg_cpu_usage_ms >= lastValidRecord.cg_cpu_usage_ms;
            if (cgCpuDataValid) {
                cgCpuUsageStats.forEach(u -> u.process(record));
                gcCpuUsageStats.forEach(u -> u.process(record));
                compilerCpuUsageStats.forEach(u -> u.process(record));
                jvmCpuUsageStats.forEach(u -> u.process(record));
                nonJvmCpuUsageStats.forEach(u -> u.process(record));

                // Only valid records become the new comparison point, so after a drop each record
                // is compared with the last one before it until the counter reaches that value
                // again.
                lastValidRecord = record;
            } else {
                // lastValidRecord cannot be null here, since a null value makes cgCpuDataValid
                // true.
                record.copyCgMemFrom(lastValidRecord);
            }

            // Incremented after the first-record block, so the baselines and aggregators are set
            // up once per init_impl.
            eventCounter++;
            record.delta_pageIn = record.pageIn - initialPageIn;
            record.delta_pageOut = record.pageOut - initialPageOut;
            record.delta_swapPageIn = record.swapPageIn - initialSwapPageIn;
            record.delta_swapPageOut = record.swapPageOut - initialSwapPageOut;
            record.delta_processes = record.processes - initialProcesses;
        }

        /**
         * Resets per-log state. The initial baselines and sysMemMax are not cleared, but the
         * baselines are overwritten on the next first record because eventCounter returns to 0.
         * The lookup must hold a C4_LogHeader, since Lookup returns null when it has none and
         * header is dereferenced for every record.
         */
        @Override
        public void init_impl(Lookup lookup) {
            eventCounter = 0;
            lastValidRecord = null;
            header = lookup.lookup(C4_LogHeader.class);
            cgCpuUsageStats.clear();
            gcCpuUsageStats.clear();
            compilerCpuUsageStats.clear();
            jvmCpuUsageStats.clear();
            nonJvmCpuUsageStats.clear();
            isCPUSharesDefined = false;
        }
    }

    /**
     * Percentage of cgroup CPU time over the window, relative to baselineValue CPUs and capped at
     * upperLimit.
     */
    private static class CGCpuUsage extends SlidingWindowAggregator<SysinfoRecord> {
        /**
         * baselineValue is the CPU count the time is divided by (processor count or shares /
         * 1024); upperLimit caps the result.
         */
        final double baselineValue;
        final double upperLimit;
        public CGCpuUsage(long windowDurationInSec, BiConsumer<SysinfoRecord, Double> recordUpdater, double baselineValue, double upperLimit) {
            super(windowDurationInSec, recordUpdater);
            this.baselineValue = baselineValue;
            this.upperLimit = upperLimit;
        }

        @Override
        public double getComputedValue(SysinfoRecord firstRecord, SysinfoRecord secondRecord) {
            // Example: 500 ms more cgroup CPU over a deltaTime of 1,000,000 microseconds with
            // baseline 4 gives 100 * 500000 / 1000000 / 4 = 12.5 percent. The numerator is
            // computed in long arithmetic, and the division by deltaTime is done in double.
            double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
            // here we convert ms in report to us and calculate usage percentage in reported interval
            // also we have to consider cg_cpu_shares interpretation... TODO - 1 or units?
            return Math.min(upperLimit, 100 * (1000 * (secondRecord.cg_cpu_usage_ms - firstRecord.cg_cpu_usage_ms)) / deltaTime / baselineValue);
        }
    }

    /**
     * Same formula as CGCpuUsage but over gc_cpu_cumulative_ms, which the cg_cpu_usage_ms
     * substitution does not affect.
     */
    private static class GcCpuUsage extends SlidingWindowAggregator<SysinfoRecord> {
        final double baselineValue;
        final double upperLimit;
        public GcCpuUsage(long windowDurationInSec, BiConsumer<SysinfoRecord, Double> recordUpdater, double baselineValue, double upperLimit) {
            super(windowDurationInSec, recordUpdater);
            this.baselineValue = baselineValue;
            this.upperLimit = upperLimit;
        }

        @Override
        public double getComputedValue(SysinfoRecord firstRecord, SysinfoRecord secondRecord) {
            double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
            // here we convert ms in report to us and calculate gc usage percentage in reported interval
            return Math.min(upperLimit, 100 * (1000 * (secondRecord.gc_cpu_cumulative_ms - firstRecord.gc_cpu_cumulative_ms)) / deltaTime / baselineValue);
        }
    }

    /**
     * Compiler share of CPU, from differences in compiler_cpu_cumulative_ms.
     */
    private static class CompilerCpuUsage extends SlidingWindowAggregator<SysinfoRecord> {
        final double baselineValue;
        final double upperLimit;
        public CompilerCpuUsage(long windowDurationInSec, BiConsumer<SysinfoRecord, Double> recordUpdater, double baselineValue, double upperLimit) {
            super(windowDurationInSec, recordUpdater);
            this.baselineValue = baselineValue;
            this.upperLimit = upperLimit;
        }

        @Override
        public double getComputedValue(SysinfoRecord firstRecord, SysinfoRecord secondRecord) {
            double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
            return Math.min(upperLimit, 100 * (1000 * (secondRecord.compiler_cpu_cumulative_ms - firstRecord.compiler_cpu_cumulative_ms)) / deltaTime / baselineValue);
        }
    }

    /**
     * JVM share, from the sum of GC and compiler cumulative time.
     */
    private static class JvmCpuUsage extends SlidingWindowAggregator<SysinfoRecord> {
        final double baselineValue;
        final double upperLimit;
        public JvmCpuUsage(long windowDurationInSec, BiConsumer<SysinfoRecord, Double> recordUpdater, double baselineValue, double upperLimit) {
            super(windowDurationInSec, recordUpdater);
            this.baselineValue = baselineValue;
            this.upperLimit = upperLimit;
        }

        @Override
        public double getComputedValue(SysinfoRecord firstRecord, SysinfoRecord secondRecord) {
            double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
            return Math.min(upperLimit, 100 * (1000 * (secondRecord.jvm_cpu_cumulative_ms - firstRecord.jvm_cpu_cumulative_ms)) / deltaTime / baselineValue);
        }
    }

    /**
     * Non-JVM share, from cgroup usage minus JVM time.
     */
    private static class NonJvmCpuUsage extends SlidingWindowAggregator<SysinfoRecord> {
        final double baselineValue;
        final double upperLimit;
        public NonJvmCpuUsage(long windowDurationInSec, BiConsumer<SysinfoRecord, Double> recordUpdater, double baselineValue, double upperLimit) {
            super(windowDurationInSec, recordUpdater);
            this.baselineValue = baselineValue;
            this.upperLimit = upperLimit;
        }

        @Override
        public double getComputedValue(SysinfoRecord firstRecord, SysinfoRecord secondRecord) {
            double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
            // Unlike the other aggregators, this result is also clamped at 0, because
            // non_jvm_cpu_cumulative_ms falls between records whenever JVM time grows faster than
            // cgroup time, which gives a negative difference.
            return Math.min(upperLimit, Math.max(0, 100 * (1000 * (secondRecord.non_jvm_cpu_cumulative_ms - firstRecord.non_jvm_cpu_cumulative_ms)) / deltaTime / baselineValue));
        }
    }
}
