package com.lanmeno.log.utils;

/**
 * Helpers for strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the last entry containing the substring, or an empty string if none does
     */
    public static String getLastEntryMatchingSubstring(String[] entries, String substring) {
        for (int i = entries.length - 1; i >= 0; i--) {
            if (entries[i] != null && entries[i].contains(substring)) {
                return entries[i];
            }
        }
        return "";
    }
}
