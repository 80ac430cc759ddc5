package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.utils.UIUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A number format for axis labels, defined by its format(double, ...) alone; it formats only.
 */
public abstract class NumberFormatEx extends NumberFormat {

    private static final int MAX_FRACTION_DIGITS = 6;

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    /**
     * Labels are never read back.
     */
    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }

    /**
     * With as many decimals as the unit needs to show its multiples exactly: 0.25 gives 2 and
     * 1000 gives none, up to 6.
     */
    protected static String formatNumberForUnitSize(double number, double unitSize) {
        int digits = 0;
        double scaled = Math.abs(unitSize);
        while (digits < MAX_FRACTION_DIGITS && Math.abs(scaled - Math.rint(scaled)) > 1e-9 * Math.max(1, scaled)) {
            scaled *= 10;
            digits++;
        }
        NumberFormat format = UIUtils.getNumberFormat();
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(number);
    }
}
