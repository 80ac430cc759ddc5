package com.lanmeno.log.gui.graphs.api;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogRecordsList;
import com.lanmeno.log.model.spi.LogDataConverter;

import java.awt.Color;
import java.lang.ref.SoftReference;

/**
 * One series of a graph: its records, each with a value from the converter.
 */
public final class DataSeries {

    private final String label;
    private final Color color;
    private final LogRecordsList<? extends LogRecord> data;
    private final LogDataConverter converter;
    private final boolean hiddenByDefault;
    /**
     * Set and read from the threads that build the chart series.
     */
    private volatile SoftReference<?> userObjectRef;

    DataSeries(String label, Color color, LogRecordsList<? extends LogRecord> data, LogDataConverter converter, boolean hiddenByDefault) {
        this.label = label;
        this.color = color;
        this.data = data;
        this.converter = converter;
        this.hiddenByDefault = hiddenByDefault;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Only records with a value are in the list, so item i of the plotted series is record i.
     */
    public LogRecordsList<? extends LogRecord> getData() {
        return data;
    }

    public LogDataConverter getConverter() {
        return converter;
    }

    public boolean isHiddenByDefault() {
        return hiddenByDefault;
    }

    /**
     * A cache the GUI keeps with the series.
     */
    public SoftReference<?> getUserObjectRef() {
        return userObjectRef;
    }

    public void setUserObjectRef(SoftReference<?> userObjectRef) {
        this.userObjectRef = userObjectRef;
    }
}
