package com.lanmeno.log.gui.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.arguments.UIParams;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.model.api.LogModel;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openide.util.lookup.Lookups;

/**
 * The log view and the NMT tables in the window, started as the program starts it with the C4
 * test log; the NMT log is opened next from the recent files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowPanelsTest {

    @BeforeAll
    static void openWindow() throws Exception {
        Path log = Paths.get(WindowPanelsTest.class.getResource("/c4-test.log").toURI());
        LogAnalyzerUI.startUI(Lookups.fixed(UIParams.builder().withURIs(List.of(log.toUri())).build()));
        waitUntil(() -> isOpen("c4-test.log"));
    }

    @AfterAll
    static void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> MainFrame.get().dispose());
    }

    @Test
    @Order(1)
    void logViewFindsTheNextAndPreviousMatch() throws Exception {
        LogView view = showLogView();
        onEDT(() -> find(view, TextSearchPanel.class).setSearchText("[SPS "));
        // from no selection forward, again forward, back, and back across the start of the log
        assertEquals(56, search(SearchTextActions.FIND_NEXT, view.table));
        assertEquals(60, search(SearchTextActions.FIND_NEXT, view.table));
        assertEquals(56, search(SearchTextActions.FIND_PREV, view.table));
        assertEquals(97, search(SearchTextActions.FIND_PREV, view.table));
    }

    @Test
    @Order(2)
    void logViewFilterKeepsTheMatchingLinesOfTheVisibleTimeRange() throws Exception {
        LogView view = showLogView();
        TextSearchPanel panel = find(view, TextSearchPanel.class);
        onEDT(() -> {
            SearchTextActions.FIND.actionPerformed(null);
            panel.setSearchText("[SPS ");
            clickToggle(panel, "Apply filter");
            Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).setSelection(new TimeRange(10, 20, TimeUnit.SECONDS));
        });
        assertEquals(List.of(60, 61, 64), waitFor(() -> shownLines(view.table, 3)));
    }

    @Test
    @Order(3)
    void nmtTableFiltersItsRowsByColumn() throws Exception {
        Path log = Paths.get(getClass().getResource("/nmt-detail-head.txt").toURI());
        RecentOpenFilesModel.getModel().add(List.of(log.toUri()));
        onEDT(() -> {
            for (int i = 0; i < MainFrame.get().getJMenuBar().getMenuCount(); i++) {
                for (Component item : MainFrame.get().getJMenuBar().getMenu(i).getMenuComponents()) {
                    if (item instanceof RecentFilesSelector) {
                        ((AbstractButton) ((JMenu) item).getMenuComponent(0)).doClick();
                    }
                }
            }
        });
        waitUntil(() -> isOpen("nmt-detail-head.txt"));
        TableSelectionPanel tables = find(MainFrame.get(), TableSelectionPanel.class);
        waitFor(() -> tables.tree.getRowCount() == 3 ? tables : null);
        // the log, then its tables Mmap and Malloc
        onEDT(() -> tables.tree.setSelectionRow(1));
        NMT_Panel nmt = waitFor(() -> find(MainFrame.get(), NMT_Panel.class));
        NMT_SearchPanel panel = find(nmt, NMT_SearchPanel.class);
        JTable table = find(nmt, JTable.class);
        assertEquals(2, table.getRowCount());
        onEDT(() -> {
            panel.getCompositeSearchBar().getLastTextField().setText("type=meta");
            clickToggle(panel, "Apply filter");
        });
        assertEquals(List.of(2), shownLines(table, 1));
        // the text is in no cell of the Range column
        onEDT(() -> panel.getCompositeSearchBar().getLastTextField().setText("range=meta"));
        assertEquals(0, table.getRowCount());
    }

    private static boolean isOpen(String logName) {
        LogModel model = Context.lookup(LogModel.class);
        return model != null && model.getLogName().equals(logName) && find(MainFrame.get(), LogSummaryPanel.class) != null;
    }

    private static LogView showLogView() throws Exception {
        onEDT(ViewLogAction::performAction);
        return waitFor(() -> find(MainFrame.get(), LogView.class));
    }

    /**
     * The line selected by the search, once the selection has changed.
     */
    private static int search(javax.swing.Action action, JTable table) throws Exception {
        int before = table.getSelectedRow();
        onEDT(() -> action.actionPerformed(null));
        return waitFor(() -> table.getSelectedRow() != before ? table.getSelectedRow() : null) + 1;
    }

    /**
     * The lines (rows of the model plus one) of the rows shown, once that many are shown.
     */
    private static List<Integer> shownLines(JTable table, int count) {
        return table.getRowCount() != count ? null
                : IntStream.range(0, count).mapToObj(row -> table.convertRowIndexToModel(row) + 1).collect(Collectors.toList());
    }

    private static void clickToggle(Container panel, String toolTip) {
        for (AbstractButton button : findAll(panel, AbstractButton.class)) {
            if (toolTip.equals(button.getToolTipText())) {
                button.doClick();
            }
        }
    }

    private static <T> T find(Container root, Class<T> type) {
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    private static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitUntil(Supplier<Boolean> condition) throws Exception {
        waitFor(() -> condition.get() ? Boolean.TRUE : null);
    }

    /**
     * Polls on the event thread until the value is not null.
     */
    private static <T> T waitFor(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            List<T> result = new ArrayList<>(1);
            SwingUtilities.invokeAndWait(() -> result.add(value.get()));
            if (result.get(0) != null) {
                return result.get(0);
            }
            Thread.sleep(100);
        }
        fail("timed out");
        return null;
    }
}
