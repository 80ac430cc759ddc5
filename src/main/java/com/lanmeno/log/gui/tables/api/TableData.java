/*
 * Collects the table definitions that every registered TablesDefinitionProvider offers for a log
 * model, keeps one per ID, and serves them by index in a fixed sorted order. A null model yields
 * no tables.
 */
package com.lanmeno.log.gui.tables.api;

import com.lanmeno.log.model.api.LogModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

@SuppressWarnings("rawtypes")
public final class TableData {
    private final List<TableDefinition> definitions;

    private TableData(LogModel logModel) {
        @SuppressWarnings("unchecked")
        List<? extends TableDefinition> candidates = logModel == null ? Collections.EMPTY_LIST : Lookup.getDefault()
                .lookupAll(TablesDefinitionProvider.class)
                .stream()
                .map(p -> p.getTablesDefinition(logModel))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Keyed by ID, which TableDefinition derives from the hash of its title.
        Map<Integer, TableDefinition> map = new HashMap<>();
        // a definition with data replaces an earlier one of the same title; an empty one only fills a gap
        candidates.stream().filter(d -> d.hasData() || !map.containsKey(d.getID())).forEach(d -> map.put(d.getID(), d));

        // The list is never changed after construction, so indexes stay stable for the life of the
        // object.
        definitions = new ArrayList<>(map.values());
        definitions.sort(new ComparatorImpl());
    }

    public static TableData create(LogModel model) {
        return new TableData(model);
    }

    public int getTablesCount() {
        return definitions.size();
    }

    public String getTableName(int index) {
        return definitions.get(index).getTitle();
    }

    public TableDefinition getTableDefinition(int index) {
        return definitions.get(index);
    }

    /**
     * Orders by declared position, then by title; for example, positions 2 and 1 put the second
     * one first, and equal positions sort alphabetically by title.
     */
    private static class ComparatorImpl implements Comparator<TableDefinition>, Serializable {
        @Override
        public int compare(TableDefinition o1, TableDefinition o2) {
            int positionDelta = o1.getPosition() - o2.getPosition();
            if (positionDelta != 0) {
                return positionDelta;
            }
            return o1.getTitle().compareTo(o2.getTitle());
        }
    }
}
