/*
 * Shows the records of a TableDefinition in a JTable whose base behaviour comes from
 * TableViewBase, wrapped in a panel that holds only that view. Building the view replaces the
 * header to give per-column tooltips, puts one shared renderer on every column and sizes each
 * column from its header and at most the first 100 rows. Making a row's element, reading a row's
 * timestamp and searching for the closest row all run inside TimeAdjustmentSupport.withLogModel
 * for the definition's log model. Timestamp cells are formatted through the Context's
 * DisplayTimeModel, and a listener on that model, added and removed by installListeners and
 * uninstallListeners, repaints the table when it changes.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.LogRecordElement;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.tables.api.TableDefinition;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.openide.util.Lookup;

/**
 * Panel with a table of the records of a log.
 */
@SuppressWarnings("serial")
public final class TablePanel extends ContentPanel {

    private TablePanel(TableView view) {
        super(Lookup.EMPTY);
        setLayout(new BorderLayout());
        add(view, BorderLayout.CENTER);
    }

    /**
     * The constructor is private, so every panel is built around a view made from a table
     * definition.
     */
    public static ContentPanel create(TableDefinition td) {
        return new TablePanel(new TableView(td));
    }

    /**
     * The table of a table definition: row n is its record n, shown as a LogRecordElement when
     * selected. Timestamps are shown through the DisplayTimeModel of the Context.
     */
    static final class TableView extends TableViewBase {

        /**
         * Columns get the width of their header or of their widest cell in the first rows, up to
         * a limit.
         */
        private static final int ROWS_TO_MEASURE = 100;
        private static final int MAX_COLUMN_WIDTH = 400;

        private final TableDefinition td;
        /**
         * Read once when the view is built, and may be null; every use below checks for that.
         */
        private final DisplayTimeModel displayTimeModel = Context.lookup(DisplayTimeModel.class);
        /**
         * A repaint makes the renderer format the timestamp cells again in the newly chosen units.
         */
        private final ChangeListener timeModelListener = e -> table.repaint();

        TableView(TableDefinition td) {
            // The lambda builds the element for a selected row; wrapping it in withLogModel makes
            // its time adjustment follow this table's log.
            super(td, (view, row) -> TimeAdjustmentSupport.withLogModel(td.getLogModel(), () -> new LogRecordElement(td.getRecord(row), td.getLogModel())), td.getLogModel());
            this.td = td;
            table.setTableHeader(new JTableHeader(table.getColumnModel()) {
                @Override
                public String getToolTipText(MouseEvent event) {
                    // columnAtPoint gives -1 outside every column, so no tooltip is shown there;
                    // the view index is converted because the definition works with model columns.
                    int column = columnAtPoint(event.getPoint());
                    return column < 0 ? null : td.getColumnTooltip(table.convertColumnIndexToModel(column));
                }
            });
            CellRenderer renderer = new CellRenderer();
            TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
            for (int col = 0; col < table.getColumnCount(); col++) {
                TableColumn column = table.getColumnModel().getColumn(col);
                column.setCellRenderer(renderer);
                // Row -1 is passed because the header value is not a cell.
                int width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
                // With no rows only the header counts; with 250 rows only rows 0 to 99 are
                // measured.
                for (int row = 0; row < Math.min(ROWS_TO_MEASURE, table.getRowCount()); row++) {
                    width = Math.max(width, table.prepareRenderer(renderer, row, col).getPreferredSize().width);
                }
                // Example: a 60 px header, a widest cell of 120 and a spacing of 1 give 120 + 1 +
                // 4 = 125; anything wider is cut to 400.
                column.setPreferredWidth(Math.min(width + table.getIntercellSpacing().width + 4, MAX_COLUMN_WIDTH));
            }
        }

        @Override
        public LogRecord getRecordAtRow(int rowIndex) {
            return td.getRecord(rowIndex);
        }

        /**
         * The record at the element's log line, else the first one at or after its time. None
         * gives the row count, which selects nothing.
         */
        @Override
        protected int getRowFor(UIElement info) {
            int row = td.getRowWithoutTimestamp(info.getLogLineNumber());
            RelativeTimestamp timestamp = info.getTimestamp();
            // Either a row was found for the log line, or there is no time to search by, so the
            // row count is returned and nothing is selected.
            if (row < td.getRowCount() || timestamp == null) {
                return row;
            }
            return TimeAdjustmentSupport.withLogModel(td.getLogModel(), () -> td.getClosestRow(timestamp));
        }

        @Override
        protected RelativeTimestamp getRelativeTimestampForRow(int rowIndex) {
            return TimeAdjustmentSupport.withLogModel(td.getLogModel(), () -> td.getRecord(rowIndex).getEventRelativeTimestamp());
        }

        @Override
        protected void installListeners() {
            if (displayTimeModel != null) {
                displayTimeModel.addChangeListener(timeModelListener);
            }
        }

        @Override
        protected void uninstallListeners() {
            if (displayTimeModel != null) {
                displayTimeModel.removeChangeListener(timeModelListener);
            }
        }

        private final class CellRenderer extends DefaultTableCellRenderer {

            /**
             * These fields hold the cell rendered last, which is what getToolTipText reads.
             */
            private int row = -1;
            private int column = -1;
            private boolean hasValue;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                this.row = row;
                this.column = column;
                // Taken from the raw value, before formatting, so a null cell has no tooltip.
                this.hasValue = value != null;
                // Without a display model the timestamp itself is passed on, and the default
                // renderer shows its string form.
                Object shown = value instanceof RelativeTimestamp && displayTimeModel != null
                        ? displayTimeModel.toString((RelativeTimestamp) value) : value;
                super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
                // Set on every call because one renderer serves all columns, so a previous
                // alignment would otherwise stay.
                setHorizontalAlignment(value instanceof Number ? RIGHT : LEFT);
                return this;
            }

            /**
             * The tooltip of the cell last rendered, which the table renders for the mouse
             * position before asking; an empty cell has none.
             */
            @Override
            public String getToolTipText(MouseEvent event) {
                if (!hasValue) {
                    return null;
                }
                // row and column are view indices and are converted to the model indices the
                // definition uses.
                return td.getValueTooltipAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
            }
        }
    }
}
