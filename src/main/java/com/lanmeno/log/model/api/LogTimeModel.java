package com.lanmeno.log.model.api;

import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Where a log lies in time: the absolute time its relative timestamps count from, the zone it was
 * written in, and its first and last event.
 */
public class LogTimeModel {

    private AbsoluteTimestamp absoluteTimestampBase;
    private ZoneId timeZoneId;
    private RelativeTimestamp firstEventRelativeTimestamp;
    private RelativeTimestamp lastEventRelativeTimestamp;

    /**
     * The time model of logs opened together: the earliest base, and the first and last event
     * over all of them. Each log's model is aligned to that base, so the relative timestamps of
     * all the logs count from the same moment.
     */
    public static LogTimeModel getCompoundLogTimeModelAndFixupLogModels(List<LogFile> logFiles) {
        final LogTimeModel compound = new LogTimeModel();
        for (LogFile logFile : logFiles) {
            final LogTimeModel timeModel = logFile.lookup(LogTimeModel.class);
            if (timeModel != null) {
                compound.processAbsoluteTimestamp(timeModel.absoluteTimestampBase);
                if (compound.timeZoneId == null) {
                    compound.timeZoneId = timeModel.timeZoneId;
                }
            }
        }

        for (LogFile logFile : logFiles) {
            final LogTimeModel timeModel = logFile.lookup(LogTimeModel.class);
            final LogModel logModel = logFile.lookup(LogModel.class);
            if (timeModel == null || logModel == null) {
                continue;
            }
            final AbsoluteTimestamp base = timeModel.absoluteTimestampBase;
            logModel.setAlignmentNano(base == null ? 0 : (long) AbsoluteTimestamp.delta(base, compound.absoluteTimestampBase, TimeUnit.NANOSECONDS));

            final long adjustment = logModel.getTimeAdjustmentNano();
            if (timeModel.firstEventRelativeTimestamp != null) {
                compound.processRelativeTimestamp(timeModel.firstEventRelativeTimestamp.shift(adjustment, TimeUnit.NANOSECONDS));
            }
            if (timeModel.lastEventRelativeTimestamp != null) {
                compound.processRelativeTimestamp(timeModel.lastEventRelativeTimestamp.shift(adjustment, TimeUnit.NANOSECONDS));
            }
        }
        return compound;
    }

    public AbsoluteTimestamp getAbsoluteTimestampBase() {
        return absoluteTimestampBase;
    }

    public void setAbsoluteTimestampBase(AbsoluteTimestamp absoluteTimestampBase) {
        this.absoluteTimestampBase = absoluteTimestampBase;
    }

    /**
     * Takes the timestamp as the base when it is earlier than the base known so far.
     */
    public void processAbsoluteTimestamp(AbsoluteTimestamp timestamp) {
        if (timestamp != null && (absoluteTimestampBase == null || timestamp.compareTo(absoluteTimestampBase) < 0)) {
            absoluteTimestampBase = timestamp;
        }
    }

    /**
     * Widens the first/last event range to hold the timestamp.
     */
    public void processRelativeTimestamp(RelativeTimestamp timestamp) {
        if (timestamp == null) {
            return;
        }
        if (firstEventRelativeTimestamp == null || timestamp.compareTo(firstEventRelativeTimestamp) < 0) {
            firstEventRelativeTimestamp = timestamp;
        }
        if (lastEventRelativeTimestamp == null || timestamp.compareTo(lastEventRelativeTimestamp) > 0) {
            lastEventRelativeTimestamp = timestamp;
        }
    }

    public ZoneId getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(ZoneId timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public RelativeTimestamp getFirstEventRelativeTimestamp() {
        return firstEventRelativeTimestamp;
    }

    public RelativeTimestamp getLastEventRelativeTimestamp() {
        return lastEventRelativeTimestamp;
    }
}
