/*
 * Defines a set of native-memory charts for the C4 model purely through class annotations, and the
 * class itself adds no code to GraphsDefinitionProvider. Each chart lists series that name a
 * record class and one of its fields as a string, with a label and sometimes a colour. The RSS
 * Decomposition chart mixes GCRecord, NMTRecord, MallocInfoRecord and JemallocInfoRecord series on
 * one axis. Charts built only from malloc statistics or NMT data follow it. The code cache and
 * monitor cache series carry a filter_field and filter_value pair set to C Heap on the matching
 * location field.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.GCNativeMemRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.JemallocInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.MallocInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.NMTRecord;

/**
 * The category sits at position 45, and its charts are ordered by their own position values, 10 to
 * 130 in steps of ten, so a new chart needs an unused number in that range to land where intended.
 * Field names are plain strings, so the compiler does not check them against the record classes,
 * and renaming a record field means editing every series here that names it. Some fields are
 * shared between charts: fordblks appears in two, totalMallocBytes in two and code_cache_cap_mb in
 * two. Units are MEGABYTES for all charts except the Malloc Blocks Info chart and the NMT count
 * chart, which use COUNT.
 */
@GraphsDescription(model="C4", category="Native Memory Usage", position=45, graphs={
		@GraphDescription(
				title="RSS Decomposition",
				position = 10,
				units = LogUnits.MEGABYTES,
				series = {
						@GraphSeries(source=GCRecord.class, field="native_heap_estimate_mb", label="Total Off-Heap Memory Estimate"),
						@GraphSeries(source=GCRecord.class, field="code_cache_cap_mb", filter_field="code_cache_location", filter_value="C Heap", label="Code Cache (in C-Heap)"),
						@GraphSeries(source=NMTRecord.class, field="nonJavaHeapMmapMinusCodeMmapCommitted", label="Mmap Committed (NMT Total - CodeCache - JavaHeap)"),
						@GraphSeries(source=NMTRecord.class, field="totalMallocBytes", label="Malloc LiveSet (NMT)"),
						@GraphSeries(source=MallocInfoRecord.class, field="mallocLiveSet", label="Malloc LiveSet (Used Heap + Huge Off-Heap Allocations)"),
						@GraphSeries(source=MallocInfoRecord.class, field="fordblks", label="Free Heap in Malloc's"),
						@GraphSeries(source=JemallocInfoRecord.class, field="resident", label="Jemalloc Resident"),
				}
		),

		@GraphDescription(
				title="Code Cache",
				position = 20,
				units = LogUnits.MEGABYTES,
				series = {
						@GraphSeries(color="#826B9A", source=GCRecord.class, filter_field="code_cache_location",  filter_value="C Heap", field="code_cache_initial_size_mb", label="Initial Code Cache Size"),
						@GraphSeries(color="#DF833E", source=GCRecord.class, filter_field="code_cache_location", filter_value="C Heap", field="code_cache_used_mb", label="Code Cache Use"),
						@GraphSeries(color="#AC3E39", source=GCRecord.class, filter_field="code_cache_location", filter_value="C Heap", field="code_cache_cap_mb", label="Code Cache Size"),
						@GraphSeries(color="#47A7B9", source=GCRecord.class, filter_field="code_cache_location", filter_value="C Heap", field="code_cache_size_limit_mb", label="Code Cache Size Limit"),
				}
		),

		@GraphDescription(
				title="Monitor Cache",
				position = 30,
				units = LogUnits.MEGABYTES,
				series = {
						@GraphSeries(color="#826B9A", source=GCRecord.class, filter_field="monitor_cache_location", filter_value="C Heap", field="monitor_cache_initial_size_mb", label="Initial Monitor Cache Size"),
						@GraphSeries(color="#DF833E", source=GCRecord.class, filter_field="monitor_cache_location", filter_value="C Heap", field="monitor_cache_used_mb", label="Monitor Cache Use"),
						@GraphSeries(color="#47A7B9", source=GCRecord.class, filter_field="monitor_cache_location", filter_value="C Heap", field="monitor_cache_size_limit_mb", label="Monitor Cache Size Limit"),
				}
		),


		@GraphDescription(
				title="Garbage Collector",
				position = 40,
				ylabel = "Megabytes",
				units = LogUnits.MEGABYTES,
				series = {
						@GraphSeries(color="#826B9A", source=GCNativeMemRecord.class, field="markStacks_kb", label="Mark Stacks"),
						@GraphSeries(color="#DF833E", source=GCNativeMemRecord.class, field="pageStats_kb", label="Page Stats"),
						@GraphSeries(color="#AC3E39", source=GCNativeMemRecord.class, field="mapped_kb", label="Mapped"),
						@GraphSeries(color="#47A7B9", source=GCNativeMemRecord.class, field="memoryManager_kb", label="Memory Manager"),
				}
		),



		@GraphDescription(title="Malloc Space Info", units=LogUnits.MEGABYTES, position=50, series={
				@GraphSeries(source=MallocInfoRecord.class, field="arena", label="Heap size"),
				@GraphSeries(source=MallocInfoRecord.class, field="hblkhd", label="Huge off-heap allocations"),
				@GraphSeries(source=MallocInfoRecord.class, field="fsmblks", label="Space in freed fastbin blocks"),
				@GraphSeries(source=MallocInfoRecord.class, field="uordblks", label="Used heap"),
				@GraphSeries(source=MallocInfoRecord.class, field="fordblks", label="Free heap"),
				@GraphSeries(source=MallocInfoRecord.class, field="keepcost", label="Top-most, releasable space"),
		}),

		@GraphDescription(title="Malloc Blocks Info", units=LogUnits.COUNT, position=60, series={
				@GraphSeries(source=MallocInfoRecord.class, field="ordblks", label="Number of free chunks"),
				@GraphSeries(source=MallocInfoRecord.class, field="smblks", label="Number of free fastbin blocks"),
				@GraphSeries(source=MallocInfoRecord.class, field="hblks", label="Number of mmapped regions"),
		}),


		@GraphDescription(title="Jemalloc Stats", units=LogUnits.MEGABYTES, position=70, series={
				@GraphSeries(source=JemallocInfoRecord.class, field="allocated", label="Allocated"),
				@GraphSeries(source=JemallocInfoRecord.class, field="active", label="Active"),
				@GraphSeries(source=JemallocInfoRecord.class, field="metadata", label="Metadata"),
				@GraphSeries(source=JemallocInfoRecord.class, field="resident", label="Resident"),
				@GraphSeries(source=JemallocInfoRecord.class, field="mapped", label="Mapped"),
		}),

		@GraphDescription(title="NMT - Total Committed", position=80, units=LogUnits.MEGABYTES, series={
				@GraphSeries(source=NMTRecord.class, field="totalCommittedBytes", label="Total Committed"),
		}),

		@GraphDescription(title="NMT - Malloc Allocated", position=90, units=LogUnits.MEGABYTES, series={
				@GraphSeries(source=NMTRecord.class, field="totalMallocBytes", label="Total"),

				@GraphSeries(source=NMTRecord.class, field="classMallocBytes", label="Class"),
				@GraphSeries(source=NMTRecord.class, field="threadMallocBytes", label="Thread"),
				@GraphSeries(source=NMTRecord.class, field="codeMallocBytes", label="Code"),
				@GraphSeries(source=NMTRecord.class, field="gcMallocBytes", label="GC"),
				@GraphSeries(source=NMTRecord.class, field="compilerMallocBytes", label="Compiler"),
				@GraphSeries(source=NMTRecord.class, field="compStreamMallocBytes", label="CompStream"),
				@GraphSeries(source=NMTRecord.class, field="compilerRuntimeMallocBytes", label="CompilerRuntime"),
				@GraphSeries(source=NMTRecord.class, field="persistentProfileMallocBytes", label="PersistentProfile"),
				@GraphSeries(source=NMTRecord.class, field="internalMallocBytes", label="Internal"),
				@GraphSeries(source=NMTRecord.class, field="unsafeMallocBytes", label="Unsafe"),
				@GraphSeries(source=NMTRecord.class, field="otherMallocBytes", label="Other"),
				@GraphSeries(source=NMTRecord.class, field="symbolMallocBytes", label="Symbol"),
				@GraphSeries(source=NMTRecord.class, field="nmtMallocBytes", label="NMT"),
				@GraphSeries(source=NMTRecord.class, field="chunkMallocBytes", label="Chunk"),
				@GraphSeries(source=NMTRecord.class, field="tracingMallocBytes", label="Tracing"),
				@GraphSeries(source=NMTRecord.class, field="loggingMallocBytes", label="Logging"),
				@GraphSeries(source=NMTRecord.class, field="statisticsMallocBytes", label="Statistics"),
				@GraphSeries(source=NMTRecord.class, field="argumentsMallocBytes", label="Arguments"),
				@GraphSeries(source=NMTRecord.class, field="moduleMallocBytes", label="Module"),
				@GraphSeries(source=NMTRecord.class, field="synchronizerMallocBytes", label="Synchronizer"),
				@GraphSeries(source=NMTRecord.class, field="serviceabilityMallocBytes", label="Serviceability"),
				@GraphSeries(source=NMTRecord.class, field="objectMonitorMallocBytes", label="ObjectMonitor"),
		}),


		@GraphDescription(title="NMT - Arena Allocated", position=100, units=LogUnits.MEGABYTES, series={
				@GraphSeries(source=NMTRecord.class, field="threadArenaBytes", label="ThreadArena"),
				@GraphSeries(source=NMTRecord.class, field="compilerArenaBytes", label="CompilerArena"),
				@GraphSeries(source=NMTRecord.class, field="compStreamArenaBytes", label="CompStreamArena"),
				@GraphSeries(source=NMTRecord.class, field="compilerRuntimeArenaBytes", label="CompilerRuntimeArena"),
				@GraphSeries(source=NMTRecord.class, field="persistentProfileArenaBytes", label="PersistentProfileArena"),
		}),

		@GraphDescription(title="NMT - Mapped Memory", position=110, units=LogUnits.MEGABYTES, series={
				@GraphSeries(source=NMTRecord.class, field="totalMmapReserved", label="Total Reserved"),
				@GraphSeries(source=NMTRecord.class, field="totalMmapCommitted", label="Total Committed"),

				@GraphSeries(source=NMTRecord.class, field="javaHeapMmapReserved", label="JavaHeap Reserved"),
				@GraphSeries(source=NMTRecord.class, field="javaHeapMmapCommitted", label="JavaHeap Committed"),

				@GraphSeries(source=NMTRecord.class, field="threadStackReserved", label="ThreadStack Reserved"),
				@GraphSeries(source=NMTRecord.class, field="threadStackCommitted", label="ThreadStack Committed"),

				@GraphSeries(source=NMTRecord.class, field="codeMmapReserved", label="Code Reserved"),
				@GraphSeries(source=NMTRecord.class, field="codeMmapCommitted", label="Code Committed"),

				@GraphSeries(source=NMTRecord.class, field="gcMmapReserved", label="GC Reserved"),
				@GraphSeries(source=NMTRecord.class, field="gcMmapCommitted", label="GC Committed"),

				@GraphSeries(source=NMTRecord.class, field="otherMmapReserved", label="Other Reserved"),
				@GraphSeries(source=NMTRecord.class, field="otherMmapCommitted", label="Other Committed"),

				@GraphSeries(source=NMTRecord.class, field="internalMmapReserved", label="Internal Reserved"),
				@GraphSeries(source=NMTRecord.class, field="internalMmapCommitted", label="Internal Committed"),
		}),

		@GraphDescription(title="NMT - NMT Tracking Overhead", position=120, units=LogUnits.MEGABYTES, series={
				@GraphSeries(source=NMTRecord.class, field="nmtTrackingOverhead", label="Overhead"),
		}),

		@GraphDescription(title="NMT - Count", position=130, units=LogUnits.COUNT, series={
				@GraphSeries(source=NMTRecord.class, field="totalMallocCnt", label="TotalMalloc"),
				@GraphSeries(source=NMTRecord.class, field="classInstanceCnt", label="ClassInstance"),
				@GraphSeries(source=NMTRecord.class, field="classArrayCnt", label="ClassArray"),
				@GraphSeries(source=NMTRecord.class, field="classMallocCnt", label="ClassMalloc"),
				@GraphSeries(source=NMTRecord.class, field="threadCnt", label="Thread"),
				@GraphSeries(source=NMTRecord.class, field="threadMallocCnt", label="ThreadMalloc"),
				@GraphSeries(source=NMTRecord.class, field="threadArenaCnt", label="ThreadArena"),
				@GraphSeries(source=NMTRecord.class, field="codeMallocCnt", label="CodeMalloc"),
				@GraphSeries(source=NMTRecord.class, field="gcMallocCnt", label="GCMalloc"),
				@GraphSeries(source=NMTRecord.class, field="compilerMallocCnt", label="CompilerMalloc"),
				@GraphSeries(source=NMTRecord.class, field="compStreamMallocCnt", label="CompStreamMalloc"),
				@GraphSeries(source=NMTRecord.class, field="compilerRuntimeMallocCnt", label="CompilerRuntimeMalloc"),
				@GraphSeries(source=NMTRecord.class, field="persistentProfileMallocCnt", label="PersistentProfileMalloc"),
				@GraphSeries(source=NMTRecord.class, field="compilerArenaCnt", label="CompilerArena"),
				@GraphSeries(source=NMTRecord.class, field="compStreamArenaCnt", label="CompStreamArena"),
				@GraphSeries(source=NMTRecord.class, field="compilerRuntimeArenaCnt", label="CompilerRuntimeArena"),
				@GraphSeries(source=NMTRecord.class, field="persistentProfileArenaCnt", label="PersistentProfileArena"),
				@GraphSeries(source=NMTRecord.class, field="internalMallocCnt", label="InternalMalloc"),
				@GraphSeries(source=NMTRecord.class, field="unsafeMallocCnt", label="UnsafeMalloc"),
				@GraphSeries(source=NMTRecord.class, field="otherMallocCnt", label="OtherMalloc"),
				@GraphSeries(source=NMTRecord.class, field="symbolMallocCnt", label="SymbolMalloc"),
				@GraphSeries(source=NMTRecord.class, field="nmtMallocCnt", label="NMTMalloc"),
				@GraphSeries(source=NMTRecord.class, field="tracingMallocCnt", label="TracingMalloc"),
				@GraphSeries(source=NMTRecord.class, field="loggingMallocCnt", label="LoggingMalloc"),
				@GraphSeries(source=NMTRecord.class, field="argumentsMallocCnt", label="ArgumentsMalloc"),
				@GraphSeries(source=NMTRecord.class, field="moduleMallocCnt", label="ModuleMalloc"),
				@GraphSeries(source=NMTRecord.class, field="synchronizerMallocCnt", label="SynchronizerMalloc"),
				@GraphSeries(source=NMTRecord.class, field="objectMonitorMallocCnt", label="ObjectMonitorMalloc"),
				@GraphSeries(source=NMTRecord.class, field="statisticsMallocCnt", label="StatisticsMalloc"),
				@GraphSeries(source=NMTRecord.class, field="serviceabilityMallocCnt", label="ServiceabilityMalloc"),
		}),
})
public class CHeapGraphsDescription extends GraphsDefinitionProvider {
}
