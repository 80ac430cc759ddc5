package com.lanmeno.log.gui.ui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The search fields of an NMT_SearchPanel. A field holds "text" to match any column, or
 * "column=text" to match one column; a row matches when it satisfies every field.
 */
public final class NMT_SearchBar extends SearchFieldsBar {

    /**
     * The key of the filter that applies to any column.
     */
    public static final String ANY_COLUMN = "";

    private final NMT_SearchPanel panel;

    public NMT_SearchBar(NMT_SearchPanel panel, ActionListener listener, Runnable onChange) {
        super(listener, onChange);
        this.panel = panel;
        getLastTextField().setToolTipText("Text to find in any column, or column=text");
    }

    /**
     * By column name (ANY_COLUMN for any), the filter its cells must satisfy: contain the text of
     * each field for that column. Without case sensitivity a filter expects the cell text
     * upper-cased by the caller.
     */
    public Map<String, Function<String, Boolean>> getRowFilters() {
        Map<String, Function<String, Boolean>> filters = new LinkedHashMap<>();
        for (String[] op : getSearchOpList()) {
            String term = panel.isCaseSensitive() ? op[0] : op[0].toUpperCase();
            Function<String, Boolean> filter = cell -> cell.contains(term);
            filters.merge(op[1], filter, (f1, f2) -> cell -> f1.apply(cell) && f2.apply(cell));
        }
        return filters;
    }

    /**
     * One op per field: its text, then its column name (ANY_COLUMN for any).
     */
    public List<String[]> getSearchOpList() {
        List<String[]> ops = new ArrayList<>();
        for (String text : getTexts()) {
            int eq = text.indexOf('=');
            ops.add(eq < 0 ? new String[]{text, ANY_COLUMN} : new String[]{text.substring(eq + 1), text.substring(0, eq).trim()});
        }
        return ops;
    }
}
