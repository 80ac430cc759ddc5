package com.lanmeno.log.parser.support;

import com.lanmeno.log.model.api.LogRecord;

import java.lang.reflect.Field;

/**
 * Lets parsers set the fields of log records so that each field is known to be defined. The one
 * instance is registered by LogRecord when that class is initialized.
 */
public abstract class LogDataFieldsAccessor {

    private static volatile LogDataFieldsAccessor INSTANCE;

    public static void setInstance(LogDataFieldsAccessor instance) {
        INSTANCE = instance;
    }

    public static LogDataFieldsAccessor getInstance() {
        if (INSTANCE == null) {
            try {
                // initializing LogRecord registers the accessor
                Class.forName(LogRecord.class.getName(), true, LogDataFieldsAccessor.class.getClassLoader());
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return INSTANCE;
    }

    /**
     * Marks as defined the calculated fields whose dependencies are all defined.
     */
    public abstract void resolveDefinedFields(LogRecord record);

    public abstract void setFieldValue(LogRecord record, Field field, Object value) throws IllegalArgumentException;

    /**
     * Parses the text into the field; the field stays undefined when the text doesn't parse.
     */
    public abstract void setFieldValueFromString(LogRecord record, Field field, CharSequence value) throws IllegalArgumentException;
}
