/*
 * Wraps a graph's JFreeChart with its graph definition and a lookup that other code queries for
 * the chart's services. The constructor fills the lookup once. Every chart gets the chart itself.
 * A main chart also gets a series visibility model built over dataset 0 of its XY plot, which
 * applies the remembered visibility to the renderer as it is created. It also gets an
 * item-stepping controller and, if the Context has a MarksModel, that model's categories model.
 * The setters pass the title and axis labels straight to the chart and its XY plot.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.SelectionController;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import org.jfree.chart.JFreeChart;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * A chart of a graph. Its lookup holds the JFreeChart; that of the main chart of a graph view
 * also holds the visibility of its series, the marks categories shown on it and a controller
 * stepping between the items of a series.
 */
public final class ChartEx {

    private final GraphDefinition graphDefinition;
    private final JFreeChart chart;
    private final Lookup lookup;

    public ChartEx(GraphDefinition graphDefinition, JFreeChart chart, boolean main) {
        this.graphDefinition = graphDefinition;
        this.chart = chart;
        InstanceContent ic = new InstanceContent();
        ic.add(chart);
        if (main) {
            ic.add(PlotSeriesVisibilitySupport.createSeriesVisibilityModel(graphDefinition, chart.getXYPlot()));
            ic.add(new ItemSelectionController());
            // The Context is queried only here, so a MarksModel that appears after construction
            // never reaches this chart's lookup.
            MarksModel marksModel = Context.lookup(MarksModel.class);
            if (marksModel != null) {
                ic.add(marksModel.getCategoriesModel());
            }
        }
        // The InstanceContent is not kept, so the lookup's items stay as they were set above.
        this.lookup = new AbstractLookup(ic);
    }

    public JFreeChart getChart() {
        return chart;
    }

    public GraphDefinition getGraphDefinition() {
        return graphDefinition;
    }

    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Null removes the title.
     */
    public void setTitle(String title) {
        chart.setTitle(title);
    }

    public void setRangeAxisLabel(String label) {
        chart.getXYPlot().getRangeAxis().setLabel(label);
    }

    public void setDomainAxisLabel(String label) {
        chart.getXYPlot().getDomainAxis().setLabel(label);
    }

    /**
     * Steps to the neighbouring item of the same series of this chart's graph.
     */
    private final class ItemSelectionController extends SelectionController<JFreeChartRecordElement> {

        private ItemSelectionController() {
            super(JFreeChartRecordElement.class);
        }

        @Override
        public JFreeChartRecordElement getNext(JFreeChartRecordElement element) {
            return neighbour(element, 1);
        }

        @Override
        public JFreeChartRecordElement getPrevious(JFreeChartRecordElement element) {
            return neighbour(element, -1);
        }

        private JFreeChartRecordElement neighbour(JFreeChartRecordElement element, int step) {
            int item = element.itemIndex + step;
            // The graph is compared by reference, so elements of any other graph definition get
            // null. With 5 items, index 4 plus 1 gives 5, and index 0 minus 1 gives -1; both
            // return null.
            if (element.graphDefinition != graphDefinition || item < 0
                    || item >= graphDefinition.getGraphData().get(element.seriesIndex).getData().size()) {
                return null;
            }
            // The element reads its record through the graph's log model, so it must be built
            // inside withLogModel.
            return TimeAdjustmentSupport.withLogModel(graphDefinition.getLogModel(),
                    () -> new JFreeChartRecordElement(graphDefinition, element.seriesIndex, item));
        }
    }
}
