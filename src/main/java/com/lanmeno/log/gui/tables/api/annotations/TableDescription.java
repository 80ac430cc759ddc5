package com.lanmeno.log.gui.tables.api.annotations;

import com.lanmeno.log.model.api.LogRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing one table: the records it lists, and where it stands among the tables of
 * a {@link TablesDescription}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TableDescription {

    /**
     * The title of the table; tables of one title are one table.
     */
    String title();

    /**
     * The class of the records the table lists.
     */
    Class<? extends LogRecord> source();

    /**
     * Position of the table. Lower numbers first.
     */
    int position() default 0;

    /**
     * Name of a public no-argument boolean method of the source class that keeps a record in the
     * table; empty for all records.
     */
    String filter() default "";
}
