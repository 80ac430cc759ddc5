/*
 * Shows a log file as a one-column table whose rows are lines fetched lazily from a
 * LogContentProvider, rendering each line as highlighted HTML and mapping row r to file line r+1
 * and to the parsed record, if any, at that line. A search panel drives either text highlighting
 * or, when filtering is on, a background SwingWorker that filters rows through a TableFilterer
 * installed as the row sorter. One change listener, shared by the search panel and the visible
 * time range model, decides which of these applies. Key bindings move the selection by
 * bracket-balanced paragraphs, and nested types supply a read-only cell editor for copying, field
 * tooltips and record-to-record navigation exposed through getLookup.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.ItemSelectionActions;
import com.lanmeno.log.gui.markup.api.HTMLMarkup;
import com.lanmeno.log.gui.markup.impl.TextHighlightProvider;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.LogRecordElement;
import com.lanmeno.log.gui.model.SelectionController;
import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.search.LogTextSearchTask;
import com.lanmeno.log.gui.search.TableFilterer;
import com.lanmeno.log.gui.support.RecordFieldTooltipSupport;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.model.spi.LogLineWithTimeProvider;
import com.lanmeno.log.model.spi.LogRecordFieldsProvider;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.View;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Table with log file.
 *
 */
public final class LogView extends TableViewBase {

    /**
     * Filter seek operation.
     */
    private final class SearchFilterTask {

        /**
         * Runs the filter off the event thread. done() runs on the event thread and always stops
         * the progress display, but refreshes the table only when the worker was not cancelled.
         */
        private final class SearchWorker extends SwingWorker<Void, Void> {

            @Override
            protected Void doInBackground() {
                // Skips filtering when cancel() arrived before the worker began running.
                if (!isCancelled()) {
                    tableFilterer.filter();
                }
                return null;
            }

            @Override
            protected void done() {
                searchPanel.stopProgress();
                // After a cancel, the refresh is left to the caller; cancel() has already reset
                // the filterer.
                if (!isCancelled()) {
                    tableUpdateAction.run();
                }
            }
        }

        /**
         * A SwingWorker can be executed only once, so each new filter run needs a new
         * SearchFilterTask.
         */
        private final SearchWorker worker = new SearchWorker();

        /**
         * Progress is started, sized to the total line count, before the worker is executed.
         */
        private SearchFilterTask() {
            searchPanel.startProgress(logContentProvider.getLinesCount());
            worker.execute();
        }

        /**
         * Stops progress, cancels the worker with interruption, and resets the filterer so partial
         * filter results are dropped.
         */
        public void cancel() {
            searchPanel.stopProgress();
            worker.cancel(true);
            tableFilterer.reset();
        }
    }

    /**
     * Double-click editor that shows the line as read-only HTML in a text pane so text can be
     * selected and copied. Its caret listener keeps the outer selectedText current, and find()
     * uses that text to prefill the search field.
     */
    private final class CellEditor extends AbstractCellEditor implements TableCellEditor {

        /**
         * Last mouse event that asked to start editing; it is kept so the word under the click can
         * be selected once the editor is shown.
         */
        private MouseEvent activationMouseEvent;
        private final HTMLMarkup markup = new HTMLMarkup();
        private final Action selectWordAction;
        private final JTextPane editorComp = new JTextPane() {

            // After normal painting, draws a frame in the table's selection colour, using the clip
            // height so the bottom edge stays inside the painted area.
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                g.setColor(table.getSelectionBackground());
                Rectangle r = g.getClipBounds();
                g.drawRect(0, 0, getWidth(), r.height - 1);
            }
        };

        public CellEditor() {
            editorComp.setContentType("text/html");
            editorComp.setEditable(false);
            // The top inset of -5 shifts the content up by five pixels; the left inset of 5
            // indents it.
            editorComp.setBorder(new EmptyBorder(-5, 5, 0, 0));
            editorComp.addCaretListener((CaretEvent e) -> {
                selectedText = editorComp.getSelectedText();
            });
            // Taken from the pane's own action map so it can be invoked directly after a
            // double-click.
            selectWordAction = editorComp.getActionMap().get(DefaultEditorKit.selectWordAction);
            // Binds the platform menu shortcut plus C to the editor kit's copy action while the
            // pane has focus.
            KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtils.MENU_SHORTCUT_KEY_MASK, false);
            InputMap im = editorComp.getInputMap(JTextPane.WHEN_FOCUSED);
            im.put(copy, DefaultEditorKit.copyAction);
        }

        /**
         * Only mouse events with two or more clicks start editing; keyboard and other events never
         * do. The event is stored for word selection.
         */
        @Override
        public boolean isCellEditable(EventObject e) {
            if (super.isCellEditable(e) && e instanceof MouseEvent) {
                activationMouseEvent = (MouseEvent) e;
                return activationMouseEvent.getClickCount() >= 2;
            }

            return false;
        }

        @Override
        public Object getCellEditorValue() {
            // LogDataTableModel does not override setValueAt, and AbstractTableModel's default
            // ignores the value, so the log content is never changed.
            return editorComp.getText();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The view row is converted to a model row because a TableFilterer installed as row
            // sorter makes the two indices differ.
            HTMLMarkup.FormattedHTML ht = markup.highlight(getRecordAtRow(table.convertRowIndexToModel(row)), String.valueOf(value), isSelected);
            editorComp.setText(HTMLMarkup.decorate(ht.html));
            MouseEvent me = activationMouseEvent;
            if (me != null) {
                // Deferred so the pane is in place before the word under the click is selected;
                // the action event carries the click's time and modifiers.
                SwingUtilities.invokeLater(() -> {
                    selectWordAction.actionPerformed(new ActionEvent(editorComp, ActionEvent.ACTION_PERFORMED, (String) null, me.getWhen(), me.getModifiersEx()));
                });
            }

            return editorComp;
        }
    }

    private final class CellRenderer extends DefaultTableCellRenderer {

        private final HTMLMarkup markup = new HTMLMarkup();
        private final LogRecordFieldsProvider provider;
        /**
         * Row of the cell last prepared for rendering. JTable prepares the renderer for the cell
         * under the mouse before asking it for a tooltip, so this row matches the hovered cell.
         */
        private int rowIndex = -1;

        public CellRenderer() {
            provider = Context.lookup(LogRecordFieldsProvider.class);
        }

        /**
         * Finds the character under the mouse in the rendered HTML view and asks the fields
         * provider which field of the record's class covers it, then builds an HTML tooltip for
         * that field. Returns null when there is no provider, no record at the row, or no HTML
         * view.
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            if (provider == null) {
                return null;
            }
            LogRecord record = getRecordAtRow(table.convertRowIndexToModel(rowIndex));
            if (record == null) {
                return null;
            }
            AccessibleContext ac = getAccessibleContext();
            AccessibleText accessibleText = ac.getAccessibleText();
            // BasicHTML stores the view it builds for HTML label text under this client property.
            View textView = (View) getClientProperty(BasicHTML.propertyKey);
            if (accessibleText == null || textView == null) {
                return null;
            }
            Point point = event.getPoint();
            // Removes the insets so the point is relative to the text area that the accessible
            // text measures.
            point.translate(-getInsets().left, -getInsets().top);
            try {
                Document doc = textView.getDocument();
                // Plain text of the rendered document, so the character index refers to the same
                // text the provider examines.
                String text = doc.getText(0, doc.getLength());
                int char_index = accessibleText.getIndexAtPoint(point);
                Field field = provider.getFieldAtChar(record.getClass(), text, char_index);
                return RecordFieldTooltipSupport.getHTMLTooltip(record, field);
            } catch (BadLocationException ex) {
                Logger.getLogger(LogView.class.getName()).log(Level.SEVERE, null, ex);
            }
            return null;
        }

        /**
         * Always reports the width computed for the widest line, regardless of the renderer's
         * actual bounds.
         */
        @Override
        public int getWidth() {
            return preferredTableWidth;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            this.rowIndex = row;

            HTMLMarkup.FormattedHTML ht = markup.highlight(getRecordAtRow(table.convertRowIndexToModel(row)), String.valueOf(value), isSelected);
            // The record's highlight colour is used only when the view is not filtered; otherwise,
            // and for lines without a highlight, the table background is used.
            setBackground(ht.highlight != null && !isLogViewFiltered() ? ht.highlight : table.getBackground());

            return super.getTableCellRendererComponent(table, HTMLMarkup.decorate(ht.html), isSelected, hasFocus, row, column);
        }
    }

    /**
     * Text search.
     */
    private class TextSearchContextImpl implements TextSearchContext {

        /**
         * Task started by the latest find-next or find-previous; it is cancelled before another
         * search starts.
         */
        private LogTextSearchTask currentTask;

        @Override
        public void cancel() {
            if (currentTask != null) {
                currentTask.cancel();
            }
        }

        @Override
        public void find() {
            // Any open cell editor is cancelled first.
            cancelEditor();

            if (selectedText != null && !selectedText.isEmpty()) {
                searchPanel.setSearchText(selectedText);
            }
            searchPanel.setVisible(true);
        }

        @Override
        public void findNext() {
            search(LogTextSearchTask.SearchDirection.FORWARD);
        }

        @Override
        public void findPrevious() {
            search(LogTextSearchTask.SearchDirection.BACKWARD);
        }

        /**
         * Searches in the background and selects the found line through selectFileLine. The start
         * value is the selected row plus one, which is that row's file line number; with no
         * selection getSelectedRow() is -1, so the value is 0. With no search text it opens the
         * panel instead, and while the view is filtered no search starts.
         */
        private void search(LogTextSearchTask.SearchDirection direction) {
            cancelEditor();

            if (currentTask != null) {
                currentTask.cancel();
            }
            boolean isSearchTextAvailable = searchPanel.getCompositeSearchBar().isSearchTextAvailable();
            if (!isSearchTextAvailable) {
                find();
                return;
            }

            if (!isLogViewFiltered()) {
                currentTask = LogTextSearchTask.submit(logContentProvider, table.getSelectedRow() + 1, direction, searchPanel, LogView.this::selectFileLine);
            }
        }

        private void cancelEditor() {
            TableCellEditor editor = table.getCellEditor();
            if (editor != null) {
                editor.cancelCellEditing();
            }
        }
    }

    /**
     * Single-column model in which row r shows file line r+1. Every cell reports as editable so a
     * double-click can open the read-only copy editor.
     */
    public static final class LogDataTableModel extends AbstractTableModel {

        private final LogContentProvider logContentProvider;

        private LogDataTableModel(LogContentProvider logContentProvider) {
            this.logContentProvider = logContentProvider;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public int getRowCount() {
            // A missing content provider yields an empty table.
            return logContentProvider == null ? 0 : logContentProvider.getLinesCount();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (logContentProvider != null && columnIndex == 0) {
                // A line that is not loaded yet comes back as null; the callback then fires a cell
                // update so the table asks for the cell again, and meanwhile a placeholder is
                // shown.
                CharSequence line = logContentProvider.getLine(rowIndex + 1, updated -> {
                    fireTableCellUpdated(rowIndex, 0);
                });

                return line == null ? "Loading ... " : line;
            }

            return null;
        }
    }

    /**
     * Maps a row to a RecordElement when a parsed record sits at that line. Otherwise it returns a
     * plain UIElement carrying the row's estimated relative timestamp.
     */
    private static class ConverterImpl implements TableViewBase.TableRowToInfoConvertor {

        @Override
        public UIElement getElementAtRow(TableViewBase view, int row) {
            int line = row + 1;
            LogModel logModel = ((LogView) view).getLogModel();

            // The lookup runs inside TimeAdjustmentSupport.withLogModel for this log model, like
            // the navigation and timestamp lookups below.
            return TimeAdjustmentSupport.withLogModel(logModel, () -> {
                LogRecord record = logModel.getRecordsMap().getRecordAtLine(line);

                return record == null ? new UIElement(view.getRelativeTimestampForRow(row), line, logModel) : new RecordElement(row, record, logModel);
            });
        }
    }

    private static class RecordElement extends LogRecordElement {

        /**
         * Zero-based table row, which the selection controller uses as the start of its scans.
         */
        private final int row;

        public RecordElement(int row, LogRecord logRecord, LogModel logModel) {
            super(logRecord, logModel);
            this.row = row;
        }
    }

    private static class SelectionControllerImpl extends SelectionController<RecordElement> {

        private SelectionControllerImpl() {
            super(RecordElement.class);
        }

        @Override
        public RecordElement getNext(RecordElement element) {
            LogContentProvider logContentProvider = Context.lookup(LogContentProvider.class);
            LogModel logModel = Context.lookup(LogModel.class);
            if (logModel == null || logContentProvider == null) {
                return null;
            }
            return TimeAdjustmentSupport.withLogModel(logModel, () -> {
                // Rows run up to line count minus one, so the last file line checked equals the
                // line count.
                for (int i = element.row + 1; i < logContentProvider.getLinesCount(); i++) {
                    LogRecord record = logModel.getRecordsMap().getRecordAtLine(i + 1);
                    if (record != null && element.getLogRecord().getClass().equals(record.getClass())) {
                        return new RecordElement(i, record, logModel);
                    }
                }
                return null;
            });
        }

        @Override
        public RecordElement getPrevious(RecordElement element) {
            LogModel logModel = Context.lookup(LogModel.class);
            if (logModel == null) {
                return null;
            }
            return TimeAdjustmentSupport.withLogModel(logModel, () -> {
                for (int i = element.row - 1; i >= 0; i--) {
                    LogRecord record = logModel.getRecordsMap().getRecordAtLine(i + 1);
                    if (record != null && element.getLogRecord().getClass().equals(record.getClass())) {
                        return new RecordElement(i, record, logModel);
                    }
                }
                return null;
            });
        }
    }

    /**
     * Action commands for the key bindings; the constructor's listener dispatches on them.
     */
    private static final String NEXT_PARAGRAPH = "nextParagraph";
    private static final String PREV_PARAGRAPH = "prevParagraph";
    private static final String JUMP_TO_MATCHING_BRACKET = "jumpToMatchingBracket";

    /**
     * Fixed at construction to the search context and selection controller.
     */
    private final Lookup lookup;
    /**
     * Preferred column width computed in the constructor for the widest line; 0 when there is no
     * content provider or no column.
     */
    private final int preferredTableWidth;
    private final TextSearchPanel searchPanel;
    private final RangeSlider rangeSlider;
    private final LogContentProvider logContentProvider;
    private final LogModel logModel;
    private final LogLineWithTimeProvider logLineWithTimeProvider;
    private final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel;
    private final TableFilterer<TableModel> tableFilterer;
    private final ChangeListener searchChangeListener;
    private final Runnable tableUpdateAction;
    /**
     * Latest text selected in the cell editor, written by its caret listener and read by find().
     */
    private String selectedText;
    /**
     * Last filter task started; the change listener cancels it before deciding again.
     */
    private SearchFilterTask searchFilterTask;

    public LogView(LogModel logModel) {
        super(new LogDataTableModel(logModel.lookup(LogContentProvider.class)), new ConverterImpl(), logModel);
        this.logModel = logModel;
        this.logContentProvider = logModel.lookup(LogContentProvider.class);
        this.logLineWithTimeProvider = Context.lookup(LogLineWithTimeProvider.class);
        this.visibleTimeRangeModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        // The visible time range model is also used as the slider's BoundedRangeModel; the slider
        // stays hidden until filtering applies.
        this.rangeSlider = new RangeSlider((BoundedRangeModel) visibleTimeRangeModel);

        CellRenderer renderer = new CellRenderer();
        CellEditor editor = new CellEditor();
        // Removing the header UI leaves the table without a visible column header.
        table.getTableHeader().setUI(null);
        table.setBackground(Color.white);
        table.setDefaultRenderer(String.class, renderer);
        // Auto-resize is off, so the column keeps the width of the widest line and the table
        // scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setDefaultEditor(String.class, editor);

        rangeSlider.setVisible(false);

        TextSearchContextImpl searchContext = new TextSearchContextImpl();

        // Paragraph and bracket jumps do nothing while the view is filtered. Only the three
        // commands registered below reach the switch; any other non-null command throws
        // InternalError.
        ActionListener listener = (ActionEvent e) -> {
            if (isLogViewFiltered()) {
                return;
            }
            String cmd = e.getActionCommand();
            if (cmd != null) {
                switch (cmd) {
                    case NEXT_PARAGRAPH:
                        // Direction 1 moves forward and 0 moves back.
                        jumpToParagraph(1);
                        break;
                    case PREV_PARAGRAPH:
                        jumpToParagraph(0);
                        break;
                    case JUMP_TO_MATCHING_BRACKET:
                        jumpToMatchingBracket();
                        break;
                    default:
                        throw new InternalError();
                }
            }
        };
        table.registerKeyboardAction(listener, NEXT_PARAGRAPH, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.registerKeyboardAction(listener, PREV_PARAGRAPH, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.registerKeyboardAction(listener, JUMP_TO_MATCHING_BRACKET, KeyStroke.getKeyStroke(KeyEvent.VK_5, KeyEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.registerKeyboardAction(ItemSelectionActions.NEXT, ItemSelectionActions.getKeystroke(ItemSelectionActions.NEXT), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.registerKeyboardAction(ItemSelectionActions.PREVIOUS, ItemSelectionActions.getKeystroke(ItemSelectionActions.PREVIOUS), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Measures the widest line by preparing the renderer on its row (line number minus one),
        // then adds intercell spacing and 35 pixels per tab. For example, a preferred width of
        // 400, spacing of 1 and two tabs give 400 + 1 + 70 = 471.
        int maxWidth = 0;
        if (logContentProvider != null && table.getColumnModel().getColumnCount() > 0) {
            int widestLineNumber = logContentProvider.getWidestLineNumber();

            int tabsAdjustment = 0;
            if (widestLineNumber > 0) {
                CharSequence line = logContentProvider.getLine(widestLineNumber);
                tabsAdjustment = 35 * (int) line.chars().filter(ch -> ch == '\t').count();
            }
            TableColumn column0 = table.getColumnModel().getColumn(0);
            CellRenderer c = (CellRenderer) table.prepareRenderer(renderer, widestLineNumber - 1, 0);
            maxWidth = c.getPreferredSize().width + table.getIntercellSpacing().width + tabsAdjustment;
            column0.setPreferredWidth(maxWidth);
        }
        preferredTableWidth = maxWidth;

        this.searchPanel = new TextSearchPanel(table);
        searchPanel.setVisible(false);
        // TextHighlightProvider is used statically, so its context is shared; resetting here
        // clears any context left over from earlier use.
        TextHighlightProvider.reset();
        // Shared refresh step used by the filter worker's completion, the filterer and the change
        // listener.
        tableUpdateAction = () -> {
            table.revalidate();
            table.repaint();
            updateRowHeader();
        };
        this.tableFilterer = new TableFilterer<>(table.getModel(), searchPanel, tableUpdateAction);
        // Runs on changes from either the search panel or the visible range. It cancels any
        // running filter task. If the panel is hidden, it clears highlights and filtering.
        // Otherwise it installs the filterer and starts a new task when filtering applies and
        // there is search text or a partial time range. For example, filtering on with no text
        // over the whole range removes the row sorter instead.
        searchChangeListener = (ChangeEvent e) -> {
            rangeSlider.setVisible(searchPanel.applyFiltering());

            if (searchFilterTask != null) {
                searchFilterTask.cancel();
            }

            boolean isSearchTextAvailable = searchPanel.getCompositeSearchBar().isSearchTextAvailable();

            if (!searchPanel.isVisible()) {
                TextHighlightProvider.reset();
                rangeSlider.setVisible(false);
                // Removing the row sorter brings back all rows; in an unfiltered view a refresh
                // alone drops the highlights.
                if (isLogViewFiltered()) {
                    table.setRowSorter(null);
                } else {
                    tableUpdateAction.run();
                }
                return;
            }

            if (searchPanel.applyFiltering() && (isSearchTextAvailable || !visibleTimeRangeModel.isWholeRange())) {
                // The sorter is installed before the task starts, so it is in place when the
                // worker's completion refreshes the table.
                table.setRowSorter(tableFilterer);
                searchFilterTask = new SearchFilterTask();
            } else {
                table.setRowSorter(null);
            }

            if (isSearchTextAvailable) {
                TextHighlightProvider.setContext(searchPanel.getSearchContext(), searchPanel.isCaseSensitive());
            } else {
                TextHighlightProvider.reset();
            }

            tableUpdateAction.run();
        };
        add(searchPanel, BorderLayout.SOUTH);
        lookup = Lookups.fixed(searchContext, new SelectionControllerImpl());

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Each click goes to the navigation panel's handler before default processing.
                ViewsNavigationPanel.processNavigationMouseListener(event);
                super.mouseClicked(event);
            }
        });
    }

    public RangeSlider getRangeSlider() {
        return rangeSlider;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    public LogModel getLogModel() {
        return logModel;
    }

    /**
     * Row r maps to file line r+1; null when no record is mapped at that line.
     */
    @Override
    public LogRecord getRecordAtRow(int row) {
        return logModel.getRecordsMap().getRecordAtLine(row + 1);
    }

    /**
     * Inverse of getRecordAtRow's mapping: line n is row n-1.
     */
    @Override
    protected int getRowFor(UIElement selection) {
        return selection.getLogLineNumber() - 1;
    }

    /**
     * Registers the single shared listener on both sources; uninstallListeners removes that same
     * instance from both.
     */
    @Override
    protected void installListeners() {
        this.searchPanel.addChangeListener(this.searchChangeListener);
        this.visibleTimeRangeModel.addChangeListener(this.searchChangeListener);
    }

    @Override
    protected void uninstallListeners() {
        this.searchPanel.removeChangeListener(this.searchChangeListener);
        this.visibleTimeRangeModel.removeChangeListener(this.searchChangeListener);
    }

    private void jumpToMatchingBracket() {
        // selected lines are counted from 0 - line in log file from 1
        int line = table.getSelectedRow() + 1;

        // If no match is found within the search limit, the selection stays on the current line.
        selectFileLine(findMatchingBracket(line));
    }

    /**
     * Select next/previous paragraph
     *
     * @param direction 1 for the next paragraph, 0 for the previous one
     */
    private void jumpToParagraph(int direction) {
        int line = table.getSelectedRow() + direction;
        // With no selection, or going back from row 0, line is 0 or below and nothing happens.
        if (line > 0) {
            int balance = getBracketsBalance(line);

            if (balance != 0 && (balance <= 0 || direction != 0) && (balance >= 0 || direction != 1)) {
                selectFileLine(findMatchingBracket(line) + direction);
            } else {
                selectFileLine(line + direction);
            }
        }
    }

    private int findMatchingBracket(int startLine) {
        assert logContentProvider != null;
        int line = startLine;
        int horizon = 100;
        int balance = getBracketsBalance(line);
        int increment = balance > 0 ? 1 : -1;

        while (horizon > 0 && balance != 0) {
            horizon--;

            line += increment;

            if (line <= 0 || line > logContentProvider.getLinesCount()) {
                break;
            }

            balance += getBracketsBalance(line);
        }

        return horizon == 0 ? startLine : line;
    }

    /**
     * Counts '[' minus ']' in the line, so "a [b] [c" gives 1; a line not yet loaded (null) counts
     * as 0.
     */
    private int getBracketsBalance(int lineNumber) {
        assert logContentProvider != null;
        int balance = 0;

        CharSequence text = logContentProvider.getLine(lineNumber);
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                if (c == '[') {
                    balance++;
                } else if (c == ']') {
                    balance--;
                }
            }
        }

        return balance;
    }

    /**
     * Ignores line numbers outside 1 to the line count; otherwise selects that row and scrolls it
     * into view.
     */
    private void selectFileLine(int line) {
        assert logContentProvider != null;
        if (line > 0 && line <= logContentProvider.getLinesCount()) {
            int row = line - 1;
            table.getSelectionModel().setSelectionInterval(row, row);
            ensureRowIsVisible(row);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Put the focus into the table so that keyboard input goes there.
        table.requestFocusInWindow();
    }

    @Override
    protected RelativeTimestamp getRelativeTimestampForRow(int row) {
        return TimeAdjustmentSupport.withLogModel(logModel, () -> {
            LogRecord record = getRecordAtRow(row);
            if (record != null) {
                return record.getEventRelativeTimestamp();
            }

            // We need to implement some heuristic to assign row with timestamp

            // Go back to find previous line with timestamp
            for (int lineNumber = row + 1; lineNumber > 0; lineNumber--) {
                CharSequence line = logContentProvider.getLine(lineNumber);
                RelativeTimestamp ts = extractRelativeTimestamp(line);
                if (ts != null) {
                    return ts;
                }
            }

            final int rows = table.getRowCount();
            final int limit = Math.min(row + 50, rows);
            // Let's go forward up to 50 lines to find one with timestamp
            for (int lineNumber = row + 2; lineNumber < limit; lineNumber++) {
                CharSequence line = logContentProvider.getLine(lineNumber);
                RelativeTimestamp ts = extractRelativeTimestamp(line);
                if (ts != null) {
                    return ts;
                }
            }

            return null;
        });

    }

    /**
     * Parses the line with the line-with-time provider. When there is no provider, or parse
     * returns null, the result is a zero-nanosecond timestamp rather than null, and
     * ParserException from parsing propagates.
     */
    private RelativeTimestamp extractRelativeTimestamp(CharSequence line) throws ParserException {
        LogLineWithTime logLineWithTime = logLineWithTimeProvider == null ? null : logLineWithTimeProvider.parse(line);
        return logLineWithTime == null ? RelativeTimestamp.of(0.0, TimeUnit.NANOSECONDS) : logLineWithTime.getRelativeTimestamp();
    }
}
