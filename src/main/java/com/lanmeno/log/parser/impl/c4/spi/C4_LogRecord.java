/*
 * Base of the C4 log records. It decides which reflected fields a record shows, in what order, and
 * under what names, descriptions and notes. It lists the public instance fields of each concrete
 * class once and caches them. It takes names and text from the descriptions file that the class's
 * C4_FieldsDescription names, and falls back to the base LogRecord rules where that file has no
 * entry.
 */
package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;
import com.lanmeno.log.parser.support.FieldDescriptions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the records of C4 logs. A column field that the line did not give stays undefined; the
 * names and descriptions of the fields come from the file the class's C4_FieldsDescription names.
 */
public abstract class C4_LogRecord extends LogRecord {

    /**
     * Per-class cache for getAllFields; computeIfAbsent on a ConcurrentHashMap builds each class's
     * list once, even if several threads ask at the same time.
     */
    private static final Map<Class<?>, List<Field>> ALL_FIELDS = new ConcurrentHashMap<>();

    @Override
    protected boolean isPrimaryField(Field field) {
        // A field with C4_GCLogRecordField is always primary; any other field is judged by the
        // base rule.
        return field.getAnnotation(C4_GCLogRecordField.class) != null || super.isPrimaryField(field);
    }

    /**
     * The public instance fields of the class and of the records it extends, those of the
     * superclasses first.
     */
    @Override
    public List<Field> getAllFields() {
        return ALL_FIELDS.computeIfAbsent(getClass(), klass -> {
            final List<Field> result = new ArrayList<>();
            // Walks up from the concrete class and stops before C4_LogRecord, so fields of
            // C4_LogRecord and LogRecord are never listed.
            for (Class<?> k = klass; k != C4_LogRecord.class; k = k.getSuperclass()) {
                final List<Field> declared = new ArrayList<>();
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                        declared.add(f);
                    }
                }
                // Putting each level's fields at the front puts superclass fields first; for B
                // extends A extends C4_LogRecord the list is A's fields, then B's.
                result.addAll(0, declared);
            }
            // Unmodifiable because the same cached list is handed to every instance of the class.
            return Collections.unmodifiableList(result);
        });
    }

    @Override
    protected String getFieldName(Field field) {
        // A null from the descriptions file means no entry, and the base name is used instead.
        final String name = getDescriptions().getName(field);
        return name == null ? super.getFieldName(field) : name;
    }

    @Override
    protected String getFieldShortDescription(Field field) {
        final String description = getDescriptions().getShortDescription(field);
        return description == null ? super.getFieldShortDescription(field) : description;
    }

    @Override
    protected List<String> getFieldNotes(Field field) {
        // Unlike names and descriptions, notes have no fallback to the base class.
        return getDescriptions().getNotes(field);
    }

    @Override
    protected Set<Field> getDerivedFromFields(Field field) {
        // Only fields with LogRecordCalculatedField have sources; any other field derives from
        // nothing.
        final LogRecordCalculatedField calculated = field.getAnnotation(LogRecordCalculatedField.class);
        if (calculated == null) {
            return Collections.emptySet();
        }
        final Set<Field> result = new LinkedHashSet<>();
        // Deps naming no field of this class are skipped; the LinkedHashSet keeps their order and
        // drops duplicates.
        for (String dep : calculated.deps()) {
            final Field f = getField(getClass(), dep);
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }

    private FieldDescriptions getDescriptions() {
        final C4_FieldsDescription description = getClass().getAnnotation(C4_FieldsDescription.class);
        // A class without C4_FieldsDescription still gets a lookup, under an empty file name.
        return FieldDescriptions.get(description == null ? "" : description.file());
    }
}
