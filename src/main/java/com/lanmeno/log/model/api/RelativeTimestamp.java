package com.lanmeno.log.model.api;

import java.util.concurrent.TimeUnit;

/**
 * Time since the start of the log (the JVM start), kept in nanoseconds. Immutable.
 *
 * @param <T> not used by the model; lets subclasses of LogRecord declare a wildcard type
 */
public final class RelativeTimestamp<T> implements Comparable<RelativeTimestamp<?>> {

    private final long nanos;

    private RelativeTimestamp(long nanos) {
        this.nanos = nanos;
    }

    /**
     * Fractions below a nanosecond are rounded. For example, 1.5 seconds gives 1500000000 ns.
     */
    public static RelativeTimestamp<?> of(double value, TimeUnit units) {
        return new RelativeTimestamp<>(Math.round(value * units.toNanos(1)));
    }

    /**
     * @return end - start, in the given units
     */
    public static double delta(RelativeTimestamp<?> end, RelativeTimestamp<?> start, TimeUnit units) {
        return (double) (end.nanos - start.nanos) / units.toNanos(1);
    }

    /**
     * Truncated towards zero, like TimeUnit.convert. For example, 1999 ms in seconds gives 1.
     */
    public long getInUnits(TimeUnit units) {
        return units.convert(nanos, TimeUnit.NANOSECONDS);
    }

    /**
     * With fractions. For example, 1999 ms in seconds gives 1.999.
     */
    public double getInUnits(LogUnits units) {
        return LogUnits.NANOSECONDS.convertTo(nanos, units);
    }

    public RelativeTimestamp<?> shift(double value, TimeUnit units) {
        return new RelativeTimestamp<>(nanos + Math.round(value * units.toNanos(1)));
    }

    @Override
    public int compareTo(RelativeTimestamp<?> o) {
        return Long.compare(nanos, o.nanos);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RelativeTimestamp && ((RelativeTimestamp<?>) obj).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nanos);
    }

    /**
     * Seconds with three decimals, e.g. "12.345s".
     */
    @Override
    public String toString() {
        return String.format("%.3fs", getInUnits(LogUnits.SECONDS));
    }
}
