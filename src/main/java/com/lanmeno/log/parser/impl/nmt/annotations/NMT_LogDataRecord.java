package com.lanmeno.log.parser.impl.nmt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class's annotation describing a data record's name and position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NMT_LogDataRecord {
    /**
     * Optional name of the data record.
     */
    String  name() default "";

    /**
     * Position at which this data record should be placed. Lower numbers first.
     */
    int position() default Integer.MAX_VALUE;
}
