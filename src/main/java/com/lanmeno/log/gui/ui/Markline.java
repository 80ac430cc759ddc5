/*
 * Represents a mark on a JFreeChart plot as a chart entity whose hit area is the given shape, and
 * gives it an HTML tooltip with the mark's category, label and time. Label visibility is stored
 * per mark in one static weak map shared by all entities, so a new Markline for the same mark
 * keeps the last choice. The nested AttributesProvider assigns line and label colors per category
 * and hands out one shared label font; reset must run before a color is requested for an unseen
 * non-user category, because the color iterator starts out null.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfree.chart.entity.ChartEntity;

public final class Markline extends ChartEntity {

    /**
     * Keys are weak, so an entry goes away once its Mark is no longer strongly referenced, and the
     * mark falls back to its default visibility.
     */
    private static final WeakHashMap<Mark,Boolean> labelsVisibilityMap = new WeakHashMap<>();

    private final Mark mark;

    public Markline(Shape area, Mark mark) {
        super(area);
        this.mark = mark;
    }

    public static boolean isLabelVisible(Mark mark) {
        Boolean visible = labelsVisibilityMap.get(mark);
        // With no explicit choice stored, user marks show their label by default and other marks
        // hide it.
        return visible == null ? mark.isUserMark() : visible;
    }

    @Override
    public String getToolTipText() {
        // The time is formatted by whatever DisplayTimeModel Context holds when the tooltip is
        // requested.
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        return "<html>Category: "+mark.getCategory()+
                "<br>Label: "+mark.getLabel()+
                "<br>Time: "+dtm.toString(mark.getTimestamp())+
                // show information for the keyboard-mouse gestures used to show/hide markline labels
                "<br><br><font color='gray'><i>"+KeyEvent.getModifiersExText(KeyEvent.SHIFT_DOWN_MASK)+"-Click to show/hide markline label</i>"+
                "<br><i>"+KeyEvent.getModifiersExText(KeyEvent.ALT_DOWN_MASK|KeyEvent.SHIFT_DOWN_MASK)+"-Click to show/hide labels of selected markline category</i></font>";
    }

    public Mark getMark() {
        return mark;
    }

    public boolean isSelected() {
        return mark.isSelected();
    }

    public boolean isLabelVisible() {
        return isLabelVisible(mark);
    }

    public void setLabelVisible(boolean visible) {
        labelsVisibilityMap.put(mark, visible);
    }
    
    public void changeLabelVisibility() {
        // This flips the effective value, default included, so the first toggle of a user mark
        // stores false.
        boolean visible = isLabelVisible();
        labelsVisibilityMap.put(mark, !visible);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Markline)) {
            return false;
        } else {
            // Both the mark and ChartEntity's own equality must match; hashCode uses only the
            // mark, which stays consistent because equal entities always share equal marks.
            return mark.equals(((Markline)obj).mark) && super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.mark);
        return hash;
    }



    public static final class AttributesProvider {

        private static final Color userCategoryColor = Color.decode("#f81b1b");

        private static final Font font = new Font("SansSerif", Font.PLAIN, 12);
        /**
         * Category-to-color assignments; once a category has a color it keeps it until
         * overwritten, even across reset, which only replaces the iterator.
         */
        private static final Map<String,Color> preferredColors = new HashMap<>();

        /**
         * Null until reset is called, so asking for an unseen non-user category before then fails.
         */
        private static Iterator<Color> colors = null;

        private AttributesProvider() {}

        /**
         * Provides a color for mark lines and their labels
         */
        public static Color getLineColor(String category) {
            Color color = preferredColors.get(category);
            if (color == null) {
                // The "user" category always gets the fixed color; any other unseen category takes
                // the next palette color, and that choice is remembered.
                color = "user".equals(category) ? userCategoryColor : colors.next();
                preferredColors.put(category, color);
            }
            return color;
        }

        /**
         * Resets color mapping for "well-known" categories
         */
        public static void reset() {
            colors = ColorPalette.iterator();
        }

        public static void setPreferredCategoryColor(String category, Color color) {
            preferredColors.put(category, color);
        }

        /**
         * Updates the color mapping of categories that already have a color.
         */
        public static void updatePreferredColors(ConcurrentHashMap<String,Color> newColors) {
            AtomicBoolean modified = new AtomicBoolean();
            newColors.forEach((key,new_color) -> {
                preferredColors.computeIfPresent(key, (k,old_color) -> {
                    // compareAndSet(false, x) can only move the flag from false to true, so one
                    // real change among many entries keeps it true; categories with no stored
                    // color are skipped.
                    modified.compareAndSet(false, !old_color.equals(new_color));
                    return new_color;
                });
            });
            if (modified.get()) {
                // Listeners are notified only when at least one stored color actually differed.
                MarksModel.fireModelChange();
            }
        }

        public static Color getLineColor(Mark mark) {
            return getLineColor(mark.getCategory());
        }


        public static Color getLabelColor(String category) {
            final Color color = getLineColor(category);
            // Perceived brightness on a 0–255 scale; e.g. yellow (255,255,0) gives
            // (76245+149685+0)/1000 = 225, which is at least 128, so its label is black.
            final int y = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
            return (y >= 128) ? Color.black : Color.white;
        }

        public static Color getLabelColor(Mark mark) {
            return getLabelColor(mark.getCategory());
        }

        public static Font getLabelFont(Mark mark) {
            return font;
        }
        
    }
    
}
