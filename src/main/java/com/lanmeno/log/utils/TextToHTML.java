package com.lanmeno.log.utils;

/**
 * HTML forms of texts shown in the advice and summary views.
 */
public final class TextToHTML {

    private TextToHTML() {
    }

    /**
     * A JVM flag, e.g. -XX:+UseLargePages, in bold monospace.
     */
    public static String highlightJVMFlag(String flag) {
        return "<b><code>" + escape(flag) + "</code></b>";
    }

    public static String toItalic(String text) {
        return "<i>" + escape(text) + "</i>";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
