package com.lanmeno.log.model.api;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/**
 * What is known of one field of a log record, for tooltips, tables and notes.
 */
public interface FieldDescription {

    String shortDescription();

    List<String> notes();

    String name();

    LogUnits units();

    Set<Field> derivedFromFields();

    String fieldSpec();
}
