package com.lanmeno.log.parser.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Parsing of values in log text. The parse methods give null, not an exception, for text that is
 * not a value of their type.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Accepts true/false and yes/no, in any letter case.
     */
    public static Boolean parseBoolean(CharSequence text) {
        switch (trim(text).toString().toLowerCase(Locale.US)) {
            case "true":
            case "yes":
                return Boolean.TRUE;
            case "false":
            case "no":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public static Integer parseInt(CharSequence text) {
        return parseNumber(text, Integer::valueOf);
    }

    public static Short parseShort(CharSequence text) {
        return parseNumber(text, Short::valueOf);
    }

    public static Long parseLong(CharSequence text) {
        return parseNumber(text, Long::valueOf);
    }

    public static Float parseFloat(CharSequence text) {
        return parseNumber(text, Float::valueOf);
    }

    public static Double parseDouble(CharSequence text) {
        return parseNumber(text, Double::valueOf);
    }

    private static <T> T parseNumber(CharSequence text, Function<String, T> parser) {
        try {
            return parser.apply(trim(text).toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * @return the index of the first c at or after from, or -1
     */
    public static int indexOf(CharSequence text, char c, int from) {
        for (int i = Math.max(0, from); i < text.length(); i++) {
            if (text.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    public static boolean startsWith(CharSequence text, String prefix) {
        if (text.length() < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (text.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text without leading and trailing whitespace.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * Words split at blanks and underscores, each capitalized, joined by blanks. For example,
     * "java_heap" gives "Java Heap".
     */
    public static String toCamelCase(String text) {
        final StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("[\\s_]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Replaces each character that may not stand in a Java identifier by '_', and puts the prefix
     * before a name that may not start one. For example, ("c_", "1st-rec") gives "c_1st_rec".
     */
    public static String toValidJavaIdentifier(String prefix, String name) {
        final StringBuilder sb = new StringBuilder();
        for (char c : name.trim().toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, prefix);
        }
        return sb.toString();
    }

    public static String getTimeUnitSuffix(TimeUnit units) {
        switch (units) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "us";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            default:
                return "d";
        }
    }
}
