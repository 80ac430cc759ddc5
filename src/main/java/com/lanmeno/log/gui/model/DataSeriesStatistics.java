package com.lanmeno.log.gui.model;

/**
 * Statistics of the values of a series within a time range (see UIUtils.calculateStatistics).
 * Outliers lie more than 1.5 interquartile ranges below q1 or above q3; the regular values are
 * the others.
 */
public final class DataSeriesStatistics {

    public double min;
    public double max;
    public double q1;
    public double mean;
    public double median;
    public double q3;
    public double minRegularValue;
    public double maxRegularValue;
    public int numberOfElements;
    public int numberOfOutliers;
}
