package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.FavoriteGraphsModel;
import com.lanmeno.log.gui.model.Model;
import com.lanmeno.log.gui.model.spi.Savable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.entity.XYItemEntity;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * The panel of a graph's chart. An interactive panel handles clicks (see BaseChartPanelEx) and
 * adds to the chart's menu the copy of the selected item, the marklines labels and the favorite
 * mark of the graph. Its lookup offers saving the chart as an image.
 */
public final class ChartPanelEx extends BaseChartPanelEx implements Lookup.Provider {

    private final ChartEx chart;
    private final boolean mainPanel;
    private final Lookup lookup;
    private final ChangeListener repaintListener;
    private Runnable stopListening;

    public ChartPanelEx(ChartEx chart, boolean mainPanel, boolean interactive) {
        super(chart.getChart());
        this.chart = chart;
        this.mainPanel = mainPanel;
        this.lookup = Lookups.fixed((Savable) this::doSaveAs);
        this.repaintListener = new ChangeListenerImpl(chart);
        if (interactive) {
            addChartMouseListener(new ChartMouseListenerImpl());
            setUpPopupMenu();
        } else {
            setPopupMenu(null);
            setDomainZoomable(false);
            setRangeZoomable(false);
        }
    }

    private void setUpPopupMenu() {
        JPopupMenu menu = getPopupMenu();
        menu.addSeparator();
        addSelectionItems(this, menu);
        menu.addSeparator();
        int id = getGraphDefinition().getID();
        JMenuItem favorite = new JMenuItem();
        favorite.addActionListener(e -> FavoriteGraphsModel.getModel().toggle(id));
        menu.add(favorite);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                favorite.setText(FavoriteGraphsModel.getModel().contains(id) ? "Remove from Favorite Charts" : "Add to Favorite Charts");
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        stopListening = listenToRedrawingModels(repaintListener);
    }

    @Override
    public void removeNotify() {
        stopListening.run();
        super.removeNotify();
    }

    /**
     * Adds the copy of the selected item, with or without its log line, and the marklines labels
     * menu.
     */
    static void addSelectionItems(BaseChartPanelEx panel, JPopupMenu menu) {
        JMenuItem copy = new JMenuItem("Copy Selected Item");
        copy.addActionListener(new CopyJFreeChartElement(false));
        menu.add(copy);
        JMenuItem copyWithLine = new JMenuItem("Copy Selected Item with Log Line");
        copyWithLine.addActionListener(new CopyJFreeChartElement(true));
        menu.add(copyWithLine);
        menu.add(panel.new LabelsVisibilitySupport(panel).getMenuPresenter());
    }

    /**
     * Tells the listener of the changes that change the charts: of the marks, of the marks
     * categories shown and of the time units, in the models of the Context.
     *
     * @return stops telling
     */
    static Runnable listenToRedrawingModels(ChangeListener listener) {
        List<Model> models = new ArrayList<>();
        MarksModel marksModel = Context.lookup(MarksModel.class);
        if (marksModel != null) {
            models.add(marksModel);
            models.add(marksModel.getCategoriesModel());
        }
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        if (dtm != null) {
            models.add(dtm);
        }
        models.forEach(m -> m.addChangeListener(listener));
        return () -> models.forEach(m -> m.removeChangeListener(listener));
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    protected boolean isMainPanel() {
        return mainPanel;
    }

    @Override
    protected GraphDefinition getGraphDefinition() {
        return chart.getGraphDefinition();
    }

    @Override
    protected JFreeChartRecordElement createChartRecordElement(XYItemEntity entity) {
        return new JFreeChartRecordElement(getGraphDefinition(), entity.getSeriesIndex(), entity.getItem());
    }

    /**
     * The graph's title, with only letters, digits, dots, dashes and underscores.
     */
    @Override
    protected String getSaveAsFileName() {
        return getGraphDefinition().getTitle().replaceAll("[^A-Za-z0-9._-]+", "_");
    }
}
