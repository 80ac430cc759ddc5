package com.lanmeno.log.parser.impl.nmt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class's annotation describing where should look for tabular list of fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NMT_FieldsDescription {
    /**
     * Location of the tabular field list; when omitted the value is an empty string.
     */
    String file() default "";
}
