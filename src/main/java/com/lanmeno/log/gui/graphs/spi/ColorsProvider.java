package com.lanmeno.log.gui.graphs.spi;

import com.lanmeno.log.gui.ui.ColorPalette;

import java.awt.Color;
import java.util.Iterator;

/**
 * Colors the series of a graph that set no color. Implementations need a public no-arg
 * constructor; one instance serves all the series of one graph, so it may keep state.
 */
public interface ColorsProvider {

    /**
     * @param value the distinct value of the series, or its label when the series is not split
     */
    Color getColor(String value);

    /**
     * Gives the next palette color to each series.
     */
    final class Default implements ColorsProvider {
        private final Iterator<Color> iterator = ColorPalette.iterator();

        @Override
        public Color getColor(String value) {
            return iterator.next();
        }
    }
}
