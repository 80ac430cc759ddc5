/*
 * Reads the header lines of a C4 GC log (prefixes GCHH and GCHS) into one shared C4_LogHeader that
 * init takes from the Lookup. A static pass over the GCHH-annotated fields builds a key-to-field
 * table, and parseDataLine turns each "key: value" line into a lowercased key, which may be
 * renamed by an alias or prefixed by its section, then writes the value through the matching field
 * setter. A few keys are handled by hand: start time lines feed the parser state's LogTimeModel,
 * processor count lines derive active_processor_count, and GCHS lines also fill osInfo and
 * sys_data.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_FieldTypes;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.advisor.LogLineInfo;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.support.FieldSetterSupport;
import com.lanmeno.log.parser.support.FieldSetterSupport.FieldSetter;
import com.lanmeno.log.parser.utils.TextUtils;
import com.lanmeno.log.utils.CommonUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openide.util.Lookup;

import static com.lanmeno.log.model.api.LogUnits.BYTES;
import static com.lanmeno.log.model.api.LogUnits.KILOBYTES;
import static com.lanmeno.log.model.api.LogUnits.MEGABYTES;
import static com.lanmeno.log.model.api.LogUnits.MICROSECONDS;
import static com.lanmeno.log.model.api.LogUnits.UNSPECIFIED;

public final class C4_LogHeader {

    /**
     * Marks a header field as filled from the log line whose key equals id; RUNTIME retention is
     * required because the Parser's static block finds these fields by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.FIELD})
    public @interface GCHH {
        // Compared with a key that parseDataLine has trimmed and lowercased, so an id must be all
        // lowercase and match the log text exactly, including inner spacing, or its field is never
        // set.
        String id();
        LogUnits units() default UNSPECIFIED;
    }

    /**
     * Holds per-log state (section tracking, OS-info window, the raw start time), so one instance
     * should serve one log, and init must run before parseDataLine because header starts null.
     */
    public static final class Parser implements C4_LogLineParser {
        /**
         * Maps an annotation id to a slot in the parallel fieldSetters and fields arrays; if two
         * fields share an id, the later one overwrites the earlier entry.
         */
        private static final Map<String, Integer> keyToIdx = new HashMap<>();
        private static final FieldSetter[] fieldSetters;
        private static final Field[] fields;

        /**
         * Renames alternative key spellings to the ids used by the annotations, e.g. "use zmm" is
         * stored in use_zmm through its id "use zst".
         */
        private static final Map<String, String> idAltMap = new HashMap<>();

        /**
         * Maps a non-indented section heading key to the prefix added to its indented sub-keys, so
         * " new generation: 512" under the virtual-limits heading becomes "gen_vlim:new
         * generation" and lands in new_gen_virtual_use_limit.
         */
        private static final Map<String, String> sectionKeyMap = new HashMap<>();

        static {
            idAltMap.put("use zmm", "use zst");
            idAltMap.put("zing system max", "java system max");

            sectionKeyMap.put("genpauseless gc physical use soft limits (mb)", "gen_plim");
            sectionKeyMap.put("genpauseless gc virtual use limits (mb)", "gen_vlim");

            List<FieldSetter> setters = new ArrayList<>();
            List<Field> flds = new ArrayList<>();
            int idx = 0;
            // The order of getDeclaredFields is not fixed, but each index is assigned once and
            // used for keyToIdx, setters and flds together, so the three stay aligned.
            for( Field f : C4_LogHeader.class.getDeclaredFields() ) {
                final GCHH annotation = f.getAnnotation(GCHH.class);
                if( annotation == null ) {
                    continue;
                }
                final Class<?> type = f.getType();
                final FieldSetter setter = FieldSetterSupport.getSetterFor(type);
                if( setter == null ) {
                    // Fails class initialisation when a field type has no setter, so adding a
                    // field of a new type needs matching support in FieldSetterSupport.
                    throw new InternalError("Unhandled type " + type + " of a field " + f.getName());
                }

                keyToIdx.put(annotation.id(), idx);
                setters.add( setter );
                flds.add( f );

                idx++;
            }
            fieldSetters = setters.toArray( new FieldSetter[0] );
            fields = flds.toArray( new Field[0] );
        }

        private C4_LogHeader header;
        /**
         * Raw "start time" text, kept so a later "start time ms" line can pass it to the time-zone
         * guess; null if that line has not been seen.
         */
        private String vmStartTime;
        /**
         * Key of the last non-indented line, which becomes the section heading for the indented
         * lines that follow.
         */
        private String previousSectionKey;
        /**
         * Cached prefix for the current section; null both outside a section and inside a section
         * whose heading is not in sectionKeyMap.
         */
        private String sectionPrefix;
        private boolean osInfoDetected = false;
        /**
         * Line number of the "/etc/os-release" marker; only the next nine lines are searched for
         * OS name and version entries.
         */
        private int osInfoStartLine = -1;

        public Parser() {
        }

        @Override
        public Collection<String> getPrefixes() {
            return Arrays.asList("GCHH", "GCHS");
        }

        @Override
        public DataLineParseResult parseDataLine(C4_ParserState state, C4_LogParser.DataLine line) throws ParserException {
            // Lines without ": " carry no key/value pair and are skipped; everything after the
            // first ": " is treated as the key/value text.
            int idx = line.data.indexOf(": ");
            if( idx < 0 ) {
                return DataLineParseResult.DUMMY_RESULT;
            }
            String key_value = line.data.substring(idx + 2);

            if ("GCHS".equals(line.prefix)) {
                // GCHS lines are checked in order: the os-release marker, then OS entries inside
                // its window, then "/path: value" entries, before the general key handling below.
                if (key_value.contains("/etc/os-release")) {
                    osInfoDetected = true;
                    osInfoStartLine = state.getCurrentLineNumber();
                    return DataLineParseResult.DUMMY_RESULT;
                }
                if (osInfoDetected && state.getCurrentLineNumber() < osInfoStartLine + 10
                        && (key_value.startsWith("PRETTY_NAME=") || key_value.startsWith("VERSION="))) {
                    String[] osInfoTokens = key_value.split("=", 2);
                    if (osInfoTokens.length == 2) {
                        header.osInfo.put(osInfoTokens[0], osInfoTokens[1].replaceAll("\"", ""));
                    }
                    return DataLineParseResult.DUMMY_RESULT;
                }

                // Only keys beginning with "/" are kept, with their line number; the line is not
                // returned here and still goes on to the general lookup below.
                String[] split = key_value.split(":", 2);
                if( split.length == 2 ) {
                    String key = split[0].trim();
                    String value = split[1].trim();
                    if (key.startsWith("/")) {
                        header.sys_data.put(key, new LogLineInfo(state.getCurrentLineNumber(), value));
                    }
                }
            }

            // The key ends at the first colon, so a value may itself contain colons, as in a time
            // of day.
            idx = key_value.indexOf(':');
            if( idx < 0 ) {
                return DataLineParseResult.DUMMY_RESULT;
            }
            String key = key_value.substring(0, idx).trim().toLowerCase();

            if (idAltMap.containsKey(key)) {
                key = idAltMap.get(key);
            }

            // A leading space in the text after ": " marks an indented sub-entry of the current
            // section; key_value is non-empty here because it contains a colon.
            final boolean hasOffset = (key_value.charAt(0) == ' ');

            if (hasOffset) {
                // The prefix is looked up once per section, on its first indented line; a heading
                // absent from sectionKeyMap leaves it null, so the sub-keys are matched without a
                // prefix.
                if (sectionPrefix == null) {
                    sectionPrefix = sectionKeyMap.get(previousSectionKey);
                }
            } else {
                previousSectionKey = key;
                sectionPrefix = null;
            }

            CharSequence value = TextUtils.trim( key_value.subSequence(idx+1, key_value.length()) );

            if (sectionPrefix != null) {
                key = sectionPrefix + ":" + key;
            }

            // The text form sets the VM start time and a guessed zone; if it cannot be parsed the
            // header values stay as they were, but vmStartTime still keeps the text for a later
            // "start time ms" line.
            if ("start time".equals(key)) {
                LogTimeModel logTimeModel = state.getLogTimeModel();
                vmStartTime = value.toString();
                try {
                    header.jvm_start_time = AbsoluteTimestamp.parse(vmStartTime);
                    header.timeZoneId = CommonUtils.guessTimeZone(header.jvm_start_time.toEpochTime(), vmStartTime);

                    logTimeModel.processAbsoluteTimestamp(header.jvm_start_time);
                    logTimeModel.setTimeZoneId(header.timeZoneId);
                } catch (ParseException e) {
                    // keep processing
                }
                return DataLineParseResult.DUMMY_RESULT;
            }
            // The millisecond form sets the timestamp base rather than processing a timestamp, and
            // overrides any start time parsed from the text form; a non-numeric value raises
            // NumberFormatException out of this method instead of a ParserException.
            if ("start time ms".equals(key)) {
                LogTimeModel logTimeModel = state.getLogTimeModel();
                long ms = Long.parseLong(value.toString());
                header.jvm_start_time = AbsoluteTimestamp.of(ms, TimeUnit.MILLISECONDS);
                header.timeZoneId = CommonUtils.guessTimeZone(ms, vmStartTime);

                logTimeModel.setAbsoluteTimestampBase(header.jvm_start_time);
                logTimeModel.setTimeZoneId(header.timeZoneId);
                return DataLineParseResult.DUMMY_RESULT;
            }

            // Derivation of active_processor_count stops once the precise field has been set by an
            // earlier line, so the precise value, once present, is not replaced.
            if (header.cg_active_processor_count_precise == null) {
                if ("active processor count(precise)".equals(key)) {
                    header.active_processor_count = Double.parseDouble(value.toString());
                } else if ("cpu period, us".equals(key)) {
                    double cpu_period = Double.parseDouble(value.toString());
                    double cpu_quota = header.cg_cpu_quota_us;
                    if (cpu_period > 0 && cpu_quota > 0) {
                        header.active_processor_count = cpu_quota / cpu_period;
                    }
                } else if ("active processor count".equals(key)) {
                    header.active_processor_count = Double.parseDouble(value.toString());
                }
            }

            // Keys with no annotated field are ignored; the hand-handled processor count keys
            // above also reach this point and fill their own fields.
            final Integer fldIdx = keyToIdx.get(key);
            if( fldIdx != null ) {
                // Keeps everything before the last space, e.g. "2048 kB" becomes "2048"; a value
                // without a space is passed on unchanged.
                if ("hugepagesize".equals(key)) {
                    // Cut off possible "kB" suffix for "hugepagesize"
                    String v = value.toString();
                    int spaceIdx = v.lastIndexOf(' ');
                    if (spaceIdx >= 0) {
                        value = v.substring(0, spaceIdx).trim();
                    }
                }

                try {
                    // A value the setter rejects is reported as a ParserException that carries the
                    // current line number and text.
                    fieldSetters[fldIdx].setField(header, fields[fldIdx], value, null);
                } catch (IllegalArgumentException ex) {
                    throw new ParserException(state.getCurrentLineNumber(), state.getCurrentLine(), ex);
                }
            }
            return DataLineParseResult.DUMMY_RESULT;
        }

        @Override
        public void init(Lookup lookup) {
            // Binds the parser to the header instance shared through the Lookup; every later
            // parseDataLine call writes into that object.
            header = lookup.lookup(C4_LogHeader.class);
        }
    }

    /**
     * Annotated fields from here on are filled only through the reflective setter table; a field
     * is written each time its key appears, so the last occurrence wins.
     */
    @GCHH(id="zing name")
    public String vm_name;
    @GCHH(id="zing release")
    public String vm_release;
    @GCHH(id="zst version")
    public String zst_version;
    @GCHH(id="zst api")
    public String get_azmem_api_version;
    @GCHH(id="os name")
    public String os_name;
    @GCHH(id="os release")
    public String os_release;
    @GCHH(id="hardware")
    public String hardware_type;
    @GCHH(id="ncpus")
    public C4_FieldTypes.CPUInfo cpu_info;
    @GCHH(id="tsc")
    public C4_FieldTypes.TSCInfo tsc_info;
    @GCHH(id="machine name")
    public String machine_name;
    @GCHH(id="model name")
    public String cpu_model;
    @GCHH(id="cpu part")
    public String cpu_part_number;
    /**
     * Set from every "physical id" line in turn, so it holds the value from the last such line
     * rather than a computed maximum.
     */
    @GCHH(id = "physical id")
    public int max_cpu_id;

    @GCHH(id = "zing vm running in container")
    public Boolean zing_vm_is_running_in_container;
    @GCHH(id="container engine")
    public String container_engine;
    @GCHH(id="container type")
    public String cg_type;
    @GCHH(id="active processor count")
    public double cg_active_processor_count;
    /**
     * Boxed so that null means "not yet seen", which parseDataLine uses to decide whether to keep
     * deriving active_processor_count.
     */
    @GCHH(id="active processor count(precise)")
    public Double cg_active_processor_count_precise;
    @GCHH(id="available memory nodes")
    public String cg_available_memory_nodes;
    @GCHH(id="available cpus")
    public String cg_available_cpus;
    /**
     * Besides its own line, this value is read when a "cpu period, us" line arrives, so the quota
     * must come first for the derived count.
     */
    @GCHH(id="cpu quota, us", units=MICROSECONDS)
    public int cg_cpu_quota_us;
    @GCHH(id="cpu period, us", units=MICROSECONDS)
    public int cg_cpu_period_us;
    @GCHH(id="cpu shares")
    public int cg_cpu_shares;
    @GCHH(id="memory and swap limit, bytes", units=BYTES)
    public long cg_memory_and_swap_limit_bytes;
    @GCHH(id="memory limit, bytes", units=BYTES)
    public long cg_memory_limit_bytes;
    @GCHH(id="memory soft limit, bytes", units=BYTES)
    public long cg_memory_soft_limit_bytes;
    @GCHH(id="process id")
    public Integer current_process_id;
    @GCHH(id="sequence no.")
    public int sequence_number;

    @GCHH(id="system ram max", units=MEGABYTES)
    public Integer system_ram_total;
    @GCHH(id="system ram free", units=MEGABYTES)
    public int system_ram_free;
    @GCHH(id="linux memory max", units=MEGABYTES)
    public int reserve_at_config_linux_memory_max_mb;
    @GCHH(id="zing memory configuration policy")
    public String zmm_configuration_policy;
    @GCHH(id="zing memory partition size", units=MEGABYTES)
    public int system_zing_memory_config_system_zing_memory_total_mb;
    @GCHH(id="zing reservable max", units=MEGABYTES)
    public int system_zing_memory_config_max_reservable_mb;
    @GCHH(id="zing contingency max", units=MEGABYTES)
    public int system_zing_memory_config_max_contingency_mb;
    @GCHH(id="zing pause max", units=MEGABYTES)
    public int system_zing_memory_config_max_pause_mb;
    @GCHH(id="linux memory available", units=MEGABYTES)
    public int reserve_at_launch_linux_memory_available_mb;
    @GCHH(id="zing overall upper limit", units=MEGABYTES)
    public int system_zing_memory_launch_overall_upper_limit_mb;
    @GCHH(id="zing total reserved", units=MEGABYTES)
    public int system_zing_memory_launch_total_reserved_mb;
    @GCHH(id="zing initial reserved", units=MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_mb;
    @GCHH(id="zing reservable upper limit", units=MEGABYTES)
    public int system_zing_memory_launch_upper_limit_reservable_mb;
    @GCHH(id="zing reservable reserved", units=MEGABYTES)
    public int system_zing_memory_launch_reserved_reservable_mb;
    @GCHH(id="zing reservable initial reserved", units=MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_reservable_mb;
    @GCHH(id="zing contingency upper limit", units=MEGABYTES)
    public int system_zing_memory_launch_upper_limit_contingency_mb;
    @GCHH(id="zing contingency reserved", units=MEGABYTES)
    public int system_zing_memory_launch_reserved_contingency_mb;
    @GCHH(id="zing contingency initial reserved", units=MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_contingency_mb;
    @GCHH(id="zing pause upper limit", units=MEGABYTES)
    public int system_zing_memory_launch_upper_limit_pause_mb;
    @GCHH(id="zing pause reserved", units=MEGABYTES)
    public int system_zing_memory_launch_reserved_pause_mb;
    @GCHH(id="zing pause initial reserved", units=MEGABYTES)
    public int system_zing_memory_launch_initial_reserved_pause_mb;
    @GCHH(id="process zing maximum", units=MEGABYTES)
    public int process_zing_memory_max_mb;
    @GCHH(id="process zing reserved (-xmx)", units=MEGABYTES)
    public Integer java_heap_Xmx_mb;
    /**
     * The id contains two spaces before "(-xms)", and matching is exact, so only log keys with the
     * same spacing reach this field.
     */
    @GCHH(id="process zing initial  (-xms)", units=MEGABYTES)
    public Integer java_heap_Xms_mb;
    /**
     * Also filled by "zing system max" lines through idAltMap.
     */
    @GCHH(id="java system max", units=MEGABYTES)
    public int javaSystemMax_mb;

    @GCHH(id = "code cache location")
    public C4_FieldTypes.CacheLocation code_cache_location;
    @GCHH(id = "code cache min", units=MEGABYTES)
    public Integer code_cache_initial_size_mb;
    @GCHH(id = "code cache max", units=MEGABYTES)
    public Integer code_cache_size_limit_mb;
    @GCHH(id = "code cache mlocked")
    public Boolean code_cache_is_mlocked;

    @GCHH(id = "monitor cache location")
    public C4_FieldTypes.CacheLocation monitor_cache_location;
    @GCHH(id = "monitor cache min", units=MEGABYTES)
    public Integer monitor_cache_initial_size_mb;
    @GCHH(id = "monitor cache max", units=MEGABYTES)
    public Integer monitor_cache_size_limit_mb;
    @GCHH(id = "monitor cache mlocked")
    public Boolean monitor_cache_is_mlocked;

    @GCHH(id="use transparent huge pages for java heap")
    public Boolean thp_for_java_heap_enabled;
    @GCHH(id="use explicit huge pages for java heap")
    public Boolean is_static_hp_for_java_heap_enabled;

    @GCHH(id="compiler tier 1")
    public String tier1_compiler;
    @GCHH(id="compiler tier 2")
    public String tier2_compiler;

    @GCHH(id="garbage collection type")
    public String garbage_collection_type;
    @GCHH(id="genpauseless phase encoding")
    public String phase_bits_encoding;
    @GCHH(id="mode")
    public String encoding_mode;
    @GCHH(id="use address tag bits")
    public Boolean is_tbi_mode;

    /**
     * These four ids exist only as section-prefixed keys, so they are reached only through
     * indented lines under the two headings in sectionKeyMap.
     */
    @GCHH(id="gen_vlim:new generation", units=MEGABYTES)
    public int new_gen_virtual_use_limit;
    @GCHH(id="gen_vlim:old/perm generations", units=MEGABYTES)
    public int old_and_perm_gen_virtual_use_limit;

    @GCHH(id="gen_plim:new generation", units=MEGABYTES)
    public int new_gen_physical_use_soft_limit;
    @GCHH(id="gen_plim:old/perm generations", units=MEGABYTES)
    public int old_and_perm_gen_physical_use_soft_limit;

    @GCHH(id="allow best effort elasticity")
    public boolean allow_best_effort_elasticity;
    @GCHH(id="process zing best effort maximum", units=MEGABYTES)
    public int process_zing_memory_max_best_effort_mb;

    @GCHH(id = "jvm arguments")
    public String jvm_arguments;
    @GCHH(id = "jvm flags")
    public String jvm_flags;
    @GCHH(id = "java command")
    public String jvm_command;

    /**
     * Filled by both "use zst" and, through idAltMap, "use zmm" lines.
     */
    @GCHH(id = "use zst")
    public Boolean use_zmm;

    @GCHH(id = "dynamic gc thread count scheme")
    public String gc_thread_count_scheme;
    @GCHH(id = "new gc threads")
    public Integer newGCThreads;
    @GCHH(id = "old gc threads")
    public Integer oldGCThreads;
    @GCHH(id = "max new gc threads")
    public Integer maxNewGCThreads;
    @GCHH(id = "max old gc threads")
    public Integer maxOldGCThreads;
    @GCHH(id = "page zeroing threads")
    public Integer pageZeroingThreads;
    @GCHH(id = "heap commit threads")
    public Integer heapCommitThreads;

    @GCHH(id = "hugepagesize", units=KILOBYTES)
    public Integer hugepagesize_kb;
    @GCHH(id = "jdk name")
    public String jdk_name;
    @GCHH(id = "cores")
    public String cores;
    @GCHH(id = "code cache page size")
    public String code_cache_page_size;

    @GCHH(id = "force numa interleaving")
    public Boolean force_numa_interleaving;

    @GCHH(id = "compiler tier 1 threads max")
    public Integer tier1_compiler_threads_max;
    @GCHH(id = "compiler tier 2 threads max")
    public Integer tier2_compiler_threads_max;

    @GCHH(id = "affected by mcu erratum skx102")
    public Boolean affected_by_mcu_erratum_skx102;

    /**
     * The fields below carry no annotation and are written directly by the Parser: start time and
     * zone from the start time lines, sys_data and osInfo from GCHS lines.
     */
    public AbsoluteTimestamp jvm_start_time;
    public ZoneId timeZoneId;
    public Map<String, LogLineInfo> sys_data = new HashMap<>();
    public Map<String, String> osInfo = new HashMap<>();
    /**
     * Taken from the precise or plain processor count, or computed as quota divided by period; 0
     * if none of those lines set it.
     */
    public double active_processor_count;
}
