package com.lanmeno.log.gui.tables.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing {@link TableDescription tables} belonging to certain model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(TablesDescriptions.class)
public @interface TablesDescription {

    /**
     * The model name for which the tables are
     */
    String model();

    /**
     * The category under which entities will appear in GUI.
     */
    String category();

    /**
     * The descriptions of the tables.
     */
    TableDescription[] tables();

    /**
     * Defaults to 0 when not given, so every description that sets no position shares the same
     * value.
     */
    int position() default 0;
}
