/*
 * Shows the scratchpad's graphs and handles clicks on them. A click on an item whose dataset maps
 * to a scratchpad graph remembers that graph and goes to the base handling; any other click goes
 * to chartMouseClickedEx. The popup menu rebuilds its save and open entries each time it opens.
 * Saving stores the IDs of the displayed graphs, ordered by the values of the model's map,
 * together with each graph's series visibility. Opening finds each saved ID in the PlotData of the
 * opened logs, clears the scratchpad and shows what was found. addNotify and removeNotify register
 * and unregister the repaint listener, so removeNotify relies on addNotify having run first.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.model.ScratchpadsSelectionModel;
import com.lanmeno.log.gui.ui.ScratchpadPanel;
import com.lanmeno.log.model.api.LogFilesModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;

/**
 * The panel of the scratchpad chart, whose datasets are the graphs of the ScratchpadModel. Its
 * menu saves the scratchpad under a name and opens the saved ones (ScratchpadsSelectionModel).
 */
public final class ScratchpadChartPanelEx extends BaseChartPanelEx {

    /**
     * Created once in the constructor, so every addNotify registers this same listener instance.
     */
    private final ChangeListener repaintListener;
    /**
     * Set by addNotify and run by removeNotify; it stays null until the panel has been added once.
     */
    private Runnable stopListening;
    /**
     * The graph of the item clicked last.
     */
    private GraphDefinition clickedGraph;

    public ScratchpadChartPanelEx(JFreeChart chart) {
        super(chart);
        this.repaintListener = new ChangeListenerImpl(chart);
        addChartMouseListener(new ChartMouseListenerImpl() {
            @Override
            public void chartMouseClicked(ChartMouseEvent cme) {
                // A click that misses an item sets this back to null, so getGraphDefinition() only
                // ever reports the item from the latest click.
                clickedGraph = cme.getEntity() instanceof XYItemEntity ? getGraphDefinition((XYItemEntity) cme.getEntity()) : null;
                if (clickedGraph != null) {
                    super.chartMouseClicked(cme);
                } else {
                    chartMouseClickedEx(cme);
                }
            }
        });
    }

    /**
     * Replaces the chart's menu with clearing, saving and opening scratchpads, the copy of the
     * selected item and the marklines labels.
     */
    public void setUpPopupMenu(ScratchpadPanel panel, Action clear) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(clear);
        JMenuItem save = new JMenuItem("Save Scratchpad As...");
        save.addActionListener(e -> saveScratchpad());
        menu.add(save);
        JMenu open = new JMenu("Open Scratchpad");
        menu.add(open);
        menu.addSeparator();
        ChartPanelEx.addSelectionItems(this, menu);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Recomputed on each opening, because the scratchpad contents and the saved names
                // can change between openings; removeAll keeps old items from piling up.
                save.setEnabled(!ScratchpadModel.getModel().isEmpty());
                open.removeAll();
                for (String name : ScratchpadsSelectionModel.getModel().getNames()) {
                    JMenuItem item = new JMenuItem(name);
                    item.addActionListener(ev -> openScratchpad(panel, clear, name));
                    open.add(item);
                }
                // With no saved scratchpads the submenu is empty and is disabled.
                open.setEnabled(open.getItemCount() > 0);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        setPopupMenu(menu);
    }

    /**
     * Saves the graphs shown, in their order, with the visibility of their series.
     */
    private void saveScratchpad() {
        String name = JOptionPane.showInputDialog(this, "Scratchpad name:", "Save Scratchpad", JOptionPane.PLAIN_MESSAGE);
        // Cancelling the dialog gives null, and an empty or blank name saves nothing; any other
        // name is saved trimmed.
        if (name == null || name.isBlank()) {
            return;
        }
        List<Integer> ids = new ArrayList<>();
        Map<Integer, boolean[]> visibility = new LinkedHashMap<>();
        // The entries are sorted by value, so the list of IDs follows the order of the map's
        // values and not the order of its keys.
        ScratchpadModel.getModel().getDisplayedGraphs().entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .forEach(e -> {
                    int id = e.getKey().getID();
                    ids.add(id);
                    boolean[] visible = PlotSeriesVisibilitySupport.getSeriesVisibilityState(id);
                    // A graph without a recorded visibility state is still listed in ids but gets
                    // no visibility entry.
                    if (visible != null) {
                        visibility.put(id, visible);
                    }
                });
        ScratchpadsSelectionModel.getModel().save(name.trim(), ids, visibility);
    }

    /**
     * Clears the scratchpad and shows the saved graphs found in the logs opened.
     */
    private void openScratchpad(ScratchpadPanel panel, Action clear, String name) {
        ScratchpadsSelectionModel.Scratchpad saved = ScratchpadsSelectionModel.getModel().get(name);
        LogFilesModel logFiles = Context.lookup(LogFilesModel.class);
        // When the name is no longer saved or no logs are open, the method returns before
        // clearing, so the current scratchpad is kept.
        if (saved == null || logFiles == null) {
            return;
        }
        List<GraphDefinition> graphs = new ArrayList<>();
        // For each ID, the first log file whose PlotData knows it supplies the graph. An ID that
        // no opened log knows is left out, so the scratchpad can open with fewer graphs than were
        // saved.
        for (int id : saved.getGraphIDs()) {
            logFiles.getLogFiles().stream()
                    .map(f -> f.lookup(PlotData.class))
                    .filter(Objects::nonNull)
                    .map(pd -> pd.getGraphDefinitionByID(id))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .ifPresent(graphs::add);
        }
        // Clearing has to happen before the new graphs are set, or they would be shown alongside
        // the old ones.
        clear.actionPerformed(null);
        panel.setDisplayedGraphs(graphs, saved.getSeriesVisibility(), name);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        stopListening = ChartPanelEx.listenToRedrawingModels(repaintListener);
    }

    @Override
    public void removeNotify() {
        stopListening.run();
        super.removeNotify();
    }

    private GraphDefinition getGraphDefinition(XYItemEntity entity) {
        return ScratchpadModel.getModel().getGraphDefinitionForDataset(getChart().getXYPlot(), entity.getDataset());
    }

    @Override
    protected boolean isMainPanel() {
        return true;
    }

    @Override
    protected GraphDefinition getGraphDefinition() {
        return clickedGraph;
    }

    @Override
    protected JFreeChartRecordElement createChartRecordElement(XYItemEntity entity) {
        // The record takes the graph of the given entity, not clickedGraph, so it does not depend
        // on which item was clicked last.
        return new JFreeChartRecordElement(getGraphDefinition(entity), entity.getSeriesIndex(), entity.getItem());
    }

    @Override
    protected String getSaveAsFileName() {
        return "Scratchpad";
    }
}
