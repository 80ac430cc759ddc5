/*
 * Stores parsed log records grouped by their concrete class and also indexes each record by its
 * log line number. addRecord fills both structures, while getRecords and getRecordAtLine only read
 * them. getRecords returns a class's list and can narrow it with a no-argument boolean filter
 * method, substring field filters and a converter that must yield a value.
 */
package com.lanmeno.log.model.api;

import com.lanmeno.log.model.spi.LogDataAggregator;
import com.lanmeno.log.model.spi.LogDataConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogRecordsMap extends HashMap<Class<? extends LogRecord>, LogRecordsList<? extends LogRecord>> {

    /**
     * Keyed by log line number, so a later record with the same line number replaces the earlier
     * one here, while both stay in their class lists.
     */
    private final HashMap<Integer, LogRecord> lineToRecord = new HashMap<>();

    public <T extends LogRecord> LogRecordsList<T> getRecords(final Class<? extends LogRecord> klass, final LogDataAggregator aggregator, final LogDataConverter converter, final Method filterMethod, final Map<Field, String> fieldFilters) {

        @SuppressWarnings("unchecked")
        final LogRecordsList<T> records = (LogRecordsList<T>) get(klass);
        // An absent class gives an empty list rather than null.
        if (records == null) {
            return LogRecordsList.emptyList();
        }

        // With nothing to filter or convert, the stored list itself is returned, so the caller
        // shares it and the given aggregator is not used.
        if (converter == null && filterMethod == null && (fieldFilters == null || fieldFilters.isEmpty())) {
            return records;
        }

        final LogRecordsList<T> filteredRecords = new LogRecordsList<>(aggregator, converter);
        recordsLoop:
        for (T record : records) {

            if (filterMethod != null) {
                try {
                    if (!(boolean) filterMethod.invoke(record)) {
                        continue;
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    // A security denial abandons the whole query and returns an empty list; any
                    // other invocation failure is only logged and the record is kept.
                    if (ex.getCause() instanceof AccessControlException) {
                        Logger.getLogger(LogRecordsMap.class.getName()).log(Level.SEVERE, "Filter method {0} of custom defined class {1} is unsafe to use! The filter was ignored and some data might be missing from the charts it is used for.", new Object[]{filterMethod.getName(), klass.getSimpleName()});
                        return LogRecordsList.emptyList();
                    } else {
                        Logger.getLogger(LogRecordsMap.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            if (fieldFilters != null) {
                for (Map.Entry<Field, String> fieldFilter : fieldFilters.entrySet()) {
                    Field filterField = fieldFilter.getKey();
                    String filterValue = fieldFilter.getValue();

                    try {
                        Object value = filterField.get(record);
                        // A record must match every filter by substring of the value's toString,
                        // e.g. "Young" matches "G1 Young Pause"; a null value never matches, and a
                        // field that cannot be read counts as a match.
                        if (value == null || !(value.toString().contains(filterValue))) {
                            // the record does not match this filter, skip it
                            continue recordsLoop;
                        }
                    } catch (IllegalArgumentException | IllegalAccessException ex) {
                        Logger.getLogger(LogRecordsMap.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            // Records for which the converter gives no value are dropped.
            if (converter != null && converter.getValue(record) == null) {
                continue;
            }

            filteredRecords.add(record);
        }

        return filteredRecords;
    }

    public <T extends LogRecord> void addRecord(T record) {
        @SuppressWarnings("unchecked")
        final Class<T> klass = (Class<T>) record.getClass();

        @SuppressWarnings("unchecked")
        final LogRecordsList<T> list = (LogRecordsList<T>) computeIfAbsent(klass, k -> new LogRecordsList<>(null, null));

        list.add(record);
        lineToRecord.put(record.getLogLineNumber(), record);
    }

    long countRecords() {
        // Sums the sizes of every class list as int before the result is widened to long.
        return values().stream().map(LogRecordsList::size).reduce(0, Integer::sum);
    }
    
    public LogRecord getRecordAtLine(int lineNumber) {
        return lineToRecord.get(lineNumber);
    }
}
