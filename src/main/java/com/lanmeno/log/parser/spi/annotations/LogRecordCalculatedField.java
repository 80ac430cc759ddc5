package com.lanmeno.log.parser.spi.annotations;

import com.lanmeno.log.model.api.LogUnits;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Useful for declaring fully calculated time series with any number of dependencies.
 */
@Retention(RetentionPolicy.RUNTIME)
@LogRecordField
public @interface LogRecordCalculatedField {
    /**
     * Default units
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;

    /**
     * List of keys which are dependencies of this field.
     */
    String[] deps() default {};
}
