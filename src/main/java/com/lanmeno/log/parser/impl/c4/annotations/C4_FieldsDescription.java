package com.lanmeno.log.parser.impl.c4.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class's annotation naming the tabular list of its fields' names and descriptions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C4_FieldsDescription {
    /**
     * Location of the tabular field list; when omitted the value is an empty string.
     */
    String file() default "";
}
