/*
 * Shows a scratchpad made of two charts, a main one with a legend and a slider one, with a bottom
 * strip holding version text, the last scratchpad name and a RangeSlider. Graphs enter and leave
 * through handleSelection or setDisplayedGraphs. ScratchpadModel hands each graph a dataset index
 * that both plots use. Domain-axis changes on the main plot go to the context's visible time range
 * model, and that model's changes come back into the axis. After each change the bottom strip and
 * the series visibility model in ic are rebuilt.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.ClipboardTransferable;
import com.lanmeno.log.gui.actions.spi.VersionProvider;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.PlotSeriesVisibilityModel;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.spi.Savable;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;
import com.lanmeno.log.gui.utils.jfreechart.PlotEx;
import com.lanmeno.log.gui.utils.jfreechart.PlotSeriesVisibilitySupport;
import com.lanmeno.log.gui.utils.jfreechart.ScratchpadChartPanelEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeries;
import org.openide.util.Lookup;
import org.openide.util.LookupListener;

public class ScratchpadPanel extends ContentPanel {
    private final PlotEx mainScratchpadPlot;
    private final PlotEx sliderScratchpadPlot;
    private final JFreeChart sliderScratchpadChart;
    private final JPanel bottomPanel;
    private TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel;
    private final Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel> visibleTimeRangeModelResult;
    private final ChangeListener timeSelectionListener = new TimeSelectionListener();
    private final Lookup.Result<MarksModel> marksModelResult;
    private MarksModel marksModel;
    /**
     * True only while GraphListener pushes a range into the model, so TimeSelectionListener
     * ignores the event that this push causes instead of setting the axis again.
     */
    private boolean visibleRangeChangedBySelf = false;
    /**
     * Shown at the left of the bottom strip, and set only by setDisplayedGraphs.
     */
    private String lastSelectedScratchpadName;


    public ScratchpadPanel() {
        super(Lookup.EMPTY);
        setLayout(new BorderLayout());

        visibleTimeRangeModelResult = Context.lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        // The listener leaves the previous model before it joins the current one. It is also
        // called once here, for a model the context already holds.
        LookupListener visibleTimeRangeModelListener = e -> {
            if (visibleTimeRangeModel != null) {
                visibleTimeRangeModel.removeChangeListener(timeSelectionListener);
            }
            visibleTimeRangeModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (visibleTimeRangeModel != null) {
                visibleTimeRangeModel.addChangeListener(timeSelectionListener);
            }
        };
        visibleTimeRangeModelResult.addLookupListener(visibleTimeRangeModelListener);
        visibleTimeRangeModelListener.resultChanged(null);

        // Each time MarksModel changes in the context, the old categories model is taken out of ic
        // and the new one put in. Unlike the range listener, this one is not run at once, so a
        // MarksModel already present is picked up on the next change.
        marksModelResult = Context.lookupResult(MarksModel.class);
        marksModelResult.addLookupListener(e -> {
            if (marksModel != null) {
                ic.remove(marksModel.getCategoriesModel());
            }
            marksModel = Context.lookup(MarksModel.class);
            if (marksModel != null) {
                ic.add(marksModel.getCategoriesModel());
            }
        });

        // The slider chart is kept as a field because each RangeSlider built in updateBottomPanel
        // draws it. The final false means it gets no legend.
        sliderScratchpadPlot = new PlotEx(true);
        sliderScratchpadChart = new JFreeChart(
                "Scratchpad",
                JFreeChart.DEFAULT_TITLE_FONT,
                sliderScratchpadPlot,
                false);

        mainScratchpadPlot = new PlotEx(false);
        JFreeChart mainScratchpadChart = new JFreeChart(
                "Scratchpad",
                JFreeChart.DEFAULT_TITLE_FONT,
                mainScratchpadPlot,
                true);
        mainScratchpadChart.setBackgroundPaint(Color.WHITE);
        ScratchpadChartPanelEx mainChartPanel = new ScratchpadChartPanelEx(mainScratchpadChart);
        mainChartPanel.setUpPopupMenu(this, new ClearChartAction("Clear Scratchpad"));
        mainChartPanel.setBackground(Color.WHITE);
        add(mainChartPanel, BorderLayout.CENTER);

        // The chart goes into ic, and so do save and copy entry points bound to the main chart
        // panel.
        ic.add(mainScratchpadChart);
        ic.add((Savable) mainChartPanel::doSaveAs);
        ic.add((ClipboardTransferable) mainChartPanel::copyToClipboard);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.setBackground(Color.WHITE);
        add(bottomPanel, BorderLayout.SOUTH);
    }


    /**
     * Works as a toggle. A graph already on the scratchpad is removed and any other graph is
     * added.
     */
    public void handleSelection(GraphDefinition gd) {
        if (ScratchpadModel.getModel().isDisplayed(gd)) {
            deleteFromScratchpad(gd);
        } else {
            addToScratchPad(gd);
        }
        updateBottomPanel();
        updateSeriesVisibility();
    }


    public void setDisplayedGraphs(List<GraphDefinition> graphDefinitions, Map<Integer, boolean[]> seriesVisibilityStatuses, String scratchpadName) {
        // Visibility states are stored before any graph is added. Graphs already shown stay,
        // because nothing is cleared first.
        seriesVisibilityStatuses.forEach(PlotSeriesVisibilitySupport::setSeriesVisibilityState);
        graphDefinitions.forEach(this::addToScratchPad);
        lastSelectedScratchpadName = scratchpadName;
        updateBottomPanel();
        updateSeriesVisibility();
    }


    public PlotEx getMainPlot() {
        return mainScratchpadPlot;
    }

    public PlotEx getSliderPlot() {
        return sliderScratchpadPlot;
    }

    /**
     * The name is only forgotten here. The label keeps showing it until updateBottomPanel runs
     * again.
     */
    public void resetZoom() {
        mainScratchpadPlot.getRangeAxis().setAutoRange(true);
        mainScratchpadPlot.getDomainAxis().setAutoRange(true);
        lastSelectedScratchpadName = null;
    }

    /**
     * The model's add returns the index under which both plots get this graph's dataset. Setting
     * the range to 0 to 100 also turns off auto range on the value axis, and a new GraphListener
     * is attached on each add.
     */
    private void addToScratchPad(GraphDefinition gd) {
        TimeSeries[] ts = JFreeChartSupport.initTimeSeries(gd);
        int datasetPosition = ScratchpadModel.getModel().add(gd);
        JFreeChartSupport.addXYGraphToScratchpad(gd, ts, mainScratchpadPlot, sliderScratchpadPlot, datasetPosition);
        mainScratchpadPlot.getDomainAxis().addChangeListener(new GraphListener());
        mainScratchpadPlot.getRangeAxis().setRange(0.0, 100.0);
    }


    private void deleteFromScratchpad(GraphDefinition gd) {
        // The index returned by remove is cleared in both plots, both dataset and renderer, so the
        // two plots stay in step.
        int freedIndex = ScratchpadModel.getModel().remove(gd);
        mainScratchpadPlot.setDataset(freedIndex, null);
        mainScratchpadPlot.setRenderer(freedIndex, null);
        sliderScratchpadPlot.setDataset(freedIndex, null);
        sliderScratchpadPlot.setRenderer(freedIndex, null);
    }

    private void updateBottomPanel() {
        // Nothing is built until a visible time range model exists, because the RangeSlider is
        // driven by that model, cast to BoundedRangeModel.
        if (visibleTimeRangeModel == null) {
            return;
        }
        // The versions of all providers are joined by newlines. With no provider the label is
        // empty.
        String versionStr = Lookup.getDefault().lookupAll(VersionProvider.class).stream()
                .map(VersionProvider::getVersion)
                .collect(Collectors.joining("\n"));

        JPanel versionPanel = getVersionPanel(versionStr);
        RangeSlider rangeSlider = new RangeSlider(sliderScratchpadChart, (BoundedRangeModel) visibleTimeRangeModel);
        // The old children are dropped and a new slider is made each time. revalidate and repaint
        // are needed because the container changed after it was laid out.
        bottomPanel.removeAll();
        bottomPanel.add(versionPanel);
        bottomPanel.add(rangeSlider);
        bottomPanel.revalidate();
        bottomPanel.repaint();
    }

    private JPanel getVersionPanel(String versionStr) {
        JPanel versionPanel = new JPanel(new BorderLayout());
        JLabel versionLabel = new JLabel(versionStr);
        versionLabel.setForeground(Color.GRAY);
        versionPanel.add(versionLabel, BorderLayout.EAST);

        // A null or empty name gives an empty label. Otherwise one space is put in front, so "cpu"
        // is shown as " cpu".
        String selectedScratchpad = (lastSelectedScratchpadName != null && !lastSelectedScratchpadName.isEmpty()) ?
                " " + lastSelectedScratchpadName :
                "";
        JLabel scratchpadLabel = new JLabel(selectedScratchpad);
        scratchpadLabel.setForeground(Color.GRAY);
        versionPanel.add(scratchpadLabel, BorderLayout.WEST);

        versionPanel.setBackground(Color.WHITE);
        return versionPanel;
    }

    private void updateSeriesVisibility() {
        // The old visibility model is taken out first so ic holds at most one. A null result from
        // the support class leaves none.
        PlotSeriesVisibilityModel prev = getLookup().lookup(PlotSeriesVisibilityModel.class);
        if (prev != null) {
            ic.remove(prev);
        }
        PlotSeriesVisibilityModel curr = PlotSeriesVisibilitySupport.createScratchpadSeriesVisibilityModel(
                mainScratchpadPlot, ScratchpadModel.getModel().getDisplayedGraphs());
        if (curr != null) {
            ic.add(curr);
        }
    }

    private class GraphListener implements AxisChangeListener {

        @Override
        public void axisChanged(AxisChangeEvent ace) {
            // The main plot's current domain range is read as nanoseconds. The flag is set only
            // for the setSelection call and is reset in finally, so an exception cannot leave it
            // stuck.
            JFreeChart chart = mainScratchpadPlot.getChart();
            if (chart != null) {
                Range xrange = chart.getXYPlot().getDomainAxis().getRange();
                TimeRange timeRange = JFreeChartSupport.fromJFCRange(xrange, TimeUnit.NANOSECONDS);
                try {
                    visibleRangeChangedBySelf = true;
                    visibleTimeRangeModel.setSelection(timeRange);
                } finally {
                    visibleRangeChangedBySelf = false;
                }
            }
        }
    }

    private class TimeSelectionListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // Ignores events that GraphListener caused, which stops the axis and the model from
            // feeding each other.
            if (visibleRangeChangedBySelf) {
                return;
            }
            TimeRange selection = visibleTimeRangeModel.getSelection();
            // Selections of 10 ms or less do not move the axis. For example, a 5 ms selection
            // leaves the axis as it is but still repaints.
            if (selection.length(TimeUnit.MILLISECONDS) > 10) {
                mainScratchpadPlot.getDomainAxis().setRange(JFreeChartSupport.toJFCRange(selection, TimeUnit.NANOSECONDS));
            }
            revalidate();
            repaint();
        }
    }

    private class ClearChartAction extends AbstractAction {
        public ClearChartAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Both plots are handed to the model so it can clear them. After that the visibility
            // model and the bottom strip are rebuilt from the now empty list.
            ScratchpadModel.getModel().clear(mainScratchpadPlot, sliderScratchpadPlot);
            updateSeriesVisibility();
            updateBottomPanel();
        }
    }
}
