package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The ids of the graphs marked as favorite, in the order they were marked. Stored as the ids
 * joined by commas.
 */
public final class FavoriteGraphsModel extends AbstractModel implements PersistentModel {

    private static final FavoriteGraphsModel model = new FavoriteGraphsModel();

    private final List<Integer> graphs = new ArrayList<>();

    private FavoriteGraphsModel() {
    }

    public static FavoriteGraphsModel getModel() {
        return model;
    }

    public synchronized List<Integer> getGraphs() {
        return Collections.unmodifiableList(new ArrayList<>(graphs));
    }

    public synchronized boolean contains(int graphID) {
        return graphs.contains(graphID);
    }

    /**
     * Marks the graph as favorite, or unmarks it when it is one.
     */
    public void toggle(int graphID) {
        synchronized (this) {
            if (!graphs.remove((Integer) graphID)) {
                graphs.add(graphID);
            }
        }
        fireChange();
    }

    @Override
    public String getPersistentID() {
        return "FavoriteGraphs";
    }

    /**
     * Entries that are not numbers are skipped.
     */
    @Override
    public synchronized void initFromExternalString(String data) {
        graphs.clear();
        if (data == null) {
            return;
        }
        for (String id : data.split(",")) {
            try {
                graphs.add(Integer.valueOf(id.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public synchronized String toExternalString() {
        return graphs.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
