package com.lanmeno.log.ui.impl.c4;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.spi.ChartElementShapeProviderFactory;
import com.lanmeno.log.gui.utils.jfreechart.ChartShapeProviderFactory;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;

import java.awt.Shape;

/**
 * Draws the items of the graphs whose series hold C4 GC records by the kind of GC: an old GC as a
 * star, a new GC (and any other record) as the usual dot. Asked only with
 * USE_GC_TYPE_SPECIFIC_SHAPES active.
 */
public final class C4_ChartElementShapeProviderFactory implements ChartElementShapeProviderFactory {

    private static final Shape OLD_GC_SHAPE = JFreeChartSupport.createStarShape(2, 5, 5, -Math.PI / 2);
    private static final ChartElementShapeProvider PROVIDER =
            record -> record instanceof GCRecord && ((GCRecord) record).isOld() ? OLD_GC_SHAPE : ChartShapeProviderFactory.DOT;

    @Override
    public ChartElementShapeProvider getProvider(GraphDefinition gd) {
        return gd.getGraphData().stream().anyMatch(s -> !s.getData().isEmpty() && s.getData().get(0) instanceof GCRecord)
                ? PROVIDER : null;
    }
}
