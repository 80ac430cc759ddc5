package com.lanmeno.log.parser.spi;

import com.lanmeno.log.model.api.LogApiPackageAccess;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsMap;
import com.lanmeno.log.model.api.RelativeTimestamp;

/**
 * Provides access to log records API package for other log parser packages.
 */
public abstract class LogApiPackageAccessor {

    /**
     * Set at most once through setInstance. It is volatile so that an accessor registered on one
     * thread is visible to readers on other threads.
     */
    private static volatile LogApiPackageAccessor INSTANCE;

    /**
     * Returns the registered accessor. If none is set yet, it initializes LogApiPackageAccess once
     * to trigger registration and throws if there is still none.
     */
    static LogApiPackageAccessor getInstance() {
        if (INSTANCE == null) {
            // Only accessing the class is enough for initialization
            try {
                // Class.forName initializes the named class, which runs its static initialization.
                Class.forName(LogApiPackageAccess.class.getName());
            } catch (ClassNotFoundException e) {
                // Should not happen
            }
            // Callers get an exception, never null, when initialization registered nothing.
            if (INSTANCE == null) {
                throw new IllegalStateException("Accessor not set");
            }
        }
        return INSTANCE;
    }

    /**
     * Accepts exactly one non-null accessor. A second call fails, even with the same instance.
     */
    public static void setInstance(LogApiPackageAccessor instance) {
        if (instance == null) {
            throw new IllegalArgumentException();
        } else if (INSTANCE != null) {
            throw new IllegalStateException("Accessor already set");
        }
        INSTANCE = instance;
    }

    /**
     * Sets log record line number and timestamp with respect to the reference time of the log.
     * @param record the log record to alter
     * @param lineNumber the log record line number to set
     * @param relativeTimestamp the relative time of the log record to set
     */
    protected abstract void setRecordLineNumberAndRelativeLogTimestamp(LogRecord record,
        int lineNumber, RelativeTimestamp relativeTimestamp);
    /**
     * Sets log record time with respect to the reference time of the log.
     * @param record the log record to alter
     * @param relativeTimestamp the relative time of the log record to set
     */
    public abstract void setRecordRelativeLogTimestamp(LogRecord record, RelativeTimestamp relativeTimestamp);
    /**
     * Adds log record to the map, sets log record index and deals with line number tracking.
     * @param map where to add the log record
     * @param record the log record to add to the map
     */
    public abstract void addRecordToLogRecordsMap(LogRecordsMap map, LogRecord record);

}
