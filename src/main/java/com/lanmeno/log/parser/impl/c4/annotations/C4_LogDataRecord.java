package com.lanmeno.log.parser.impl.c4.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The prefixes of the header lines and of the data lines of a C4 record.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C4_LogDataRecord {
    String header_marker();

    String data_marker();
}
