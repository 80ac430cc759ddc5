package com.lanmeno.log.gui.model;

import com.lanmeno.log.model.api.RelativeTimestamp;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * An immutable span of log time. Either end may be null when it is unknown. Equal ranges have
 * equal strings, so toString serves as a cache key.
 */
public final class TimeRange {

    private final RelativeTimestamp start;
    private final RelativeTimestamp end;

    public TimeRange(RelativeTimestamp start, RelativeTimestamp end) {
        this.start = start;
        this.end = end;
    }

    public TimeRange(long start, long end, TimeUnit units) {
        this(RelativeTimestamp.of(start, units), RelativeTimestamp.of(end, units));
    }

    public RelativeTimestamp getStart() {
        return start;
    }

    public RelativeTimestamp getEnd() {
        return end;
    }

    /**
     * Truncated to whole units, like TimeUnit.convert; 0 when an end is unknown.
     */
    public long length(TimeUnit units) {
        if (start == null || end == null) {
            return 0;
        }
        return end.getInUnits(units) - start.getInUnits(units);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimeRange)) {
            return false;
        }
        TimeRange other = (TimeRange) obj;
        return Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(start) + Objects.hashCode(end);
    }

    @Override
    public String toString() {
        return "[" + start + " - " + end + "]";
    }
}
