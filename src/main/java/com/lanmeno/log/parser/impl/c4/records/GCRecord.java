/*
 * Models one GC data row of a C4 log as a record whose public fields are filled from columns, with
 * each column named by its field annotation. It also holds calculated fields that the nested
 * Parser derives afterwards. The Parser's computeCalculatedFields override fills in phase gaps,
 * memory totals, the reason code, the end timestamp and sliding-window CPU percentages. Several
 * values are static and shared by every record of a parse: header limits copied on the first
 * record, per-GC-type CpuUsage aggregators, a running CPU total and a CPU-shares flag. init_impl
 * resets them and must run before the first record. getEventPhasesImpl later turns the pause
 * starts and durations into a phase timeline ending at the computed end timestamp.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.C4_FieldTypes;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;
import com.lanmeno.log.parser.support.SlidingWindowAggregator;
import com.lanmeno.log.parser.utils.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

/**
 * The two markers tie the header rows and the data rows to this record type. Each field's header
 * path joins a section title from the upper header line with a column name from the lower line.
 * For example, "heap usage MB#max" is column max under the heap usage MB section, matching the
 * layouts in the Parser's fixup matrix.
 */
@C4_LogDataRecord(
		header_marker = "GCH",
		data_marker = "GC"
)
@C4_FieldsDescription(file = "c4/GCRecord")

public final class GCRecord extends C4_LogRecord {


	/**
	 * Only "Old" counts as an old-generation cycle. Every other value, including "NTO", is treated
	 * as new by isNew and getGCType.
	 */
	@C4_GCLogRecordField(header = "type")
	public String type;

	/**
	 * The label is matched against the ReasonCodes constant names to produce reason_code. A label
	 * that matches no name gives Unknown.
	 */
	@C4_GCLogRecordField(header = "label")
	public String label;

	/**
	 * The text after the first '-' is parsed into gc_count, so "125-37" yields 37. Without a '-',
	 * indexOf returns -1 and the whole string is parsed.
	 */
	@C4_GCLogRecordField(header = "tot_ct-cyc_ct")
	public String cycle_id;

	/**
	 * Serves as the fallback heap limit when the header has none, and is subtracted from peak and
	 * used_after_gc_mb in the contingency values.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#max", defaultUnits = LogUnits.MEGABYTES)
	public int heap_committed_non_pause_mb;

	/**
	 * Added to the static java_system_max to give peak.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#peak", defaultUnits = LogUnits.MEGABYTES)
	public int peak_non_pause_mb_used;

	/**
	 * Added to the static java_system_max to give used_after_gc_mb.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#cur", defaultUnits = LogUnits.MEGABYTES)
	public int committed_mb_used;

	@C4_GCLogRecordField(header = "heap usage MB#pcommit", defaultUnits = LogUnits.MEGABYTES)
	public int peak_committed_mb;

	@C4_GCLogRecordField(header = "heap usage MB#ppause", defaultUnits = LogUnits.MEGABYTES)
	public int peak_pause_mb_used;

	/**
	 * Added to heap_committed_non_pause_mb to give heap_committed_total_mb.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#upause", defaultUnits = LogUnits.MEGABYTES)
	public int unreturned_pause_mb;

	/**
	 * Part of total_process_memory_mb, and the upper bound for native_heap_estimate_mb.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#rss", defaultUnits = LogUnits.MEGABYTES)
	public int off_heap_committed_mb;

	/**
	 * When no value exists for this column, getDoubleValue substitutes code_cache_size_limit_mb
	 * converted to the requested units.
	 */
	@C4_GCLogRecordField(header = "heap usage MB#codec_cap", defaultUnits = LogUnits.MEGABYTES)
	public int code_cache_cap_mb;

	@C4_GCLogRecordField(header = "heap usage MB#codec", defaultUnits = LogUnits.MEGABYTES)
	public int code_cache_used_mb;

	@C4_GCLogRecordField(header = "heap usage MB#monitors", defaultUnits = LogUnits.MEGABYTES)
	public int monitor_cache_used_mb;

	@C4_GCLogRecordField(header = "heap usage MB#jsys", defaultUnits = LogUnits.MEGABYTES)
	public int java_system_memory_use_mb;

	@C4_GCLogRecordField(header = "heap usage MB#zsys", defaultUnits = LogUnits.MEGABYTES)
	public int zing_system_memory_use_mb;

	@C4_GCLogRecordField(header = "gens MB#new", defaultUnits = LogUnits.MEGABYTES)
	public int new_gen_used;

	@C4_GCLogRecordField(header = "gens MB#old", defaultUnits = LogUnits.MEGABYTES)
	public int old_gen_used;

	@C4_GCLogRecordField(header = "gens MB#perm", defaultUnits = LogUnits.MEGABYTES)
	public int perm_gen_used;

	@C4_GCLogRecordField(header = "gens MB#internal", defaultUnits = LogUnits.MEGABYTES)
	public int internal_used;

	@C4_GCLogRecordField(header = "gens MB#gen-peak", defaultUnits = LogUnits.MEGABYTES)
	public int gen_peak;

	/**
	 * Reduced by twice norelocate to give gen_known_live.
	 */
	@C4_GCLogRecordField(header = "heap info MB#live", defaultUnits = LogUnits.MEGABYTES)
	public int gen_live;

	@C4_GCLogRecordField(header = "heap info MB#frag", defaultUnits = LogUnits.MEGABYTES)
	public int gen_frag;

	@C4_GCLogRecordField(header = "heap info MB#found", defaultUnits = LogUnits.MEGABYTES)
	public int garbage_mb_found;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "heap info MB#cllctd", defaultUnits = LogUnits.MEGABYTES)
	public int garbage_collected;

	@C4_GCLogRecordField(header = "heap info MB#lmtd", defaultUnits = LogUnits.MEGABYTES)
	public int sideband_limited;


	@C4_GCLogRecordField(header = "pages#prom", defaultUnits = LogUnits.PAGES)
	public int promoted_to_old;

	@C4_GCLogRecordField(header = "pages#reloc", defaultUnits = LogUnits.PAGES)
	public int relocated;

	/**
	 * Subtracted twice from gen_live when gen_known_live is calculated.
	 */
	@C4_GCLogRecordField(header = "pages#noreloc", defaultUnits = LogUnits.PAGES)
	public int norelocate;

	@C4_GCLogRecordField(header = "pages#rspike", defaultUnits = LogUnits.PAGES)
	public int reloc_spike;

	@C4_GCLogRecordField(header = "pages#sm", defaultUnits = LogUnits.PAGES)
	public int small_space_count;

	@C4_GCLogRecordField(header = "pages#md", defaultUnits = LogUnits.PAGES)
	public int mid_space_count;

	@C4_GCLogRecordField(header = "pages#lg", defaultUnits = LogUnits.PAGES)
	public int large_space_count;

	/**
	 * Together with intra_seconds, this forms the span used for percent_time_in_gc and for each
	 * CPU window's duration.
	 */
	@C4_GCLogRecordField(header = "intercycle#sec", defaultUnits = LogUnits.SECONDS)
	public double inter_seconds;

	@C4_GCLogRecordField(header = "intercycle#alloc-rate", defaultUnits = LogUnits.RATE_MBPS)
	public double inter_gen_alloc_rate;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "intercycle#perm-rate", defaultUnits = LogUnits.RATE_MBPS)
	public double inter_perm_alloc_rate;

	/**
	 * Besides its share of percent_time_in_gc, this is added to start to locate the end of the
	 * relocation phase.
	 */
	@C4_GCLogRecordField(header = "intracycle#sec", defaultUnits = LogUnits.SECONDS)
	public double intra_seconds;

	@C4_GCLogRecordField(header = "intracycle#alloc-rate", defaultUnits = LogUnits.RATE_MBPS)
	public double intra_gen_alloc_rate;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "intracycle#perm-rate", defaultUnits = LogUnits.RATE_MBPS)
	public double intra_perm_alloc_rate;

	@C4_GCLogRecordField(header = "gc#thrds", defaultUnits = LogUnits.THREADS)
	public int thread_count;

	@C4_GCLogRecordField(header = "gc#md")
	public String mode;

	@C4_GCLogRecordField(header = "gc#diag")
	public String diag;

	@C4_GCLogRecordField(header = "threads#tot", defaultUnits = LogUnits.THREADS)
	public int threads;

	@C4_GCLogRecordField(header = "threads#delayed", defaultUnits = LogUnits.THREADS, alias="delay_count")
	public int delay_count_oldfmt;

	@C4_GCLogRecordField(header = "delay#cnt", defaultUnits = LogUnits.THREADS)
	public int delay_count;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "delay#avg", defaultUnits = LogUnits.SECONDS)
	public double avg_thread_delay;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "delay#max", defaultUnits = LogUnits.SECONDS)
	public double max_thread_delay;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "failed#cnt", defaultUnits = LogUnits.THREADS)
	public int failed_delays;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "failed#avg", defaultUnits = LogUnits.SECONDS)
	public double failed_avg_thread_delay;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "failed#max", defaultUnits = LogUnits.SECONDS)
	public double failed_max_thread_delay;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "paced#cnt", defaultUnits = LogUnits.THREADS)
	public int paced_delays;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "paced#avg", defaultUnits = LogUnits.SECONDS)
	public double paced_avg_thread_delay;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "paced#max", defaultUnits = LogUnits.SECONDS)
	public double paced_max_thread_delay;

	/**
	 * A value of 0 marks a row trimmed before pause 1. computeCalculatedFields then replaces it
	 * with pause1_start.
	 */
	@C4_GCLogRecordField(header = "gc#start", defaultUnits = LogUnits.SECONDS)
	public double start;

	/**
	 * A pause start of 0 or less means the pause is absent. Both the phase timeline and the
	 * derived gap times skip a pause in that case.
	 */
	@C4_GCLogRecordField(header = "pause 1#start", defaultUnits = LogUnits.SECONDS)
	public double pause1_start;

	@C4_GCLogRecordField(header = "pause 1#dur", defaultUnits = LogUnits.SECONDS)
	public double pause1_duration;

	@C4_GCLogRecordField(header = "pause 2#start", defaultUnits = LogUnits.SECONDS)
	public double pause2_start;

	@C4_GCLogRecordField(header = "pause 2#dur", defaultUnits = LogUnits.SECONDS)
	public double pause2_duration;

	@C4_GCLogRecordField(header = "pause 3#start", defaultUnits = LogUnits.SECONDS)
	public double pause3_start;

	@C4_GCLogRecordField(header = "pause 3#dur", defaultUnits = LogUnits.SECONDS)
	public double pause3_duration;

	@C4_GCLogRecordField(header = "pause 4#start", defaultUnits = LogUnits.SECONDS)
	public double pause4_start;

	@C4_GCLogRecordField(header = "pause 4#dur", defaultUnits = LogUnits.SECONDS)
	public double pause4_duration;

	/**
	 * The three CPU columns are summed into cumulative_gc_cpu_usage_ms and into every CPU window.
	 */
	@C4_GCLogRecordField(header = "cpu usage ms#mark", defaultUnits = LogUnits.MILLISECONDS)
	public double cpu_usage_ms_mark;

	@C4_GCLogRecordField(header = "cpu usage ms#reloc", defaultUnits = LogUnits.MILLISECONDS)
	public double cpu_usage_ms_reloc;

	@C4_GCLogRecordField(header = "cpu usage ms#fixup", defaultUnits = LogUnits.MILLISECONDS)
	public double cpu_usage_ms_fixup;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "total classes#loaded", defaultUnits = LogUnits.COUNT)
	public double total_loaded_classes;

	@SuppressWarnings("unused")
	@C4_GCLogRecordField(header = "total classes#unloaded", defaultUnits = LogUnits.COUNT)
	public double total_unloaded_classes;

	/**
	 * Both end columns default to -1. The record end is the larger of the two, so whichever column
	 * the layout provides wins. If neither is positive, the end of pause 4 is used instead.
	 */
	@C4_GCLogRecordField(header = "end#end", defaultUnits = LogUnits.SECONDS)
	public double end_old_logs = -1;

	@C4_GCLogRecordField(header = "end#end(s)", defaultUnits = LogUnits.SECONDS)
	public double end = -1;


	/**
	 * Copied from the header only when the header has a value; otherwise it stays at 0.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public int code_cache_size_limit_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public int monitor_cache_size_limit_mb;

	/**
	 * Computed only when the header's use_zmm is true; it is the part of peak above the committed
	 * non-pause heap, floored at 0.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = {"peak", "heap_committed_non_pause_mb"})
	public int peak_contingency_use_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = {"used_after_gc_mb", "heap_committed_non_pause_mb"})
	public int after_gc_contingency_use_mb;

	/**
	 * Time from the cycle start to pause 1, set only when pause 1 exists.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.SECONDS, deps = {"pause1_start", "start"})
	public double premark_time;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.SECONDS, deps = {"pause2_start", "pause1_start", "pause1_duration"})
	public double mark_time;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.SECONDS, deps = {"pause3_start", "pause2_start", "pause2_duration"})
	public double ref_proc_time;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.SECONDS, deps = {"pause4_start", "pause3_start", "pause3_duration"})
	public double mcar_setup_time;

	/**
	 * The gap from the end of pause 4 to start + intra_seconds, clamped at 0.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.SECONDS, deps = {"start", "intra_seconds", "pause4_start", "pause4_duration"})
	public double reloc_time;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.GCCYCLES, deps = "cycle_id")
	public int gc_count;

	/**
	 * The share of the cycle spent inside it, intra over inter plus intra, as a percent.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"inter_seconds", "intra_seconds", "intra_seconds"})
	public double percent_time_in_gc;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "peak_non_pause_mb_used")
	public int peak;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "committed_mb_used")
	public int used_after_gc_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "heap_committed_non_pause_mb")
	public int heap_committed_total_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = {"heap_committed_total_mb", "off_heap_committed_mb"})
	public int total_process_memory_mb;

	/**
	 * Live MB minus twice norelocate, clamped at 0. For example, live 500 and noreloc 100 give
	 * 300.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = {"gen_live", "norelocate"})
	public int gen_known_live;

	/**
	 * Holds the ordinal of the ReasonCodes constant whose name equals label, with Unknown being 0.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField( deps = "label")
	public int reason_code;

	/**
	 * These static fields hold one value for the whole parse. They are assigned once, through the
	 * first record of the log, inside the guarded block of computeCalculatedFields.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField()
	public static C4_FieldTypes.CacheLocation code_cache_location;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField()
	public static C4_FieldTypes.CacheLocation monitor_cache_location;

	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int java_system_max;

	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int code_cache_initial_size_mb;

	/**
	 * Stays null unless the header supplies an initial monitor cache size.
	 */
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static Integer monitor_cache_initial_size_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int new_gen_virtual_use_limit_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int old_and_perm_gen_virtual_use_limit_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int new_gen_physical_use_soft_limit_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int old_and_perm_gen_physical_use_soft_limit_mb;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES)
	public static int java_heap_Xmx_mb;

	/**
	 * The smaller of the last sysinfo cgroup RSS (converted from bytes to MB) and
	 * off_heap_committed_mb.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "off_heap_committed_mb")
	public long native_heap_estimate_mb;

	/**
	 * The three limit percentages cover windows of 0, 30 and 60 seconds, and are written by the
	 * CpuUsage aggregators. They stay 0 when the header's active processor count is not positive.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_limit;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_limit_30;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_limit_60;

	/**
	 * The request-relative percentages are only produced when the header has cg_cpu_shares above
	 * 0.
	 */
	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_request;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_request_30;

	@SuppressWarnings("unused")
	@LogRecordCalculatedField(defaultUnits = LogUnits.PERCENT, deps = {"cpu_usage_ms_mark", "cpu_usage_ms_reloc", "cpu_usage_ms_fixup", "inter_seconds", "intra_seconds"})
	public double cpu_usage_percent_of_request_60;


	/**
	 * Null until computeCalculatedFields sets it. Both the event timestamp and the last phase
	 * depend on it.
	 */
	private RelativeTimestamp endTimestamp = null;
	/**
	 * Makes the header-to-static copy happen only for the first record after init_impl.
	 */
	private static final AtomicBoolean static_fields_initialized = new AtomicBoolean(false);
	/**
	 * Resolved once, so that getDoubleValue can recognise the code cache cap field by equality.
	 */
	private static final Field code_cache_cap_field = getField(GCRecord.class, "code_cache_cap_mb");
	/**
	 * Keyed by getGCType, so it holds at most the keys "NEW" and "OLD". Each list is filled once,
	 * when the first record of that type arrives.
	 */
	private static final Map<String, List<CpuUsage>> cpuUsageStatsMap = new HashMap<>();
	/**
	 * The running sum of per-record CPU milliseconds over the whole parse; init_impl resets it to
	 * 0.
	 */
	public static long cumulative_gc_cpu_usage_ms = 0;
	/**
	 * Set from the header on the first record; true only when cg_cpu_shares is positive.
	 */
	private static boolean isCPUSharesDefined = false;

	@Override
	public Double getDoubleValue(Field fld, LogUnits targetUnits) {
		// Only a null from the base lookup triggers the fallback, so a code_cache_cap_mb value
		// actually present in the log is kept.
		Double value = super.getDoubleValue(fld, targetUnits);
		if (value == null) {
			if (fld.equals(code_cache_cap_field)) {
				value = LogUnits.MEGABYTES.convertTo(code_cache_size_limit_mb, targetUnits);
			}
		}
		return value;
	}

	/**
	 * Anything not "Old" reports NEW, so both NTO and unknown types are grouped as new for the CPU
	 * statistics.
	 */
	public String getGCType() {
		return isOld() ? GCType.OLD.toString() : GCType.NEW.toString();
	}

	public boolean isNew() {
		return !isOld();
	}

	public boolean isNto() {
		return "NTO".equals(this.type);
	}

	public boolean isOld() {
		return "Old".equals(this.type);
	}

	/**
	 * Reads the fourth character of diag. For example, "0001" has '1' at index 3, which marks a
	 * pure full GC; a diag of three characters or fewer is never one.
	 */
	private boolean isPureFullGC() {
		return (this.diag.length() > 3) && (this.diag.charAt(3) == '1');
	}

	public boolean isNewPureFullGC() {
		return isNew() && isPureFullGC();
	}

	public boolean isNewNotPureFullGC() {
		return isNew() && !isPureFullGC();
	}

	/**
	 * Builds the cycle timeline from the four optional pauses. Each pause becomes a phase, and the
	 * gap between two consecutive present pauses becomes a named concurrent phase. The title uses
	 * gc_count, so computeCalculatedFields must have run first.
	 */
	@Override
	public LogRecord.PhaseInfoList getEventPhasesImpl() {
		final LogRecord.PhaseInfoList result = new LogRecord.PhaseInfoList(this.type + " [" + this.label + "] GC Cycle #" + this.gc_count, TimeUnit.SECONDS);

		// start already holds pause1_start here when the row was trimmed, so Pre-Mark then has
		// zero length.
		RelativeTimestamp cycle_start = RelativeTimestamp.of(start, TimeUnit.SECONDS);
		RelativeTimestamp p1_start = null, p1_end = null;
		RelativeTimestamp p2_start = null, p2_end = null;
		RelativeTimestamp p3_start = null, p3_end = null;
		RelativeTimestamp p4_start = null, p4_end = null;

		// Each pause end is its start shifted by its duration. For example, a start of 12.5 s and
		// a duration of 0.004 s end at 12.504 s.
		if (pause1_start > 0) {
			p1_start = RelativeTimestamp.of(pause1_start, TimeUnit.SECONDS);
			p1_end = p1_start.shift(pause1_duration, TimeUnit.SECONDS);
		}
		if (pause2_start > 0) {
			p2_start = RelativeTimestamp.of(pause2_start, TimeUnit.SECONDS);
			p2_end = p2_start.shift(pause2_duration, TimeUnit.SECONDS);
		}
		if (pause3_start > 0) {
			p3_start = RelativeTimestamp.of(pause3_start, TimeUnit.SECONDS);
			p3_end = p3_start.shift(pause3_duration, TimeUnit.SECONDS);
		}
		if (pause4_start > 0) {
			p4_start = RelativeTimestamp.of(pause4_start, TimeUnit.SECONDS);
			p4_end = p4_start.shift(pause4_duration, TimeUnit.SECONDS);
		}
		// Pre-Mark runs from the cycle start to pause 1 and is emitted only when pause 1 exists.
		if (p1_start != null) {
			result.add(new LogRecord.PhaseInfo(cycle_start, p1_start, "Pre-Mark"));
		}
		if (p1_start != null) {
			result.add(new LogRecord.PhaseInfo(p1_start, p1_end, "Pause 1"));
		}
		// A gap phase needs both the earlier pause's end and the later pause's start. A missing
		// pause therefore drops both gaps around it rather than bridging them.
		if (p1_end != null && p2_start != null) {
			result.add(new LogRecord.PhaseInfo(p1_end, p2_start, "Marking"));
		}
		if (p2_start != null) {
			result.add(new LogRecord.PhaseInfo(p2_start, p2_end, "Pause 2"));
		}
		if (p2_end != null && p3_start != null) {
			result.add(new LogRecord.PhaseInfo(p2_end, p3_start, "Refs Processing"));
		}
		if (p3_start != null) {
			result.add(new LogRecord.PhaseInfo(p3_start, p3_end, "Pause 3"));
		}
		if (p3_end != null && p4_start != null) {
			result.add(new LogRecord.PhaseInfo(p3_end, p4_start, "Mark Cleanup And Relocation Setup"));
		}
		if (p4_start != null) {
			result.add(new LogRecord.PhaseInfo(p4_start, p4_end, "Pause 4"));
		}
		// The last phase ends at endTimestamp, which is null if computeCalculatedFields has not
		// run for this record.
		if (p4_end != null) {
			result.add(new LogRecord.PhaseInfo(p4_end, endTimestamp, "Relocation and Fixup"));
		}
		return result;
	}

	/**
	 * The event is timestamped at the cycle end rather than its start.
	 */
	@Override
	public RelativeTimestamp getEventRelativeTimestampEx() {
		return endTimestamp;
	}

	public static boolean isCPUSharesDefined() {
		return isCPUSharesDefined;
	}

	/**
	 * The two categories used to split CPU statistics; toString gives the map keys.
	 */
	public enum GCType {
		NEW("NEW"),
		OLD("OLD");

		private final String type;

		GCType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * Parses GC header and data rows into GCRecord instances, and reads its header and parser
	 * state from the Lookup given to init_impl.
	 */
	public static final class Parser extends C4_DoubleHeaderDataParser<GCRecord> {

		/**
		 * Known header line variants handed to the base parser through getFirstLineFixupMatrix.
		 * Each layout differs in the columns listed under heap usage MB and gens MB.
		 */
		private static final String[] firstLineFixupMatrix = new String[]{
				"                         : heap usage MB                                                : gens MB               : heap info MB                : pages                              : intercycle               intracycle               : gc            : threads     delay   : gc    pause 1   pause 2   pause 3   pause 4   : end",
				"type label tot_ct-cyc_ct : max peak cur ppause upause rss codec_cap codec monitors jsys : new old perm internal gen-peak : live frag found cllctd lmtd : prom reloc noreloc rspike sm md lg : sec alloc-rate perm-rate sec alloc-rate perm-rate : thrds md diag : tot delayed avg max : start start dur start dur start dur start dur : end",

				"                         : heap usage MB                                                : gens MB                        : heap info MB                : pages                              : intercycle               intracycle               : gc            : threads     delay   : gc    pause 1   pause 2   pause 3   pause 4   : end",
				"                         :               heap usage MB               :        gens MB        :        heap info MB         :              pages                 :        intercycle               intracycle        :      gc       :    threads  delay   :  gc    pause 1   pause 2   pause 3   pause 4  : end",

				"type label tot_ct-cyc_ct : max peak cur ppause upause rss codec jsys : new old perm internal : live frag found cllctd lmtd : prom reloc noreloc rspike sm md lg : sec alloc-rate perm-rate sec alloc-rate perm-rate : thrds md diag : tot delayed avg max : start start dur start dur start dur start dur : end",
				"                         : heap usage MB                             : gens MB               : heap info MB                : pages                              : intercycle               intracycle               : gc            : threads     delay   : gc    pause 1   pause 2   pause 3   pause 4   : end",
				"                         :            heap usage MB                  :        gens MB        :        heap info MB         :              pages                 :        intercycle               intracycle        :      gc       :    threads  delay   :  gc    pause 1   pause 2   pause 3   pause 4  : end",

				"type label tot_ct-cyc_ct : max peak cur ppause upause rss codec zsys : new old perm internal : live frag found cllctd lmtd : prom reloc noreloc rspike sm md lg : sec alloc-rate perm-rate sec alloc-rate perm-rate : thrds md diag : tot delayed avg max : start start dur start dur start dur start dur : end",
				"                         : heap usage MB                             : gens MB               : heap info MB                : pages                              : intercycle               intracycle               : gc            : threads     delay   : gc    pause 1   pause 2   pause 3   pause 4   : end",
				"                         :               heap usage MB               :        gens MB        :        heap info MB         :              pages                 :        intercycle               intracycle        :      gc       :    threads  delay   :  gc    pause 1   pause 2   pause 3   pause 4  : end",

				"type label tot_ct-cyc_ct : max peak cur ppause upause rss codec zsys : new old perm internal : live frag found cllctd lmtd : prom reloc noreloc rspike sm md lg : sec alloc-rate perm-rate sec alloc-rate perm-rate : thrds md diag : tot delayed avg max : start start dur start dur start dur start dur : end",
				"                         : heap usage MB                             : gens MB               : heap info MB                : pages                              : intercycle               intracycle               : gc            : threads     delay   : gc    pause 1   pause 2   pause 3   pause 4   : end"
		};

		/**
		 * Both are taken from the Lookup in init_impl and are null before that, so
		 * computeCalculatedFields needs init_impl to have run.
		 */
		private C4_LogHeader header;
		private C4_ParserState state;

		public Parser() {
			super(GCRecord.class);
		}

		@Override
		protected String[] getFirstLineFixupMatrix() {
			return firstLineFixupMatrix;
		}

		/**
		 * Maps a section title run from the upper header line to the column names that belong
		 * under it. This covers layouts with failed and paced delay groups.
		 */
		@Override
		protected Map<String, String> getKnownHeaderSections() {
			return Map.of(
					" intercycle               intracycle               ", " sec alloc-rate perm-rate sec alloc-rate perm-rate ",
					" threads  delay       failed      ", " tot      cnt avg max cnt avg max ",
					" threads  delay       failed      paced       ", " tot      cnt avg max cnt avg max cnt avg max ",
					" gc    pause 1   pause 2   pause 3   pause 4   ", " start start dur start dur start dur start dur "
			);
		}

		/**
		 * The order of steps matters. start is fixed up before the gap times use it, the static
		 * java_system_max is set before peak adds it, and the aggregator list for this GC type is
		 * created before it is run.
		 */
		@Override
		protected void computeCalculatedFields(final GCRecord record) throws ParserException {
			// For example, "125-37" gives "37" and gc_count 37.
			CharSequence gc_count = record.cycle_id.subSequence(record.cycle_id.indexOf('-') + 1, record.cycle_id.length());
			Integer val = TextUtils.parseInt(gc_count);
			if (val != null) {
				record.gc_count = val;
			} else {
				// A cycle id with no number after the '-' stops parsing of this record with a
				// ParserException.
				throw new ParserException("Unable to parse gc cycle id ->" + gc_count + "<-");
			}


			//if GC record has been trimmed up to pause 1 - use it start as start value
			if (record.start == 0) {
				// A trimmed row falls back to pause1_start, so premark_time becomes 0.
				record.start = record.pause1_start;
			}

			if (record.pause1_start > 0) {
				record.premark_time = record.pause1_start - record.start;
			}
			if (record.pause1_start > 0 && record.pause2_start > 0) {
				// The gap from the end of pause 1 to the start of pause 2. For example, 12.5 -
				// (10.0 + 0.002) = 2.498 s.
				record.mark_time = record.pause2_start - (record.pause1_start + record.pause1_duration);
			}
			if (record.pause2_start > 0 && record.pause3_start > 0) {
				record.ref_proc_time = record.pause3_start - (record.pause2_start + record.pause2_duration);
			}
			if (record.pause3_start > 0 && record.pause4_start > 0) {
				record.mcar_setup_time = record.pause4_start - (record.pause3_start + record.pause3_duration);
			}
			if (record.pause4_start > 0) {
				// The cycle end is taken as start + intra_seconds. For example, start 10, intra 3
				// and pause 4 at 12.8 lasting 0.001 give 0.199 s.
				record.reloc_time = record.start + record.intra_seconds - (record.pause4_start + record.pause4_duration);
				record.reloc_time = Math.max(0, record.reloc_time);
			}
			// With inter 9 s and intra 1 s the ratio is 0.1, giving 10%. If both are 0 the result
			// is NaN, which fails the MAX_VALUE test and yields 0.
			double ratio = record.intra_seconds / (record.inter_seconds + record.intra_seconds);
			record.percent_time_in_gc = Math.abs(ratio) <= Double.MAX_VALUE ? ratio * 100.0 : 0.0;

			// compareAndSet makes only the first record after init_impl copy header values into
			// the static fields.
			if (static_fields_initialized.compareAndSet(false, true)) {
				// The fallback is written back into the header, so later readers of
				// java_heap_Xmx_mb see it too.
				if (header.java_heap_Xmx_mb == null) {
					// fall back to the committed heap size when the header has no Xmx
					header.java_heap_Xmx_mb = record.heap_committed_non_pause_mb;
				}
				final int xmx = header.java_heap_Xmx_mb;
				record.java_heap_Xmx_mb = header.java_heap_Xmx_mb;
				record.new_gen_virtual_use_limit_mb = header.new_gen_virtual_use_limit;
				record.old_and_perm_gen_virtual_use_limit_mb = header.old_and_perm_gen_virtual_use_limit;
				// A soft limit of 0 or less in the header means unset and falls back to the heap
				// maximum.
				record.new_gen_physical_use_soft_limit_mb = header.new_gen_physical_use_soft_limit > 0 ? header.new_gen_physical_use_soft_limit : xmx;
				record.old_and_perm_gen_physical_use_soft_limit_mb = header.old_and_perm_gen_physical_use_soft_limit > 0 ? header.old_and_perm_gen_physical_use_soft_limit : xmx;
				record.code_cache_location = header.code_cache_location;
				if (header.code_cache_initial_size_mb != null) {
					record.code_cache_initial_size_mb = header.code_cache_initial_size_mb;
				}
				record.monitor_cache_location = header.monitor_cache_location;
				if (header.monitor_cache_initial_size_mb != null) {
					record.monitor_cache_initial_size_mb = header.monitor_cache_initial_size_mb;
				}
				record.java_system_max = header.javaSystemMax_mb;
				// use_zmm is only inferred when the header left it null; an explicit false is kept
				// even when java_system_max is positive.
				if (header.use_zmm == null && record.java_system_max > 0) {
					header.use_zmm = true;
				}
				isCPUSharesDefined = header.cg_cpu_shares > 0;
			}

			// Only the first record of each GC type creates its list. Once both "NEW" and "OLD"
			// are present, the size check skips the lookup entirely.
			if (cpuUsageStatsMap.size() != 2 && !cpuUsageStatsMap.containsKey(record.getGCType())) {
				cpuUsageStatsMap.computeIfAbsent(record.getGCType(), gcType -> new ArrayList<>());
				// Without a positive processor count the list stays empty, so the later forEach
				// does nothing and every CPU percentage remains 0.
				if (header.active_processor_count > 0) {
					final double standardUpperLimit = 100.0;
					final double cgActiveProcessorCount = header.active_processor_count;
					cpuUsageStatsMap.get(record.getGCType())
							.addAll(List.of(
									new CpuUsage(0, (r, u) -> r.cpu_usage_percent_of_limit = u, cgActiveProcessorCount, standardUpperLimit),
									new CpuUsage(30, (r, u) -> r.cpu_usage_percent_of_limit_30 = u, cgActiveProcessorCount, standardUpperLimit),
									new CpuUsage(60, (r, u) -> r.cpu_usage_percent_of_limit_60 = u, cgActiveProcessorCount, standardUpperLimit)
							));
					if (isCPUSharesDefined) {
						// Shares are divided by 1024 to express them as a CPU count. For example,
						// 2048 shares give 2 CPUs, and with 4 active processors the upper limit is
						// 200%.
						final double cpuCountRelativeToCGShares = header.cg_cpu_shares / 1024.0;
						final double upperLimit = (cgActiveProcessorCount / cpuCountRelativeToCGShares) * 100;
						cpuUsageStatsMap.get(record.getGCType())
								.addAll(List.of(
										new CpuUsage(0, (r, u) -> r.cpu_usage_percent_of_request = u, cpuCountRelativeToCGShares, upperLimit),
										new CpuUsage(30, (r, u) -> r.cpu_usage_percent_of_request_30 = u, cpuCountRelativeToCGShares, upperLimit),
										new CpuUsage(60, (r, u) -> r.cpu_usage_percent_of_request_60 = u, cpuCountRelativeToCGShares, upperLimit)
								));
					}
				}
			}

			// java_system_max is static, so every record adds the value copied from the header on
			// the first record.
			record.peak = record.peak_non_pause_mb_used + java_system_max;
			record.used_after_gc_mb = record.committed_mb_used + java_system_max;
			// Total committed heap includes pause memory that has not been returned.
			record.heap_committed_total_mb = record.heap_committed_non_pause_mb + record.unreturned_pause_mb;
			record.total_process_memory_mb = record.heap_committed_total_mb + record.off_heap_committed_mb;

			if (header.code_cache_size_limit_mb != null) {
				record.code_cache_size_limit_mb = header.code_cache_size_limit_mb;
			}
			if (header.monitor_cache_size_limit_mb != null) {
				record.monitor_cache_size_limit_mb = header.monitor_cache_size_limit_mb;
			}
			// For example, live 300 and noreloc 200 give 300 - 400, clamped to 0.
			record.gen_known_live = Math.max(0, record.gen_live - 2 * record.norelocate);
			// Boolean.TRUE.equals treats a null use_zmm as false.
			if(Boolean.TRUE.equals(header.use_zmm)) {
				record.peak_contingency_use_mb = Math.max(0, record.peak - record.heap_committed_non_pause_mb);
				record.after_gc_contingency_use_mb = Math.max(0, record.used_after_gc_mb - record.heap_committed_non_pause_mb);
			}

			try {
				// valueOf needs an exact, case-sensitive constant name. For example, "Alo" gives
				// ID 2, and any unmatched label gives Unknown, ID 0.
				record.reason_code = ReasonCodes.valueOf(record.label).toID();
			} catch (IllegalArgumentException ex) {
				record.reason_code = ReasonCodes.Unknown.toID();
			}

			// For example, end_old_logs -1 and end 15.2 give 15.2. If both stay -1, the end of
			// pause 4 is used instead.
			final double record_end = Math.max(record.end_old_logs, record.end);
			record.endTimestamp = (record_end > 0 ? RelativeTimestamp.of(record_end, TimeUnit.SECONDS) : RelativeTimestamp.of(record.pause4_start + record.pause4_duration, TimeUnit.SECONDS));

			// The cast truncates each record's fractional milliseconds before adding them to the
			// total.
			cumulative_gc_cpu_usage_ms += (long) (record.cpu_usage_ms_mark + record.cpu_usage_ms_reloc + record.cpu_usage_ms_fixup);
			// The list exists here because the block above creates it for this record's type.
			cpuUsageStatsMap.get(record.getGCType()).forEach(u -> u.process(record));

			// Before any sysinfo record is parsed, a freshly constructed SysinfoRecord stands in,
			// and its RSS field supplies the value.
			final SysinfoRecord lastSysinfoRecord = Optional.ofNullable(state.getLastRecordOfType(SysinfoRecord.class))
					.orElseGet(SysinfoRecord::new);
			record.native_heap_estimate_mb = Math.min(lastSysinfoRecord.cg_mem_total_rss_bytes / 1024 / 1024, record.off_heap_committed_mb);
		}

		/**
		 * Resets every static value shared between records, so a new log does not inherit limits,
		 * aggregators or CPU totals from a previous one.
		 */
		@Override
		public void init_impl(Lookup lookup) {
			static_fields_initialized.set(false);
			header = lookup.lookup(C4_LogHeader.class);
			state = lookup.lookup(C4_ParserState.class);
			isCPUSharesDefined = false;
			cpuUsageStatsMap.clear();
			cumulative_gc_cpu_usage_ms = 0;
		}
	}

	/**
	 * reason_code stores the ordinal, so inserting or reordering constants changes the meaning of
	 * already stored codes and of the labels array.
	 */
	public enum ReasonCodes {
		Unknown("Unknown"),
		Max("Heuristic Trigger"),
		Alo("Allocation Failure"),
		Res("System Res Limit"),
		Mem("System Java Limit"),
		Sys("System.gc()"),
		TI("JVMTI Force GC"),
		HI("Heap Inspection"),
		TIIOH("JVMTI Heap Iter"),
		TIIOR("JVMTI Obj Iter"),
		RNI("RNImage Force GC"),
		HD("Heap Dump");


		/**
		 * labels is index-aligned with the ordinals, so labels[id] is the description for
		 * fromID(id).
		 */
		private static final ReasonCodes[] codes = values();
		private static final String[] labels = Arrays.stream(codes).map(c -> c.descr).collect(Collectors.toList()).toArray(new String[0]);
		private final String descr;

		ReasonCodes(String descr) {
			this.descr = descr;
		}

		public String getDescr() {
			return descr;
		}

		/**
		 * Any ID outside 0 to length minus 1 maps to Unknown rather than throwing.
		 */
		public static ReasonCodes fromID(int id) {
			return (id >= 0 && id < codes.length ? codes[id] : Unknown);
		}

		public int toID() {
			return this.ordinal();
		}

		/**
		 * Turns a stored reason_code back into its description. For example, 2.0 is truncated to 2
		 * and gives "Allocation Failure".
		 */
		public static class GCInfoLabelConverter implements LogRecordLabelConverter {
			@Override
			public String convert(double value) {
				return ReasonCodes.fromID((int) value).getDescr();
			}

			@Override
			public String[] getLabels() {
				return ReasonCodes.labels;
			}

		}
	}

	/**
	 * Computes a CPU usage percentage over the records in the sliding window. The base value and
	 * upper limit choose whether the result is relative to the processor limit or to the cgroup
	 * share request.
	 */
	private static class CpuUsage extends SlidingWindowAggregator<GCRecord> {
		final double baselineValue;
		final double upperLimit;
		final double windowDurationInMicros;
		private double lastComputedValue;

		public CpuUsage(final long windowDurationInSec, final BiConsumer<GCRecord, Double> recordUpdater, final double baselineValue, final double upperLimit) {
			super(windowDurationInSec, recordUpdater);
			this.windowDurationInMicros = TimeUnit.SECONDS.toMicros(windowDurationInSec);
			this.baselineValue = baselineValue;
			this.upperLimit = upperLimit;
		}

		@Override
		public double getComputedValue(final GCRecord firstRecord, final GCRecord secondRecord) {
			double total_cpu_usage_ms = 0;
			double total_duration_ms = 0;
			for (final GCRecord gcRecord : recordsInWindow) {
				total_cpu_usage_ms += gcRecord.cpu_usage_ms_mark + gcRecord.cpu_usage_ms_reloc + gcRecord.cpu_usage_ms_fixup;
				total_duration_ms += (gcRecord.inter_seconds + gcRecord.intra_seconds) * 1000;
			}
			// This is CPU time over elapsed time, divided by the base CPU count and capped. For
			// example, 400 ms over 1000 ms with 4 CPUs gives 0.4 / 4 * 100 = 10%.
			return Math.min(upperLimit, 100 * ((total_cpu_usage_ms / total_duration_ms) / baselineValue));
		}
	}
}
