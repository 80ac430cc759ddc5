package com.lanmeno.log.gui.search;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.ui.TextSearchPanel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Shows only the rows of a log view (row n is line n + 1 of the log in the Context) that pass
 * the search panel's filters and whose time lies in the visible time range. A line without a
 * record takes the time of the closest record above it; lines above the first record are kept.
 * The rows are not sorted.
 */
public final class TableFilterer<M extends TableModel> extends RowSorter<M> {

    private static final int PROGRESS_STEP = 1000;

    private final M model;
    private final TextSearchPanel panel;
    private final Runnable onUpdate;
    /**
     * The model rows shown, ascending; null shows every row. Changed on the event thread only.
     */
    private int[] viewToModel;

    public TableFilterer(M model, TextSearchPanel panel, Runnable onUpdate) {
        this.model = model;
        this.panel = panel;
        this.onUpdate = onUpdate;
    }

    /**
     * Filters the rows; run in the background. An interrupted filter leaves the rows shown as
     * they were. The rows found are shown through the event thread, then onUpdate runs.
     */
    public void filter() {
        LogModel logModel = Context.lookup(LogModel.class);
        LogContentProvider provider = logModel == null ? null : logModel.lookup(LogContentProvider.class);
        TimeRangeSelectionModel.VisibleTimeRangeModel range = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        if (provider == null) {
            return;
        }
        TimeRange visible = range == null || range.isWholeRange() ? null : range.getSelection();
        List<Function<String, Boolean>> filters = panel.getSearchFilters();
        boolean caseSensitive = panel.isCaseSensitive();
        int rows = model.getRowCount();
        int[] found = new int[rows];
        int count = 0;
        RelativeTimestamp time = null;
        for (int row = 0; row < rows; row++) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (row % PROGRESS_STEP == 0) {
                panel.setProgress(row);
            }
            if (visible != null) {
                LogRecord record = logModel.getRecordsMap().getRecordAtLine(row + 1);
                RelativeTimestamp recordTime = record == null ? null
                        : TimeAdjustmentSupport.withLogModel(logModel, () -> record.getEventRelativeTimestamp());
                time = recordTime == null ? time : recordTime;
                if (time != null && (time.compareTo(visible.getStart()) < 0 || time.compareTo(visible.getEnd()) > 0)) {
                    continue;
                }
            }
            if (LogTextSearchTask.matches(provider.getLine(row + 1), filters, caseSensitive)) {
                found[count++] = row;
            }
        }
        int[] result = Arrays.copyOf(found, count);
        SwingUtilities.invokeLater(() -> apply(result));
    }

    /**
     * Shows every row again.
     */
    public void reset() {
        SwingUtilities.invokeLater(() -> apply(null));
    }

    private void apply(int[] rows) {
        viewToModel = rows;
        fireRowSorterChanged(null);
        onUpdate.run();
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public int convertRowIndexToModel(int index) {
        return viewToModel == null ? index : viewToModel[index];
    }

    /**
     * @return -1 for a row not shown
     */
    @Override
    public int convertRowIndexToView(int index) {
        if (viewToModel == null) {
            return index;
        }
        int i = Arrays.binarySearch(viewToModel, index);
        return i < 0 ? -1 : i;
    }

    @Override
    public int getViewRowCount() {
        return viewToModel == null ? model.getRowCount() : viewToModel.length;
    }

    @Override
    public int getModelRowCount() {
        return model.getRowCount();
    }

    @Override
    public void toggleSortOrder(int column) {
    }

    @Override
    public void setSortKeys(List<? extends SortKey> keys) {
    }

    @Override
    public List<? extends SortKey> getSortKeys() {
        return Collections.emptyList();
    }

    @Override
    public void modelStructureChanged() {
    }

    @Override
    public void allRowsChanged() {
    }

    @Override
    public void rowsInserted(int firstRow, int endRow) {
    }

    @Override
    public void rowsDeleted(int firstRow, int endRow) {
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow) {
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column) {
    }
}
