package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.spi.ChartElementShapeProviderFactory;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import org.openide.util.Lookup;

/**
 * Chooses the shapes of a graph's items: with USE_GC_TYPE_SPECIFIC_SHAPES active, those of the
 * first registered ChartElementShapeProviderFactory that serves the graph; otherwise, or when
 * none does, a small dot.
 */
public final class ChartShapeProviderFactory {

    public static final Shape DOT = new Ellipse2D.Double(-2, -2, 4, 4);
    private static final ChartElementShapeProviderFactory.ChartElementShapeProvider DEFAULT = record -> DOT;

    private ChartShapeProviderFactory() {
    }

    public static ChartElementShapeProviderFactory.ChartElementShapeProvider getProviderFor(GraphDefinition gd) {
        if (Config.isActive(Config.PROPERTY_USE_GC_TYPE_SPECIFIC_SHAPES)) {
            for (ChartElementShapeProviderFactory factory : Lookup.getDefault().lookupAll(ChartElementShapeProviderFactory.class)) {
                ChartElementShapeProviderFactory.ChartElementShapeProvider provider = factory.getProvider(gd);
                if (provider != null) {
                    return provider;
                }
            }
        }
        return DEFAULT;
    }
}
