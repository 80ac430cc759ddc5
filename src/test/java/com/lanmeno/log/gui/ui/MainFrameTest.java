/*
 * Drives the application's main window end to end: startWindow launches the program on the C4 test
 * log, and the ordered tests then share that one window, relying on the views, settings and time
 * range earlier tests leave. Swing is touched only through onEdt, which runs a Callable on the
 * event thread via invokeAndWait and returns its result, while waitFor polls a condition there
 * every 100 ms for up to 30 s. Actions that open modal dialogs start with invokeLater, and the
 * dialog is then found by title among the showing windows. find walks the component tree
 * recursively and keeps only showing components, so content() yields the view on screen.
 */
package com.lanmeno.log.gui.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.actions.ViewLogSummaryAction;
import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.support.UndoSupport;
import com.lanmeno.log.gui.utils.jfreechart.ChartPanelEx;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.loganalyzer.Arguments;
import com.lanmeno.loganalyzer.LogAnalyzerGuiImpl;
import com.lanmeno.loganalyzer.Version;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window as the program starts it with the C4 test log on the command line (Xvfb in CI): the
 * graph tree and a graph, an item's tooltip, the summary and the advice, marks with undo and redo,
 * back and forward between views, the refusal of an OpenJDK log, the log view's search and filter,
 * the time selection fields, the window's name, time units, previous and next item, line or
 * scatter, a graph saved as PNG, the time adjustment, a log added, and last an NMT log opened from
 * the recent files, with its table.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainFrameTest {

    @BeforeAll
    static void startWindow() throws Exception {
        Config.init();
        Path log = Paths.get(MainFrameTest.class.getResource("/c4-test.log").toURI());
        // The log path is the only program argument; the jar name and the usage resource are the
        // other inputs Arguments needs.
        Arguments args = new Arguments(new String[]{log.toString()}, Version.JARFILE_NAME, "/usage.txt");
        args.parse();
        // The test thread does not know when opening finishes, so it polls until the summary panel
        // appears.
        new LogAnalyzerGuiImpl(args).start();
        // Opening ends with the summary of the log.
        waitFor("the summary of the opened log", () -> content() instanceof LogSummaryPanel);
    }

    @AfterAll
    static void closeWindow() throws Exception {
        // Disposing on the event thread closes the window once every test has run.
        onEdt(() -> {
            MainFrame.get().dispose();
            return null;
        });
    }

    @Test
    @Order(1)
    void graphTreeListsTheGraphsOfTheLogAndShowsTheOneSelected() throws Exception {
        List<String> rows = onEdt(() -> treeRows(graphTree()));
        // The row list carries the tree's contents into the failure message.
        assertTrue(rows.contains("GC") && rows.contains("Java Heap"), rows.toString());
        selectGraph("GC Count");
        // The chart title joins the group and the graph with ": ", for example "GC: GC Count".
        waitFor("the GC Count graph", () -> content() instanceof GraphPanel && "GC: GC Count".equals(chartTitle()));
        // Context holds the chart currently shown; a non-empty first series proves the graph was
        // filled with data.
        assertTrue(onEdt(() -> Context.lookup(JFreeChart.class).getXYPlot().getDataset().getItemCount(0)) > 0);
    }

    @Test
    @Order(2)
    void chartItemTooltipShowsTheItemsTimeAndValue() throws Exception {
        selectGraph("GC Duration");
        // the second New GC of the log, 0.5 s at 20.5 s
        waitFor("the tooltip of the item", () -> {
            // The panel showing the chart from Context; it is null until that graph is laid out,
            // so the condition stays false and waitFor retries.
            ChartPanel panel = find(content(), ChartPanel.class).stream().filter(p -> p.getChart() == Context.lookup(JFreeChart.class)).findFirst().orElse(null);
            // Entities exist only after the chart has painted; item 1 of series 0 is the second
            // point, and the trailing "<" of the HTML tooltip makes "0.5" match exactly and not,
            // say, "0.55".
            return panel != null && ((Collection<?>) panel.getChartRenderingInfo().getEntityCollection().getEntities()).stream()
                    .filter(XYItemEntity.class::isInstance).map(XYItemEntity.class::cast)
                    .filter(e -> e.getSeriesIndex() == 0 && e.getItem() == 1)
                    .anyMatch(e -> String.valueOf(e.getToolTipText()).contains("Time: 20.500 sec.<br>Value: 0.5<"));
        });
    }

    @Test
    @Order(3)
    void summaryAndAdviceLeadToTheirGraphAndLine() throws Exception {
        onEdt(() -> {
            ViewLogSummaryAction.getButton().doClick();
            return null;
        });
        waitFor("the summary", () -> content() instanceof LogSummaryPanel);
        // Column 0 holds the name and column 1 the value of each summary row.
        assertTrue(onEdt(() -> rowOf(find(content(), JTable.class).get(0), "Host Name", "testhost")));

        showAdvice();
        String advice = onEdt(() -> find(content(), JEditorPane.class).get(0).getText());
        assertTrue(advice.contains("min_free_kbytes"), advice);
        // Following the link hands its href to the advice panel's own hyperlink listener, which
        // does the navigation.
        follow("Show graph \"Memory Compaction\"");
        waitFor("the graph the advice names", () -> content() instanceof GraphPanel && chartTitle().endsWith("Memory Compaction"));

        // The advice is shown again because following the first link replaced it with the graph.
        showAdvice();
        follow("Show line 12 of the log");
        // The selected element's line must be 12, proving the link also selected the line and not
        // just opened the view.
        waitFor("the log view at line 12", () -> content() instanceof LogViewPanel
                && UIElementSelectionModel.getInstance().getSelectedElement() != null
                && UIElementSelectionModel.getInstance().getSelectedElement().getLogLineNumber() == 12);
    }

    @Test
    @Order(4)
    void markIsAddedUndoneRedoneAndRemovedAndKeptOnDisk() throws Exception {
        LogModel model = onEdt(() -> Context.lookup(LogModel.class));
        // The same marks file location as in MarksModelTest: the config directory's marks folder,
        // named by the log's UID.
        Path saved = Config.getConfigDir().resolve("marks").resolve(model.getLogUID());
        // Opening the view, selecting the row and queuing the mark action run in one event-thread
        // task; the action is queued with invokeLater because its Add Mark dialog is modal and
        // would block this task until closed.
        onEdt(() -> {
            new ViewLogAction().openLog(model);
            // Line 47, a record at 2.5 s.
            find(content(), JTable.class).get(0).setRowSelectionInterval(46, 46);
            // Edit > Add Mark, through the window's key binding; it asks for the label.
            SwingUtilities.invokeLater(MainFrameTest::markAction);
            return null;
        });
        JDialog dialog = waitForDialog("Add Mark");
        onEdt(() -> {
            // The first text field of the dialog takes the label; OK then adds the mark.
            find(dialog, JTextField.class).get(0).setText("test mark");
            button(dialog, "OK").doClick();
            return null;
        });
        // The model updates before the file does, so the mark and its saved form are awaited
        // separately.
        waitFor("the mark at line 47", () -> hasMark(47, "test mark"));
        waitFor("the mark saved", () -> savedText(saved).contains("test mark"));

        onEdt(() -> {
            UndoSupport.UNDO.actionPerformed(null);
            return null;
        });
        // Undo acts on the model at once, but the file is rewritten later, hence the wait that
        // follows.
        assertFalse(onEdt(() -> hasMark(47, "test mark")));
        waitFor("the mark taken from the file", () -> !savedText(saved).contains("test mark"));

        onEdt(() -> {
            UndoSupport.REDO.actionPerformed(null);
            return null;
        });
        assertTrue(onEdt(() -> hasMark(47, "test mark")));
        waitFor("the mark saved again", () -> savedText(saved).contains("test mark"));

        // The same action removes the mark selected, so the test leaves no mark behind.
        onEdt(() -> {
            // With this user mark selected, the same key action removes it instead of adding; it
            // is called directly inside the task, unlike the add above.
            UIElementSelectionModel.getInstance().setSelectedElement(Context.lookup(MarksModel.class).getMarkAtLogLine(47));
            markAction();
            return null;
        });
        assertFalse(onEdt(() -> hasMark(47, "test mark")));
        waitFor("the mark taken from the file", () -> !savedText(saved).contains("test mark"));
    }

    @Test
    @Order(5)
    void backAndForwardGoBetweenTheViewsSeen() throws Exception {
        // Showing GC Reason first gives the history one more view behind GC Count.
        selectGraph("GC Reason");
        selectGraph("GC Count");
        waitFor("the GC Count graph", () -> "GC: GC Count".equals(chartTitle()));
        onEdt(() -> {
            ViewLogSummaryAction.getButton().doClick();
            return null;
        });
        selectGraph("GC Duration");
        waitFor("the GC Duration graph", () -> "GC: GC Duration".equals(chartTitle()));

        // The history now runs GC Reason, GC Count, summary, GC Duration; back twice reaches the
        // summary, then GC Count, and forward returns to the summary.
        onEdt(() -> {
            ViewsNavigationPanel.getGoToPrevViewAction().actionPerformed(null);
            return null;
        });
        waitFor("back at the summary", () -> content() instanceof LogSummaryPanel);
        onEdt(() -> {
            ViewsNavigationPanel.getGoToPrevViewAction().actionPerformed(null);
            return null;
        });
        waitFor("back at GC Count", () -> content() instanceof GraphPanel && "GC: GC Count".equals(chartTitle()));
        onEdt(() -> {
            ViewsNavigationPanel.getGoToNextViewAction().actionPerformed(null);
            return null;
        });
        waitFor("forward at the summary", () -> content() instanceof LogSummaryPanel);
    }

    @Test
    @Order(6)
    void openJdkLogIsRefusedAndTheOpenLogStays() throws Exception {
        // The model open before, compared at the end to show the refused log did not replace it.
        LogModel before = onEdt(() -> Context.lookup(LogModel.class));
        File g1 = Paths.get(getClass().getResource("/g1-head.log").toURI()).toFile();
        JMenuItem open = onEdt(() -> menuItem("File", "Open..."));
        // The open action shows a modal file chooser, so it is queued rather than run inside
        // onEdt.
        SwingUtilities.invokeLater(open::doClick);
        JFileChooser chooser = waitForComponent(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFiles(new File[]{g1});
            // approveSelection acts as the chooser's confirm button.
            chooser.approveSelection();
            return null;
        });
        // The refusal arrives in a dialog titled "Attention", whose text is read from its editor
        // pane.
        JDialog attention = waitForDialog("Attention");
        String message = onEdt(() -> find(attention, JEditorPane.class).get(0).getText());
        assertTrue(message.contains("Opening OpenJDK GC logs is not supported"), message);
        onEdt(() -> {
            // The dialog is disposed directly rather than through one of its buttons.
            attention.dispose();
            return null;
        });
        // The model in Context is still the one open before.
        assertEquals(before, onEdt(() -> Context.lookup(LogModel.class)));
    }

    @Test
    @Order(7)
    void logViewFindsTheNextAndPreviousMatch() throws Exception {
        // The search text ends with a space, which narrows the matches.
        LogView view = showLogViewSearching("[SPS ");
        // from no selection forward, again forward, back, and back across the start of the log
        assertEquals(56, search(SearchTextActions.FIND_NEXT, view));
        assertEquals(60, search(SearchTextActions.FIND_NEXT, view));
        assertEquals(56, search(SearchTextActions.FIND_PREV, view));
        assertEquals(97, search(SearchTextActions.FIND_PREV, view));
    }

    /**
     * The visible time range is left narrowed, so this runs after the tests of the whole log.
     */
    @Test
    @Order(8)
    void logViewFilterKeepsTheMatchingLinesOfTheVisibleTimeRange() throws Exception {
        LogView view = showLogViewSearching("[SPS ");
        onEdt(() -> {
            // Filtering first and then narrowing the range to 10–20 s shows that the filter
            // follows the visible range.
            buttonWithToolTip(view, "Apply filter").doClick();
            Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).setSelection(new TimeRange(10, 20, TimeUnit.SECONDS));
            return null;
        });
        waitFor("the matching lines from 10 s to 20 s", () -> shownLines(view.table).equals(List.of(60, 61, 64)));
    }

    /**
     * Runs after the visible time range was narrowed to 10 s - 20 s, and leaves it so.
     */
    @Test
    @Order(9)
    void timeSelectionFieldsShowTheVisibleTimeRange() throws Exception {
        // The spinners of the time selection panel, start then end, as find returns them in tree
        // order.
        List<JSpinner> fields = onEdt(() -> find(find(MainFrame.get(), TimeSelectionPanel.class).get(0), JSpinner.class));
        // Reads the two spinners as whole numbers each time it is run on the event thread.
        Callable<List<Long>> shown = () -> fields.stream().map(field -> ((Number) field.getValue()).longValue()).collect(Collectors.toList());
        // a range that starts past the end shown
        onEdt(() -> {
            // A range wholly past the shown end: the fields must show 30 and 40 unchanged.
            Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).setSelection(new TimeRange(30, 40, TimeUnit.SECONDS));
            return null;
        });
        assertEquals(List.of(30L, 40L), onEdt(shown));
        onEdt(() -> {
            // Back to 10–20 s, the range the filter test left, which this test leaves in place.
            Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).setSelection(new TimeRange(10, 20, TimeUnit.SECONDS));
            return null;
        });
        assertEquals(List.of(10L, 20L), onEdt(shown));
    }

    @Test
    @Order(10)
    void nameWindowMakesTheNameGivenTheTitle() throws Exception {
        // The menu item asks for the name in a "Name Window" dialog; answer fills it and presses
        // OK.
        answer(onEdt(() -> menuItem("View", "Name Window...")), "Name Window", "test window");
        waitFor("the name as the title", () -> "test window".equals(MainFrame.get().getTitle()));
    }

    @Test
    @Order(11)
    void timeUnitsChangeTheTimeAxisOfTheGraph() throws Exception {
        // automatic units write the milliseconds with three digits
        assertEquals("00h 00m 01.005s", DisplayTimeModel.Units.AUTO.fromMillis(1005, true));
        showGcCount();
        onEdt(() -> {
            // Time Units is a submenu, which menuItem finds because a JMenu is also a JMenuItem.
            JMenu units = (JMenu) menuItem("View", "Time Units");
            // opening the menu enables its choices
            units.setSelected(true);
            Arrays.stream(units.getMenuComponents()).map(JMenuItem.class::cast)
                    .filter(item -> "Relative Time: Minutes".equals(item.getText())).findFirst().get().doClick();
            units.setSelected(false);
            return null;
        });
        // The domain axis label follows the units chosen.
        assertEquals("Time (Minutes)", onEdt(() -> Context.lookup(JFreeChart.class).getXYPlot().getDomainAxis().getLabel()));
        // back to seconds, which the settings keep, for the tests after
        onEdt(() -> {
            // The units are set back directly, since the settings keep them.
            Context.lookup(DisplayTimeModel.class).setUnits(DisplayTimeModel.Units.SECONDS);
            return null;
        });
    }

    @Test
    @Order(12)
    void nextAndPreviousItemMoveTheSelectionAlongTheGraph() throws Exception {
        showGcCount();
        // The chart panel of the GC Count graph now shown.
        ChartPanelEx panel = onEdt(() -> find(content(), ChartPanelEx.class).get(0));
        // Entities exist only once the chart has painted, so the click waits for them.
        waitFor("the graph drawn", () -> panel.getChartRenderingInfo().getEntityCollection().getEntityCount() > 0);
        // The entity area is in chart coordinates: its centre is scaled by the panel's scale
        // factors and offset by the insets, so a centre at x 100 with scale 0.5 and left inset 2
        // gives x 52.
        onEdt(() -> {
            // a click on the first item, from the chart's coordinates to the panel's
            Rectangle item = ((ChartEntity) panel.getChartRenderingInfo().getEntityCollection().getEntities().stream()
                    .filter(XYItemEntity.class::isInstance).findFirst().get()).getArea().getBounds();
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, panel.getInsets().left + (int) (item.getCenterX() * panel.getScaleX()),
                    panel.getInsets().top + (int) (item.getCenterY() * panel.getScaleY()), 1, false, MouseEvent.BUTTON1));
            return null;
        });
        Callable<Integer> selectedLine = () -> UIElementSelectionModel.getInstance().getSelectedElement().getLogLineNumber();
        assertEquals(57, onEdt(selectedLine));
        press("Next Item (Alt+Down)");
        assertEquals(77, onEdt(selectedLine));
        press("Previous Item (Alt+Up)");
        assertEquals(57, onEdt(selectedLine));
    }

    @Test
    @Order(13)
    void lineScatterSwitchChangesHowTheGraphIsDrawnAndIsKept() throws Exception {
        showGcCount();
        // The settings file in the config directory where the chart type is saved.
        Path settings = Config.getConfigDir().resolve("gcla.properties");
        // Renders the chart at 400 by 300 and reads every pixel in row order, so two renderings
        // can be compared as arrays.
        Callable<int[]> drawn = () -> Context.lookup(JFreeChart.class).createBufferedImage(400, 300, new ChartRenderingInfo()).getRGB(0, 0, 400, 300, null, 0, 400);
        int[] lines = onEdt(drawn);
        press("Switch to Scatter Plot");
        // Any pixel difference shows the chart is drawn another way after switching.
        assertFalse(Arrays.equals(lines, onEdt(drawn)));
        // The choice is saved as ChartType=SCATTER, written after the switch, so it is polled.
        waitFor("the choice saved", () -> savedText(settings).contains("ChartType=SCATTER"));
        // back to lines, in the settings too, for the tests after and the next run
        press("Switch to Line Chart");
        waitFor("lines saved again", () -> savedText(settings).contains("ChartType=LINE"));
    }

    @Test
    @Order(14)
    void saveGraphAsPngWritesAnImageOfTheGraphShown(@TempDir Path dir) throws Exception {
        // the file dialog of AWT rather than that of GTK, so that the test can press its button
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        // The GC Count graph supplies both the default file name and the expected image size.
        showGcCount();
        // the dialog opens in the directory last chosen, with the graph's name as the file name
        Config.setLastSelectedDir(dir.toString());
        // The save button opens a modal file dialog, so its click is queued instead of run inside
        // onEdt.
        SwingUtilities.invokeLater(() -> buttonWithToolTip(MainFrame.get(), "Save Graph as PNG Image").doClick());
        // Looks for the Save button of any file dialog among all windows; null until the dialog is
        // up.
        Supplier<Button> save = () -> Arrays.stream(Window.getWindows()).filter(FileDialog.class::isInstance)
                .flatMap(w -> find(w, Button.class).stream()).filter(b -> "Save".equals(b.getLabel())).findFirst().orElse(null);
        waitFor("the Save button of the file dialog", () -> save.get() != null);
        onEdt(() -> {
            // An AWT Button has no doClick, so an ACTION_PERFORMED event is dispatched to it as a
            // press.
            save.get().dispatchEvent(new ActionEvent(save.get(), ActionEvent.ACTION_PERFORMED, "Save"));
            return null;
        });
        // The graph name with its space turned into an underscore, "GC Count" becoming
        // "GC_Count.png", in the chosen directory.
        Path png = dir.resolve("GC_Count.png");
        waitFor("the image written", () -> Files.exists(png));
        BufferedImage image = ImageIO.read(png.toFile());
        ChartPanelEx panel = onEdt(() -> find(content(), ChartPanelEx.class).get(0));
        // The saved image has the chart panel's own width and height.
        assertEquals(onEdt(panel::getWidth), image.getWidth());
        assertEquals(onEdt(panel::getHeight), image.getHeight());
    }

    /**
     * Leaves the log shifted, which no test after minds.
     */
    @Test
    @Order(15)
    void timeAdjustmentShiftsTheItemsOfTheGraphAndRefusesANonNumber() throws Exception {
        showGcCount();
        // The x value of the first item of series 0; a 5 s shift adds 5e9 to it.
        DoubleSupplier firstItemTime = () -> Context.lookup(JFreeChart.class).getXYPlot().getDataset().getXValue(0, 0);
        double before = onEdt(firstItemTime::getAsDouble);
        AbstractButton adjust = onEdt(() -> buttonWithToolTip(MainFrame.get(), "Adjust Log Time"));
        // A text that is not a number must be refused with an error dialog.
        answer(adjust, "Adjust Log Time", "five");
        JDialog error = waitForDialog("Error");
        // The exact message from the dialog's option pane, naming the text given.
        assertEquals("Not a number of seconds: five", onEdt(() -> find(error, JOptionPane.class).get(0).getMessage()));
        onEdt(() -> {
            button(error, "OK").doClick();
            return null;
        });
        // The same button, given 5, shifts the log by 5 s.
        answer(adjust, "Adjust Log Time", "5");
        // Exact equality: the shift must move the first item by exactly 5e9.
        waitFor("the items 5 s later", () -> firstItemTime.getAsDouble() == before + 5e9);
    }

    /**
     * Leaves two logs open, so it runs after the tests of the C4 log.
     */
    @Test
    @Order(16)
    void addedLogJoinsTheOpenLogInTheGraphTree(@TempDir Path dir) throws Exception {
        // the ReadyNow log is turned into a .xlog file beside it
        Path rn = Files.copy(Paths.get(getClass().getResource("/rn-profile.log").toURI()), dir.resolve("rn-profile.log"));
        // The copy in the temporary directory is the file the Add dialog chooses.
        JMenuItem add = onEdt(() -> menuItem("File", "Add..."));
        SwingUtilities.invokeLater(add::doClick);
        JFileChooser chooser = waitForComponent(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFiles(new File[]{rn.toFile()});
            chooser.approveSelection();
            return null;
        });
        // "Loaded Classes" comes from the added log and "GC Count" from the C4 log, so both logs'
        // graphs are in the tree.
        waitFor("the graphs of both logs", () -> treeRows(graphTree()).containsAll(List.of("Loaded Classes", "GC Count")));
    }

    /**
     * Opens another log, so it runs last.
     */
    @Test
    @Order(17)
    void nmtTableFiltersItsRowsByColumn() throws Exception {
        Path log = Paths.get(getClass().getResource("/nmt-detail-head.txt").toURI());
        // Adding the NMT log to the recent files puts it in the Open Recent submenu, where the
        // test takes entry 0 to be this log.
        RecentOpenFilesModel.getModel().add(List.of(log.toUri()));
        onEdt(() -> {
            ((AbstractButton) ((JMenu) menuItem("File", "Open Recent")).getMenuComponent(0)).doClick();
            return null;
        });
        // The log name switches to the NMT file, and opening ends with its summary.
        waitFor("the NMT log", () -> "nmt-detail-head.txt".equals(Context.lookup(LogModel.class).getLogName())
                && content() instanceof LogSummaryPanel);
        TableSelectionPanel tables = onEdt(() -> find(MainFrame.get(), TableSelectionPanel.class).get(0));
        // the log, then its tables Mmap and Malloc
        waitFor("the tables of the log", () -> tables.tree.getRowCount() == 3);
        onEdt(() -> {
            // Row 1 is the first table under the log, Mmap.
            tables.tree.setSelectionRow(1);
            return null;
        });
        waitFor("the Mmap table", () -> content() instanceof NMT_Panel);
        NMT_SearchPanel panel = onEdt(() -> find(content(), NMT_SearchPanel.class).get(0));
        JTable table = onEdt(() -> find(content(), JTable.class).get(0));
        // The unfiltered Mmap table has two rows.
        assertEquals(2, onEdt(table::getRowCount));
        onEdt(() -> {
            panel.getCompositeSearchBar().getLastTextField().setText("type=meta");
            buttonWithToolTip(panel, "Apply filter").doClick();
            return null;
        });
        assertEquals(List.of(2), onEdt(() -> shownLines(table)));
        // the text is in no cell of the Range column
        onEdt(() -> {
            // Once applied, the filter follows edits to the text: no cell of the Range column
            // holds "meta", so no row is left.
            panel.getCompositeSearchBar().getLastTextField().setText("range=meta");
            return null;
        });
        assertEquals(0, onEdt(table::getRowCount));
    }

    /**
     * Presses the toolbar's View Advice button and waits until the advice panel is the view shown.
     */
    private static void showAdvice() throws Exception {
        onEdt(() -> {
            buttonWithToolTip(MainFrame.get(), "View Advice").doClick();
            return null;
        });
        waitFor("the advice", () -> content() instanceof AdvicePanel);
    }

    /**
     * Activates the link of the advice page with the text.
     */
    private static void follow(String linkText) throws Exception {
        onEdt(() -> {
            JEditorPane pane = find(content(), JEditorPane.class).get(0);
            HTMLDocument doc = (HTMLDocument) pane.getDocument();
            // Each anchor run of the document is compared with the link text, taken from its start
            // and end offsets.
            for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next()) {
                if (linkText.equals(doc.getText(it.getStartOffset(), it.getEndOffset() - it.getStartOffset()))) {
                    String href = (String) it.getAttributes().getAttribute(HTML.Attribute.HREF);
                    // The href goes in as the event's description with no URL, so the handler must
                    // act on that string.
                    pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href));
                    return null;
                }
            }
            // fail throws, so the return after it only satisfies the Callable.
            fail("No link " + linkText);
            return null;
        });
    }

    private static GraphSelectionPanel graphTree() {
        // get(0) throws if no graph selection panel is showing.
        return find(MainFrame.get(), GraphSelectionPanel.class).get(0);
    }

    private static List<String> treeRows(GraphSelectionPanel panel) {
        List<String> rows = new ArrayList<>();
        // getRowCount counts the tree's visible rows only, so rows under collapsed nodes are left
        // out.
        for (int row = 0; row < panel.tree.getRowCount(); row++) {
            // The label of a row is the text of its last path component.
            rows.add(panel.tree.getPathForRow(row).getLastPathComponent().toString());
        }
        return rows;
    }

    private static void selectGraph(String name) throws Exception {
        onEdt(() -> {
            GraphSelectionPanel panel = graphTree();
            // A name not among the visible rows gives index -1 to setActiveSelection.
            panel.setActiveSelection(treeRows(panel).indexOf(name));
            return null;
        });
    }

    private static String chartTitle() {
        JFreeChart chart = Context.lookup(JFreeChart.class);
        // An empty title when no chart or title is present lets polling conditions compare without
        // a null check.
        return chart == null || chart.getTitle() == null ? "" : chart.getTitle().getText();
    }

    private static boolean rowOf(JTable table, String name, String value) {
        for (int row = 0; row < table.getRowCount(); row++) {
            // The value cell is compared through String.valueOf, so a non-string value matches by
            // its text.
            if (name.equals(table.getValueAt(row, 0)) && value.equals(String.valueOf(table.getValueAt(row, 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The window's "mark" key binding: Add Mark, or Remove Mark when a user mark is selected.
     */
    private static void markAction() {
        // The action bound in the root pane's action map under "mark", run with a null event.
        MainFrame.get().getRootPane().getActionMap().get("mark").actionPerformed(null);
    }

    private static boolean hasMark(int line, String label) {
        Mark mark = Context.lookup(MarksModel.class).getMarkAtLogLine(line);
        // The mark must also be in the model's list, so a mark found by line but no longer listed
        // does not count.
        return mark != null && mark.isUserMark() && label.equals(mark.getLabel())
                && Context.lookup(MarksModel.class).getMarks().contains(mark);
    }

    private static String savedText(Path path) {
        try {
            // A file that does not exist yet reads as empty, so polling can start before the first
            // save.
            return Files.exists(path) ? Files.readString(path) : "";
        } catch (java.io.IOException ex) {
            return "";
        }
    }

    private static JMenuItem menuItem(String menu, String item) {
        // Searches the top-level menus by text, then the items of the matching menu, without
        // entering submenus.
        for (int i = 0; i < MainFrame.get().getJMenuBar().getMenuCount(); i++) {
            if (menu.equals(MainFrame.get().getJMenuBar().getMenu(i).getText())) {
                for (Component c : MainFrame.get().getJMenuBar().getMenu(i).getMenuComponents()) {
                    if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                        return (JMenuItem) c;
                    }
                }
            }
        }
        // An AssertionError fails the test and names the menu path looked for.
        throw new AssertionError("No menu item " + menu + " > " + item);
    }

    private static AbstractButton button(Container container, String text) {
        // The first showing button with the text; get throws if there is none.
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static AbstractButton buttonWithToolTip(Container container, String toolTip) {
        // The first showing button with the tooltip; get throws if there is none.
        return find(container, AbstractButton.class).stream().filter(b -> toolTip.equals(b.getToolTipText())).findFirst().get();
    }

    /**
     * Shows the log view of the open log with its search bar holding the text.
     */
    private static LogView showLogViewSearching(String text) throws Exception {
        // Opening the view and showing its search bar run in one event-thread task, so the search
        // panel exists when the text is set.
        return onEdt(() -> {
            ViewLogAction.performAction();
            SearchTextActions.FIND.actionPerformed(null);
            LogView view = find(content(), LogView.class).get(0);
            find(view, TextSearchPanel.class).get(0).setSearchText(text);
            return view;
        });
    }

    /**
     * The line selected by the search, once the selection has changed.
     */
    private static int search(Action action, LogView view) throws Exception {
        // The selection is read before the search, and the wait below needs it to change, so a
        // search landing on the same row would time out.
        int before = onEdt(view.table::getSelectedRow);
        onEdt(() -> {
            action.actionPerformed(null);
            return null;
        });
        waitFor("the selection to move", () -> view.table.getSelectedRow() != before);
        // Rows are zero-based, so one is added to give the line number.
        return onEdt(view.table::getSelectedRow) + 1;
    }

    /**
     * The lines (rows of the model plus one) of the rows shown.
     */
    private static List<Integer> shownLines(JTable table) {
        // Each shown row is converted to its model row, so a filtered table still reports the
        // log's own line numbers.
        return IntStream.range(0, table.getRowCount()).mapToObj(row -> table.convertRowIndexToModel(row) + 1).collect(Collectors.toList());
    }

    /**
     * The view shown in the content area, or null.
     */
    private static ContentPanel content() {
        List<ContentPanel> panels = find(MainFrame.get(), ContentPanel.class);
        // The first showing content panel in tree order, or null when none is showing.
        return panels.isEmpty() ? null : panels.get(0);
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            // Only showing components are kept, so hidden views and closed dialogs are skipped.
            if (type.isInstance(c) && c.isShowing()) {
                found.add(type.cast(c));
            }
            // The search descends into every container, so the result lists matches depth-first.
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static JDialog waitForDialog(String title) throws Exception {
        // The dialog is looked up once to wait for it and once more on the event thread to return
        // it.
        waitFor("the dialog " + title, () -> dialog(title) != null);
        return onEdt(() -> dialog(title));
    }

    private static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing JDialogs count, so a closed dialog with the same title is not returned.
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static <T extends Component> T waitForComponent(Class<T> type) throws Exception {
        // The first component of the type in the first showing window that has one, or null.
        Callable<T> lookup = () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !find(w, type).isEmpty()) {
                    return find(w, type).get(0);
                }
            }
            return null;
        };
        waitFor("a " + type.getSimpleName(), () -> {
            try {
                // An exception from the lookup counts as not found, so polling continues.
                return lookup.call() != null;
            } catch (Exception ex) {
                return false;
            }
        });
        return onEdt(lookup);
    }

    /**
     * Checks the condition on the event thread until it holds, for 30 s at most.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The deadline is 30 s of wall-clock time from the first check.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // The condition runs on the event thread, so it reads Swing state as the event thread
            // leaves it.
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionFailedError that names what was awaited.
        fail("Timed out waiting for " + what);
    }

    private static <T> T onEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        // invokeAndWait blocks until the task has run, and get returns its result or throws an
        // ExecutionException wrapping what the Callable threw; invokeAndWait cannot be called on
        // the event thread itself.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Presses the button of the window's toolbar with the tooltip.
     */
    private static void press(String toolTip) throws Exception {
        onEdt(() -> {
            buttonWithToolTip(MainFrame.get(), toolTip).doClick();
            return null;
        });
    }

    /**
     * Presses the button, which asks for a text in the dialog with the title, and gives the text.
     */
    private static void answer(AbstractButton button, String title, String text) throws Exception {
        // The click is queued because the dialog it opens is modal and would block an
        // invokeAndWait task.
        SwingUtilities.invokeLater(button::doClick);
        JDialog dialog = waitForDialog(title);
        onEdt(() -> {
            find(dialog, JTextField.class).get(0).setText(text);
            // The first text field takes the answer and the dialog's OK button confirms it.
            button(dialog, "OK").doClick();
            return null;
        });
    }

    private static void showGcCount() throws Exception {
        // Selects GC Count and waits for its title, so the chart in Context is that graph.
        selectGraph("GC Count");
        waitFor("the GC Count graph", () -> "GC: GC Count".equals(chartTitle()));
    }
}
