package com.lanmeno.log.gui.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The search fields of a TextSearchPanel: a line matches when it contains the text of every
 * field.
 */
public final class CompositeSearchBar extends SearchFieldsBar {

    private final TextSearchPanel panel;

    public CompositeSearchBar(TextSearchPanel panel, ActionListener listener, Runnable onChange) {
        super(listener, onChange);
        this.panel = panel;
    }

    /**
     * One filter per field. Without case sensitivity a filter expects the text upper-cased by the
     * caller, as it tests the field's text upper-cased.
     */
    public List<Function<String, Boolean>> getRowFilters() {
        List<Function<String, Boolean>> filters = new ArrayList<>();
        for (String text : getTexts()) {
            String term = panel.isCaseSensitive() ? text : text.toUpperCase();
            filters.add(line -> line.contains(term));
        }
        return filters;
    }

    /**
     * One op per field, holding its text.
     */
    public List<String[]> getSearchOpList() {
        List<String[]> ops = new ArrayList<>();
        for (String text : getTexts()) {
            ops.add(new String[]{text});
        }
        return ops;
    }
}
