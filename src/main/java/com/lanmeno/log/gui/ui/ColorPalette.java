package com.lanmeno.log.gui.ui;

import java.awt.Color;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * The colors given to graph series and mark categories that have none of their own: the colors of
 * the graph descriptions, most used first.
 */
public final class ColorPalette {

    private static final Color[] COLORS = Stream.of(
            "#3774A6", "#AC3E39", "#92AB61", "#826B9A", "#47A7B9", "#DF833E",
            "#9EB6D2", "#D9A09F", "#28DC8E", "#DDBB00", "#82559A", "#D91414")
            .map(Color::decode).toArray(Color[]::new);

    private ColorPalette() {
    }

    /**
     * An endless iterator: after the last color it starts again from the first.
     */
    public static Iterator<Color> iterator() {
        return Stream.iterate(0, i -> (i + 1) % COLORS.length).map(i -> COLORS[i]).iterator();
    }
}
