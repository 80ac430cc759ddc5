package com.lanmeno.log.parser.impl.c4.annotations;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.spi.annotations.LogRecordField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a C4 record, read from the column of the record's header that has this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@LogRecordField
public @interface C4_GCLogRecordField {
    /**
     * The column name, or "group title#column name" for records with two header lines.
     */
    String header();

    /**
     * Units of the value as written in the log.
     */
    LogUnits defaultUnits() default LogUnits.UNSPECIFIED;

    /**
     * Name of another field of the record that also takes the value of this column; lets an old
     * column fill the field of its newer name.
     */
    String alias() default "";
}
