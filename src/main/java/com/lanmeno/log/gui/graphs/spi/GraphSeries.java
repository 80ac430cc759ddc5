package com.lanmeno.log.gui.graphs.spi;

import com.lanmeno.log.model.api.LogRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One series of a graph: the values of one field of the records of one class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphSeries {

    /**
     * The record class the values come from.
     */
    Class<? extends LogRecord> source();

    /**
     * The name of the public field of the source plotted.
     */
    String field();

    /**
     * The series name shown in the legend; {dv} is replaced by the value of the distinct_field.
     */
    String label();

    /**
     * "#RRGGBB"; empty means the color comes from the colors_provider.
     */
    String color() default "";

    /**
     * The name of a public boolean method of the source with no parameters; only the records for
     * which it returns true are plotted. Empty means no filter.
     */
    String filter() default "";

    /**
     * With filter_value, keeps only the records whose field of this name contains that text.
     */
    String filter_field() default "";

    String filter_value() default "";

    /**
     * When given, the records are split by the value of the field of this name, one series per
     * value, in the order the values first appear.
     */
    String distinct_field() default "";

    /**
     * "hidden" makes the series start hidden.
     */
    String default_state() default "";

    /**
     * Gives the color of a series that sets none; one instance serves all the series of a graph.
     */
    Class<? extends ColorsProvider> colors_provider() default ColorsProvider.Default.class;
}
