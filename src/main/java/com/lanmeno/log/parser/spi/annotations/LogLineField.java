package com.lanmeno.log.parser.spi.annotations;

import com.lanmeno.log.model.api.LogUnits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field whose value is read from the log line itself; such a field is primary.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@LogRecordField
public @interface LogLineField {
    /**
     * Units of the value as written in the log.
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;
}
