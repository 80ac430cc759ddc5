/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.jvm.time.VmTime;

import java.util.Map;

/**
 * A record of an RN profile log: its name, its time and its key=value fields.
 */
public final class ProfileLogRecord {

    private final int lineNumber;
    private final String name;
    private final VmTime time;
    private final Map<String, String> fields;

    public ProfileLogRecord(int lineNumber, String name, VmTime time, Map<String, String> fields) {
        this.lineNumber = lineNumber;
        this.name = name;
        this.time = time;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public VmTime getTime() {
        return time;
    }

    /**
     * @return the value of the field, or null if the record has no such field
     */
    public String getOrNull(String key) {
        return fields.get(key);
    }

    /**
     * @throws IllegalArgumentException if the record has no such field
     */
    public String get(String key) {
        final String value = fields.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Line " + lineNumber + ": " + name + " has no " + key);
        }
        return value;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    /**
     * Reads decimal numbers, and hexadecimal ones written with 0x.
     *
     * @throws IllegalArgumentException if the record has no such field or it is not a number
     */
    public long getLong(String key) {
        try {
            return Long.decode(get(key));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Line " + lineNumber + ": " + key + " of " + name + " is not a number: " + get(key));
        }
    }
}
