package com.lanmeno.log.gui.graphs.api;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.utils.ProgressModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * Ordered set of graph definitions for one log model, gathered from every GraphsDefinitionProvider
 * in the default Lookup.
 */
public final class PlotData {

    private final List<GraphDefinition> definitions;
    private final Map<Integer, GraphDefinition> byID;

    private PlotData(Map<Integer, GraphDefinition> byID) {
        this.byID = byID;
        definitions = new ArrayList<>(byID.values());
        // The sort is stable, so graphs of equal positions keep the order of the providers and of
        // their declarations; the category name keeps the graphs of one category together.
        definitions.sort(Comparator.comparingInt(GraphDefinition::getCategoryPosition)
                .thenComparing(GraphDefinition::getCategoryName)
                .thenComparingInt(GraphDefinition::getPosition));
    }

    /**
     * Builds the series of every graph. A cancel stops after the current provider, leaving out the
     * graphs of the providers not yet asked.
     */
    public static PlotData create(LogModel model, ProgressModel progress) {
        Collection<? extends GraphsDefinitionProvider> providers = Lookup.getDefault().lookupAll(GraphsDefinitionProvider.class);
        Map<Integer, GraphDefinition> map = new LinkedHashMap<>();
        int done = 0;
        for (GraphsDefinitionProvider provider : providers) {
            if (progress.isCanceled()) {
                break;
            }
            // a definition with data replaces an earlier one of the same ID; an empty one only
            // fills a gap
            provider.getGraphsDefinition(model).stream()
                    .filter(d -> d.hasData() || !map.containsKey(d.getID()))
                    .forEach(d -> map.put(d.getID(), d));
            progress.setProgress(++done, providers.size());
        }
        return new PlotData(map);
    }

    public int getGraphsCount() {
        return definitions.size();
    }

    public GraphDefinition getGraphDefinition(int index) {
        return definitions.get(index);
    }

    public String getGraphName(int index) {
        return definitions.get(index).getTitle();
    }

    public String getGraphCategory(int index) {
        return definitions.get(index).getCategoryName();
    }

    /**
     * @return null when no graph has the ID
     */
    public GraphDefinition getGraphDefinitionByID(int id) {
        return byID.get(id);
    }

    /**
     * @return null when no graph has the ID
     */
    public String getGraphNameByID(int id) {
        GraphDefinition definition = byID.get(id);
        return definition == null ? null : definition.getTitle();
    }
}
