package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.tables.api.TableDefinition;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.openide.util.Lookup;

/**
 * Panel with a table of an NMT log plus its search panel. A search field matches any column, or
 * the one it names; with the filter on only the matching rows are shown, otherwise find next and
 * find previous select them.
 */
@SuppressWarnings("serial")
public final class NMT_Panel extends ContentPanel {

    private final TablePanel.TableView view;
    private final JTable table;
    private final NMT_SearchPanel searchPanel;

    private NMT_Panel(TablePanel.TableView view) {
        super(Lookup.EMPTY);
        this.view = view;
        this.table = view.table;
        this.searchPanel = new NMT_SearchPanel(table);
        setLayout(new BorderLayout());
        add(view, BorderLayout.CENTER);
        add(searchPanel, BorderLayout.SOUTH);
        searchPanel.addChangeListener(e -> filter());
        ic.add(new TextSearchContextImpl());
    }

    public static ContentPanel create(TableDefinition td) {
        return new NMT_Panel(new TablePanel.TableView(td));
    }

    private void filter() {
        if (searchPanel.isVisible() && searchPanel.applyFiltering() && searchPanel.getCompositeSearchBar().isSearchTextAvailable()) {
            Map<String, Function<String, Boolean>> filters = searchPanel.getSearchFilters();
            boolean caseSensitive = searchPanel.isCaseSensitive();
            TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel()) {
                @Override
                public void toggleSortOrder(int column) {
                    // rows keep the log's order
                }
            };
            sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
                @Override
                public boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
                    return matches(entry.getIdentifier(), filters, caseSensitive);
                }
            });
            table.setRowSorter(sorter);
        } else {
            table.setRowSorter(null);
        }
        view.updateRowHeader();
    }

    /**
     * Whether every filter finds its text in the model row: in a column of its name (the case of
     * the name does not matter), or in any column for NMT_SearchBar.ANY_COLUMN.
     */
    private boolean matches(int row, Map<String, Function<String, Boolean>> filters, boolean caseSensitive) {
        TableModel model = table.getModel();
        for (Map.Entry<String, Function<String, Boolean>> filter : filters.entrySet()) {
            boolean found = false;
            for (int col = 0; col < model.getColumnCount() && !found; col++) {
                if (filter.getKey().equals(NMT_SearchBar.ANY_COLUMN) || filter.getKey().equalsIgnoreCase(model.getColumnName(col))) {
                    Object value = model.getValueAt(row, col);
                    String text = value == null ? "" : value.toString();
                    found = filter.getValue().apply(caseSensitive ? text : text.toUpperCase());
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private class TextSearchContextImpl implements TextSearchContext {

        @Override
        public void cancel() {
            // the search runs at once, there is nothing to cancel
        }

        @Override
        public void find() {
            searchPanel.setVisible(true);
        }

        @Override
        public void findNext() {
            search(1);
        }

        @Override
        public void findPrevious() {
            search(-1);
        }

        /**
         * Selects the next matching row in the direction, wrapping around; the selected row is
         * tested last. Without search text the search panel is shown instead.
         */
        private void search(int direction) {
            if (!searchPanel.getCompositeSearchBar().isSearchTextAvailable()) {
                find();
                return;
            }
            Map<String, Function<String, Boolean>> filters = searchPanel.getSearchFilters();
            boolean caseSensitive = searchPanel.isCaseSensitive();
            int rows = table.getRowCount();
            int selected = table.getSelectedRow();
            int start = selected >= 0 ? selected : (direction > 0 ? -1 : rows);
            for (int i = 1; i <= rows; i++) {
                int row = Math.floorMod(start + direction * i, rows);
                if (matches(table.convertRowIndexToModel(row), filters, caseSensitive)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                    view.ensureRowIsVisible(row);
                    return;
                }
            }
        }
    }
}
