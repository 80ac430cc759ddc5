/*
 * Service interface through which plug-ins contribute markup for one rendered log line, as
 * character-range styles or a whole-line highlight colour. Markup's private constructor limits
 * subclasses to the two nested here. The base defaults (null style, null colour, -1 positions) let
 * a consumer tell the two kinds apart by which getter returns non-null.
 */
package com.lanmeno.log.gui.markup.spi;

import com.lanmeno.log.model.api.LogRecord;

import java.awt.Color;
import java.util.List;

public interface MarkupProvider {
    abstract class Markup {
        private Markup() {
        }
        public String getStyle() {
            return null;
        }
        public Color getHighlightColor() {
            return null;
        }
        public int getStart() {
            return -1;
        }
        public int getEnd() {
            return -1;
        }
    }
    public static final class HighlightMarkup extends Markup {
        private final Color color;
        public HighlightMarkup(Color color) {
            this.color = color;
        }
        @Override
        public Color getHighlightColor() {
            return color;
        }
    }
    /**
     * start is inclusive and end exclusive, as character offsets into the line passed to
     * getMarkups; HTMLMarkup uses them as the bounds of StringBuilder.append.
     */
    public static final class StyleMarkup extends Markup {
        private final int start;
        private final int end;
        private final String style;
        public StyleMarkup(int start, int end, String style) {
            this.start = start;
            this.end = end;
            this.style = style;
        }
        @Override
        public String getStyle() {
            return style;
        }
        @Override
        public int getStart() {
            return start;
        }
        @Override
        public int getEnd() {
            return end;
        }
    }
    /**
     * HTMLMarkup may pass a null record when the row has no LogRecord.
     */
    List<? extends Markup> getMarkups(LogRecord record, String line);
}
