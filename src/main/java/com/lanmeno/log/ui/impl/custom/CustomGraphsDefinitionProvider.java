/*
 * Supplies a model's custom graph definitions from a static, process-wide set of graphs
 * descriptions that registerDescriptions fills and reset empties. getGraphsDefinition registers
 * the model's ID with CustomGraphsDescriptions, then turns each registered description into
 * definitions through createDefinitions.
 */
package com.lanmeno.log.ui.impl.custom;

import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.GraphsDefinitionProvider;
import com.lanmeno.log.model.api.LogModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides graphs definitions for the registered custom graphs descriptions.
 */
public final class CustomGraphsDefinitionProvider extends GraphsDefinitionProvider {
    /**
     * Static and shared by every instance; descriptions that are equal collapse to one entry, and
     * the set is not synchronized.
     */
    private static final Set<GraphsDescription> descriptions = new HashSet<>();

    /**
     * Adds graphs descriptions used when creating definitions for a model.
     */
    static void registerDescriptions(Collection<? extends GraphsDescription> graphsDescriptions) {
        descriptions.addAll(graphsDescriptions);
    }

    @Override
    public Collection<? extends GraphDefinition> getGraphsDefinition(LogModel logModel) {
        CustomGraphsDescriptions.register(logModel.getModelID());
        List<GraphDefinition> result = new ArrayList<>();
        try {
            // A Throwable from any description stops the loop and is logged; definitions already
            // added are kept, so the returned list may be partial.
            descriptions.forEach(d -> result.addAll(createDefinitions(logModel, d)));
        } catch (Throwable ex) {
            Logger.getLogger(CustomGraphsDefinitionProvider.class.getName()).log(Level.SEVERE, "Failed to instantiate custom graphs.", ex);
        }
        return result;
    }

    static void reset() {
        descriptions.clear();
    }

}
