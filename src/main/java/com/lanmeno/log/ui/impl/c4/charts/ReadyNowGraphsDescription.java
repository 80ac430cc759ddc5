package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.ProfChunkInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfRateRecord;
import com.lanmeno.log.parser.impl.c4.records.ProfstatsRecord;

/**
 * The ReadyNow profile: what the recorded profile holds (PROFSTATS), the profile read and the
 * chunks read and written (PROFINFO, PROFCHUNKINFO, whose incoming column tells read from
 * written), and the compression of the profile downloaded (PROFRATE).
 */
@GraphsDescription(
  model = "C4", category = "ReadyNow", position = 90,
  graphs = {
    @GraphDescription(position = 10, title = "Profile Contents", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = ProfstatsRecord.class, field = "classLoaders", label = "Class Loaders"),
        @GraphSeries(source = ProfstatsRecord.class, field = "classes", label = "Classes"),
        @GraphSeries(source = ProfstatsRecord.class, field = "methods", label = "Methods"),
        @GraphSeries(source = ProfstatsRecord.class, field = "compilations", label = "Compilations"),
        @GraphSeries(source = ProfstatsRecord.class, field = "uncommonTraps", label = "Uncommon Traps")
      }
    ),
    @GraphDescription(position = 20, title = "Profile Sizes", units = LogUnits.KILOBYTES,
      series = {
        @GraphSeries(source = ProfInfoRecord.class, field = "byteSize", label = "Profile Read"),
        @GraphSeries(source = ProfChunkInfoRecord.class, field = "sizeInBytes", filter_field = "incoming", filter_value = "true",
          label = "Chunk Read"),
        @GraphSeries(source = ProfChunkInfoRecord.class, field = "sizeInBytes", filter_field = "incoming", filter_value = "false",
          label = "Chunk Written")
      }
    ),
    @GraphDescription(position = 30, title = "Profile Compression Rate", units = LogUnits.PERCENT,
      series = {
        @GraphSeries(source = ProfRateRecord.class, field = "compressionRate", label = "Compressed Size")
      }
    )
  }
)
public class ReadyNowGraphsDescription extends GraphsDefinitionProvider {
}
