/*
 * Turns log timestamps into display strings according to settings kept in Config: a time zone
 * choice for absolute times and a unit choice for relative ones. Each instance is tied to one
 * LogTimeModel, from which it takes the absolute start time and the log's zone. The resolved
 * zoneId field is recomputed by updateZoneId whenever a setter changes the zone choice, the user
 * zone or the units, and each setter then fires a change. A relative timestamp is shifted from the
 * start time when ABSOLUTE is chosen, and is otherwise formatted as a number or a duration.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.utils.TextUtils;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DisplayTimeModel extends AbstractModel {

    // Absolute timestamps are shown in the selected time zone: system, log file, UTC or user's.
    // Relative timestamps are kept in milliseconds and shown either in the selected units
    //    or as absolute time.

    private static final String TIME_UNITS_PROPERTY = "DisplayTimeModel.Units";
    private static final String TZONE_PROPERTY = "DisplayTimeModel.TZone";
    private static final String USER_TIME_ZONE_ID_PROPERTY = "UserTimeZone";

    private static final DateTimeFormatter SIMPLE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter ZONED_FORMAT =
            DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss z yyyy");

    /**
     * May be null; ABSOLUTE display then falls back to seconds.
     */
    private final AbsoluteTimestamp start_ts;
    private final ZoneId logZoneId;
    private ZoneId zoneId;

    private DisplayTimeModel(LogTimeModel logTimeModel) {
        start_ts =  logTimeModel.getAbsoluteTimestampBase();
        TZone tzone = getTZone();
        logZoneId = logTimeModel.getTimeZoneId();

        // setTZone writes SYSTEM into Config, so the fallback changes the shared setting and not
        // only this instance.
        if (tzone == TZone.FILE && logZoneId == null) {
            // if asked to use timezone from log, but there is none - we fall back to system zone
            Logger.getLogger(DisplayTimeModel.class.getName()).log(Level.WARNING, "Cannot get TimeZone - falling back to the system time");
            setTZone(TZone.SYSTEM);
        }

        updateZoneId();
    }

    private static ZoneId getSystemZoneId() {
        return ZoneId.systemDefault();
    }

    private static ZoneId getUserZoneId() {
        // With no stored property the system zone is used; a stored ID that ZoneId.of rejects
        // throws DateTimeException.
        return Optional.ofNullable(Config.getProperty(USER_TIME_ZONE_ID_PROPERTY))
                .map(ZoneId::of)
                .orElse(getSystemZoneId());
    }

    public void setUserZoneId(ZoneId zoneId) {
        // Stored even when the current choice is not USER, in which case zoneId keeps its value.
        Config.setProperty(USER_TIME_ZONE_ID_PROPERTY, zoneId.getId());
        updateZoneId();
        fireChange();
    }

    public static DisplayTimeModel create(LogTimeModel logTimeModel) {
        return new DisplayTimeModel(logTimeModel);
    }

    private ZoneId getLogZoneId() {
        // A log without a zone falls back to the system zone, so FILE always resolves to some
        // zone.
        return Optional.ofNullable(logZoneId).orElse(ZoneId.systemDefault());
    }

    public String toString(AbsoluteTimestamp timestamp) {
        return toString(timestamp, ZONED_FORMAT);
    }

    public String toString(AbsoluteTimestamp timestamp, DateTimeFormatter formatter) {
        return timestamp.toString(formatter, zoneId);
    }

    public String toString(RelativeTimestamp timestamp) {
        return toString(timestamp, SIMPLE_FORMAT);
    }

    /**
     * With ABSOLUTE and a start time, the start is shifted by the stamp's millis and formatted in
     * zoneId. With MINUTES, 90000 ms becomes 1.5, shown with three fraction digits followed by "
     * min.".
     */
    public String toString(RelativeTimestamp timestamp, DateTimeFormatter absTimeFormatter) {
        Units units = getUnits();
        if (units == Units.ABSOLUTE && start_ts != null) {
            AbsoluteTimestamp abs = start_ts.shift(timestamp.getInUnits(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            return abs.toString(absTimeFormatter, zoneId);
        }
        // A log without an absolute start time is shown in seconds.
        return (units == Units.ABSOLUTE ? Units.SECONDS : units).fromMillis(timestamp.getInUnits(TimeUnit.MILLISECONDS), true);
    }

    public Units getUnits() {
        // Defaults are SECONDS for units and, in getTZone, FILE for the zone.
        return Config.getProperty(TIME_UNITS_PROPERTY, Units.SECONDS);
    }

    public void setUnits(Units units) {
        Config.setProperty(TIME_UNITS_PROPERTY, units);
        // Units do not affect zoneId; the call only re-reads the zone setting.
        updateZoneId();
        fireChange();
    }

    public TZone getTZone() {
        return Config.getProperty(TZONE_PROPERTY, TZone.FILE);
    }

    public void setTZone(TZone tzone) {
        Config.setProperty(TZONE_PROPERTY, tzone);
        updateZoneId();
        fireChange();
    }

    /**
     * Reads the choice from Config each time, so a change made through another instance reaches
     * this one only on its next update.
     */
    private void updateZoneId() {
        switch (getTZone()) {
            case UTC: zoneId = ZoneId.of("UTC"); break;
            case SYSTEM: zoneId = getSystemZoneId(); break;
            case FILE: zoneId = getLogZoneId(); break;
            case USER: zoneId = getUserZoneId(); break;
            // All four TZone constants are handled, so this branch is reached only by a constant
            // that has no case here.
            default: throw new InternalError();
        }
    }

    public enum Units {
        ABSOLUTE(null),
        SECONDS("sec."),
        MINUTES("min."),
        HOURS("h."),
        AUTO("");

        /**
         * One NumberFormat is shared by every Units value. The static block fixes it to exactly
         * three fraction digits, with grouping.
         */
        private static final NumberFormat format = UIUtils.getNumberFormat();

        static {
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(3);
            format.setMinimumFractionDigits(3);
        }

        private final String suffix;

        Units(String suffix) {
            this.suffix = suffix;
        }

        public String getDescription() {
            return TextUtils.toCamelCase(name().toLowerCase());
        }

        public TimeUnit toTimeUnit() {
            switch (this) {
                case SECONDS: return TimeUnit.SECONDS;
                case MINUTES: return TimeUnit.MINUTES;
                case HOURS: return TimeUnit.HOURS;
                // ABSOLUTE and AUTO have no matching TimeUnit.
                default: throw new IllegalArgumentException();
            }
        }

        public String fromMillis(long millis, boolean with_suffix) {
            // ABSOLUTE yields null; callers convert to an absolute time first, as
            // toString(RelativeTimestamp, ...) does.
            if (ABSOLUTE == this) return null;
            if (AUTO == this) {
                StringBuilder sb = new StringBuilder();
                long remains = millis;
                // Splits the value into ms, s, m, h, d and whole weeks. Example: 694861001 ms
                // gives 1w 1d 1h 1m 1s 1ms and prints "1w 1d 01h 01m 01.001s". Weeks appear only
                // when non-zero, and days appear when either days or weeks are non-zero.
                int ms = (int)(remains % 1000); remains /= 1000;
                int s = (int)(remains % 60); remains /= 60;
                int m = (int)(remains % 60); remains /= 60;
                int h = (int)(remains % 24); remains /= 24;
                int d = (int)(remains % 7); remains /= 7;
                int w = (int)remains;
                if (w > 0)
                    sb.append(w).append("w ");
                if (w > 0 || d > 0)
                    sb.append(d).append("d ");
                sb.append(String.format("%02d", h)).append("h ");
                sb.append(String.format("%02d", m)).append("m ");
                sb.append(String.format("%02d", s)).append('.');
                sb.append(String.format("%03d", ms)).append('s');
                return sb.toString();
            } else {
                // Milliseconds per unit; for HOURS, 3600000.
                double factor = toTimeUnit().toMillis(1);
                String res = format.format(((double) millis) / factor);
                return with_suffix ? res + " " + suffix : res;
            }
        }

    }

    public enum TZone {
        SYSTEM("Local System Time Zone"),
        FILE("Time Zone as in the GCLog"),
        UTC("UTC Time Zone"),
        USER("User Time Zone");

        private final String descr;

        TZone(String descr) {
            this.descr = descr;
        }

        public String getDescription() {

                StringBuilder sb = new StringBuilder("Absolute Time: ");
                sb.append(descr);

                ZoneId zoneId = null;

                // UTC has no case; it gets a fixed label below.
                switch (this) {
                    case SYSTEM:

                        zoneId = getSystemZoneId();
                        break;
                    case FILE:
                        // Takes the zone from the LogTimeModel found in Context rather than from a
                        // DisplayTimeModel instance, and falls back to the system zone if there is
                        // none or it has no zone.
                        zoneId = Optional.ofNullable(Context.lookup(LogTimeModel.class))
                                .map(LogTimeModel::getTimeZoneId)
                                .orElse(ZoneId.systemDefault());
                        break;
                    case USER:
                        zoneId = getUserZoneId();
                        break;
                    }
                if (this == UTC) {

                    sb.append(" (Coordinated Universal Time, UTC)");

                } else if (zoneId != null) {

                    // The offset is taken at the current instant, so it can vary through the year
                    // for zones that change their offset.
                    OffsetDateTime odt = OffsetDateTime.ofInstant(Instant.now(), zoneId);
                    String offset = odt.getOffset().toString();
                    // ZoneOffset prints a zero offset as "Z"; blanking it gives "UTC" instead of
                    // "UTCZ", while +02:00 gives "UTC+02:00".
                    if ("Z".equals(offset)) {
                        offset = "";
                    }
                    sb.append(" (").append(zoneId.getDisplayName(TextStyle.FULL, Locale.US)).append(", UTC").append(offset).append(")");

                }

            return sb.toString();
        }
    }
}
