package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.FieldPosition;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.ui.RectangleEdge;

/**
 * The time axis of the main charts. Values are nanoseconds; the ticks and the label show them in
 * the time units chosen in the DisplayTimeModel of the Context (seconds without one), with tick
 * steps that are round in those units. The bounds of the label drawn last are kept, so a click
 * on the label can open the units menu.
 */
public final class NumberAxisEx extends NumberAxis {

    private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter TIME_OF_DAY_MS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final double[] STEPS = {1, 2, 5};

    private final Map<DisplayTimeModel.Units, TickUnitSource> tickUnits = new EnumMap<>(DisplayTimeModel.Units.class);
    private Shape labelBounds;

    public NumberAxisEx() {
        setLowerMargin(0);
        setUpperMargin(0);
    }

    private static DisplayTimeModel.Units getUnits() {
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        return dtm == null ? DisplayTimeModel.Units.SECONDS : dtm.getUnits();
    }

    /**
     * Nanoseconds in a unit; seconds for absolute and automatic units.
     */
    private static double nanosPerUnit(DisplayTimeModel.Units units) {
        switch (units) {
            case MINUTES:
            case HOURS:
                return units.toTimeUnit().toNanos(1);
            default:
                return TimeUnit.SECONDS.toNanos(1);
        }
    }

    @Override
    public String getLabel() {
        DisplayTimeModel.Units units = getUnits();
        return units == DisplayTimeModel.Units.ABSOLUTE ? "Absolute Time" : "Time (" + units.getDescription() + ")";
    }

    /**
     * Steps of 1, 2 and 5 times the powers of ten of the unit, from a thousandth to a million.
     */
    @Override
    public TickUnitSource getStandardTickUnits() {
        return tickUnits.computeIfAbsent(getUnits(), units -> {
            TickUnits result = new TickUnits();
            TickFormat format = new TickFormat();
            for (int exponent = -3; exponent <= 6; exponent++) {
                for (double step : STEPS) {
                    result.add(new NumberTickUnit(step * Math.pow(10, exponent) * nanosPerUnit(units), format));
                }
            }
            return result;
        });
    }

    /**
     * @return null before the label is first drawn
     */
    public Shape getLabelBounds() {
        return labelBounds;
    }

    @Override
    protected AxisState drawLabel(String label, Graphics2D g2, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, AxisState state) {
        double before = state.getCursor();
        AxisState result = super.drawLabel(label, g2, plotArea, dataArea, edge, state);
        double after = result.getCursor();
        FontMetrics fm = g2.getFontMetrics(getLabelFont());
        double width = label == null ? 0 : fm.stringWidth(label);
        if (RectangleEdge.isTopOrBottom(edge)) {
            labelBounds = new Rectangle2D.Double(labelLocationX(getLabelLocation(), dataArea) - width / 2,
                    Math.min(before, after), width, Math.abs(after - before));
        } else {
            labelBounds = new Rectangle2D.Double(Math.min(before, after),
                    labelLocationY(getLabelLocation(), dataArea) - width / 2, Math.abs(after - before), width);
        }
        return result;
    }

    /**
     * Formats a tick, read at drawing time so it follows the units chosen.
     */
    private final class TickFormat extends NumberFormatEx {

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
            DisplayTimeModel.Units units = dtm == null ? DisplayTimeModel.Units.SECONDS : dtm.getUnits();
            double step = getTickUnit().getSize();
            RelativeTimestamp ts = RelativeTimestamp.of(number, TimeUnit.NANOSECONDS);
            switch (units) {
                case ABSOLUTE:
                    return toAppendTo.append(dtm.toString(ts, step < TimeUnit.SECONDS.toNanos(1) ? TIME_OF_DAY_MS : TIME_OF_DAY));
                case AUTO:
                    return toAppendTo.append(units.fromMillis(ts.getInUnits(TimeUnit.MILLISECONDS), false));
                default:
                    double unit = nanosPerUnit(units);
                    return toAppendTo.append(formatNumberForUnitSize(number / unit, step / unit));
            }
        }
    }
}
