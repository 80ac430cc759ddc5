/*
 * Keeps named scratchpads in one shared map sorted by name, and turns them into and back from a
 * single JSON string. save replaces an entry under the object's lock and then fires a change;
 * getNames and get read under the same lock. initFromExternalString rebuilds the map from stored
 * JSON, and toExternalString writes the same shape back. Scratchpad holds its own copies of the id
 * list and the visibility map, and neither can be modified.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mjson.Json;

/**
 * Scratchpads saved under a name: the ids of their graphs and the visibility of each graph's
 * series. Stored as a JSON object, {name: {"graphs": [id, ...], "visibility": {id: [bool, ...]}}}.
 */
public final class ScratchpadsSelectionModel extends AbstractModel implements PersistentModel {

    private static final ScratchpadsSelectionModel model = new ScratchpadsSelectionModel();

    /**
     * Being a TreeMap, it gives getNames its names already sorted and makes toExternalString write
     * the scratchpads in name order.
     */
    private final Map<String, Scratchpad> scratchpads = new TreeMap<>();

    private ScratchpadsSelectionModel() {
    }

    public static ScratchpadsSelectionModel getModel() {
        return model;
    }

    /**
     * Sorted by name.
     */
    public synchronized List<String> getNames() {
        return new ArrayList<>(scratchpads.keySet());
    }

    /**
     * @return null when no scratchpad has that name
     */
    public synchronized Scratchpad get(String name) {
        return scratchpads.get(name);
    }

    /**
     * Saves under the name, replacing a scratchpad of the same name.
     */
    public void save(String name, List<Integer> graphIDs, Map<Integer, boolean[]> seriesVisibility) {
        synchronized (this) {
            scratchpads.put(name, new Scratchpad(graphIDs, seriesVisibility));
        }
        // The change fires after the lock is released, so listeners run without holding it.
        fireChange();
    }

    @Override
    public String getPersistentID() {
        return "Scratchpads";
    }

    /**
     * Stored data that is not such JSON leaves the model empty.
     */
    @Override
    public synchronized void initFromExternalString(String data) {
        scratchpads.clear();
        if (data == null) {
            return;
        }
        try {
            // A non-object document, a scratchpad without "graphs" or "visibility", or a value of
            // the wrong JSON type throws a RuntimeException, which the catch below handles.
            Json.read(data).asJsonMap().forEach((name, sp) -> {
                List<Integer> ids = new ArrayList<>();
                sp.at("graphs").asJsonList().forEach(id -> ids.add(id.asInteger()));
                Map<Integer, boolean[]> visibility = new LinkedHashMap<>();
                sp.at("visibility").asJsonMap().forEach((id, states) -> {
                    List<Json> list = states.asJsonList();
                    // The flags keep the stored order, one per series of the graph.
                    boolean[] visible = new boolean[list.size()];
                    for (int i = 0; i < visible.length; i++) {
                        visible[i] = list.get(i).asBoolean();
                    }
                    // JSON object keys are strings, so the graph id is parsed back; the key "7"
                    // becomes 7, and a key that is not a number throws.
                    visibility.put(Integer.valueOf(id), visible);
                });
                scratchpads.put(name, new Scratchpad(ids, visibility));
            });
        } catch (RuntimeException ex) {
            // Scratchpads read before the failing one are cleared as well, so any bad entry leaves
            // the model empty.
            scratchpads.clear();
        }
    }

    @Override
    public synchronized String toExternalString() {
        Json json = Json.object();
        scratchpads.forEach((name, sp) -> {
            Json visibility = Json.object();
            sp.seriesVisibility.forEach((id, visible) -> {
                Json states = Json.array();
                for (boolean v : visible) {
                    states.add(v);
                }
                // The graph id becomes the key as a string, because JSON object keys must be
                // strings.
                visibility.set(String.valueOf(id), states);
            });
            json.set(name, Json.object("graphs", Json.make(sp.graphIDs), "visibility", visibility));
        });
        return json.toString();
    }

    public static final class Scratchpad {

        private final List<Integer> graphIDs;
        private final Map<Integer, boolean[]> seriesVisibility;

        private Scratchpad(List<Integer> graphIDs, Map<Integer, boolean[]> seriesVisibility) {
            // The list and map are copied, so later changes to the caller's collections do not
            // reach the saved scratchpad.
            this.graphIDs = Collections.unmodifiableList(new ArrayList<>(graphIDs));
            this.seriesVisibility = Collections.unmodifiableMap(new LinkedHashMap<>(seriesVisibility));
        }

        public List<Integer> getGraphIDs() {
            return graphIDs;
        }

        /**
         * By graph id, one flag per series of the graph.
         */
        public Map<Integer, boolean[]> getSeriesVisibility() {
            return seriesVisibility;
        }
    }
}
