package com.lanmeno.loganalyzer.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A command line option without a value; the annotated boolean field is set when it is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgsSwitch {
    String[] keys();

    String help();
}
