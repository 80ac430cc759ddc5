package com.lanmeno.log.gui.markup.impl;

import com.lanmeno.log.gui.markup.spi.MarkupProvider;
import com.lanmeno.log.model.api.LogRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Highlights the text searched for in the view shown. The search is set by the view's search
 * panel; the text of each search op is its first element.
 */
public final class TextHighlightProvider implements MarkupProvider {

    private static final String STYLE = "background-color: #FFFF66";

    private static volatile List<String> terms = Collections.emptyList();
    private static volatile boolean caseSensitive;

    public static void reset() {
        terms = Collections.emptyList();
    }

    public static void setContext(List<String[]> searchOps, boolean isCaseSensitive) {
        List<String> list = new ArrayList<>();
        for (String[] op : searchOps) {
            if (op.length > 0 && op[0] != null && !op[0].isEmpty()) {
                // The line is given escaped for HTML, so the text is escaped the same way.
                String term = op[0].replace("<", "&lt;").replace(">", "&gt;");
                list.add(term);
            }
        }
        caseSensitive = isCaseSensitive;
        terms = list;
    }

    /**
     * Matches become sorted spans; overlapping ones are merged, and the parts inside HTML tags of
     * the line are left out.
     */
    @Override
    public List<? extends Markup> getMarkups(LogRecord record, String line) {
        List<String> current = terms;
        if (current.isEmpty() || line == null) {
            return Collections.emptyList();
        }
        boolean[] matched = new boolean[line.length() + 1];
        for (String term : current) {
            for (int i = 0; i + term.length() <= line.length(); i++) {
                if (line.regionMatches(!caseSensitive, i, term, 0, term.length())) {
                    Arrays.fill(matched, i, i + term.length(), true);
                }
            }
        }
        boolean inTag = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            inTag = c == '<' || (inTag && c != '>');
            if (inTag || c == '>') {
                matched[i] = false;
            }
        }
        List<StyleMarkup> markups = new ArrayList<>();
        for (int i = 0; i < line.length(); i++) {
            if (matched[i]) {
                int start = i;
                while (matched[i]) {
                    i++;
                }
                markups.add(new StyleMarkup(start, i, STYLE));
            }
        }
        return markups;
    }
}
