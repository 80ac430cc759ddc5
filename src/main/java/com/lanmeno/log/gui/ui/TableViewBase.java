/*
 * Shows a log table inside a scroll pane with a painted row header, and keeps the table's row
 * selection in step with the shared UIElement selection and the selected time range. A table
 * selection goes through SelectionListener into the time range model and the shared selection
 * model. A change of the shared selection comes back through InfoSelectionListener, which selects
 * the matching row and scrolls to it. All listeners are attached in addNotify and detached in
 * removeNotify. Subclasses supply the record, timestamp and row lookups, plus their own listeners
 * through the install and uninstall hooks.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.MarksActions;
import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.openide.util.Lookup;

/**
 * This is a base class for the common logic table and log views.
 *
 */
abstract class TableViewBase extends JPanel implements Lookup.Provider {

    protected final JTable table;
    /**
     * Shared selection model: SelectionListener writes to it and InfoSelectionListener reads from
     * it, so the two directions meet here.
     */
    private final UIElementSelectionModel infoSelection = UIElementSelectionModel.getInstance();
    private final SelectionListener tableListener = new SelectionListener();
    private final InfoSelectionListener infoSelectionListener = new InfoSelectionListener();
    /**
     * May be null; in that case a single-row selection always publishes a null element.
     */
    private final TableRowToInfoConvertor converter;
    private final LogModel logModel;
    /**
     * Captures the row header view so subclasses can repaint it through updateRowHeader without
     * keeping a field for the view.
     */
    private final Runnable refreshRowHeaderView;

    public TableViewBase(final TableModel model, final TableRowToInfoConvertor converter, final LogModel logModel) {
        super(new BorderLayout());
        this.converter = converter;
        this.logModel = logModel;
        this.table = new JTable(model);
        // Columns keep their own widths and the table scrolls horizontally; the unit increment
        // below makes each scroll-arrow step 16 pixels.
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        UIUtils.fixCopyPasteActionHotKeys(table);
        JScrollPane scrollPane = new JScrollPane(table);
        ScrollBarUIEx.setup(scrollPane, false);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getViewport().setBackground(Color.white);
        final RowHeaderView rowHeaderView = new RowHeaderView();
        scrollPane.setRowHeaderView(rowHeaderView);
        super.add(scrollPane, BorderLayout.CENTER);
        // The null event is harmless because RowHeaderView.stateChanged never reads its argument.
        this.refreshRowHeaderView = () -> rowHeaderView.stateChanged(null);
    }

    /**
     * An interface for classes mapping JTable rows to {@link UIElement} objects
     */
    public interface TableRowToInfoConvertor {

        /**
         * Returns {@link UIElement} for a given row index in a given table.
         *
         * @param table the view owning the row
         * @param rowIndex the row index in the table model
         * @return an object corresponding to the row or null
         */
        UIElement getElementAtRow(TableViewBase table, int rowIndex);
    }

    /**
     * Return the record object for the table row specified.
     *
     * @param rowIndex row index, obtained from the table model
     * @return the mapped object or null
     */
    public abstract LogRecord getRecordAtRow(final int rowIndex);

    /**
     * Returns selection model to be used for {@link UIElement}s selected in this table.
     *
     * @return the selection model used by the table.
     */
    public UIElementSelectionModel getSelectionModel() {
        return infoSelection;
    }

    @Override
    public void addNotify() {
        // The row height is one text line of the panel's font. It is set before the row header
        // is attached, which sizes itself from the table's height and reads row bounds from it.
        final FontMetrics fm = table.getFontMetrics(getFont());
        table.setRowHeight(fm.getHeight());
        super.addNotify();
        this.table.getSelectionModel().addListSelectionListener(tableListener);
        infoSelection.addChangeListener(infoSelectionListener);
        // Deferred so that an element selected before this view was shown gets its row selected
        // and scrolled to once the table is realized.
        SwingUtilities.invokeLater(() -> infoSelectionListener.stateChanged(null));
        // The subclass hook runs after the base listeners are in place; removeNotify undoes it
        // first, in the reverse order.
        installListeners();
    }

    @Override
    public void removeNotify() {
        uninstallListeners();
        this.table.getSelectionModel().removeListSelectionListener(tableListener);
        infoSelection.removeChangeListener(infoSelectionListener);
        super.removeNotify();
    }

    @Override
    public Lookup getLookup() {
        // no own lookup
        return Lookup.EMPTY;
    }

    /**
     * Subclasses call this to make the row header pick up new marks, rows or selection.
     */
    protected void updateRowHeader() {
        this.refreshRowHeaderView.run();
    }

    /**
     * True when a sorter or filter hides model rows, for example 120 view rows out of 500 model
     * rows.
     */
    protected boolean isLogViewFiltered() {
        return table.getRowCount() < table.getModel().getRowCount();
    }

    protected void ensureRowIsVisible(final int row) {
        final Rectangle line_rect = new Rectangle(table.getCellRect(row, 0, true));
        final Rectangle visibleRect = table.getVisibleRect();

        // fix rectangle widths to eliminate possible issues with comparing of different widths
        line_rect.width  = 99;
        visibleRect.width = 100;

        // The row is a view index. If its cell is not fully shown, the rectangle is grown to the
        // viewport height and moved up by half the spare height, which centres the row. For
        // example, with a visible height of 400 and a row height of 20, y moves up by 190.
        if (!visibleRect.contains(line_rect)) {
            line_rect.y -= (visibleRect.height - line_rect.height) / 2;
            line_rect.height = visibleRect.height;
            table.scrollRectToVisible(line_rect);
        }
    }

    protected abstract void installListeners();

    protected abstract void uninstallListeners();

    /**
     * Returns the model row index for the element; the caller converts it to a view index and
     * range-checks the result.
     */
    protected abstract int getRowFor(UIElement info);

    /**
     * Takes a model row index and may return null when the row has no timestamp.
     */
    protected abstract RelativeTimestamp getRelativeTimestampForRow(final int rowIndex);

    private class InfoSelectionListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            final UIElement selection = infoSelection.getSelectedElement();
            // Selections that belong to another log are ignored, and the table keeps its current
            // selection.
            if (selection != null && logModel.equals(selection.getLogModel())) {
                final int row = table.convertRowIndexToView(getRowFor(selection));
                if ((0 <= row) && (row < table.getRowCount())) {
                    // Selecting the row fires SelectionListener; its reference check at the
                    // element step stops it from publishing the element again when the converter
                    // returns the same instance.
                    table.getSelectionModel().setSelectionInterval(row, row);
                    ensureRowIsVisible(row);
                }
            }
        }
    }

    private class SelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events fired while the user drags are skipped, so only the final
            // selection is published.
            if (e.getValueIsAdjusting()) {
                return;
            }

            final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            if (lsm.isSelectionEmpty()) {
                // cancel selection time range
                setSelectedTimeRange(null);
                infoSelection.setSelectedElement(null);
                return;
            }

            // Only the two ends of the selection are read, after conversion to model indices. A
            // multi-row selection becomes the span between their timestamps, and the rows in
            // between are not inspected.
            final int firstIndex = table.convertRowIndexToModel(lsm.getMinSelectionIndex());
            final int lastIndex = table.convertRowIndexToModel(lsm.getMaxSelectionIndex());
            final RelativeTimestamp startTS = getRelativeTimestampForRow(firstIndex);

            if (firstIndex == lastIndex) {
                // A single row gives a zero-length range at its timestamp, or no range if it has
                // none.
                setSelectedTimeRange(startTS == null ? null : new TimeRange(startTS, startTS));
                final UIElement current = infoSelection.getSelectedElement();
                final UIElement element = (converter == null) ? null : converter.getElementAtRow(TableViewBase.this, firstIndex);
                if (current != element) {
                    infoSelection.setSelectedElement(element);
                }
                return;
            }

            final RelativeTimestamp endTS = getRelativeTimestampForRow(lastIndex);
            // A multi-row range is published only when both ends have timestamps, and the element
            // selection is cleared.
            setSelectedTimeRange(startTS != null && endTS != null ? new TimeRange(startTS, endTS) : null);
            infoSelection.setSelectedElement(null);
        }

        private void setSelectedTimeRange(TimeRange timeRange) {
            // Looked up on every call, so whichever model is current in the context is used; if
            // none is present, nothing happens.
            final TimeRangeSelectionModel.SelectedTimeRangeModel model = Context.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class);
            if (model != null) {
                model.setSelection(timeRange);
            }
        }
    }

    /**
     * Gutter that paints the 1-based model line number of each visible row and a coloured band for
     * rows carrying a mark of this log. A click selects the row, a double click adds a mark, and
     * hovering shows a tooltip for the mark.
     */
    private class RowHeaderView extends JComponent implements MouseListener, MouseMotionListener, ChangeListener {

        /**
         * Null when no marks model is in the context; every use checks for this.
         */
        private final MarksModel marks = Context.lookup(MarksModel.class);
        /**
         * Model index of the row last hovered, so the tooltip is rebuilt only when the pointer
         * moves to another row; -1 before the first move.
         */
        private int lastRow = -1;

        @Override
        public void addNotify() {
            final Font font = table.getFont();
            final FontMetrics fontMetrics = table.getFontMetrics(font);
            final Rectangle2D bs = fontMetrics.getStringBounds(table.getRowCount() + "", null);
            // Width fits the digits of the row count at attach time plus 11 pixels, for example
            // the width of "1000" plus 11 for 1000 rows. Height matches the table so the header
            // scrolls together with it.
            final Dimension d = new Dimension((int) bs.getWidth() + 11, table.getPreferredSize().height);
            setPreferredSize(d);
            addMouseListener(this);
            addMouseMotionListener(this);
            if (marks != null) {
                marks.addChangeListener(this);
            }
            // Repaints on selection changes as well as mark changes.
            infoSelection.addChangeListener(this);
            super.addNotify();
        }

        @Override
        public void removeNotify() {
            removeMouseListener(this);
            removeMouseMotionListener(this);
            if (marks != null) {
                marks.removeChangeListener(this);
            }
            infoSelection.removeChangeListener(this);
            super.removeNotify();
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            // A copy is used so that the translations below do not leak into the caller's
            // graphics; it is disposed at the end.
            final Graphics2D g = (Graphics2D) graphics.create();
            final Font font = table.getFont();
            final FontMetrics fontMetrics = table.getFontMetrics(font);
            g.setFont(font);
            final Rectangle clip = g.getClipBounds();
            g.setColor(Color.decode("#fffff7"));
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            final int bottom = clip.y + clip.height;
            final int rowCount = table.getRowCount();
            // The first row to paint is the one under the top of the clip; -1 there ends the loop
            // at once.
            int row = table.rowAtPoint(clip.getLocation());
            g.setColor(Color.gray);
            g.drawLine(clip.width, clip.y, clip.width, bottom);
            // Text is right-aligned within w, after a 3-pixel left inset.
            final int w = clip.width - 5;
            g.translate(clip.x + 3, 0);
            for (;;) {
                g.setColor(Color.gray);
                final Rectangle rect = table.getCellRect(row, 0, false);
                // Painting stops below the clip or past the last view row.
                if (rect.y > bottom || row < 0 || row >= rowCount) {
                    break;
                }
                // Drawing is done in row-local coordinates; the translation is undone after the
                // number is drawn.
                g.translate(0, rect.y);
                row++;
                final Mark mark;
                // The row was already advanced, so row - 1 is the current row. Marks are keyed by
                // 1-based model line, hence model index + 1.
                if (marks != null && (mark = marks.getMarkAtLogLine(1 + table.convertRowIndexToModel(row - 1))) != null && mark.belongsTo(logModel)) {
                    // Band across the full width with a notch on the left edge: for a row height
                    // of 16, the notch tip is at (4, 8).
                    final Polygon band = new Polygon(new int[]{0, w, w, 0, 4, 0}, new int[]{0, 0, rect.height, rect.height, rect.height / 2, 0}, 6);
                    g.setColor(Markline.AttributesProvider.getLineColor(mark));
                    g.fillPolygon(band);
                    // The line number is then drawn in the mark's label colour instead of gray.
                    g.setColor(Markline.AttributesProvider.getLabelColor(mark));
                }

                final String line = "" + (1 + table.convertRowIndexToModel(row - 1));
                Rectangle r = fontMetrics.getStringBounds(line, graphics).getBounds();
                // Right-aligned at w, with the baseline 3 pixels above the row bottom.
                g.drawString(line, w - r.width, rect.height - 3);
                g.translate(0, -rect.y);
            }
            g.dispose();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (marks == null || e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            int clickCount = e.getClickCount();
            int row = table.rowAtPoint(e.getPoint());
            if (row < 0) {
                return;
            }
            final Mark mark = marks.getMarkAtLogLine(table.convertRowIndexToModel(row) + 1);
            if (mark != null && !mark.belongsTo(logModel)) {
                return; // the mark belongs to another log, ignore it
            }
            // A single click sets the mark (or null) as the element and then selects the row. It
            // does nothing when that row is already the only selected row and has no mark.
            if (clickCount == 1) {
                if (mark == null && table.getSelectedRow() == row && table.getSelectedRowCount() == 1) {
                    // row already selected and no mark here, nothing to do
                } else {
                    infoSelection.setSelectedElement(mark); // null is OK here if no mark
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
            } else if (mark == null && clickCount == 2) {
                // no mark here yet, create a new one
                MarksActions.createMarkFromSelection();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            invalidate();
            repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int row = table.rowAtPoint(e.getPoint());
            if (row < 0) {
                return;
            }
            row = table.convertRowIndexToModel(row);
            if (row == lastRow) {
                return;
            }
            lastRow = row;
            final Mark mark;
            if (marks != null && (mark = marks.getMarkAtLogLine(row + 1)) != null && mark.belongsTo(logModel)) {
                // The mark's time is formatted by the current display time model.
                final DisplayTimeModel displayTimeModel = Context.lookup(DisplayTimeModel.class);
                final String tooltip = "<html>"
                        + "Category: " + mark.getCategory() + "<br>"
                        + "Label: " + mark.getLabel() + "<br>"
                        + "Time: " + displayTimeModel.toString(mark.getTimestamp());
                setToolTipText(tooltip);
            } else {
                setToolTipText(null);
            }
            invalidate();
            repaint();
        }
    }
}
