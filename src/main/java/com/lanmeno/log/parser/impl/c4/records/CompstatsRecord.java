/*
 * Maps each COMPSTATS data line onto one tier's fields by its two-level column names, then derives
 * sums and CPU usage percentages. The parser's computeCalculatedFields runs per record: it sets
 * the event time from the end(s) column, adds the full and OSR counts, and feeds the record to
 * per-tier sliding-window aggregators whose baselines come from the log header. The static maps
 * keep per-tier state across the records of one parse. init_impl must run before the first record,
 * because it fetches the header that the aggregator factory reads.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;
import com.lanmeno.log.parser.support.SlidingWindowAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.openide.util.Lookup;

/**
 * Statistics of one compiler tier: lines tagged "COMPSTATSH" carry the two header lines (group
 * titles over column names) and lines tagged "COMPSTATS" carry the values, one line per tier. The
 * counts, times and histogram buckets are totals since the VM start.
 */
@C4_LogDataRecord(header_marker = "COMPSTATSH", data_marker = "COMPSTATS")
@C4_FieldsDescription(file = "c4/CompstatsRecord")
public final class CompstatsRecord extends C4_LogRecord {

	/**
	 * "1" or "2".
	 */
	@C4_GCLogRecordField(header = "Tier")
	public String tier;

	/**
	 * Each key is "group#column": the group title from the first header line, then the column name
	 * from the second.
	 */
	@C4_GCLogRecordField(header = "Threads#Total", defaultUnits = LogUnits.THREADS)
	public int threads_total;

	@C4_GCLogRecordField(header = "Threads#Active", defaultUnits = LogUnits.THREADS)
	public int threads_active;

	// CompileCounts
	@C4_GCLogRecordField(header = "CompileCounts#FullMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long comp_fullMethodCompiles;

	@C4_GCLogRecordField(header = "CompileCounts#OSRMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long comp_osrMethodCompiles;

	@C4_GCLogRecordField(header = "CompileCounts#MethodFailToInstall", defaultUnits = LogUnits.METHODS)
	public long comp_methodFailToInstall;

	@C4_GCLogRecordField(header = "CompileCounts#OSRFailToInstall", defaultUnits = LogUnits.METHODS)
	public long comp_osrFailToInstall;

	@C4_GCLogRecordField(header = "CompileCounts#FullMethodEvicted", defaultUnits = LogUnits.METHODS)
	public long comp_fullMethodEvicted;

	@C4_GCLogRecordField(header = "CompileCounts#OSRMethodEvicted", defaultUnits = LogUnits.METHODS)
	public long comp_osrMethodEvicted;

	@C4_GCLogRecordField(header = "CompileCounts#HotRankMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long comp_hotRankMethodCompiles;

	@C4_GCLogRecordField(header = "CompileCounts#WarmRankMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long comp_warmRankMethodCompiles;

	@C4_GCLogRecordField(header = "CompileCounts#PromotionSkippedMethods", defaultUnits = LogUnits.METHODS)
	public long comp_promotionSkippedMethods;

	@C4_GCLogRecordField(header = "CompileCounts#MidTierCompileMethods", defaultUnits = LogUnits.METHODS)
	public long comp_midTierCompileMethods;

	@C4_GCLogRecordField(header = "CompileCounts#FinalTierCompilesMethods", defaultUnits = LogUnits.METHODS)
	public long comp_finalTierCompilesMethods;

	// StashCounts
	@C4_GCLogRecordField(header = "StashCounts#FullMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long stash_fullMethodCompiles;

	@C4_GCLogRecordField(header = "StashCounts#MethodFailToInstall", defaultUnits = LogUnits.METHODS)
	public long stash_methodFailToInstall;

	@C4_GCLogRecordField(header = "StashCounts#OSRMethodCompiles", defaultUnits = LogUnits.METHODS)
	public long stash_osrMethodCompiles;

	@C4_GCLogRecordField(header = "StashCounts#OSRFailToInstall", defaultUnits = LogUnits.METHODS)
	public long stash_osrFailToInstall;

	@C4_GCLogRecordField(header = "StashCounts#FullMethodEvicted", defaultUnits = LogUnits.METHODS)
	public long stash_fullMethodEvicted;

	@C4_GCLogRecordField(header = "StashCounts#OSRMethodEvicted", defaultUnits = LogUnits.METHODS)
	public long stash_osrMethodEvicted;

	// TotalTimes
	@C4_GCLogRecordField(header = "TotalTimes ms#CPUTime", defaultUnits = LogUnits.MILLISECONDS)
	public long cpuTime;

	@C4_GCLogRecordField(header = "TotalTimes ms#WallClockTime", defaultUnits = LogUnits.MILLISECONDS)
	public long wallClockTime;

	@C4_GCLogRecordField(header = "TotalTimes ms#WaitInQueueTime", defaultUnits = LogUnits.MILLISECONDS)
	public long waitInQueueTime;

	// Queues
	@C4_GCLogRecordField(header = "CompQueue#Active", defaultUnits = LogUnits.METHODS)
	public long comp_queue_active;

	@C4_GCLogRecordField(header = "CompQueue#Peak", defaultUnits = LogUnits.METHODS)
	public long comp_queue_peak;

	@C4_GCLogRecordField(header = "HotRankQueue#Active", defaultUnits = LogUnits.METHODS)
	public long comp_queue_by_hot_rank_active;

	@C4_GCLogRecordField(header = "HotRankQueue#Peak", defaultUnits = LogUnits.METHODS)
	public long comp_queue_by_hot_rank_peak;

	@C4_GCLogRecordField(header = "WarmRankQueue#Active", defaultUnits = LogUnits.METHODS)
	public long comp_queue_by_warm_rank_active;

	@C4_GCLogRecordField(header = "WarmRankQueue#Peak", defaultUnits = LogUnits.METHODS)
	public long comp_queue_by_warm_rank_peak;

	@C4_GCLogRecordField(header = "StashQueue#Active", defaultUnits = LogUnits.METHODS)
	public long stash_queue_active;

	@C4_GCLogRecordField(header = "StashQueue#Peak", defaultUnits = LogUnits.METHODS)
	public long stash_queue_peak;

	@C4_GCLogRecordField(header = "CNCQueue#Active", defaultUnits = LogUnits.METHODS)
	public long cnc_queue_active;

	@C4_GCLogRecordField(header = "CNCQueue#Peak", defaultUnits = LogUnits.METHODS)
	public long cnc_queue_peak;

	// CompileTimes: each field is named after its bucket's exclusive upper bound, as in
	// CNCCompstatsRecord.
	@C4_GCLogRecordField(header = "CompileTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
	public long compileTimes_10;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
	public long compileTimes_100;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
	public long compileTimes_1000;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
	public long compileTimes_10000;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
	public long compileTimes_100000;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
	public long compileTimes_1000000;

	@C4_GCLogRecordField(header = "CompileTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
	public long compileTimes_10000000;

	// WaitTimes
	@C4_GCLogRecordField(header = "WaitTimes Histogram#0-9", defaultUnits = LogUnits.METHODS)
	public long waitTimes_10;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#10-99", defaultUnits = LogUnits.METHODS)
	public long waitTimes_100;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#100-999", defaultUnits = LogUnits.METHODS)
	public long waitTimes_1000;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#1000-9999", defaultUnits = LogUnits.METHODS)
	public long waitTimes_10000;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#10000-99999", defaultUnits = LogUnits.METHODS)
	public long waitTimes_100000;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#100000-999999", defaultUnits = LogUnits.METHODS)
	public long waitTimes_1000000;

	@C4_GCLogRecordField(header = "WaitTimes Histogram#1000000-INF", defaultUnits = LogUnits.METHODS)
	public long waitTimes_10000000;

	/**
	 * The end(s) column, in seconds; computeCalculatedFields turns it into the record's event
	 * time.
	 */
	@C4_GCLogRecordField(header = "end#end(s)", defaultUnits = LogUnits.SECONDS)
	public double end_s;


	/**
	 * Filled by computeCalculatedFields, not from a column; deps names the parsed fields it is
	 * built from.
	 */
	@LogRecordCalculatedField(deps = {"comp_fullMethodCompiles", "comp_osrMethodCompiles"}, defaultUnits = LogUnits.METHODS)
	public long methodCompiles;

	@LogRecordCalculatedField(deps = {"comp_fullMethodEvicted", "comp_osrMethodEvicted"}, defaultUnits = LogUnits.METHODS)
	public long methodsEvicted;

	@LogRecordCalculatedField(deps = {"comp_methodFailToInstall", "comp_osrFailToInstall"}, defaultUnits = LogUnits.METHODS)
	public long methodsFailedToInstall;

	/**
	 * Percent of the active processor count used by this tier over a window of length 0; the _30
	 * and _60 fields use 30 and 60 second windows. Stays at its default 0.0 when the header gives
	 * no positive active processor count.
	 */
	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_limit;

	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_limit_30;

	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_limit_60;

	/**
	 * Percent of the CPUs that the cgroup shares stand for. Set only when both the processor count
	 * and cg_cpu_shares are positive.
	 */
	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_request;

	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_request_30;

	@LogRecordCalculatedField(deps = "cpuTime", defaultUnits = LogUnits.PERCENT)
	public double cpu_usage_percent_of_request_60;


	/**
	 * Null until computeCalculatedFields has run for this record; the sliding windows need it
	 * before the line's own time is set.
	 */
	private RelativeTimestamp eventTimestamp = null;

	/**
	 * The CPU usage aggregators of each tier, made on the tier's first record after init_impl.
	 */
	private static final Map<String, List<CpuUsage>> cpuUsageStatsMap = new HashMap<>();
	/**
	 * The last CPU time total of each tier; SysinfoRecord reads their sum.
	 */
	private static final Map<String, Long> cpuTimeByTier = new HashMap<>();
	/**
	 * Written only when a tier's aggregators are made; cleared by init_impl.
	 */
	private static boolean isCPUSharesDefined = false;

	@Override
	public RelativeTimestamp getEventRelativeTimestampEx() {
		return eventTimestamp;
	}

	/**
	 * Meaningful only after the first COMPSTATS record of the parse, since the value is taken from
	 * the header at that point.
	 */
	public static boolean isCPUSharesDefined() {
		return isCPUSharesDefined;
	}

	/**
	 * @return the CPU time of all compiler tiers since the VM start, as of the records parsed so far
	 */
	public static long getTotalCumulativeCompilerCpuMs() {
		// Adds the latest cpuTime kept for each tier. Returns 0 before any record and right after
		// init_impl.
		return cpuTimeByTier.values().stream().mapToLong(Long::longValue).sum();
	}

	public static final class Parser extends C4_DoubleHeaderDataParser<CompstatsRecord> {

		/**
		 * Looked up in init_impl and read only when a tier's aggregators are made.
		 */
		private C4_LogHeader header;

		public Parser() {
			super(CompstatsRecord.class);
		}

		@Override
		protected void computeCalculatedFields(final CompstatsRecord record) throws ParserException {
			// Set first because the aggregators called at the end of this method work on the
			// record's time.
			record.eventTimestamp = RelativeTimestamp.of(record.end_s, TimeUnit.SECONDS);
			// Plain sums of the parsed totals: 120 full and 5 OSR compiles give methodCompiles
			// 125.
			record.methodCompiles = record.comp_fullMethodCompiles + record.comp_osrMethodCompiles;
			record.methodsEvicted = record.comp_fullMethodEvicted + record.comp_osrMethodEvicted;
			record.methodsFailedToInstall = record.comp_methodFailToInstall + record.comp_osrFailToInstall;

			// Each tier gets its aggregators on its first record, with the baselines GCRecord
			// uses: the active processor count for the limit, the CPU shares (1024 per CPU) for
			// the request.
			final List<CpuUsage> cpuUsageStats = cpuUsageStatsMap.computeIfAbsent(record.tier, tier -> {
				final List<CpuUsage> stats = new ArrayList<>();
				// Set inside the factory, so it changes only when a new tier appears. Every tier
				// reads it from the same header.
				isCPUSharesDefined = header.cg_cpu_shares > 0;
				// Without a positive processor count the tier gets an empty list, and none of its
				// percentage fields is set.
				if (header.active_processor_count > 0) {
					final double standardUpperLimit = 100.0;
					final double cgActiveProcessorCount = header.active_processor_count;
					stats.add(new CpuUsage(0, (r, u) -> r.cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standardUpperLimit));
					stats.add(new CpuUsage(30, (r, u) -> r.cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standardUpperLimit));
					stats.add(new CpuUsage(60, (r, u) -> r.cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standardUpperLimit));
					if (isCPUSharesDefined) {
						// Shares become a CPU count, so 2048 shares give 2.0 CPUs. The cap is the
						// limit relative to that request: 4 processors over 2.0 CPUs cap the
						// result at 200%.
						final double cpuCountRelativeToCGShares = header.cg_cpu_shares / 1024.0;
						final double upperLimit = (cgActiveProcessorCount / cpuCountRelativeToCGShares) * 100;
						stats.add(new CpuUsage(0, (r, u) -> r.cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit));
						stats.add(new CpuUsage(30, (r, u) -> r.cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit));
						stats.add(new CpuUsage(60, (r, u) -> r.cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit));
					}
				}
				return stats;
			});
			// Each aggregator is given the record; the lambdas passed at construction are how its
			// results reach the percentage fields.
			cpuUsageStats.forEach(u -> u.process(record));
			// Stores the tier's latest total, not a delta, because cpuTime counts from VM start. A
			// later record of the same tier replaces it.
			cpuTimeByTier.put(record.tier, record.cpuTime);
		}

		/**
		 * The statics are class-wide, so each new parse resets them.
		 */
		@Override
		public void init_impl(final Lookup lookup) {
			// Must come before any record, since the aggregator factory reads header.
			header = lookup.lookup(C4_LogHeader.class);
			cpuUsageStatsMap.clear();
			cpuTimeByTier.clear();
			isCPUSharesDefined = false;
		}
	}

	/**
	 * The CPU time the tier used between the oldest and the newest record of the window, over the
	 * time between them, as a percentage of baselineValue CPUs, capped at upperLimit.
	 */
	private static class CpuUsage extends SlidingWindowAggregator<CompstatsRecord> {
		/**
		 * The number of CPUs that counts as 100%.
		 */
		final double baselineValue;
		/**
		 * The percentage that every result is clamped to.
		 */
		final double upperLimit;

		CpuUsage(final long windowDurationInSec, final BiConsumer<CompstatsRecord, Double> recordUpdater, final double baselineValue, final double upperLimit) {
			super(windowDurationInSec, recordUpdater);
			this.baselineValue = baselineValue;
			this.upperLimit = upperLimit;
		}

		@Override
		public double getComputedValue(final CompstatsRecord firstRecord, final CompstatsRecord secondRecord) {
			final double deltaTime = getDeltaTimeInMicros(firstRecord, secondRecord);
			// cpuTime is in ms, so multiplying by 1000 gives micros before dividing by deltaTime.
			// With 500 ms more CPU over 1,000,000 µs on 2 CPUs: 100·500000/1000000/2 = 25%.
			return Math.min(upperLimit, 100 * (1000 * (secondRecord.cpuTime - firstRecord.cpuTime)) / deltaTime / baselineValue);
		}
	}
}
