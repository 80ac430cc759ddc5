package com.lanmeno.loganalyzer.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A command line option that takes a value, set into the annotated field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgsParam {
    /**
     * The option's names, e.g. "-m" and "--process-matched-sequences".
     */
    String[] keys();

    /**
     * The name of the value in the usage text.
     */
    String param();

    String help();

    boolean isOptional() default false;
}
