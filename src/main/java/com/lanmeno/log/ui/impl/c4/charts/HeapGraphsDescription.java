/*
 * Declares the C4 Java Heap chart category at category position 40, entirely through the class
 * annotation. The class body is empty and adds nothing to what GraphsDefinitionProvider supplies.
 * Each chart names a record class and one of its fields as a string, drawing from GCRecord,
 * ObjcreatRecord, GCRefRecord and HeapCommitRecord, so the compiler does not catch a renamed field
 * here. Most GCRecord charts plot each field twice, once with filter isNew and once with isOld, so
 * changing such a field means editing both entries.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRefRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapCommitRecord;
import com.lanmeno.log.parser.impl.c4.records.ObjcreatRecord;

/**
 * Code Cache and Monitor Cache both carry position 40, so position alone does not order them.
 * Those two charts select records with filter_field and filter_value set to Java Heap on their own
 * location field instead of using isNew or isOld. Monitor Cache has no counterpart to the
 * code_cache_cap_mb series. In Page Behavior, only the new generation has a promoted_to_old
 * series. The ObjcreatRecord charts use no filter. Weak/Soft Reference Stats splits its series by
 * the type field through distinct_field, with {dv} in the label. That chart and Commit/Uncommit
 * Sizes set no color on their series.
 */
@GraphsDescription(model="C4", category="Java Heap", position=40, graphs={
    @GraphDescription(
            title="Live Set (Known Live)",
            position=10,
            units=LogUnits.MEGABYTES,
            series={
                @GraphSeries(color="#3774A6", source=GCRecord.class, field="gen_known_live",         filter="isNew", label="New Gen Live Objects"),
                @GraphSeries(color="#AC3E39", source=GCRecord.class, field="gen_known_live",         filter="isOld", label="Old Gen Live Objects")
            }
    ),
    @GraphDescription(
            title="Live Set (Not Known as Dead)",
            position=20,
            units=LogUnits.MEGABYTES,
            series={
                @GraphSeries(color="#3774A6", source=GCRecord.class, field="gen_live",         filter="isNew", label="New GC Not Known As Dead"),
                @GraphSeries(color="#AC3E39", source=GCRecord.class, field="gen_live",         filter="isOld", label="Old GC Not Known As Dead")
            }
    ),
    @GraphDescription(
        title="Fragmentation",
        position=30,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="gen_frag",             filter="isNew", label="New Gen Fragmentation"),
            @GraphSeries(color="#DCA7A6", source=GCRecord.class, field="gen_frag",             filter="isOld", label="Old Gen Fragmentation")
        }
    ),
    @GraphDescription(
        title="Code Cache",
        position=40,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="code_cache_initial_size_mb",  filter_field = "code_cache_location",  filter_value= "Java Heap", label="Initial Code Cache Size"),
            @GraphSeries(color="#DF833E", source=GCRecord.class, field="code_cache_used_mb",  filter_field = "code_cache_location",  filter_value = "Java Heap", label="Code Cache Use"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="code_cache_cap_mb",  filter_field = "code_cache_location",  filter_value = "Java Heap", label="Code Cache Size"),
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="code_cache_size_limit_mb",  filter_field = "code_cache_location",  filter_value = "Java Heap", label="Code Cache Size Limit")
        }
    ),
    @GraphDescription(
            title="Monitor Cache",
            position=40,
            units=LogUnits.MEGABYTES,
            series={
                @GraphSeries(color="#826B9A", source=GCRecord.class, field="monitor_cache_initial_size_mb",  filter_field = "monitor_cache_location",  filter_value= "Java Heap", label="Initial Monitor Cache Size"),
                @GraphSeries(color="#DF833E", source=GCRecord.class, field="monitor_cache_used_mb",  filter_field = "monitor_cache_location",  filter_value = "Java Heap", label="Monitor Cache Use"),
                @GraphSeries(color="#47A7B9", source=GCRecord.class, field="monitor_cache_size_limit_mb",  filter_field = "monitor_cache_location",  filter_value = "Java Heap", label="Monitor Cache Size Limit")
            }
    ),
    @GraphDescription(
        title="Pause Prevention Memory Use",
        position=50,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="peak_pause_mb_used",     filter="isNew", label="New GC Peak Pause Use"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="unreturned_pause_mb",    filter="isNew", label="New GC After Collection Pause Use"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="peak_pause_mb_used",     filter="isOld", label="Old GC Peak Pause Use"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="unreturned_pause_mb",    filter="isOld", label="Old GC After Collection Pause Use")
        }
    ),
    @GraphDescription(
        title="Sideband Limited Use",
        position=60,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="sideband_limited",     filter="isNew", label="New GC Limited"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="sideband_limited",     filter="isOld", label="Old GC Limited")
        }
    ),
    @GraphDescription(
        title="Contingency Memory Use",
        position=70,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="peak_contingency_use_mb",      filter="isNew", label="New GC Peak Contingency Use"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="after_gc_contingency_use_mb",  filter="isNew", label="New GC After Collection Contingency Use"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="peak_contingency_use_mb",      filter="isOld", label="Old GC Peak Contingency Use"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="after_gc_contingency_use_mb",  filter="isOld", label="Old GC After Collection Contingency Use")
        }
    ),
    @GraphDescription(
        title="Memory Allocation Rate (Objects)",
        position=80,
        units=LogUnits.RATE_MBPS,
        series={
            @GraphSeries(color="#3774A6", source=ObjcreatRecord.class, field="newGen_mbs",     label="New Generation"),
            @GraphSeries(color="#47A7B9", source=ObjcreatRecord.class, field="permGen_mbs",    label="Permanent Generation"),
            @GraphSeries(color="#DF833E", source=ObjcreatRecord.class, field="oldGen_mbs",     label="Old Generation (promoted)")
        }
    ),
    @GraphDescription(
        title="Memory Allocation Rate (Pages)",
        position=90,
        units=LogUnits.RATE_MBPS,
        series={
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="inter_gen_alloc_rate",   filter="isNew", label="New GC Rate between End of Last GC and Start of this GC"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="inter_perm_alloc_rate",  filter="isNew", label="New GC Perm Rate between End of Last GC and Start of this GC"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="intra_gen_alloc_rate",   filter="isNew", label="New GC Rate during GC"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="intra_perm_alloc_rate",  filter="isNew", label="New GC Perm Rate during GC"),
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="inter_gen_alloc_rate",   filter="isOld", label="Old GC Rate between End of Last GC and Start of this GC"),
            @GraphSeries(color="#9EB6D2", source=GCRecord.class, field="inter_perm_alloc_rate",  filter="isOld", label="Old GC Perm Rate between End of Last GC and Start of this GC"),
            @GraphSeries(color="#DF833E", source=GCRecord.class, field="intra_gen_alloc_rate",   filter="isOld", label="Old GC Rate during GC"),
            @GraphSeries(color="#D9A09F", source=GCRecord.class, field="intra_perm_alloc_rate",  filter="isOld", label="Old GC Perm Rate during GC")}
    ),
    @GraphDescription(
        title="Memory Allocation Total",
        position=100,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#3774A6", source=ObjcreatRecord.class, field="newGen_kb",      label="New Generation"),
            @GraphSeries(color="#47A7B9", source=ObjcreatRecord.class, field="permGen_kb",     label="Permanent Generation"),
            @GraphSeries(color="#DF833E", source=ObjcreatRecord.class, field="oldGen_kb",      label="Old Generation (promoted)")
        }
    ),
    @GraphDescription(
        title="Page Behavior",
        position=110,
        units=LogUnits.PAGES,
        series={
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="reloc_spike",          filter="isNew", label="New GC R Spike"),
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="promoted_to_old",      filter="isNew", label="New GC Promoted"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="relocated",            filter="isNew", label="New GC Relocated"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="norelocate",           filter="isNew", label="New GC No Relocate"),
            @GraphSeries(color="#D9A09F", source=GCRecord.class, field="reloc_spike",          filter="isOld", label="Old GC R Spike"),
            @GraphSeries(color="#DF833E", source=GCRecord.class, field="relocated",            filter="isOld", label="Old GC Relocated"),
            @GraphSeries(color="#9EB6D2", source=GCRecord.class, field="norelocate",           filter="isOld", label="Old GC No Relocate"),
        }
    ),
    @GraphDescription(
        title="Page Size Distribution",
        position=120,
        units=LogUnits.PAGES,
        series={
            @GraphSeries(color="#3774A6", source=GCRecord.class, field="small_space_count",    filter="isNew", label="New GC Small Pages"),
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="mid_space_count",      filter="isNew", label="New GC Medium Pages"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="large_space_count",    filter="isNew", label="New GC Large Pages"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="small_space_count",    filter="isOld", label="Old GC Small Pages"),
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="mid_space_count",      filter="isOld", label="Old GC Medium Pages"),
            @GraphSeries(color="#DF833E", source=GCRecord.class, field="large_space_count",    filter="isOld", label="Old GC Large Pages")
        }
    ),
    @GraphDescription(
        title="Garbage Collected",
        position=130,
        units=LogUnits.MEGABYTES,
        series={
            @GraphSeries(color="#AC3E39", source=GCRecord.class, field="garbage_collected",    filter="isNew", label="New GC Collected"),
            @GraphSeries(color="#47A7B9", source=GCRecord.class, field="garbage_mb_found",     filter="isNew", label="New GC Found"),
            @GraphSeries(color="#826B9A", source=GCRecord.class, field="garbage_collected",    filter="isOld", label="Old GC Collected"),
            @GraphSeries(color="#92AB61", source=GCRecord.class, field="garbage_mb_found",     filter="isOld", label="Old GC Found")
        }
    ),
    @GraphDescription(
        title="Weak/Soft Reference Stats",
        position=140,
        units=LogUnits.COUNT,
        series={
            @GraphSeries(source=GCRefRecord.class, field="weakRefTotalGets",             distinct_field="type",   label="{dv} GC Total Ref Gets"),
            @GraphSeries(source=GCRefRecord.class, field="weakRefTotalStrengthenedRefs",  distinct_field="type",   label="{dv} GC Total Strengthened Refs")
        }
    ),
    @GraphDescription(title="Commit/Uncommit Sizes", units=LogUnits.MEGABYTES, position=150, series={
            @GraphSeries(source=HeapCommitRecord.class, field="commit_mb", label="Committed"),
            @GraphSeries(source=HeapCommitRecord.class, field="uncommit_mb", label="Uncommitted")
    })
})
public class HeapGraphsDescription extends GraphsDefinitionProvider {
}
