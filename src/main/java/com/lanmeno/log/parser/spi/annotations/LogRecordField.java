package com.lanmeno.log.parser.spi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks annotations that describe log record fields.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LogRecordField {
}
