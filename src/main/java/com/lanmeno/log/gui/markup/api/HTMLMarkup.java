/*
 * Wraps log text in an HTML document for Swing labels and applies the style spans and the line
 * highlight colour supplied by every MarkupProvider registered in the default Lookup.
 * highlight(Object, ...) first escapes angle brackets unless the text already seems to contain
 * HTML. It then picks a path by record type. The private overload collects markups from the
 * providers in lookup order, splices span tags around the styled ranges, and keeps the last
 * non-null highlight colour. decorate reuses a per-thread buffer that keeps the fixed prefix in
 * place between calls.
 */
package com.lanmeno.log.gui.markup.api;

import com.lanmeno.log.gui.markup.spi.MarkupProvider;
import com.lanmeno.log.model.api.LogRecord;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

public final class HTMLMarkup {

    private static final String prefix = "<html><body style=\"font-family:monospace;font-variant: small-caps;\"><pre>";
    private static final String suffix = "</pre></body></html>";
    /**
     * Each thread's buffer starts out holding the prefix, so decorate only has to cut it back to
     * that length.
     */
    private static final ThreadLocal<StringBuilder> buffer = 
        ThreadLocal.withInitial(() -> 
            new StringBuilder(prefix)
        );
    /**
     * Length decorate truncates to before appending new text.
     */
    private static final int contentMinSize = prefix.length();

    /**
     * Providers are looked up once per HTMLMarkup instance, when it is constructed.
     */
    private final Collection<? extends MarkupProvider> providers = 
        Lookup.getDefault().
            lookupAll(MarkupProvider.class);
    
    /**
     * Decorate 'text' with HTML. The resulting buffer can be used as an argument for label setText() method
     * 
     * @param text text to decorate
     * @return String decorated by HTML prefix and suffix
     */
    public static String decorate(String text) {
        StringBuilder sb = buffer.get();
        // Truncating to the prefix length drops the previous call's text and suffix while keeping
        // the prefix itself.
        sb.setLength(contentMinSize);
        sb.append(text);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Neither color nor txt is escaped; with addColor false the text is returned untouched.
     */
    public static String addHTMLColor(String color, String txt, boolean addColor) {
        return addColor ? "<font color='" + color + "'>" + txt + "</font>" : txt;
    }
    
    private static String escapeCharacters(String text, Map<String, String> mapping) {
        for(Map.Entry<String, String> entry: mapping.entrySet()) {
            // replaceAll treats each key as a regular expression and each value as a replacement
            // string; "<" and ">" are literal in both, and "&lt;"/"&gt;" contain neither bracket,
            // so the order of the entries does not matter.
            text = text.replaceAll(entry.getKey(), entry.getValue());
        }
        return text;
    }

    /**
     * Lists from all providers are concatenated in provider iteration order and are not sorted by
     * position.
     */
    private List<MarkupProvider.Markup> getMarkups(LogRecord record, String line) {
        return providers.stream().
            map(impl -> impl.getMarkups(record, line)).
            flatMap(Collection::stream).
            collect(Collectors.toList());
    }

    /**
     * Result of highlight: the HTML text, plus a row colour that is null when no provider supplied
     * one.
     */
    public static class FormattedHTML {
        public final String html;
        public final Color highlight;
        private FormattedHTML(Color highlight, String html) {
            this.html = html;
            this.highlight = highlight;
        }
    }

    public FormattedHTML highlight(Object record, String text, boolean isSelected) {
        String escapedText;
        // Text containing any of these tags, or "->", passes through as is; otherwise "a<b"
        // becomes "a&lt;b".
        if (text.matches("(.*)(<font|<span|<i>|<b>|<a href|<em>|->|<sup>|<small>|<br>|<hr>|<strike>|<p>)(.*)")) {
            escapedText = text;
        } else {
            escapedText = escapeCharacters(text, Map.of(
                "<", "&lt;",
                ">", "&gt;"
            ));
        }
        // A LogRecord is handed to the providers, a null or String record reaches them as null,
        // and any other object gets the escaped text with no markup at all.
        if (record instanceof LogRecord) {
            return highlight((LogRecord)record, escapedText, isSelected);
        } else if (record == null || record instanceof String) {
            return highlight(null, escapedText, isSelected);
        } else {
            return new FormattedHTML(null, escapedText);
        }
    }

    /**
     * Providers see the escaped text, so their offsets index into it. Style markups must arrive in
     * ascending, non-overlapping order with start >= idx and end <= text length, or append throws
     * IndexOutOfBoundsException. Example: for "hello world" and (6, 11, "color:red"), the result
     * is "hello <span style=\"color:red\">world</span>".
     */
    private FormattedHTML highlight(LogRecord record, String text, boolean isSelected) {
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        List<MarkupProvider.Markup> markups = getMarkups(record, text);
        Color highlight = null;
        for (MarkupProvider.Markup mkp : markups) {
            String style = mkp.getStyle();
            // A markup without a style is treated as highlight-only, and a later non-null colour
            // replaces an earlier one.
            if (style != null) {
                int start = mkp.getStart();
                int end = mkp.getEnd();

                sb.append(text, idx, start);
                sb.append("<span style=\"").append(mkp.getStyle()).append("\">");
                idx = start;
                sb.append(text, idx, end);
                sb.append("</span>");
                idx = end;
            } else {
                Color bg = mkp.getHighlightColor();
                if (bg != null) {
                    highlight = bg;
                }
            }
        }
        // Copies whatever follows the last span, or the whole text when no style markup applied.
        sb.append(text.substring(idx));
        return new FormattedHTML(highlight, sb.toString());
    }
}
