package com.lanmeno.log.model.api;

import com.lanmeno.log.parser.spi.LogApiPackageAccessor;

/**
 * Registers the accessor through which the parser framework sets what only this package may set.
 * Loaded by LogApiPackageAccessor; not meant for other uses.
 */
public final class LogApiPackageAccess {

    static {
        LogApiPackageAccessor.setInstance(new AccessorImpl());
    }

    private LogApiPackageAccess() {
    }

    private static final class AccessorImpl extends LogApiPackageAccessor {

        @Override
        protected void setRecordLineNumberAndRelativeLogTimestamp(LogRecord record, int lineNumber, RelativeTimestamp relativeTimestamp) {
            record.setLineNumberAndRelativeLogTimestamp(record, lineNumber, relativeTimestamp);
        }

        @Override
        public void setRecordRelativeLogTimestamp(LogRecord record, RelativeTimestamp relativeTimestamp) {
            record.setRelativeLogTimestamp(record, relativeTimestamp);
        }

        @Override
        public void addRecordToLogRecordsMap(LogRecordsMap map, LogRecord record) {
            map.addRecord(record);
        }
    }
}
