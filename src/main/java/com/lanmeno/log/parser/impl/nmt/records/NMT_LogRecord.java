package com.lanmeno.log.parser.impl.nmt.records;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_FieldsDescription;
import com.lanmeno.log.parser.impl.nmt.annotations.NMT_LogRecordField;
import com.lanmeno.log.parser.support.FieldDescriptions;
import com.lanmeno.log.parser.support.LogDataFieldsAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A record of an NMT log. Its fields are those annotated with NMT_LogRecordField: the first ones
 * are filled from the tokens of a line, the others are updated by name from the lines that follow
 * it. The readable names and descriptions of the fields come from the file NMT_FieldsDescription
 * names.
 */
public abstract class NMT_LogRecord extends LogRecord {

    private static final Map<Class<?>, List<Field>> RECORD_FIELDS = new ConcurrentHashMap<>();

    /**
     * The values each updated field was given, in their order.
     */
    private final Map<Field, List<Object>> updates = new HashMap<>();

    /**
     * @return the fields annotated with NMT_LogRecordField, in their order in the class
     */
    public static List<Field> getRecordFields(Class<? extends NMT_LogRecord> klass) {
        return RECORD_FIELDS.computeIfAbsent(klass, k -> Arrays.stream(k.getFields())
                .filter(f -> f.getAnnotation(NMT_LogRecordField.class) != null)
                .collect(Collectors.toList()));
    }

    /**
     * Adds a value to the field of the given name, such as a stack frame or the record of a part
     * of this one. The field shows all the values it was given, one a line; a record among them
     * shows what it is given later too.
     *
     * @param name the name in the field's NMT_LogRecordField annotation
     * @throws IllegalArgumentException if the record has no field of that name
     */
    public void updateField(String name, Object value) {
        final Field field = getRecordFields(getClass()).stream()
                .filter(f -> f.getAnnotation(NMT_LogRecordField.class).name().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No field " + name + " in " + getClass().getSimpleName()));
        updates.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
        LogDataFieldsAccessor.getInstance().setFieldValue(this, field, getFieldValue(field));
    }

    @Override
    public Object getFieldValue(Field fld) {
        final List<Object> values = updates.get(fld);
        return values == null ? super.getFieldValue(fld) : values.stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }

    /**
     * The values the record has, sizes with their units, as the log prints them; e.g. a committed
     * region shows as "0x00000000f8000000 - 0x00000000ffe00000 129024KB" and its stack frames.
     */
    @Override
    public String toString() {
        return getRecordFields(getClass()).stream()
                .filter(this::isFieldDefined)
                .map(f -> getFieldValueAsString(f) + getFieldUnits(f).getAbbreviation())
                .collect(Collectors.joining(" "));
    }

    @Override
    protected String getFieldName(Field field) {
        return Optional.ofNullable(getFieldDescriptions().getName(field)).orElseGet(() -> super.getFieldName(field));
    }

    @Override
    protected String getFieldShortDescription(Field field) {
        return Optional.ofNullable(getFieldDescriptions().getShortDescription(field)).orElseGet(() -> super.getFieldShortDescription(field));
    }

    @Override
    protected List<String> getFieldNotes(Field field) {
        return getFieldDescriptions().getNotes(field);
    }

    private FieldDescriptions getFieldDescriptions() {
        final NMT_FieldsDescription description = getClass().getAnnotation(NMT_FieldsDescription.class);
        return FieldDescriptions.get(description == null ? "" : description.file());
    }
}
