package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.graphs.api.DataSeries;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.PlotSeriesVisibilityModel;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Series visibility of the charts shown, remembered by graph id while the logs stay open, so a
 * graph shows the same series each time, in its own view and on the scratchpad. A series not
 * chosen yet is shown unless its graph hides it by default.
 */
public final class PlotSeriesVisibilitySupport {

    private static final Map<Integer, boolean[]> states = new HashMap<>();

    private PlotSeriesVisibilitySupport() {
    }

    /**
     * Forgets every choice, for newly opened logs.
     */
    public static synchronized void reset() {
        states.clear();
    }

    public static synchronized void setSeriesVisibilityState(Integer graphID, boolean[] visible) {
        states.put(graphID, visible.clone());
    }

    /**
     * @return one flag per series, or null when nothing was chosen for the graph
     */
    public static synchronized boolean[] getSeriesVisibilityState(int graphID) {
        boolean[] visible = states.get(graphID);
        return visible == null ? null : visible.clone();
    }

    private static synchronized boolean isVisible(GraphDefinition gd, int series) {
        boolean[] visible = states.get(gd.getID());
        return visible != null && series < visible.length ? visible[series] : !gd.getGraphData().get(series).isHiddenByDefault();
    }

    private static synchronized void setVisible(GraphDefinition gd, int series, boolean visible) {
        boolean[] state = new boolean[gd.getGraphData().size()];
        for (int i = 0; i < state.length; i++) {
            state[i] = i == series ? visible : isVisible(gd, i);
        }
        states.put(gd.getID(), state);
    }

    /**
     * The model of a graph's own chart, whose dataset 0 holds the graph's series.
     */
    public static PlotSeriesVisibilityModel createSeriesVisibilityModel(GraphDefinition gd, XYPlot plot) {
        return new Model(infos(gd, plot, 0));
    }

    /**
     * The model of the scratchpad, with the series of each graph shown at its dataset index.
     *
     * @return null when no graph is shown
     */
    public static PlotSeriesVisibilityModel createScratchpadSeriesVisibilityModel(PlotEx plot, Map<GraphDefinition, Integer> graphs) {
        if (graphs.isEmpty()) {
            return null;
        }
        List<SeriesInfoImpl> list = new ArrayList<>();
        graphs.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.naturalOrder()))
                .forEach(e -> list.addAll(infos(e.getKey(), plot, e.getValue())));
        return new Model(list);
    }

    /**
     * Applies the remembered visibility to the renderer; series without data stay hidden.
     */
    private static List<SeriesInfoImpl> infos(GraphDefinition gd, XYPlot plot, int datasetIndex) {
        List<SeriesInfoImpl> list = new ArrayList<>();
        XYItemRenderer renderer = plot.getRenderer(datasetIndex);
        for (int series = 0; series < gd.getGraphData().size(); series++) {
            SeriesInfoImpl info = new SeriesInfoImpl(gd, plot, datasetIndex, series);
            renderer.setSeriesVisible(series, info.hasData() && isVisible(gd, series), false);
            list.add(info);
        }
        return list;
    }

    private static final class Model implements PlotSeriesVisibilityModel {

        private final List<SeriesInfo> infos;

        private Model(List<SeriesInfoImpl> infos) {
            this.infos = new ArrayList<>(infos);
        }

        @Override
        public List<SeriesInfo> getSeriesInfoData() {
            return infos;
        }

        @Override
        public int getMenuPresentersCount() {
            int separators = (int) infos.stream().map(SeriesInfo::getGraphID).distinct().count() - 1;
            return infos.size() + Math.max(0, separators);
        }

        @Override
        public void showAll(boolean visible) {
            infos.forEach(info -> info.setVisible(visible));
        }

        @Override
        public SeriesInfo getInfoForLegend(LegendItemEntity entity) {
            for (SeriesInfo info : infos) {
                SeriesInfoImpl impl = (SeriesInfoImpl) info;
                XYDataset dataset = impl.plot.getDataset(impl.datasetIndex);
                if (dataset == entity.getDataset() && dataset.indexOf(entity.getSeriesKey()) == impl.series) {
                    return info;
                }
            }
            return null;
        }
    }

    private static final class SeriesInfoImpl implements PlotSeriesVisibilityModel.SeriesInfo {

        private final GraphDefinition gd;
        private final XYPlot plot;
        private final int datasetIndex;
        private final int series;

        private SeriesInfoImpl(GraphDefinition gd, XYPlot plot, int datasetIndex, int series) {
            this.gd = gd;
            this.plot = plot;
            this.datasetIndex = datasetIndex;
            this.series = series;
        }

        private DataSeries getDataSeries() {
            return gd.getGraphData().get(series);
        }

        @Override
        public int getGraphID() {
            return gd.getID();
        }

        @Override
        public String getLabel() {
            return getDataSeries().getLabel();
        }

        @Override
        public boolean isVisible() {
            return plot.getRenderer(datasetIndex).isSeriesVisible(series);
        }

        /**
         * Redraws the chart and remembers the choice.
         */
        @Override
        public void setVisible(boolean visible) {
            plot.getRenderer(datasetIndex).setSeriesVisible(series, visible);
            PlotSeriesVisibilitySupport.setVisible(gd, series, visible);
        }

        @Override
        public Paint getPaint() {
            return plot.getRenderer(datasetIndex).getSeriesPaint(series);
        }

        @Override
        public boolean hasData() {
            return getDataSeries().getData().hasData();
        }
    }
}
