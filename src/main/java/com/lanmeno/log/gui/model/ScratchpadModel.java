/*
 * Singleton tracking which graph definitions are plotted on the scratchpad and which dataset index
 * each one occupies in the JFreeChart plots. Indexes freed by remove are queued and handed out
 * first-in-first-out by the next add. They are forgotten whenever the map becomes empty, so
 * numbering restarts at 0. clear empties each dataset and renderer slot on both the main and
 * slider plots, and reset also leaves scratchpad mode.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.gui.ui.ScratchpadPanel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

public class ScratchpadModel extends AbstractModel {

    private static final ScratchpadModel model = new ScratchpadModel();

    private final Map<GraphDefinition, Integer> displayedGraphs = new HashMap<>();
    private final List<Integer> freeIndexes = new LinkedList<>();

    private ScratchpadModel() {
    }

    public static ScratchpadModel getModel() {
        return model;
    }

    public boolean isDisplayed(GraphDefinition gd) {
        return displayedGraphs.containsKey(gd);
    }

    public int add(GraphDefinition gd) {
        int datasetInsertIndex = getDatasetInsertIndex();
        displayedGraphs.put(gd, datasetInsertIndex);
        fireChange();
        return datasetInsertIndex;
    }

    public int remove(GraphDefinition gd) {
        // Unboxing throws NullPointerException if gd is not displayed.
        int freeIndex = displayedGraphs.remove(gd);
        // Once nothing is displayed, pending free indexes are dropped so the next add gets 0.
        if (isEmpty()) {
            freeIndexes.clear();
        } else {
            freeIndexes.add(freeIndex);
        }
        fireChange();
        return freeIndex;
    }

    public Map<GraphDefinition, Integer> getDisplayedGraphs() {
        return Collections.unmodifiableMap(displayedGraphs);
    }

    public int getDatasetIndex(GraphDefinition gd) {
        // Requires gd to be displayed; otherwise unboxing the missing value throws
        // NullPointerException.
        return displayedGraphs.get(gd);
    }

    /**
     * Compares the dataset at each used index with equals and returns the first matching
     * definition, or null.
     */
    public GraphDefinition getGraphDefinitionForDataset(XYPlot plot, XYDataset dataset) {
        Optional<GraphDefinition> gd =
                displayedGraphs.entrySet().stream()
                               .filter(entry -> plot.getDataset(entry.getValue()).equals(dataset))
                               .map(Map.Entry::getKey)
                               .findFirst();
        return gd.orElse(null);
    }

    public void reset(ScratchpadPanel scratchpadPanel) {
        clear(scratchpadPanel.getMainPlot(), scratchpadPanel.getSliderPlot());
        scratchpadPanel.resetZoom();
        // leave scratchpad mode once the scratchpad is cleared
        GraphsSelectorModel graphsSelectorModel = GraphsSelectorModel.getModel();
        if (graphsSelectorModel.getActiveMode() == GraphsSelectorModel.Mode.SCRATCHPAD) {
            GraphsSelectorModel.getModel().setActiveMode(GraphsSelectorModel.Mode.ALL);
        }
    }

    public void clear(XYPlot mainPlot, XYPlot sliderPlot) {
        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // emptied.
        Iterator<GraphDefinition> iterator = displayedGraphs.keySet().iterator();
        while (iterator.hasNext()) {
            GraphDefinition gd = iterator.next();
            int freedIndex = displayedGraphs.get(gd);
            mainPlot.setDataset(freedIndex, null);
            mainPlot.setRenderer(freedIndex, null);
            sliderPlot.setDataset(freedIndex, null);
            sliderPlot.setRenderer(freedIndex, null);
            iterator.remove();
        }
        freeIndexes.clear();
        fireChange();
    }

    public boolean isEmpty() {
        return displayedGraphs.isEmpty();
    }

    /**
     * Example: A, B and C get 0, 1 and 2; removing B frees 1; adding D reuses 1; adding E gets the
     * map size, 3.
     */
    private int getDatasetInsertIndex() {
        if (displayedGraphs.isEmpty()) {
            freeIndexes.clear();
            return 0;
        } else if (freeIndexes.isEmpty()) {
            return displayedGraphs.size();
        } else {
            return freeIndexes.remove(0);
        }
    }

}
