/*
 * Turns a JSON description of custom log records into compiled Java record and parser classes, and
 * registers those parsers for a model. A JSON document, read from a string or a URI, is stored per
 * model id. Its records array is walked in order, and for each record Java source is generated,
 * compiled by the shared CustomParsersCompiler, and the nested Parser class is instantiated. The
 * static fields and filters maps carry each record's JSON entries forward to later records that
 * extend it, and both are cleared at the start of each records array. When no compiler can be
 * created, every call yields no parsers and getClass returns null.
 */
package com.lanmeno.log.parser.impl.c4.custom;

import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.C4_LogLineParserProvider;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.impl.support.CustomParsersCompiler;
import com.lanmeno.log.parser.utils.TextUtils;
import com.lanmeno.log.utils.CommonUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mjson.Json;

public final class C4_CustomLineParsersSupport {

    /**
     * Generated classes live in a package named after this one with the suffix _json, and both
     * getClass and generateAndLoadParser prepend it to class names.
     */
    final static String CUSTOM_PACKAGE = C4_CustomLineParsersSupport.class.getPackage().getName() + "_json";

    /**
     * Keyed by record class name, this holds the raw field entries of each record already seen in
     * the current records array, so that a later record can inherit them.
     */
    private final static Map<String, List<Json>> fields = new HashMap<>();
    private final static Map<String, List<Json>> filters = new HashMap<>();
    private static CustomParsersCompiler compiler;
    private static Map<String, Json> customJsons = new HashMap<>();
    /**
     * The parsers built for each model id are kept here so that getParsers can hand them out
     * again.
     */
    private final static Map<String, Collection<? extends C4_LogLineParser>> parsers = new HashMap<>();

    static {
        init();
    }

    private C4_CustomLineParsersSupport() {
    }

    private static void init() {
        // A null compiler disables every later compile path instead of failing class
        // initialisation.
        if ((compiler = CustomParsersCompiler.create()) == null) {
            return;
        }
        compiler.reset();
    }

    private static void registerParsersFromJson(String modelID, Json json) {
        if (json == null) {
            return;
        }

        // The JSON is stored before its records are parsed, so getCustomJson returns it even if no
        // parser compiles. A missing records key still stores and registers an empty parser list
        // for the model.
        customJsons.put(modelID, json);
        final Json newRecords = json.asJsonMap().get("records");

        parsers.put(modelID, createParsers(newRecords));
        C4_LogLineParserProvider.registerParsers(parsers.get(modelID), null);

    }

    public static void createAndRegisterParsersFromString(String modelID, String jsonString) {
        final Json json = Json.read(jsonString);
        registerParsersFromJson(modelID, json);
    }

    public static void createAndRegisterParsersFromJson(String modelID, URI jsonUri) throws IOException {
        final Json json = CommonUtils.readJSON(jsonUri);
        registerParsersFromJson(modelID, json);
    }

    /**
     * Reads the custom JSON that extends C4 logs, if there is one, and registers its parsers.
     */
    public static void setDefaultCustomJsonUri(URI jsonUri) throws IOException {
        if (jsonUri != null) {
            createAndRegisterParsersFromJson(LogModelType.C4.getModelId(), jsonUri);
        }
    }

    /**
     * The parsers created from the custom JSON of the model, for registering them again once the
     * registry is reset for a new log.
     */
    public static Collection<? extends C4_LogLineParser> getParsers(String modelID) {
        return parsers.getOrDefault(modelID, Collections.emptyList());
    }

    public static Json getCustomJson(String modelID) {
        // This hands out dup() of the stored JSON rather than the stored instance itself, and
        // gives null for an unknown id.
        return customJsons.containsKey(modelID) ? customJsons.get(modelID).dup() : null;

    }

    public static <T> Class<? extends T> getClass(String className) throws ClassNotFoundException {
        // Names are resolved inside the generated package, so the argument is the record name as
        // produced by getRecordClassNames.
        return compiler == null ? null : compiler.loadClass(CUSTOM_PACKAGE + "." + className);
    }

    private static Collection<? extends C4_LogLineParser> createParsers(final Json records) {
        if (records == null || !records.isArray()) {
            return Collections.emptyList();
        }
        if (compiler == null) {
            return Collections.emptyList();
        }

        // Clearing here limits inheritance to records that appear earlier in the same array, so a
        // parent defined in another call or for another model is not found.
        fields.clear();
        filters.clear();

        // Records that fail to generate or compile come back null and are dropped, so the result
        // can be shorter than the array.
        return records
                .asJsonList()
                .stream()
                .map(C4_CustomLineParsersSupport::generateAndLoadParser)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    /**
     * Builds one source unit: a final record class annotated with a header marker (the marker plus
     * H) and a data marker, then its fields and boolean filter methods, and finally a nested
     * static Parser bound to the record class. The class value can list parents after colons, as
     * in B:A. Their fields and filters are copied in as declarations, not inherited in Java.
     */
    private static C4_LogLineParser generateAndLoadParser(final Json recordNode) {
        final StringBuilder sb = new StringBuilder();
        final Map<String, Object> recordMap = recordNode.asMap();
        final String[] recordClassNames = getRecordClassNames(recordMap);
        final String recordClassName = recordClassNames[0].trim();

        final Json fieldsNode = recordNode.asJsonMap().get("fields");
        // The record's own entries are stored before the loop below, so index 0 always finds
        // itself.
        fields.put(recordClassName, fieldsNode == null ? Collections.emptyList() : fieldsNode.asJsonList());

        final Json filtersNode = recordNode.asJsonMap().get("filters");
        filters.put(recordClassName, filtersNode == null ? Collections.emptyList() : filtersNode.asJsonList());

        final String marker = (String) recordNode.asMap().get("marker");

        sb.append("package ").append(CUSTOM_PACKAGE).append(";");
        Stream.of(LogUnits.class,
                C4_SingleHeaderDataParser.class,
                C4_GCLogRecordField.class,
                C4_LogDataRecord.class,
                C4_LogRecord.class)
                .forEach(clazz -> sb.append("import ").append(clazz.getCanonicalName()).append(";"));

        sb
                .append("@").append(C4_LogDataRecord.class.getSimpleName()).append("(header_marker = \"").append(marker).append("H\", ")
                .append("data_marker = \"").append(marker).append("\")")
                .append("public final class ").append(recordClassName)
                .append(" extends ").append(C4_LogRecord.class.getSimpleName()).append(" {");

        final StringBuilder declaration = new StringBuilder();
        final Map<String, String> fields_map = new HashMap<>();
        final Map<String, String> filters_map = new HashMap<>();
        final List<String> fields_ordered = new ArrayList<>();
        final List<String> filters_ordered = new ArrayList<>();

        // Walks from the last name back to the record itself, so a child's entry replaces a
        // parent's declaration of the same name while keeping the parent's position. For class
        // B:A, with A having fields x and y and B having fields y and z, the order is x, y, z, and
        // y is declared as B writes it.
        for (int i = recordClassNames.length - 1; i >= 0; i--) {
            String className = recordClassNames[i].trim();
            // A parent that was not seen earlier in this array makes the whole record fail.
            if (!fields.containsKey(className)) {
                Logger.getLogger(C4_CustomLineParsersSupport.class.getName()).log(Level.SEVERE,
                        "Custom record {0} extends {1}, which is not defined before it", new Object[]{recordClassName, className});
                return null;
            }

            fields.get(className).forEach(fieldNode -> {
                final Map<String, Object> fieldMap = fieldNode.asMap();
                declaration.setLength(0);
                final String fld_name = String.valueOf(fieldMap.get("name"));

                // Units pass through LogUnits.safeValueOf and are written as the constant's name,
                // while header, type and name are pasted into the source exactly as given.
                declaration.append("@").append(C4_GCLogRecordField.class.getSimpleName())
                        .append("(header = \"").append(fieldMap.get("header")).append("\"")
                        .append(", defaultUnits = ").append(LogUnits.class.getSimpleName())
                        .append(".").append(LogUnits.safeValueOf(fieldMap.get("units")).name()).append(") ")
                        .append("public ").append(fieldMap.get("type")).append(" ").append(fld_name).append(";");

                fields_map.put(fld_name, declaration.toString());
                if (!fields_ordered.contains(fld_name)) {
                    fields_ordered.add(fld_name);
                }
            });


            filters.get(className).forEach(filterNode -> {
                final Map<String, Object> filterMap = filterNode.asMap();
                declaration.setLength(0);
                final String filter_name = String.valueOf(filterMap.get("name"));
                // The expression is copied verbatim as the method's return value, so it has to be
                // a Java boolean expression that compiles inside the record class, for example one
                // that reads its fields.
                declaration
                        .append("public boolean ")
                        .append(filter_name)
                        .append("() { return ").append(filterMap.get("expression")).append(";}");
                filters_map.put(filter_name, declaration.toString());
                if (!filters_ordered.contains(filter_name)) {
                    filters_ordered.add(filter_name);
                }
            });
        }

        fields_ordered.forEach(f -> sb.append(fields_map.get(f)));
        filters_ordered.forEach(f -> sb.append(filters_map.get(f)));

        sb.append("public static final class Parser extends ")
                .append(C4_SingleHeaderDataParser.class.getSimpleName())
                .append("<").append(recordClassName).append("> { ")
                .append("public Parser() { super(").append(recordClassName).append(".class); }");

        // hashCode, toString and equals all derive from the marker, so two parser instances for
        // the same marker compare equal.
        sb.append("@Override ")
                .append("public int hashCode() { return ").append(marker.hashCode()).append("; }");

        sb.append("@Override ")
                .append("public String toString() { return ").append("\"").append(marker).append("\"" + "; }");

        sb.append("@Override\n" +
                "public boolean equals(Object that) {\n" +
                "    if (that == null) return false;\n" +
                "    if (this == that) return true;\n" +
                "    return this.toString().equals(that.toString());\n" +
                "}"
        );

        // The first brace closes the nested Parser and the second closes the record class.
        sb.append("}");
        sb.append("}");
        final String fullName = CUSTOM_PACKAGE + "." + recordClassName;
        try {
            compiler.compile(fullName, sb.toString());
            // The record class is loaded before the nested Parser, which is then created through
            // its public no-argument constructor.
            compiler.loadClass(fullName);
            return (C4_LogLineParser) compiler.loadClass(fullName + "$Parser").getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | InvocationTargetException | NoSuchMethodException ex) {
            Logger.getLogger(C4_CustomLineParsersSupport.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    private static String[] getRecordClassNames(final Map<String, Object> recordMap) {
        // Splits the value on colons and turns each part into a Java identifier through TextUtils
        // with the prefix c_. The first part names the record and the rest name its parents.
        final String[] recordClassNames = ((String) recordMap.get("class")).split(":");
        for (int i = 0; i < recordClassNames.length; i++) {
            recordClassNames[i] = TextUtils.toValidJavaIdentifier("c_", recordClassNames[i]);
        }
        return recordClassNames;
    }

}
