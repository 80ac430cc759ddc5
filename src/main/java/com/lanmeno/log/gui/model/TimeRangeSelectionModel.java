package com.lanmeno.log.gui.model;

import java.util.concurrent.TimeUnit;

/**
 * A time range chosen within the bounds of the opened logs.
 */
public interface TimeRangeSelectionModel extends Model {

    TimeRange getSelection();

    void setSelection(TimeRange selection);

    long getMinimum(TimeUnit units);

    long getMaximum(TimeUnit units);

    /**
     * The part of the logs shown by charts, sliders and the log view filter. Implementations are
     * also a BoundedRangeModel, which the range sliders drive.
     */
    interface VisibleTimeRangeModel extends TimeRangeSelectionModel {

        void selectAll();

        boolean isAdjusting();

        boolean isWholeRange();
    }

    /**
     * The span of the rows selected in a table or log view; null when nothing is selected.
     */
    interface SelectedTimeRangeModel extends TimeRangeSelectionModel {
    }
}
