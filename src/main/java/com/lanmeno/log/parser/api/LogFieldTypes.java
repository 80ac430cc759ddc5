package com.lanmeno.log.parser.api;

import com.lanmeno.log.model.api.LogUnits;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.OperationNotSupportedException;

/**
 * Holder of the types a record field may have beside numbers, strings and enums.
 */
public final class LogFieldTypes {

    private LogFieldTypes() {
    }

    /**
     * A value parsed from its text. Implementations have a public constructor taking the text and
     * the units of the field, and throw IllegalArgumentException from it when the text does not
     * parse.
     */
    public interface LogFieldType {

        /**
         * @throws OperationNotSupportedException if the value has no numeric form
         */
        double getDoubleValue(LogUnits units) throws OperationNotSupportedException;

        /**
         * @return the value of the given type, or null if the text does not parse
         */
        static LogFieldType parse(String text, Class<?> type, LogUnits units) {
            try {
                final Constructor<?> constructor = type.getConstructor(String.class, LogUnits.class);
                return (LogFieldType) constructor.newInstance(text, units);
            } catch (InvocationTargetException ex) {
                return null;
            } catch (ReflectiveOperationException | ClassCastException ex) {
                Logger.getLogger(LogFieldTypes.class.getName()).log(Level.SEVERE, "Cannot create " + type.getName(), ex);
                return null;
            }
        }
    }
}
