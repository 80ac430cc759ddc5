/*
 * Builds and runs the application's main window: a header with navigation and a toolbar, a graph
 * list above a table list on the left, a content area on the right, and an info panel and status
 * bar below. Log files arrive through the menus, drag and drop or startup arguments, and each path
 * ends in a handler that calls open or openMore. open builds plot and table data on a worker
 * thread, then on the event thread destroys the old context's artifacts and installs a new global
 * Context. That Context joins the file list, time models, config, the shown content panel's lookup
 * and the selection panels. Choosing a graph or table swaps the content panel, and its lookup is
 * fed through a proxy so the Context follows what is shown. Logs that can't share a window are
 * handed to new processes through a configured launch command.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.AboutAction;
import com.lanmeno.log.gui.actions.ChartTypeSelectionAction;
import com.lanmeno.log.gui.actions.ItemSelectionActions;
import com.lanmeno.log.gui.actions.MarksActions;
import com.lanmeno.log.gui.actions.NameWindowAction;
import com.lanmeno.log.gui.actions.NewWindowAction;
import com.lanmeno.log.gui.actions.OpenFileAction;
import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.actions.SnapshotAction;
import com.lanmeno.log.gui.actions.SnapshotToClipboardAction;
import com.lanmeno.log.gui.actions.TimeAdjustmentAction;
import com.lanmeno.log.gui.actions.ViewAdviceAction;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.actions.ViewLogSummaryAction;
import com.lanmeno.log.gui.actions.spi.LaunchCommandProvider;
import com.lanmeno.log.gui.actions.spi.MenuEntriesProvider;
import com.lanmeno.log.gui.arguments.UIParams;
import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.GraphsSelectorModel;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.model.VisibleValueRangeModel;
import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.gui.support.OpenFileSupport;
import com.lanmeno.log.gui.support.UndoSupport;
import com.lanmeno.log.gui.tables.api.TableData;
import com.lanmeno.log.gui.tables.api.TableDefinition;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.gui.utils.jfreechart.PlotSeriesVisibilitySupport;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.spi.Destroyable;
import com.lanmeno.log.utils.ChangeSupport;
import com.lanmeno.log.utils.CommonUtils;
import com.lanmeno.log.utils.ProgressModel;

import io.netty.util.internal.StringUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import org.jfree.data.Range;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Created once through createAndShow, which also stores it in a static field. Most helpers reach
 * it through get(), including the progress dialog's parent.
 */
public final class MainFrame extends JFrame {

    /**
     * Set by createAndShow before the frame is shown; get() and getUIParams() return null until
     * then.
     */
    private static MainFrame instance;

    /**
     * Startup lookup passed to createAndShow; it holds UIParams and the LaunchCommandProvider, and
     * it is part of every Context built by open.
     */
    private final Lookup configLookup;

    /**
     * Repointed by setContentPanel so that contentPanelLookup, which is part of the Context,
     * exposes the lookup of whichever panel is currently shown.
     */
    private final ProxyLookup.Controller contentPanelLookupController;
    private final Lookup contentPanelLookup;

    /**
     * Repointed by updateTimeModelLookup; because the Context holds the proxy and not its
     * contents, refreshTimeModel can replace the time models without rebuilding the Context.
     */
    private final ProxyLookup.Controller timeModelLookupController;
    private final ProxyLookup timeModelLookup;

    /**
     * openLogsHandler replaces the open logs with the chosen ones, while addLogsHandler merges
     * them with those already open.
     */
    private final OpenFileSupport.LogFilesOpenHandler openLogsHandler;
    private final OpenFileSupport.LogFilesOpenHandler addLogsHandler;

    /**
     * Obtained once in the constructor; registerListeners attaches listeners to these results when
     * the frame is shown.
     */
    private final Lookup.Result<GraphDefinition> graphSelectionResult;
    private final Lookup.Result<TableDefinition> tableSelectionResult;
    private final Lookup.Result<LogModel> logModelLookupResult;

    private final GraphSelectionPanel graphSelectionPanel;
    private final TableSelectionPanel tableSelectionPanel;
    private final OpenFileButtonPanel openFileButtonPanel;
    private final ScratchpadPanel scratchpadPanel;
    private final JPanel contentPanel;

    /**
     * Created before initComponents so createToolbar can place it; initToolbar fills it
     * afterwards.
     */
    private final JPanel buttonsPanel;

    private final JRadioButtonMenuItem experimentalAutoAnalysisSelector;

    /**
     * Order matters: the panels and handlers must exist before initComponents lays them out, and
     * the menu bar set by initComponents must exist before initMenu fills it.
     */
    private MainFrame(Lookup configLookup) throws HeadlessException {
        this.configLookup = configLookup;

	this.contentPanelLookupController = new ProxyLookup.Controller();
	this.contentPanelLookup = new ProxyLookup(contentPanelLookupController);

	this.timeModelLookupController = new ProxyLookup.Controller();
	this.timeModelLookup = new ProxyLookup(timeModelLookupController);

	this.graphSelectionPanel = new GraphSelectionPanel();
        this.tableSelectionPanel = new TableSelectionPanel();
        this.contentPanel = new JPanel();
	this.scratchpadPanel = new ScratchpadPanel();

	// A null error means success and opens the files. A non-empty error is shown in a dialog. An
	// empty error string produces no dialog and opens nothing.
	this.openLogsHandler = (List<LogFile> logFiles, String error) -> {
	    if (error == null) {
		open(logFiles);
	    } else if (!error.isEmpty()) {
		JOptionPane.showMessageDialog(MainFrame.this, error, "Error", JOptionPane.ERROR_MESSAGE);
	    }
	};
	this.addLogsHandler = (List<LogFile> logFiles, String error) -> {
	    if (error == null) {
		openMore(logFiles);
	    } else if (!error.isEmpty()) {
		JOptionPane.showMessageDialog(MainFrame.this, error, "Error", JOptionPane.ERROR_MESSAGE);
	    }
	};

        openFileButtonPanel = new OpenFileButtonPanel(openLogsHandler);

        // Zero gaps keep the toolbar buttons packed together; spacing comes from the Box.Filler
        // components added in initToolbar.
        buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        experimentalAutoAnalysisSelector = new JRadioButtonMenuItem("Enable Experimental Mode");

        initComponents();
        // Makes processComponentEvent receive show and hide events even before any
        // ComponentListener is added, so registerListeners runs on the first show.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK);

        setIconImages(UIUtils.loadImages("/azlogo/16x16.png", "/azlogo/32x32.png", "/azlogo/48x48.png", "/azlogo/128x128.png"));

        initMenu();
        initToolbar();
        bindActions();

        graphSelectionPanel.setPeerPanel(tableSelectionPanel);
        tableSelectionPanel.setPeerPanel(graphSelectionPanel);

        graphSelectionResult = Context.lookupResult(GraphDefinition.class);
        tableSelectionResult = Context.lookupResult(TableDefinition.class);
	logModelLookupResult = Context.lookupResult(LogModel.class);

        setupDragNDrop();

        // Restores the last saved bounds. If none are stored or they don't parse, the window takes
        // 80% of the screen with an 8% left and 4% top offset; a 1920x1080 screen gives x=153,
        // y=43, width=1536, height=864 after integer division.
        Rectangle bounds = decodeRectangle(Config.getProperty("WindowBounds"));
        if (bounds == null){
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension dim = toolkit.getScreenSize();
            bounds = new Rectangle(dim.width * 8 / 100, dim.height * 4 / 100, dim.width * 80 / 100, dim.height * 80 / 100);
        }
        setBounds(bounds);
    }

    /**
     * The instance must be assigned before showing, because later code such as createPlotData
     * parents its dialog on MainFrame.get(). URIs given at startup are opened immediately through
     * the same path as File > Open.
     */
    static void createAndShow(Lookup lookup) {
        instance = new MainFrame(lookup);
        instance.setVisible(true);

        UIParams params = lookup.lookup(UIParams.class);
        if (params != null && !params.uris.isEmpty()) {
            new OpenFileAction(params.uris, instance.openLogsHandler)
                    .actionPerformed(null);
        }
    }

    public static MainFrame get() {
        return instance;
    }

    /**
     * Returns null when no frame exists yet or when the startup lookup holds no UIParams.
     */
    public static UIParams getUIParams() {
	return instance != null ? instance.configLookup.lookup(UIParams.class) : null;
    }

    /**
     * Must run on the event dispatch thread. An empty list resets the Context to the startup
     * lookup only, leaving an empty window. A list whose model types can't be opened together is
     * offered for splitting across processes. Any other list goes through createPlotData and then
     * replaces the Context.
     */
    private void open(List<LogFile> logFiles) {
	if (!SwingUtilities.isEventDispatchThread()) {
	    throw new InternalError();
	}

	if (logFiles.isEmpty()) {
	    Context.setContext(this.configLookup);
	    return;
	}

        // Maps each file to the model type of its LogModel; this assumes every file's lookup holds
        // a LogModel.
        List<LogModelType> typesInSelection = logFiles.stream()
                .map(f -> LogModelType.fromId(f.lookup(LogModel.class).getModelID()))
                .collect(Collectors.toList());

        // If there are logs in the selection that can't be opened together, ask the
	// user if they want to open them in different windows.
        if (LogModelType.hasIncompatibleLogs(typesInSelection)) {

            // Counts files per model type for the dialog; for example two files of type A and one
            // of type B produce the list items "2 x A" and "1 x B", joined as separate <li>
            // entries.
            Map<LogModelType, Long> modelCounts = typesInSelection.stream()
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

            String summary =  modelCounts.entrySet().stream()
                    .map(entry -> {
                        long count = entry.getValue();
                        LogModelType modelType = entry.getKey();
                        return String.format("%d x %s", count, modelType.getFriendlyName());
                    })
                    .collect(Collectors.joining("</li><li>"));
            String message = String.format("<html>You have selected multiple log files that cannot be opened together:<ul><li>%s</li></ul><br>Do you want to open them in separate windows?</html>", summary);

            Object[] options = new Object[] {"Open in separate windows", "Cancel"};
            int response = JOptionPane.showOptionDialog(this,
                    message,
                    "Open Multiple Logs",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, //do not use a custom Icon
                    options, //the titles of buttons
                    options[0]); //default button title

            // Index 0 is "Open in separate windows". Cancel (1) and closing the dialog (-1) both
            // fall through and open nothing.
            if (response == 0) {

                // An empty window keeps the first file for itself by calling open again with that
                // single file, and launches the rest elsewhere. A window that already shows logs
                // launches every selected file in a new window, so its current logs stay as they
                // are.
                boolean isCurrentWindowEmpty = Context.lookup(LogFilesModel.class) == null;

                if (isCurrentWindowEmpty) {
                    List<LogFile> remainingLogs = new ArrayList<>(logFiles);
                    LogFile firstLog = remainingLogs.remove(0);
                    remainingLogs.forEach(logFile -> launchInNewWindow(logFile.lookup(LogModel.class).getPaths().stream().map(p -> p.toUri().getPath()).collect(Collectors.toList())));
                    open(Collections.singletonList(firstLog));
                } else {
                    logFiles.forEach(logFile -> launchInNewWindow(logFile.lookup(LogModel.class).getPaths().stream().map(p -> p.toUri().getPath()).collect(Collectors.toList())));
                }
            }
	    return;
	}

	// The continuation runs only after plot and table data were built without error, so a failed
	// load leaves the current window untouched.
	createPlotData(logFiles, () -> {
	    // Builds one time model across all files; the name indicates it also adjusts the files'
	    // log models, which is why it runs before the new Context is installed.
	    final LogTimeModel compoundTimeModel = LogTimeModel.getCompoundLogTimeModelAndFixupLogModels(logFiles);

            // Must run while the old Context is still installed, since it finds the artifacts to
            // destroy through the current Context.
            cleanupContext(logFiles);

            // Clears the content area and the state tied to the old logs (series visibility,
            // scratchpad, selected element) before the new Context appears, so no view keeps
            // showing data from the old files.
            setContentPanel(null);
	    PlotSeriesVisibilitySupport.reset();
	    ScratchpadModel.getModel().reset(scratchpadPanel);
	    UIElementSelectionModel.getInstance().clearSelection();

	    updateTimeModelLookup(compoundTimeModel);

	    // The fixed part holds objects created per open: the file list, the visible value ranges
	    // and the marks. The proxies make later changes to time models, content panel and
	    // selections visible without rebuilding this lookup.
	    Context.setContext(new ProxyLookup(
		    Lookups.fixed(new LogFilesModel(logFiles)
			    , ValueRangeSelectionModelImpl.create()
			    , MarksModel.create(logFiles)
		    ),
		    timeModelLookup,
		    configLookup,
		    contentPanelLookup,
		    graphSelectionPanel.getLookup(),
		    tableSelectionPanel.getLookup(),
		    UIElementSelectionModel.getInstance().getLookup()
	    ));

	    // Run the summary view at the tail of the EDT queue.
	    SwingUtilities.invokeLater(() -> {
		// Deferred so it runs after the Context switch and after any events already queued.
		new ViewLogSummaryAction().actionPerformed(null);
	    });
	});

    }

    /**
     * Display, visible-range and selected-range models are all derived from the same compound time
     * model and are replaced together.
     */
    private void updateTimeModelLookup(LogTimeModel compoundTimeModel) {
	this.timeModelLookupController.setLookups(Lookups.fixed(
		DisplayTimeModel.create(compoundTimeModel),
		VisibleTimeRangeModelImpl.create(compoundTimeModel),
		SelectedTimeRangeModelImpl.create(compoundTimeModel)
	));
    }

    /** Refreshes the {@code Context}'s time model from the currently opened log files */
    public void refreshTimeModel() {
	// Dereferences the LogFilesModel directly, so it may only be called while logs are open.
	final List<LogFile> logFiles = Context.lookup(LogFilesModel.class).getLogFiles();
	updateTimeModelLookup(LogTimeModel.getCompoundLogTimeModelAndFixupLogModels(logFiles));
    }

    /** Destroys the {@code Context}'s destroyable artifacts that don't belong to the files to open */
    private void cleanupContext(List<LogFile> logFiles) {
	// A set, so an artifact reachable both through the file list and the Context is destroyed
	// once.
	Set<Destroyable> toDestroy = new HashSet<>();

	LogFilesModel logFilesModel = Context.lookup(LogFilesModel.class);
	if (logFilesModel != null) {
	    toDestroy.addAll(logFilesModel.lookupAll(Destroyable.class));
	}
	toDestroy.addAll(Context.lookupAll(Destroyable.class));

	// Artifacts of the files about to be opened are kept; openMore relies on this, since the
	// already open files are passed again and must survive the switch.
	Collection<? extends Destroyable> destroyableInFilesToOpen = logFiles.stream()
		.map(f -> f.lookup(Destroyable.class))
		.collect(Collectors.toList());

	toDestroy.stream()
		.filter(CommonUtils.not(destroyableInFilesToOpen::contains))
		.forEach(Destroyable::destroy);

    }

    /**
     * New files come first, then the open ones; duplicates are not removed. The whole combined
     * list goes through open, which rebuilds the Context for all of them.
     */
    private void openMore(List<LogFile> logFiles) {
	List<LogFile> opened = Optional.ofNullable(Context.lookup(LogFilesModel.class))
	    .map(LogFilesModel::getLogFiles).orElse(Collections.emptyList());

	List<LogFile> all = Stream.of(logFiles, opened)
	    .flatMap(Collection::stream)
	    .collect(Collectors.toList());

	open(all);
    }

    /**
     * Adds the listener once the frame has a native peer; every move or resize writes the bounds
     * to Config in the "x,y,w,h" form that decodeRectangle reads back, joined with "x".
     */
    @Override
    public void addNotify() {
	super.addNotify();

	addComponentListener(new ComponentAdapter() {

	    @Override
	    public void componentResized(ComponentEvent e) {
		updateProperty();
	    }

	    @Override
	    public void componentMoved(ComponentEvent e) {
		updateProperty();
	    }

	    private void updateProperty() {
		Config.setProperty("WindowBounds", encodeRectangle(getBounds()));
	    }
	});
    }

    /**
     * The drop target sits on the root pane, so drops anywhere on the window reach
     * DropTargetHandler.
     */
    private void setupDragNDrop() throws HeadlessException {
	setDropTarget(new DropTarget(getRootPane(), new DropTargetHandler()));
    }

    /**
     * Lays out the header split pane (logo and navigation left, toolbar right), the body split
     * pane (selection lists left, content right) and the info panel below. With no logs open, the
     * content area shows the open-file button panel.
     */
    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel centerPanel = new JPanel();
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        centerPanel.setLayout(new BorderLayout());
        JSplitPane topSplitPane = new JSplitPane();
        topSplitPane.setBorder(null);
        // A zero divider width hides the header's divider; its position is kept equal to the body
        // divider by synchronizeSplitPanels.
        topSplitPane.setDividerSize(0);
        JLabel logo = new JLabel();
        ImageIcon icon = UIUtils.scaledImage("/logo.png", 0, 48);
        logo.setIcon(icon);
        logo.setBorder(new EmptyBorder(0, 15, 0, 0)); // left padding
        JPanel logoPanel = new JPanel();
        logoPanel.add(UIUtils.autoScale(logo));

        JPanel leftHeaderPanel = new JPanel(new BorderLayout());
        leftHeaderPanel.add(logoPanel, BorderLayout.WEST);
        ViewsNavigationPanel.setGraphSelectionPanel(graphSelectionPanel);
        leftHeaderPanel.add(ViewsNavigationPanel.getInstance(), BorderLayout.LINE_END);
        topSplitPane.setLeftComponent(leftHeaderPanel);

        topSplitPane.setRightComponent(createToolbar());
        centerPanel.add(topSplitPane, BorderLayout.PAGE_START);

        JSplitPane vSplitPane = new PersistentJSplitPane("vSplitPane");
        vSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        vSplitPane.setDividerSize(6);
        synchronizeSplitPanels(vSplitPane, topSplitPane);

        // Resize weight 1.0 gives all extra height to the graph list above, so the table list
        // keeps its size when the window grows.
        JSplitPane hSplitPane = new PersistentJSplitPane("hSplitPane", Integer.MAX_VALUE);
        hSplitPane.setBorder(null);
        hSplitPane.setDividerSize(6);
        hSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        hSplitPane.setResizeWeight(1.0);

        graphSelectionPanel.setPeerPanel(tableSelectionPanel);

	hSplitPane.setTopComponent(graphSelectionPanel);

        // A minimum width of 13 and height of 0 let the divider collapse the table list
        // completely.
        tableSelectionPanel.setMinimumSize(new Dimension(13, 0));
        tableSelectionPanel.setPeerPanel(graphSelectionPanel);

        hSplitPane.setBottomComponent(tableSelectionPanel);

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.add(hSplitPane, BorderLayout.CENTER);
        vSplitPane.setLeftComponent(leftPanel);

	contentPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
	contentPanel.setLayout(new BorderLayout());
	contentPanel.add(openFileButtonPanel, BorderLayout.CENTER);
        vSplitPane.setRightComponent(contentPanel);
        contentPanel.getAccessibleContext().setAccessibleParent(vSplitPane);

        // Uses the logo's preferred width so the left column is never narrower than the logo and
        // the header divider starts aligned with it.
        hSplitPane.setMinimumSize(new Dimension(logo.getPreferredSize().width, 0));
        topSplitPane.setDividerLocation(logo.getPreferredSize().width);

        centerPanel.add(vSplitPane, BorderLayout.CENTER);
        InfoPanel infoPanel = new InfoPanel();
        infoPanel.setBorder(BorderFactory.createLineBorder(new Color(128, 128, 128)));
        infoPanel.setPreferredSize(new Dimension(2, 50));
        centerPanel.add(infoPanel, BorderLayout.PAGE_END);
        // The height is set again from the font size, replacing the 50 pixels set above; a
        // 12-point font gives 48 pixels, room for three lines plus margins.
        int fontHeight = infoPanel.getFont().getSize();
        infoPanel.setPreferredSize(new Dimension(Integer.MAX_VALUE, fontHeight * 4)); // 3 lines + margins

        getContentPane().add(centerPanel, BorderLayout.CENTER);
        getContentPane().add(new StatusBar(), BorderLayout.PAGE_END);

        // An empty bar is installed here so initMenu can fetch it with getJMenuBar and fill it.
        setJMenuBar(new JMenuBar());
    }

    /**
     * Registers listeners when the frame is shown. The super call must stay, since it dispatches
     * the event to ComponentListeners such as the bounds saver added in addNotify.
     */
    @Override
    protected void processComponentEvent(ComponentEvent e) {
        switch (e.getID()) {
            case ComponentEvent.COMPONENT_SHOWN:
                registerListeners();
                break;
            case ComponentEvent.COMPONENT_HIDDEN:
                unregisterListeners();
                break;
        }
        super.processComponentEvent(e);
    }

    /**
     * Matches by exact table title, so renaming either table in its definition changes which panel
     * shows it.
     */
    private boolean isNMTView(TableDefinition td) {
        return td.getTitle().equals("Mmap") || td.getTitle().equals("Malloc");
    }

    /**
     * A graph selection shows the scratchpad when the graph panel reports scratchpad rendering,
     * and a new GraphPanel otherwise. A table selection shows NMT_Panel for the titles matched by
     * isNMTView, and TablePanel for the rest. Null selections leave the current content unchanged.
     */
    private void registerListeners() {
        graphSelectionResult.addLookupListener(e -> {
            GraphDefinition gd = graphSelectionPanel.getLookup().lookup(GraphDefinition.class);
            if (gd != null) {
                if (graphSelectionPanel.renderScratchpadSelected()) {
                    scratchpadPanel.handleSelection(gd);
                    setContentPanel(scratchpadPanel);
                } else {
		    setContentPanel(GraphPanel.create(gd));
                    ViewsNavigationPanel.graphSelectionChangeHandler();
                }
            }
        });
        tableSelectionResult.addLookupListener(e -> {
            TableDefinition td = tableSelectionPanel.getLookup().lookup(TableDefinition.class);
            if (td != null) {
                if (isNMTView(td)) {
		    setContentPanel(NMT_Panel.create(td));
                } else {
		    setContentPanel(TablePanel.create(td));
                }
            }
        });

	// The title priority is a non-empty name set through NameWindowAction, then the current log's
	// name, then the default application title when no LogModel is in the Context.
	LookupListener modelListener = (LookupEvent le) -> {
	    LogModel logModel = Context.lookup(LogModel.class);
	    String customWindowTitle = NameWindowAction.getTitle();
	    setTitle(!(StringUtil.isNullOrEmpty(customWindowTitle)) ? customWindowTitle : (logModel == null ? "Azul Log Analyzer" : logModel.getLogName()));
	};
	logModelLookupResult.addLookupListener(modelListener);
	// Called once by hand so the title is correct before the first lookup change.
	modelListener.resultChanged(null);

        ViewLogAction.getButton().addActionListener(e -> ViewsNavigationPanel.logViewSelectionHandler());
        ViewLogSummaryAction.getButton().addActionListener(e -> ViewsNavigationPanel.infoViewSelectionHandler());
    }

    private void unregisterListeners() {
    }

    /**
     * Null restores the open-file button panel and empties the content lookup; any other panel
     * also has its lookup published through the Context. revalidate and repaint are needed because
     * Swing doesn't lay out again after removeAll and add.
     */
    public void setContentPanel(ContentPanel content) {
	contentPanel.removeAll();
	contentPanel.add(content == null ? openFileButtonPanel : content, BorderLayout.CENTER);
	contentPanel.revalidate();
	contentPanel.repaint();
	contentPanelLookupController.setLookups(content == null ? Lookup.EMPTY : content.getLookup());
    }

    /**
     * Keeps the divider locations of all given panes equal. A move of one pane is copied to the
     * others; copies don't bounce back indefinitely, because a pane fires a property change only
     * when its location actually changes. Listeners are added after the initial alignment so that
     * step triggers no cross-updates.
     */
    private void synchronizeSplitPanels(JSplitPane... panes) {
        PropertyChangeListener listener = e -> {
            Object source = e.getSource();
            int location = (Integer) e.getNewValue();
            for (JSplitPane pane : panes) {
                if (source != pane) {
                    pane.setDividerLocation(location);
                }
            }
        };
        // Take the divider location of the first pane
        int location = panes[0].getDividerLocation();
        for (JSplitPane pane : panes) {
            pane.setDividerLocation(location);
        }
        // Assign a listener when everything is setup already.
        for (JSplitPane pane : panes) {
            pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, listener);
        }
    }

    /**
     * Runs during construction, so the MenuEntriesProvider entries come from whatever Context
     * exists before any log is opened.
     */
    private void initMenu() {
        JMenuBar menuBar = getJMenuBar();
        JMenu fileMenu;
        JMenu viewMenu;
        JMenu editMenu;
        JMenu helpMenu;

        fileMenu = new JMenu("File");
        fileMenu.add(NewWindowAction.getMenuPresenter());
        fileMenu.add(new JPopupMenu.Separator());
	fileMenu.add(OpenFileAction.getMenuPresenter(OpenFileAction.TYPE.OPEN, openLogsHandler));
	fileMenu.add(OpenFileAction.getMenuPresenter(OpenFileAction.TYPE.ADD, addLogsHandler));
        JMenuItem quitMenuItem = new JMenuItem("Quit"); //NOI18N
        quitMenuItem.addActionListener(evt -> System.exit(0));
        quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_Q, UIUtils.MENU_SHORTCUT_KEY_MASK));
        fileMenu.add(quitMenuItem);
        menuBar.add(fileMenu);

	// Index 3 places the recent files entry after New Window, the separator and Open, ahead of Add
	// and Quit.
	fileMenu.insert(new RecentFilesSelector(openLogsHandler), 3);

        viewMenu = new JMenu("View");
        viewMenu.add(new DisplayTimeUnitsSelector());
        JMenu graphsSelectorMenu = new JMenu("Graphs");
        graphsSelectorMenu.add(GraphsSelectorModel.allGraphs);
        graphsSelectorMenu.add(GraphsSelectorModel.favoriteGraphs);
        graphsSelectorMenu.add(GraphsSelectorModel.scratchpad);
        graphsSelectorMenu.add(new JSeparator());
        graphsSelectorMenu.add(GraphsSelectorModel.enumerateGraphsAction.getMenuPresenter());
        viewMenu.add(graphsSelectorMenu);
        viewMenu.add(experimentalAutoAnalysisSelector);
        viewMenu.add(new JPopupMenu.Separator());
        viewMenu.add(NameWindowAction.getMenuPresenter());
        menuBar.add(viewMenu);

        editMenu = new JMenu("Edit");
        editMenu.add(UndoSupport.getMenuPresenter(UndoSupport.UNDO));
        editMenu.add(UndoSupport.getMenuPresenter(UndoSupport.REDO));
        editMenu.add(new JPopupMenu.Separator());
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND));
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_NEXT));
        editMenu.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_PREV));
        editMenu.add(MarksActions.getMenuPresenter());
        editMenu.add(new JPopupMenu.Separator());
        editMenu.add(SnapshotToClipboardAction.getMenuPresenter());

        menuBar.add(editMenu);

        helpMenu = new JMenu("Help");
        helpMenu.add(AboutAction.getMenuPresenter());
        menuBar.add(helpMenu);

	Collection<? extends MenuEntriesProvider> providers = Context.lookupAll(MenuEntriesProvider.class);

	// Each provided entry goes into the menu named by its slash-separated path, created if absent,
	// at the entry's own position.
	providers.stream()
	    .map(MenuEntriesProvider::getEntries)
	    .flatMap(Collection::stream)
	    .forEach(e -> {
		JMenu menu = findOrCreateMenu(e.getPath());
		menu.insert(e.getMenuItem(), e.getPosition());
	    });
    }

    /**
     * Splits the path on "/" and, level by level, looks for a JMenu among the container's
     * components whose text equals the segment; if none matches, a new JMenu is added and becomes
     * the container. For example, a path of "Tools" finds or creates a top-level menu named Tools.
     */
    private JMenu findOrCreateMenu(String path) {
	Container container = getJMenuBar();
	for (String text : path.split("/")) {
	    boolean found = false;
	    for (Component component : container.getComponents()) {
		if (component instanceof JMenu) {
		    JMenu m = (JMenu) component;
		    if (text.equals(m.getText())) {
			container = m;
			found = true;
			break;
		    }
		}
	    }
	    if (!found) {
		JMenu m = new JMenu(text);

		container.add(m);
		container = m;
	    }
	}

        assert container instanceof JMenu;
        return (JMenu) container;
    }

    /**
     * Bindings go on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work wherever
     * focus is inside the frame.
     */
    private void bindActions() {
        JComponent pane = getRootPane();
        ActionMap actionMap = pane.getActionMap();
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ItemSelectionActions.registerActions(actionMap, inputMap);
        MarksActions.registerActions(actionMap, inputMap);
        final ViewLogAction viewLogAction = new ViewLogAction();
        // Swing checks isEnabled before firing a keyboard action, so Shift+Enter does nothing
        // while no element is selected and actionPerformed always sees a non-null selection.
        AbstractAction viewLog = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewLogAction.openLog(getSelectedElement().getLogModel());
                ViewsNavigationPanel.logViewSelectionHandler();
            }

            @Override
            public boolean isEnabled() {
                return getSelectedElement() != null;
            }

            private UIElement getSelectedElement() {
                return UIElementSelectionModel.getInstance().getSelectedElement();
            }
        };
        pane.registerKeyboardAction(viewLog, "viewLog", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pane.registerKeyboardAction(SearchTextActions.FIND, "find", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pane.registerKeyboardAction(ViewsNavigationPanel.getGoToPrevViewAction(), "goToPreviousView",
                ViewsNavigationPanel.GO_TO_PREV_KEY, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pane.registerKeyboardAction(ViewsNavigationPanel.getGoToNextViewAction(), "goToNextView",
                ViewsNavigationPanel.GO_TO_NEXT_KEY, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Parses the "x"-joined form written by encodeRectangle; "10x20x800x600" yields x=10, y=20,
     * width=800, height=600. A null string, a field count other than four or a non-integer field
     * all return null, which makes the constructor fall back to screen-based bounds.
     */
    private Rectangle decodeRectangle(String str) {
        if (str != null) {
            try {
                String[] split = str.split("x");
                if (split.length != 4) return null;
                return new Rectangle(
                        Integer.parseInt(split[0]),
                        Integer.parseInt(split[1]),
                        Integer.parseInt(split[2]),
                        Integer.parseInt(split[3])
                );
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private String encodeRectangle(Rectangle rect) {
        return rect.x + "x" + rect.y + "x" + rect.width + "x" + rect.height;
    }

    /**
     * The GridBagLayout with default constraints centers the time selection panel vertically
     * within the toolbar's left side.
     */
    private Component createToolbar() {
        JPanel toolbar = new JPanel(new BorderLayout());
        JPanel helperPanel = new JPanel(new GridBagLayout());
        helperPanel.add(new TimeSelectionPanel(), new GridBagConstraints());

        toolbar.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 1));

        toolbar.add(helperPanel, BorderLayout.WEST);
        toolbar.add(buttonsPanel, BorderLayout.LINE_END);
        return toolbar;
    }

    /**
     * Fills buttonsPanel in display order, with fixed 10x10 fillers between groups. The
     * experimental menu item stays hidden. Making every button non-focusable means clicking one
     * doesn't move keyboard focus away from the current view.
     */
    private void initToolbar() {
        Dimension d = new Dimension(10, 10);
        buttonsPanel.add(ViewLogSummaryAction.getToolbarPresenter());
        buttonsPanel.add(ViewAdviceAction.getToolbarPresenter());
        buttonsPanel.add(ChartTypeSelectionAction.getToolbarPresenter());
        buttonsPanel.add(ViewLogAction.getToolbarPresenter());
        buttonsPanel.add(TimeAdjustmentAction.getToolbarPresenter());
        buttonsPanel.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.PREVIOUS));
        buttonsPanel.add(ItemSelectionActions.getToolbarPresenter(ItemSelectionActions.NEXT));
        buttonsPanel.add(new PlotSeriesSelector());
        buttonsPanel.add(new Box.Filler(d, d, d));
        buttonsPanel.add(MarksActions.getToolbarPresenter());
        buttonsPanel.add(new VisibleMarklinesSelector());
        buttonsPanel.add(new Box.Filler(d, d, d));
        buttonsPanel.add(SnapshotAction.getToolbarPresenter());

        experimentalAutoAnalysisSelector.setVisible(false);
        for (Component c : buttonsPanel.getComponents()) {
            c.setFocusable(false);
        }
    }

    /**
     * Must run on the event dispatch thread. Shows a non-modal, always-on-top progress dialog that
     * can't be closed by the window button or Escape, builds the data on a SwingWorker, and calls
     * continuation on the event thread only when the build succeeds.
     */
    private void createPlotData(List<LogFile> logFiles, Runnable continuation) {
	if (!SwingUtilities.isEventDispatchThread()) {
	    throw new InternalError();
	}

	JProgressBar progressBar = new JProgressBar();
	progressBar.setIndeterminate(true);
	JOptionPane pane = new JOptionPane(new Object[]{"Initializing data", progressBar},
		JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);

	JDialog progressDialog = pane.createDialog(MainFrame.get(), "Progress ...");
	progressDialog.setModal(false);
	progressDialog.setAlwaysOnTop(true);
	progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	progressDialog.setFocusable(true);
	progressDialog.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		// no Escape
		e.consume();
	    }
	});
	progressDialog.toFront();
	progressDialog.setVisible(true);

	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

	    @Override
	    protected Void doInBackground() {
	        // For each file with a LogModel, builds PlotData and TableData and adds them to the
	        // file's own instance context; files without a LogModel are skipped.
	        logFiles.forEach(logFile -> {
		    LogModel model = logFile.getLookup().lookup(LogModel.class);
		    if (model != null) {
			PlotData plotData = PlotData.create(model, new ProgressModel());
			logFile.getInstanceContext().add(plotData);
			logFile.getInstanceContext().add(TableData.create(model));
		    }
		});
		return null;
	    }

	    @Override
	    protected void done() {
		// The dialog is closed before get(), so it disappears on success, cancellation and failure
		// alike.
		progressDialog.setVisible(false);
		progressDialog.dispose();
		try {
		    // A failure to build the data is shown, and the logs are not opened without it.
		    get();
		    continuation.run();
		} catch (CancellationException e) {
		    // do nothing
		} catch (InterruptedException | ExecutionException e) {
		    // An ExecutionException carries the exception thrown by doInBackground as its cause,
		    // and that cause's text is what the dialog shows.
		    Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, e);
		    JOptionPane.showMessageDialog(MainFrame.this, String.valueOf(e.getCause()), "Error", JOptionPane.ERROR_MESSAGE);
		}
	    }
	};

	worker.execute();
    }

    /**
     * Bounded range model over the log's time span, using the finest unit that still fits in an
     * int. Value and extent hold the visible window, and minimum and maximum hold the whole span.
     */
    private static final class VisibleTimeRangeModelImpl extends DefaultBoundedRangeModel implements TimeRangeSelectionModel.VisibleTimeRangeModel {

	private final TimeUnit rangeUnits;
	private final TimeRange wholeRange;

	private VisibleTimeRangeModelImpl(LogTimeModel model) {
	    // A log whose first and last events are at 200 ms and 5000 ms uses MILLISECONDS; the
	    // minimum is 200 and the maximum 5000 + 1000 = 6000, since one extra second is added to
	    // the end. The whole range is then 200..6000 and is selected at once.
	    TimeRange dataRange = new TimeRange(model.getFirstEventRelativeTimestamp(), model.getLastEventRelativeTimestamp());
	    this.rangeUnits = getSmallestUnitForRange(dataRange);

	    RelativeTimestamp start = dataRange.getStart();
	    int minimum = start == null ? 0 : (int) start.getInUnits(rangeUnits);
	    setMinimum(minimum);

	    RelativeTimestamp end = dataRange.getEnd();
	    // The added second converts to 1000 in milliseconds and to 1 in seconds. In MINUTES,
	    // TimeUnit.convert truncates it to 0.
	    int maximum = end == null ? 0 : (int) (rangeUnits.convert(1, TimeUnit.SECONDS) + end.getInUnits(rangeUnits));
	    setMaximum(maximum);

	    this.wholeRange = new TimeRange(minimum, maximum, rangeUnits);
	    selectAll();
	}

	public static TimeRangeSelectionModel.VisibleTimeRangeModel create(LogTimeModel model) {
	    return new VisibleTimeRangeModelImpl(model);
	}

	@Override
	public TimeRange getSelection() {
	    // Value and extent are in rangeUnits; a value of 200 with an extent of 5800 in
	    // milliseconds gives 200..6000 ms.
	    return new TimeRange(getValue(), getValue() + getExtent(), rangeUnits);
	}

	@Override
	public void setSelection(TimeRange selection) {
	    // The selection is converted to rangeUnits and truncated to int. The current minimum,
	    // maximum and adjusting flag are passed back unchanged, so only value and extent are set,
	    // and one change event is fired.
	    int start = (int)selection.getStart().getInUnits(rangeUnits);
	    int end = (int)selection.getEnd().getInUnits(rangeUnits);
	    setRangeProperties(start, end - start, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	@Override
	public long getMaximum(TimeUnit units) {
	    return units.convert(getMaximum(), rangeUnits);
	}

        @Override
	public long getMinimum(TimeUnit units) {
	    return units.convert(getMinimum(), rangeUnits);
	}

	@Override
	public void selectAll() {
	    setSelection(wholeRange);
	}

	/**
	 * Chooses MILLISECONDS while end + 1000 ms stays below Integer.MAX_VALUE (about 24.8 days),
	 * SECONDS while end + 1 s fits, and MINUTES otherwise. For example, 30 days is 2,592,000,000
	 * ms, which is too large, but 2,592,000 s fits, so SECONDS is used. A missing end defaults to
	 * MILLISECONDS.
	 */
	private TimeUnit getSmallestUnitForRange(TimeRange range) {
	    if(range.getEnd() == null) {
                return TimeUnit.MILLISECONDS;
            }
	    if (1000 + range.getEnd().getInUnits(TimeUnit.MILLISECONDS) < Integer.MAX_VALUE)
                return TimeUnit.MILLISECONDS;
	    if (1 + range.getEnd().getInUnits(TimeUnit.SECONDS) < Integer.MAX_VALUE)
                return TimeUnit.SECONDS;
	    Logger.getLogger(VisibleTimeRangeModelImpl.class.getName()).log(Level.SEVERE, "Unbelievably large range {0}", range);
	    return TimeUnit.MINUTES;
	}

	@Override
	public boolean isAdjusting() {
	    return getValueIsAdjusting();
	}

	@Override
	public boolean isWholeRange() {
	    // Compares the current selection with the range built at construction, so after a zoom
	    // back to everything it reports true again.
	    return wholeRange.equals(getSelection());
	}
    }

    /**
     * Holds a selected time range separate from the visible one. It is null until setSelection is
     * first called, and every set fires a change even when the value is unchanged. Its bounds come
     * straight from the log's first and last event, without the extra second the visible model
     * adds.
     */
    private static class SelectedTimeRangeModelImpl implements TimeRangeSelectionModel.SelectedTimeRangeModel {

	private final ChangeSupport cs = new ChangeSupport(this);
	private final LogTimeModel logTimeModel;
	private TimeRange selection;

	private SelectedTimeRangeModelImpl(LogTimeModel model) {
	    this.logTimeModel = model;
	}

	public static SelectedTimeRangeModelImpl create(LogTimeModel model) {
	    return new SelectedTimeRangeModelImpl(model);
	}

	@Override
	public TimeRange getSelection() {
	    return selection;
	}

	@Override
	public void setSelection(TimeRange selection) {
	    this.selection = selection;
	    cs.fireChange();
	}

        @Override
	public long getMaximum(TimeUnit units) {
	    return logTimeModel.getLastEventRelativeTimestamp().getInUnits(units);
	}

        @Override
	public long getMinimum(TimeUnit units) {
	    return logTimeModel.getFirstEventRelativeTimestamp().getInUnits(units);
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
	    cs.addChangeListener(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
	    cs.removeChangeListener(listener);
	}

    }

    /**
     * Stores one visible value range per graph ID; a graph that has never been set returns null. A
     * fresh instance is created on each open, so ranges don't carry over between logs.
     */
    private static final class ValueRangeSelectionModelImpl extends AbstractModel implements VisibleValueRangeModel {

	private final Map<Integer, Range> map = new HashMap<>();

	public static VisibleValueRangeModel create() {
	    return new ValueRangeSelectionModelImpl();
	}

	@Override
	public void setVisibleValueRange(int graphID, Range range) {
	    map.put(graphID, range);
	}

	@Override
	public Range getVisibleValueRange(int graphID) {
	    return map.get(graphID);
	}

    }

    /**
     * Turns the content area's border green while a drag hovers over the window and gray again on
     * exit or drop.
     */
    private class DropTargetHandler extends DropTargetAdapter {

        private final Color normalBorderColor = Color.gray;
        private final Color dragBorderColor = Color.green;

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            Border border = BorderFactory.createLineBorder(dragBorderColor);
            contentPanel.setBorder(border);
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            contentPanel.setBorder(BorderFactory.createLineBorder(normalBorderColor));
        }

        /**
         * Reads URIs from text, one per trimmed line, or from a file list; the text form wins when
         * both are offered. If a log is already loaded, the user chooses between a new window,
         * replacing the current logs or merging with them. The finally block completes the drop
         * and resets the border on every exit, including the early returns.
         */
        @Override
        public void drop(DropTargetDropEvent dtde) {
            int actions = dtde.getSourceActions();
            dtde.acceptDrop(actions);
            Transferable transferable = dtde.getTransferable();

            List<URI> uriList = new ArrayList<>();
            try {
                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        Object data = transferable.getTransferData(DataFlavor.stringFlavor);
                        if (data instanceof String) {
                            uriList.addAll(Arrays.stream(String.valueOf(data).split("\n"))
				    .map(String::trim)
				    .map(URI::create)
				    .collect(Collectors.toList()));
                        }
                    } catch (UnsupportedFlavorException | IOException e) {
                        // supports the flavor; neglect the error
                    }
                } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    try {
                        Object data = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        if (data instanceof List) {
                            uriList.addAll(((List<?>) data).stream()
                                    .filter(File.class::isInstance)
                                    .map(File.class::cast)
                                    .map(File::toURI)
                                    .collect(Collectors.toList()));
                        }
                    } catch (UnsupportedFlavorException | IOException e) {
                        // supports the flavor; neglect the error
                    }
                }
                OpenFileSupport.LogFilesOpenHandler handler = openLogsHandler;
                if (!uriList.isEmpty()) {
                    boolean isNonEmptyGCLAContext = Context.lookup(LogModel.class) != null;
                    if (isNonEmptyGCLAContext) {
                        int response = JOptionPane.showOptionDialog(MainFrame.get(),
                                "Where would you like to open the log ?", "Open log",
                                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                LogOpenOptions.values(), LogOpenOptions.values()[0]);
                        // showOptionDialog returns -1 when the dialog is closed without choosing a
                        // button.
                        if (response < 0) {
                            return; // closed dialog, no need to open log
                        }
                        // The returned index is a position in values(), so the constant order must
                        // match the order of the buttons passed to the dialog.
                        switch (LogOpenOptions.values()[response]) {
                            case OPEN_IN_NEW_WINDOW: {
                                launchInNewWindow(uriList.stream()
                                        .map(URI::getPath)
                                        .collect(Collectors.toList())
                                );
                                return; // early exit as there is no need to run OpenFileAction
                            }
                            case OPEN_IN_CUR_WINDOW:
                                handler = openLogsHandler;
                                break;
                            case MERGE_IN_CUR_WINDOW:
                                handler = addLogsHandler;
                                break;
                            default: return;
                        }
                    }
                    OpenFileAction action = new OpenFileAction(uriList, handler);
                    // Deferred so the files open after this drop callback has returned and the
                    // drop has been completed.
                    SwingUtilities.invokeLater(() -> action.actionPerformed(null));
                }
            } finally {
                dtde.dropComplete(true);
                contentPanel.setBorder(BorderFactory.createLineBorder(normalBorderColor));
            }
        }
    }

    /**
     * showOptionDialog labels its buttons with each option's toString, so toString returns the
     * button text.
     */
    private enum LogOpenOptions {
        OPEN_IN_NEW_WINDOW("Open in New Window"),
        OPEN_IN_CUR_WINDOW("Open in Current Window"),
        MERGE_IN_CUR_WINDOW("Merge in Current Window");

        final String text;

        LogOpenOptions(String label) {
            this.text = label;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Starts a separate process made of the configured launch command followed by the given paths.
     * The process isn't waited on, and its output goes to this process's standard streams through
     * inheritIO. With no paths, or no LaunchCommandProvider in the startup lookup, nothing is
     * launched; a failure to start is only logged.
     */
    private void launchInNewWindow(List<String> filePaths) {

        if (filePaths.isEmpty()) {
            return;
        }

        Optional<LaunchCommandProvider> launchCommandProvider = Optional.ofNullable(configLookup.lookup(LaunchCommandProvider.class));
        launchCommandProvider.ifPresent(launchCmd -> {
            try {
                List<String> command = new ArrayList<>(launchCmd.getCommand());
                command.addAll(filePaths);
                ProcessBuilder pb = new ProcessBuilder(command);
                pb.inheritIO();
                pb.start();
            } catch (IOException ex) {
                Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }
}
