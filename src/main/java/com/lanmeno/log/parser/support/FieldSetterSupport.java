/*
 * Converts text into values and stores them in object fields by reflection, picking a converter by
 * the field's declared type. A static map, filled once at class load, holds converters for
 * primitives, their wrappers, String, types supplied by service providers found through the
 * NetBeans Lookup, and a generic entry for LogFieldType subclasses. Enum converters are built on
 * demand. Each converter parses the text, writes the field only when parsing yields a non-null
 * value, and reports whether it wrote.
 */
package com.lanmeno.log.parser.support;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.LogFieldTypes;
import com.lanmeno.log.parser.utils.TextUtils;
import com.lanmeno.log.parser.utils.spi.FieldSetterImplementation;
import com.lanmeno.log.utils.ThrowingConsumer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openide.util.Lookup;

public final class FieldSetterSupport {

    /**
     * Returns true when the field was written and false when the text did not parse; units reach
     * LogFieldType parsing and are ignored by the other built-in setters.
     */
    public static interface FieldSetter {
        boolean setField(Object inst, Field field, CharSequence text, LogUnits units) throws IllegalArgumentException;
    }

    private static final Map<Class<?>, FieldSetter> setters = initSetters();

    private FieldSetterSupport() {
    }

    /**
     * Looks up the exact type first; otherwise LogFieldType subtypes reuse the shared generic
     * entry and enums get a new EnumSetter, and that result is cached. For any other type the
     * function yields null, which computeIfAbsent does not store, so the caller receives null.
     */
    public static FieldSetter getSetterFor(Class<?> type) {
        return setters.computeIfAbsent(type, t ->
            LogFieldTypes.LogFieldType.class.isAssignableFrom(type)
            ? setters.get(LogFieldTypes.LogFieldType.class)
            : type.isEnum()
            ? EnumSetter.get((Class)type)
            : null);
    }

    public static boolean setField(Object inst, Field field, CharSequence value)
        throws IllegalArgumentException {
        // Units are passed as null here, so LogFieldType parsing through this entry point gets no
        // units.
        var setter = getSetterFor(field.getType());
        return Optional.ofNullable(setter).orElseThrow(() ->
            new IllegalArgumentException("No setter for " + field.getType().getName())
        ).setField(inst, field, value, null);
    }

    //
    // Implementation
    //

    private static <T> boolean setIfParsed(CharSequence value,
        Function<CharSequence, T> parseImpl, ThrowingConsumer<T, Exception> setImpl) {
        // A null from the parser means the text was rejected, and the field is then left
        // untouched.
        var v = parseImpl.apply(value);
        if (v != null) {
            setImpl.accept(v);
            return true;
        } else {
            return false;
        }
    }

    private static Map<Class<?>, FieldSetter> initSetters() {
        var map = new HashMap<Class<?>, FieldSetter>();

        // Implementation classes for primitives
        map.put(boolean.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseBoolean, r -> field.setBoolean(inst, r)));
        // Takes the first character only, so "yes" stores 'y'; an empty text makes charAt throw
        // IndexOutOfBoundsException.
        map.put(char.class, (inst, field, value, units) -> setIfParsed(value, t -> t.charAt(0), r -> field.setChar(inst, r)));
        // Parsed as int and then narrowed, so values outside the byte range wrap: 300 is stored as
        // 44.
        map.put(byte.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseInt, r -> field.setByte(inst, r.byteValue())));
        map.put(short.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseShort, r -> field.setShort(inst, r)));
        map.put(int.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseInt, r -> field.setInt(inst, r)));
        map.put(long.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseLong, r -> field.setLong(inst, r)));
        map.put(float.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseFloat, r -> field.setFloat(inst, r)));
        map.put(double.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseDouble, r -> field.setDouble(inst, r)));

        // Numeric and other primitive wrappers
        map.put(Boolean.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseBoolean, r -> field.set(inst, r)));
        map.put(Character.class, (inst, field, value, units) -> setIfParsed(value, t -> t.charAt(0), r -> field.set(inst, r)));
        map.put(Byte.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseInt, r -> field.set(inst, r.byteValue())));
        map.put(Short.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseShort, r -> field.set(inst, r)));
        map.put(Integer.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseInt, r -> field.set(inst, r)));
        map.put(Long.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseLong, r -> field.set(inst, r)));
        map.put(Float.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseFloat, r -> field.set(inst, r)));
        map.put(Double.class, (inst, field, value, units) -> setIfParsed(value, TextUtils::parseDouble, r -> field.set(inst, r)));
        map.put(String.class, (inst, field, value, units) -> setIfParsed(value, CharSequence::toString, r -> field.set(inst, r)));

        // Other classes - service providers
        Lookup.getDefault().lookupAll(FieldSetterImplementation.class).forEach(i -> {
            map.put(i.getType(), i.getSetter());
        });

        //
        // Generic support for parseable fields
        //

        map.put(LogFieldTypes.LogFieldType.class, (i, f, v, units) ->
            setIfParsed(v, t -> LogFieldTypes.LogFieldType.parse(t.toString(), f.getType(), units), r -> f.set(i, r))
        );

        return map;
    }

    private static class EnumSetter<T extends Enum<T>> implements FieldSetter {
        private final Class<T> type;
        private EnumSetter(Class<T> type) {
            this.type = type;
        }
        public static <T extends Enum<T>> FieldSetter get(Class<T> type) {
            return new EnumSetter<T>(type);
        }
        @Override
        public boolean setField(Object inst, Field field, CharSequence text, LogUnits units)
            throws IllegalArgumentException {
            // Upper-cases with the US locale so lowercase text such as "debug" matches the
            // constant DEBUG; an unknown name makes Enum.valueOf throw IllegalArgumentException,
            // so this setter never returns false.
            try {
                field.set(inst, Enum.valueOf(type, text.toString().toUpperCase(Locale.US)));
                return true;
            } catch (IllegalAccessException ex) {
                throw new IllegalArgumentException("Unable to parse " + type.getSimpleName());
            }
        }
    }

}
