package com.lanmeno.log.model.spi;

import com.lanmeno.log.model.api.LogRecord;

import java.lang.reflect.Field;

/**
 * Tells which field of a record a character of its log line belongs to.
 */
public interface LogRecordFieldsProvider {

    /**
     * @return the field, or null if the character is not part of a field's value
     */
    Field getFieldAtChar(Class<? extends LogRecord> recordClass, String lineText, int charIndex);
}
