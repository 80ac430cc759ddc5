package com.lanmeno.log.model.api;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A point in time, kept in nanoseconds since the epoch. A timestamp parsed from text keeps that
 * text as its toString, so the zone written in the log can be guessed from it later.
 */
public final class AbsoluteTimestamp implements Comparable<AbsoluteTimestamp> {

    /**
     * Forms of absolute time found in logs: the unified logging time with a numeric offset
     * (2024-05-01T10:00:00.123+0000), the same with an ISO offset or zone, and the Date.toString
     * form (Wed May 01 10:00:00 UTC 2024).
     */
    private static final DateTimeFormatter[] FORMATS = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
        DateTimeFormatter.ISO_OFFSET_DATE_TIME,
        DateTimeFormatter.ISO_ZONED_DATE_TIME,
        new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("EEE MMM d HH:mm:ss zzz yyyy").toFormatter(Locale.US)
    };

    private static final DateTimeFormatter DEFAULT_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).withZone(ZoneOffset.UTC);

    private final long epochNanos;
    private final String text;

    private AbsoluteTimestamp(long epochNanos, String text) {
        this.epochNanos = epochNanos;
        this.text = text;
    }

    /**
     * Accepts the forms of {@link #FORMATS} and a plain number of milliseconds since the epoch.
     */
    public static AbsoluteTimestamp parse(String text) throws ParseException {
        final String trimmed = text.trim();
        for (DateTimeFormatter format : FORMATS) {
            try {
                final Instant instant = ZonedDateTime.parse(trimmed, format).toInstant();
                return new AbsoluteTimestamp(instant.getEpochSecond() * 1_000_000_000L + instant.getNano(), trimmed);
            } catch (DateTimeParseException ex) {
                // try the next format
            }
        }
        try {
            return new AbsoluteTimestamp(TimeUnit.MILLISECONDS.toNanos(Long.parseLong(trimmed)), trimmed);
        } catch (NumberFormatException ex) {
            throw new ParseException("Unparseable time: " + text, 0);
        }
    }

    public static AbsoluteTimestamp of(double value, TimeUnit units) {
        return new AbsoluteTimestamp(Math.round(value * units.toNanos(1)), null);
    }

    public static AbsoluteTimestamp of(double value, LogUnits units) {
        return new AbsoluteTimestamp(Math.round(units.convertTo(value, LogUnits.NANOSECONDS)), null);
    }

    /**
     * @return a - b, in the given units
     */
    public static double delta(AbsoluteTimestamp a, AbsoluteTimestamp b, TimeUnit units) {
        return (double) (a.epochNanos - b.epochNanos) / units.toNanos(1);
    }

    /**
     * Milliseconds since the epoch.
     */
    public long toEpochTime() {
        return Math.floorDiv(epochNanos, 1_000_000L);
    }

    public AbsoluteTimestamp shift(double value, LogUnits units) {
        return new AbsoluteTimestamp(epochNanos + Math.round(units.convertTo(value, LogUnits.NANOSECONDS)), null);
    }

    public AbsoluteTimestamp shift(double value, TimeUnit units) {
        return new AbsoluteTimestamp(epochNanos + Math.round(value * units.toNanos(1)), null);
    }

    public String toString(DateTimeFormatter formatter, ZoneId zoneId) {
        return toInstant().atZone(zoneId).format(formatter);
    }

    private Instant toInstant() {
        return Instant.ofEpochSecond(Math.floorDiv(epochNanos, 1_000_000_000L), Math.floorMod(epochNanos, 1_000_000_000L));
    }

    @Override
    public int compareTo(AbsoluteTimestamp o) {
        return Long.compare(epochNanos, o.epochNanos);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AbsoluteTimestamp && ((AbsoluteTimestamp) obj).epochNanos == epochNanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(epochNanos);
    }

    /**
     * The text the timestamp was parsed from, or the UTC time in the unified logging form.
     */
    @Override
    public String toString() {
        return text != null ? text : DEFAULT_FORMAT.format(toInstant());
    }
}
