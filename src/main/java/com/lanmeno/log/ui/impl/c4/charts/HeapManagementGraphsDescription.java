/*
 * Declares ten C4 heap-management graphs through one class-level annotation on an otherwise empty
 * subclass of GraphsDefinitionProvider. They sit under category "Non ZST Heap Management" at
 * position 55. Two graphs read HeapManagementPStatsRecord. Four read
 * HeapManagementVStatsMultiSpaceRecord with distinct_field "gen". The last four read
 * HeapManagementVStatsRecord and have no distinct field. The last eight pair up by title, one
 * graph per record type, so "VMEM Caching Sizes", "VMEM Cache Stats", "VMEM Mapping Sizes" and
 * "VMEM Mapping Stats" each appear twice.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementPStatsRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementVStatsMultiSpaceRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapManagementVStatsRecord;

/**
 * Field names are plain annotation strings, so the compiler does not check them against the record
 * classes; renaming a record field needs a matching edit here. Sizes use LogUnits.MEGABYTES and
 * call counts use LogUnits.COUNT. No graph sets its own position, unlike the other chart
 * descriptions in this package. Every multi-space series sets distinct_field "gen" and puts "{dv}"
 * in its label. The two "VMEM Mapping Stats" graphs are not symmetric. The multi-space one has
 * five series, including unmaps and map_misses. The single-space one has three: maps, map_stomps
 * and map_reuses. The single PMEM stats graph plots only maps, not unmaps.
 */
@GraphsDescription(
  model = "C4", position = 55, category = "Non ZST Heap Management",
  graphs = {
    @GraphDescription(
      title = "PMEM Mapping Sizes", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = HeapManagementPStatsRecord.class, field = "mapped",   label = "Total Mapped"),
        @GraphSeries(source = HeapManagementPStatsRecord.class, field = "unmapped", label = "Total Unmapped")
      }
    ),

    @GraphDescription(
      title = "PMEM Mapping Stats", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HeapManagementPStatsRecord.class, field = "maps", label = "Mapping Calls")
      }
    ),

    @GraphDescription(
      title = "VMEM Caching Sizes", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cached",
          distinct_field = "gen", label = "{dv} Gen Cached"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cachedMin",
          distinct_field = "gen", label = "{dv} Gen Cached Min"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cachedMax",
          distinct_field = "gen", label = "{dv} Gen Cached Max"
        )
      }
    ),

    @GraphDescription(
      title = "VMEM Cache Stats", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_hits",
        distinct_field = "gen", label = "{dv} Gen Cache Hits"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_misses",
        distinct_field = "gen", label = "{dv} Gen Cache Misses"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_part_flushes",
        distinct_field = "gen", label = "{dv} Gen Partial Cache Flushes"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "cache_full_flushes",
        distinct_field = "gen", label = "{dv} Gen Complete Cache Flushes"
        )
      }
    ),

    @GraphDescription(
      title = "VMEM Mapping Sizes", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "watermark",
          distinct_field = "gen", label = "{dv} Gen Watermark"
        )
      }
    ),

    @GraphDescription(
      title = "VMEM Mapping Stats", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "maps",
          distinct_field = "gen", label = "{dv} Gen Mapping Calls"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "unmaps",
          distinct_field = "gen", label = "{dv} Gen Un-Mapping Calls"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_stomps",
          distinct_field = "gen", label = "{dv} Gen Map Stomp Count"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_reuses",
          distinct_field = "gen", label = "{dv} Gen Map Reuse Count"
        ),

        @GraphSeries(source = HeapManagementVStatsMultiSpaceRecord.class, field = "map_misses",
          distinct_field = "gen", label = "{dv} Gen Map Miss Count"
        )
      }
    ),

    @GraphDescription(
      title = "VMEM Caching Sizes", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cached",    label = "Cached"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cachedMin", label = "Cached Min"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cachedMax", label = "Cached Max")
      }
    ),

    @GraphDescription(
      title = "VMEM Cache Stats", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_hits",        label = "Cache Hits"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_misses",      label = "Cache Misses"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_part_flushes",label = "Partial Cache Flushes"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "cache_full_flushes",label = "Complete Cache Flushes")
      }
    ),

    @GraphDescription(
      title = "VMEM Mapping Sizes", units = LogUnits.MEGABYTES,
      series = {
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "watermark",   label = "Watermark")
      }
    ),

    @GraphDescription(
      title = "VMEM Mapping Stats", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "maps", label = "Mapping Calls"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "map_stomps", label = "Map Stomp Count"),
        @GraphSeries(source = HeapManagementVStatsRecord.class, field = "map_reuses", label = "Map Reuse Count")
      }
    )
  }
)
public class HeapManagementGraphsDescription extends GraphsDefinitionProvider {
}
