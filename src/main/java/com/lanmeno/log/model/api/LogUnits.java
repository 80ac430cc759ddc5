package com.lanmeno.log.model.api;

import java.util.Locale;

/**
 * Units of the values held by log record fields. Units of one dimension convert into each other;
 * UNSPECIFIED converts to and from anything unchanged.
 */
public enum LogUnits {

    UNSPECIFIED("", Dimension.NONE, 1),
    // counts of things
    COUNT("count", Dimension.COUNT, 1),
    METHODS("methods", Dimension.COUNT, 1),
    THREADS("threads", Dimension.COUNT, 1),
    PROCESSES("processes", Dimension.COUNT, 1),
    CORES("cores", Dimension.COUNT, 1),
    PAGES("pages", Dimension.COUNT, 1),
    GCCYCLES("GC cycles", Dimension.COUNT, 1),
    PERCENT("%", Dimension.PERCENT, 1),
    // memory sizes, in bytes
    BYTES("B", Dimension.MEMORY, 1),
    KILOBYTES("KB", Dimension.MEMORY, 1024),
    MEGABYTES("MB", Dimension.MEMORY, 1024 * 1024),
    RATE_MBPS("MB/s", Dimension.RATE, 1),
    // time, in nanoseconds
    NANOSECONDS("ns", Dimension.TIME, 1),
    MICROSECONDS("us", Dimension.TIME, 1_000),
    MILLISECONDS("ms", Dimension.TIME, 1_000_000),
    SECONDS("s", Dimension.TIME, 1_000_000_000);

    private enum Dimension {
        NONE, COUNT, PERCENT, MEMORY, RATE, TIME
    }

    private final String abbreviation;
    private final Dimension dimension;
    private final double factor;

    private LogUnits(String abbreviation, Dimension dimension, double factor) {
        this.abbreviation = abbreviation;
        this.dimension = dimension;
        this.factor = factor;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Converts a value given in these units into the target units.
     *
     * @throws IllegalArgumentException if the units measure different things
     */
    public double convertTo(double value, LogUnits targetUnits) {
        if (this == targetUnits || this == UNSPECIFIED || targetUnits == UNSPECIFIED) {
            return value;
        }
        if (dimension != targetUnits.dimension) {
            throw new IllegalArgumentException("Cannot convert " + this + " to " + targetUnits);
        }
        return value * factor / targetUnits.factor;
    }

    /**
     * Never returns null: a null or unknown name gives UNSPECIFIED. The name is matched in any
     * letter case.
     */
    public static LogUnits safeValueOf(Object name) {
        if (name == null) {
            return UNSPECIFIED;
        }
        try {
            return valueOf(name.toString().trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ex) {
            return UNSPECIFIED;
        }
    }
}
