package com.lanmeno.log.gui.graphs.api;

import com.lanmeno.log.gui.graphs.annotations.GraphDescription;
import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.spi.LogRecordLabelConverter;

import java.util.List;

/**
 * One graph of one log model: its description and the series built from the model's records.
 */
public final class GraphDefinition {

    private static final String XLABEL = "Elapsed Time";

    private final int id;
    private final LogModel logModel;
    private final GraphsDescription category;
    private final GraphDescription descr;
    private final List<DataSeries> series;
    private final LogRecordLabelConverter labelConverter;

    GraphDefinition(LogModel logModel, GraphsDescription category, GraphDescription descr, List<DataSeries> series, LogRecordLabelConverter labelConverter) {
        this.logModel = logModel;
        this.category = category;
        this.descr = descr;
        this.series = series;
        this.labelConverter = labelConverter;
        // Equal category and title give equal IDs in every run, and PlotData keeps only one graph
        // per ID.
        this.id = (getCategoryName() + '/' + getTitle()).hashCode();
    }

    public int getID() {
        return id;
    }

    public String getTitle() {
        return descr.title();
    }

    public String getCategoryName() {
        return category.category();
    }

    int getCategoryPosition() {
        return category.position();
    }

    int getPosition() {
        return descr.position();
    }

    public String getXLabel() {
        return XLABEL;
    }

    public String getYLabel() {
        return descr.ylabel().isEmpty() ? descr.units().getAbbreviation() : descr.ylabel();
    }

    public List<DataSeries> getGraphData() {
        return series;
    }

    /**
     * @return null when the values are shown as numbers
     */
    public LogRecordLabelConverter getLabelConverter() {
        return labelConverter;
    }

    public LogModel getLogModel() {
        return logModel;
    }

    public boolean hasData() {
        return series.stream().anyMatch(s -> s.getData().hasData());
    }
}
