package com.lanmeno.log.gui.graphs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing {@link GraphDescription graphs} belonging to certain model. It is put on a
 * GraphsDefinitionProvider subclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphsDescription {

    /**
     * The model name for which the graphs are
     */
    String model();

    /**
     * The category under which the graphs will appear in GUI.
     */
    String category();

    /**
     * The descriptions of the graphs.
     */
    GraphDescription[] graphs();

    /**
     * Orders the categories: a lower position comes first.
     */
    int position() default 0;
}
