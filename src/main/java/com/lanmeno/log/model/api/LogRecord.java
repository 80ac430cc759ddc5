package com.lanmeno.log.model.api;

import com.lanmeno.log.parser.api.LogFieldTypes;
import com.lanmeno.log.parser.spi.annotations.LogLineField;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;
import com.lanmeno.log.parser.spi.annotations.LogRecordField;
import com.lanmeno.log.parser.support.FieldSetterSupport;
import com.lanmeno.log.parser.support.LogDataFieldsAccessor;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.OperationNotSupportedException;

// XXX: it's not a resposibility of a model class to produce UI textual representation.
public abstract class LogRecord {

    /**
     * per record class data
     */
    private static final Map<Class<? extends LogRecord>, DataClassData> dataMap = new HashMap<>();

    /**
     * Per-class cache for getAllFields, filled lazily on first call.
     */
    private static final Map<Class<? extends LogRecord>, List<Field>> fields = new HashMap<>();

    private RelativeTimestamp logRelativeTimestamp;
    private int logLineNumber;

    // set of flags indicating whether the field at a particular index is defined
    private long bitmap1;
    /**
     * bitmap1 holds the bits for field indices 0..63; later indices are stored negated and kept in
     * bitmap2 (see FieldInfo).
     */
    private long bitmap2 = 0;

    private final static ConcurrentHashMap<Field, LogUnits> unitsCache;

    static {
        init(null);
        // The accessor instance is set as a side effect of initializing LogRecord.
        LogDataFieldsAccessor.setInstance(new FieldsAccessor());
        unitsCache = new ConcurrentHashMap<>();
    }

    public LogRecord() {
        bitmap1 = 0L;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName()).append(":");

        for (Field field : getClass().getFields()) {
            try {
                sb.append(" ").append(field.getName()).append(": ");
                sb.append(isFieldDefined(field) ? field.get(this) : "-");
                sb.append(",");
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Drops the trailing comma, e.g. "Gc: a: 1, b: -," becomes "Gc: a: 1, b: -"; with no
        // public fields it drops the colon, leaving just the class name.
        return sb.substring(0, sb.length() - 1);
    }

    // subclasses may override
    public List<Field> getAllFields() {
        // getDeclaredFields lists only public instance fields declared by the concrete class, not
        // inherited ones; init uses getFields, which includes inherited ones.
        return fields.computeIfAbsent(this.getClass(), LogRecord::getFieldsImpl);
    }

    /**
     * @param field a field of this LogRecord object
     * @return a short description for a filed (not more than 160 characters), or
     * the name of the field, if the description is not available
     */
    protected String getFieldShortDescription(Field field) {
        return getFieldName(field);
    }

    /**
     * @param field a field of this LogRecord object
     * @return a list of notes (to be displayed in a separate dialog), or an
     * empty list
     */
    protected List<String> getFieldNotes(Field field) {
        return Collections.emptyList();
    }

    /**
     * @param field a field of this LogRecord object
     * @return a readable name of a fields, or the name of the field if the
     * readable name is not available
     */
    protected String getFieldName(final Field field) {
        return field.getName();
    }

    /**
     * @param field a field of this LogRecord object
     * @return the spec of the field, or null if not defined.
     */
    protected String getFieldSpec(final Field field) {
        return null;
    }

    protected Set<Field> getDerivedFromFields(final Field field) {
        return Collections.emptySet();
    }

    /**
     * Static and cached per Field: the first annotation with a defaultUnits() member returning
     * LogUnits decides, others are skipped, and UNSPECIFIED is cached when none match. Record
     * overrides cannot change it.
     */
    public static LogUnits getFieldUnits(final Field field) {
        return unitsCache.computeIfAbsent(field, id -> {
            final Annotation[] annotations = field.getAnnotations();

            for (Annotation annotation : annotations) {
                try {
                    final Method method = annotation.annotationType().getMethod("defaultUnits");

                    Object units = method.invoke(annotation);
                    if (units instanceof LogUnits) {
                        return (LogUnits) units;
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    continue;
                }
            }

            return LogUnits.UNSPECIFIED;
        });
    }

    /**
     * The returned view calls the overridable getters on every access, so subclass overrides apply
     * and nothing is cached.
     */
    public final FieldDescription getFieldDescription(final Field field) {
        return new FieldDescription() {
            @Override
            public String shortDescription() {
                return getFieldShortDescription(field);
            }

            @Override
            public List<String> notes() {
                return getFieldNotes(field);
            }

            @Override
            public String name() {
                return getFieldName(field);
            }

            @Override
            public LogUnits units() {
                return getFieldUnits(field);
            }

            @Override
            public Set<Field> derivedFromFields() {
                return getDerivedFromFields(field);
            }

            @Override
            public String fieldSpec() {
                return getFieldSpec(field);
            }            
        };
    }

    private static List<Field> getFieldsImpl(Class<? extends LogRecord> klass) {
        return Arrays.stream(klass.getDeclaredFields())
                .filter(f -> Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
                .collect(Collectors.toList());
    }

    /**
     * Indexes each field annotated with LogRecordField directly or through one level of
     * meta-annotation. Indices follow getFields() order, which the JVM does not guarantee to be
     * stable, so they mean something only within one run. A null class yields null.
     */
    private static DataClassData init(final Class<? extends LogRecord> klass) {
        if (klass == null) {
            return null;
        }

        final DataClassData classData = new DataClassData();
        int idx = 0;
        for (Field field : klass.getFields()) {
            boolean has_annotation = field.getAnnotation(LogRecordField.class) != null;
            if (!has_annotation) {
                has_annotation = Arrays.stream(field.getAnnotations())
                        .map(Annotation::annotationType)
                        .map(t -> t.getAnnotation(LogRecordField.class))
                        .anyMatch(Objects::nonNull);
            }

            if (has_annotation) {
                classData.put(field, new FieldInfo(klass, field, idx++));
            }
        }

        return classData;
    }

    /**
     * Lazily registers a class; isFieldDefined, isFieldDependsOn and resolveDefinedFields read
     * dataMap directly and expect setFieldValue or setFieldValueFromString to have done this
     * first.
     */
    private static DataClassData getDataClassData(final Class<? extends LogRecord> klass) {
        return dataMap.computeIfAbsent(klass, LogRecord::init);
    }

    /**
     * Returns null, after logging, when the class has no public field of that name.
     */
    protected static Field getField(final Class<? extends LogRecord> klass, final String name) {
        try {
            return klass.getField(name);
        } catch (NoSuchFieldException | SecurityException ex) {
            Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public final int getLogLineNumber() {
        return logLineNumber;
    }

    /**
     * Time phases corresponding to the event. They are specific to the event
     * type. Can be null or an empty list. The end of the last phase is expected
     * to be the same as the end of the event itself.
     *
     * @return set of last GC cycle phases, or null if not available.
     */
    protected PhaseInfoList getEventPhasesImpl() {
        // Shared instance; getEventPhases copies it, so callers never receive this object itself.
        return UnmodifiablePhaseInfoList.EMPTY;
    }

    /**
     * Returns event phases with absolute timestamps, relative to the start of
     * the log. Most convenient for displaying the phases.
     *
     * @return see {@link #getEventPhasesImpl()
     * }
     */
    public final PhaseInfoList getEventPhases() {
        // The copy reads the description of the list it wraps; a null from getEventPhasesImpl
        // gives an empty list.
        final PhaseInfoList phases = getEventPhasesImpl();
        return new UnmodifiablePhaseInfoList(phases == null ? UnmodifiablePhaseInfoList.EMPTY : phases);
    }

    public final RelativeTimestamp getLogRelativeTimestamp() {
        return TimeAdjustmentSupport.adjust(logRelativeTimestamp);
    }

    public final double getLogRelativeTimestamp(final TimeUnit timeUnit) {
        return getLogRelativeTimestamp().getInUnits(timeUnit);
    }

    /**
     * Return information about the event itself, but relative to the beginning
     * of the log. Supposed to be used with {@link #getEventPhases()
     * } (all times are relative to the beginning of the log) , not
     * {@link #getEventPhases()
     * } (all times are relative to the beginning of the event)
     *
     * @return relative timeframe of the record itself
     */
    public final RelativeTimestamp getEventRelativeTimestamp() {
        return Optional.ofNullable(getEventRawRelativeTimestamp())
                .map(TimeAdjustmentSupport::adjust)
                .orElse(null);
    }

    public final double getEventRelativeTimestamp(final TimeUnit timeUnit) {
        // Unlike the no-argument form, which returns null when there is no event timestamp, this
        // throws NullPointerException in that case.
        return getEventRelativeTimestamp().getInUnits(timeUnit);
    }

    /**
     * Return information about the event itself, but RAW relative to the
     * beginning of the log. Supposed to be used with
     * {@link #getEventPhases()
     * } (all times are relative to the beginning of the log) , not
     * {@link #getEventPhases()
     * } (all times are relative to the beginning of the event)
     *
     * @return relative timeframe of the record itself
     */
    public final RelativeTimestamp getEventRawRelativeTimestamp() {
        return getEventRelativeTimestampEx();
    }

    protected RelativeTimestamp getEventRelativeTimestampEx() {
        return logRelativeTimestamp; // For single event lines log relative timestamp and event relative timestamp are the same
    }

    // check if a particular field has a value (usually copied from the original log line)
    public final boolean isFieldDefined(Field field) {
        return dataMap.get(this.getClass()).isDefined(this, field);
    }

    /**
     * Checks direct dependencies only, as listed in LogRecordCalculatedField.deps(); a transitive
     * dependency returns false.
     */
    public final boolean isFieldDependsOn(Field field, Field dependency) {
        DataClassData classData = dataMap.get(this.getClass());
        FieldInfo fieldInfo = classData.get(field);
        if (fieldInfo != null) {
            for (Field f : fieldInfo.dependsOn) {
                if (dependency.equals(f)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static LogRecord cast(Object record) {
        return (record instanceof LogRecord) ? ((LogRecord) record) : null;
    }

    protected final void setFieldValue(final Field field, final Object value) throws IllegalArgumentException {
        try {
            // Registering class data before the write lets later isFieldDefined lookups find it.
            // The field is marked defined only after set succeeds, so a type mismatch leaves it
            // undefined; a null value still counts as defined.
            final DataClassData classData = getDataClassData(this.getClass());
            field.set(this, value);
            classData.setDefined(this, field, true);
        } catch (SecurityException | IllegalAccessException ex) {
            Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // XXX: better to make this method FINAL and force each record type to implement this in a separate way.
    // Note that it's not enough to just to override it and redirect the call to super.
    public Double getDoubleValue(final Field fld, LogUnits targetUnits) {
        // An undefined field yields null, even if the Java field holds a default such as 0.
        if (isFieldDefined(fld)) {
            Object val = getFieldValue(fld);
            if (val instanceof Number) {
                try {
                    // Numbers are converted from the field's annotated units; a failed conversion
                    // is logged and the method returns null.
                    return getFieldUnits(fld).convertTo(((Number) val).doubleValue(), targetUnits);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, String.format("Exception while converting data for record of type %s, field %s: %s", this.getClass().getName(), fld.getName(), ex));
                }
            }

            if (val instanceof LogFieldTypes.LogFieldType) {
                try {
                    return ((LogFieldTypes.LogFieldType) val).getDoubleValue(targetUnits);
                } catch (OperationNotSupportedException ex) {
                    Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return null;
    }

    public Object getFieldValue(final Field fld) {
        try {
            return fld.get(this);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public String getFieldValueAsString(final Field fld) {
        Object value = getFieldValue(fld);
        if (value instanceof Double || value instanceof Float) {
            // Example: 3.14159 prints as "3.1416" and 2.0 as "2"; the decimal separator follows
            // the default locale.
            DecimalFormat df = new DecimalFormat("#.#");
            df.setMaximumFractionDigits(4);
            return df.format(value);
        }

        return value == null ? null : value.toString();

    }

    protected boolean isPrimaryField(Field field) {
        // Transactional record is where each LogLineField is a primary field
        return field.getAnnotation(LogLineField.class) != null;
    }

    // data setters
    void setLineNumberAndRelativeLogTimestamp(LogRecord record, int logLineNumber, RelativeTimestamp logTimestamp) {
        // Works on the given record, not on this; a missing timestamp is stored as zero, so the
        // field is never null after this call.
        record.logRelativeTimestamp = (logTimestamp == null) ? RelativeTimestamp.of(0D, TimeUnit.MINUTES) : logTimestamp;
        record.logLineNumber = logLineNumber;
    }

    void setRelativeLogTimestamp(final LogRecord record, RelativeTimestamp logTimestamp) {
        record.logRelativeTimestamp = (logTimestamp == null) ? RelativeTimestamp.of(0D, TimeUnit.MINUTES) : logTimestamp;
    }

    // the fields accessor implementation
    private static final class FieldsAccessor extends LogDataFieldsAccessor {

        @Override
        public void resolveDefinedFields(final LogRecord record) {
            final Class<? extends LogRecord> klass = record.getClass();

            final DataClassData classData = LogRecord.dataMap.get(klass);
            // Only ever turns fields on: resolveField returns true for fields already defined, and
            // bits set for earlier fields are seen by later ones.
            classData.keySet().forEach(field -> classData.setDefined(record, field, resolveField(record, classData, field)));
        }

        /**
         * A calculated field counts as defined when every dependency, followed recursively, is
         * defined or resolvable; an undefined primary field stops the chain, and a non-primary
         * field with no dependencies resolves to true. There is no visited set, so deps must not
         * form a cycle.
         */
        private boolean resolveField(LogRecord record, DataClassData classData, Field field) {
            if (record.isFieldDefined(field)) {
                return true;
            }

            if (record.isPrimaryField(field)) {
                return false;
            }

            // now we know that we need to test recursively all dependencies
            FieldInfo info = classData.get(field);
            for (Field dep : info.dependsOn) {
                if (!resolveField(record, classData, dep)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void setFieldValue(LogRecord record, final Field field, final Object value) throws IllegalArgumentException {
            record.setFieldValue(field, value);
        }

        @Override
        public void setFieldValueFromString(final LogRecord record, final Field field, CharSequence value) throws IllegalArgumentException {
            try {
                final DataClassData classData = LogRecord.getDataClassData(record.getClass());
                final FieldInfo info = classData.get(field);
                // Marked defined only when the setter reports success; the LogLineField units are
                // passed in for the conversion.
                if (info.setter.setField(record, field, value, info.defaultUnits)) {
                    classData.setDefined(record, field, true);
                }
            } catch (SecurityException ex) {
                throw new InternalError("Should not happen");
            }
        }
    }

    /**
     * Field info for one record class, keyed by Field, plus the bit operations on a record's two
     * bitmaps.
     */
    private static class DataClassData extends HashMap<Field, FieldInfo> {

        public void setDefined(LogRecord record, Field field, boolean defined) {
            int idx = get(field).idx;
            if (defined) {
                if (idx >= 0) {
                    record.bitmap1 |= (1L << idx);
                } else {
                    record.bitmap2 |= (1L << (-idx));
                }
            } else {
                if (idx >= 0) {
                    record.bitmap1 &= ~(1L << idx);
                } else {
                    record.bitmap2 &= ~(1L << (-idx));
                }
            }
        }

        private Boolean isDefined(LogRecord record, Field field) {
            int idx = get(field).idx;
            if (idx >= 0) {
                return (record.bitmap1 & (1L << idx)) != 0;
            } else {
                return (record.bitmap2 & (1L << (-idx))) != 0;
            }
        }
    }

    private static class FieldInfo {

        private final FieldSetterSupport.FieldSetter setter;
        private final int idx;
        private final LogUnits defaultUnits;
        private final Field[] dependsOn;

        private FieldInfo(Class<? extends LogRecord> klass, Field field, int idx) {

            // indexes above 63 are stored as negative values and tracked in the second bitmap
            this.idx = (idx <= 63) ? idx : 63 - idx;

            final Class<?> fieldType = field.getType();
            // Every field type needs a registered setter; otherwise InternalError is thrown while
            // the class data is built, on the first set of any field of that record class.
            setter = FieldSetterSupport.getSetterFor(fieldType);

            if (setter == null) {
                throw new InternalError("Unhandled type " + fieldType + " of a field " + field.getName());
            }

            LogRecordCalculatedField logRecordCalculatedFieldAnnotation = field.getAnnotation(LogRecordCalculatedField.class);
            if (logRecordCalculatedFieldAnnotation == null) {
                dependsOn = new Field[0];
            } else {
                final String[] dependsOnFields = logRecordCalculatedFieldAnnotation.deps();
                dependsOn = new Field[dependsOnFields.length];

                int i = 0;
                for (String dep : dependsOnFields) {
                    try {
                        // The index is incremented before the lookup, so a dependency name that
                        // doesn't resolve leaves a null slot in dependsOn.
                        dependsOn[i++] = klass.getField(dep);
                    } catch (NoSuchFieldException | SecurityException ex) {
                        Logger.getLogger(LogRecord.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            LogLineField logLineFieldAnnotation = field.getAnnotation(LogLineField.class);
            // Only LogLineField supplies the units passed to the string setter; getFieldUnits may
            // also find units on other annotations.
            defaultUnits = (logLineFieldAnnotation == null) ? LogUnits.UNSPECIFIED : logLineFieldAnnotation.defaultUnits();
        }
    }

    public static final class PhaseInfo {

        public final RelativeTimestamp start;
        public final RelativeTimestamp end;
        public final String name;

        public PhaseInfo(RelativeTimestamp start, RelativeTimestamp end, String name) {
            this.start = start;
            this.end = end;
            this.name = name;
        }
    }

    /**
     * List of times corresponding to various phases of a GC cycle ({@link #getEventPhases()}).
     */
    public static class PhaseInfoList extends ArrayList<PhaseInfo> {

        private final TimeUnit timeUnits;
        private final String description;

        public PhaseInfoList(String description, TimeUnit timeUnits) {
            this.description = description;
            this.timeUnits = timeUnits;
        }

        public TimeUnit getTimeUnits() {
            return timeUnits;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Snapshot copy; a later modification is detected through modCount and makes the next get(int)
     * throw IllegalStateException.
     */
    private static final class UnmodifiablePhaseInfoList extends PhaseInfoList {

        private static final UnmodifiablePhaseInfoList EMPTY = new UnmodifiablePhaseInfoList();

        private final int modCountAtCreation;

        private UnmodifiablePhaseInfoList() {
            super("", TimeUnit.MILLISECONDS);
            this.modCountAtCreation = modCount;
        }

        private UnmodifiablePhaseInfoList(PhaseInfoList list) {
            super(list.description, list.timeUnits);
            // modCount is read after addAll, so filling the copy does not count as a modification.
            addAll(list);
            this.modCountAtCreation = modCount;
        }

        @Override
        public PhaseInfo get(int index) {
            if (modCountAtCreation != modCount) {
                throw new IllegalStateException("PhaseInfoList cannot be modified");
            }
            return super.get(index);
        }

    }
}
