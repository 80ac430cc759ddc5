package com.lanmeno.log.parser.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The readable names, short descriptions and notes of the fields of a record class, read from the
 * tabular resource its fields-description annotation names: {@code /fields/<file>.tsv}, one line
 * per field, "field name TAB readable name TAB short description [TAB note]...". Lines starting
 * with '#' are comments. Fields not listed keep their Java names.
 */
public final class FieldDescriptions {

    private static final Map<String, FieldDescriptions> CACHE = new ConcurrentHashMap<>();

    private final Map<String, String[]> rows = new ConcurrentHashMap<>();

    private FieldDescriptions() {
    }

    /**
     * @param file the file named by the annotation, e.g. "c4/GCRecord"; empty for none
     */
    public static FieldDescriptions get(String file) {
        return CACHE.computeIfAbsent(file, FieldDescriptions::read);
    }

    private static FieldDescriptions read(String file) {
        final FieldDescriptions descriptions = new FieldDescriptions();
        if (file.isEmpty()) {
            return descriptions;
        }
        final InputStream in = FieldDescriptions.class.getResourceAsStream("/fields/" + file + ".tsv");
        if (in == null) {
            Logger.getLogger(FieldDescriptions.class.getName()).log(Level.WARNING, "No field descriptions in /fields/{0}.tsv", file);
            return descriptions;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    final String[] row = line.split("\t");
                    descriptions.rows.put(row[0].trim(), row);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(FieldDescriptions.class.getName()).log(Level.SEVERE, null, ex);
        }
        return descriptions;
    }

    /**
     * @return the readable name, or null if the field is not listed
     */
    public String getName(Field field) {
        return column(field, 1);
    }

    /**
     * @return the short description, or null if there is none
     */
    public String getShortDescription(Field field) {
        return column(field, 2);
    }

    public List<String> getNotes(Field field) {
        final String[] row = rows.get(field.getName());
        return row == null || row.length <= 3 ? Collections.emptyList() : Arrays.asList(row).subList(3, row.length);
    }

    private String column(Field field, int idx) {
        final String[] row = rows.get(field.getName());
        return row == null || row.length <= idx || row[idx].isBlank() ? null : row[idx].trim();
    }
}
