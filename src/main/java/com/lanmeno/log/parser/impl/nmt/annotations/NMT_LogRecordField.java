package com.lanmeno.log.parser.impl.nmt.annotations;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.spi.annotations.LogRecordField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for annotating fields with meta information describing where and how
 * search for it in the log line.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@LogRecordField
public @interface NMT_LogRecordField {
    /**
     * Name of the field.
     */
    String name();

    /**
     * Optional units value.
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;

}
