/*
 * Declares four C4 "Recompilation Scanner" graphs at category position 86, all fed from
 * RecompScanStatsRecord. In order, they show the scan count, methods inspected per scan, per-scan
 * recompilation outcomes, and scan wall time.
 */
package com.lanmeno.log.ui.impl.c4.charts;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.gui.graphs.spi.GraphSeries;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.records.RecompScanStatsRecord;

/**
 * The Delta fields are plotted as per-scan values, which the titles mark with "(Per Scan)".
 * Inspected methods get a graph of their own, separate from candidates, enqueued and skipped. Wall
 * time uses LogUnits.MILLISECONDS.
 */
@GraphsDescription(
  model = "C4", category = "Recompilation Scanner", position = 86,
  graphs = {
    @GraphDescription(position = 10, title = "Scans", units = LogUnits.COUNT,
      series = {
        @GraphSeries(source = RecompScanStatsRecord.class, field = "scans", label = "Scans")
      }
    ),
    @GraphDescription(position = 20, title = "Methods Inspected (Per Scan)", units = LogUnits.METHODS,
      series = {
        @GraphSeries(source = RecompScanStatsRecord.class, field = "inspectedDelta", label = "Inspected")
      }
    ),
    @GraphDescription(position = 30, title = "Recompilation Activity (Per Scan)", units = LogUnits.METHODS,
      series = {
        @GraphSeries(source = RecompScanStatsRecord.class, field = "candidatesDelta", label = "Candidates"),
        @GraphSeries(source = RecompScanStatsRecord.class, field = "enqueuedDelta", label = "Enqueued"),
        @GraphSeries(source = RecompScanStatsRecord.class, field = "skippedRecoveryDelta", label = "Skipped Recovery")
      }
    ),
    @GraphDescription(position = 40, title = "Scan Total Times", units = LogUnits.MILLISECONDS,
      series = {
        @GraphSeries(source = RecompScanStatsRecord.class, field = "scanWallTime", label = "Wall Time")
      }
    )
  }
)
public class RecompScanStatsGraphsDescription extends GraphsDefinitionProvider {
}
