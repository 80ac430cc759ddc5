package com.lanmeno.log.gui.ui;

import com.lanmeno.log.advisor.api.Advice;
import com.lanmeno.log.advisor.api.Advices;
import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.ui.nodes.GraphNode;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;
import com.lanmeno.log.parser.utils.TextUtils;
import com.lanmeno.log.utils.TextToHTML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.openide.util.Lookup;

/**
 * The advice on the logs open, from the AdvicesProviders of the default Lookup, for the visible
 * time range; given again whenever that range changes. An advice leads to what it refers to: a
 * graph (its title), selected in the graph tree, or a header line (its number), shown in the log
 * view.
 */
public final class AdvicePanel extends ContentPanel {

    /**
     * The checks of each log that a provider handles, made once; they are evaluated per range.
     */
    private final Map<LogModel, List<Advices>> advices = new LinkedHashMap<>();
    private final GraphSelectionPanel graphSelectionPanel;
    private final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel;
    private final ChangeListener rangeListener = e -> update();
    private final JEditorPane pane = new JEditorPane("text/html", "");
    /**
     * What the links of the page lead to, by the number in their "#n" address.
     */
    private final List<Runnable> targets = new ArrayList<>();

    private AdvicePanel(List<LogFile> logFiles, GraphSelectionPanel graphSelectionPanel) {
        super(Lookup.EMPTY);
        this.graphSelectionPanel = graphSelectionPanel;
        this.visibleTimeRangeModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        for (LogFile logFile : logFiles) {
            LogModel model = logFile.lookup(LogModel.class);
            if (model == null) {
                continue;
            }
            List<Advices> checks = new ArrayList<>();
            for (AdvicesProvider provider : Lookup.getDefault().lookupAll(AdvicesProvider.class)) {
                if (provider.canHandle(model.getModelID())) {
                    checks.add(provider.process(model, logFile.getLookup()));
                }
            }
            advices.put(model, checks);
        }
        setLayout(new BorderLayout());
        pane.setEditable(false);
        pane.setBackground(Color.WHITE);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String address = e.getDescription();
                if (address.startsWith("#")) {
                    targets.get(Integer.parseInt(address.substring(1))).run();
                } else {
                    UIUtils.browse(address);
                }
            }
        });
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    /**
     * @param graphSelectionPanel the graph tree, where the graph an advice refers to is selected
     */
    public static AdvicePanel create(List<LogFile> logFiles, GraphSelectionPanel graphSelectionPanel) {
        return new AdvicePanel(logFiles, graphSelectionPanel);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (visibleTimeRangeModel != null) {
            visibleTimeRangeModel.addChangeListener(rangeListener);
        }
        update();
    }

    @Override
    public void removeNotify() {
        if (visibleTimeRangeModel != null) {
            visibleTimeRangeModel.removeChangeListener(rangeListener);
        }
        super.removeNotify();
    }

    /**
     * The range is taken in whole seconds that hold it, e.g. 1.5 s to 7.2 s is evaluated as 1 to
     * 8. The records are compared in the time of the window, i.e. with each log's adjustment.
     */
    private void update() {
        long rangeStart = 0;
        long rangeEnd = Long.MAX_VALUE;
        TimeRange range = visibleTimeRangeModel == null ? null : visibleTimeRangeModel.getSelection();
        if (range != null) {
            rangeStart = Math.floorDiv(range.getStart().getInUnits(TimeUnit.MILLISECONDS), 1000);
            rangeEnd = -Math.floorDiv(-range.getEnd().getInUnits(TimeUnit.MILLISECONDS), 1000);
        }
        targets.clear();
        StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif; margin:6px'>");
        int count = 0;
        for (Map.Entry<LogModel, List<Advices>> entry : advices.entrySet()) {
            LogModel model = entry.getKey();
            if (advices.size() > 1) {
                html.append("<h2>").append(TextToHTML.escape(model.getLogName())).append("</h2>");
            }
            for (Advices checks : entry.getValue()) {
                long start = rangeStart;
                long end = rangeEnd;
                for (Advice advice : TimeAdjustmentSupport.withLogModel(model, () -> checks.evaluate(start, end))) {
                    appendAdvice(html, model, advice);
                    count++;
                }
            }
        }
        if (count == 0) {
            html.append("<p>No advice for the time range shown.</p>");
        }
        pane.setText(html.append("</body></html>").toString());
        pane.setCaretPosition(0);
    }

    private void appendAdvice(StringBuilder html, LogModel model, Advice advice) {
        String color = advice.getSeverity() == Advice.Severity.L1 ? "#c00000" : "#c07000";
        html.append("<p><font color='").append(color).append("'><b>").append(advice.getSeverity()).append("</b></font> <b>")
                .append(TextToHTML.escape(advice.getTitle())).append("</b><br>")
                .append(advice.getMessage().trim().replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"));
        String reference = advice.getReference();
        if (reference != null && !reference.isEmpty()) {
            Integer line = TextUtils.parseInt(reference);
            html.append("<br><a href='#").append(targets.size()).append("'>")
                    .append(line != null ? "Show line " + line + " of the log" : "Show graph \"" + TextToHTML.escape(reference) + "\"")
                    .append("</a>");
            targets.add(line != null ? () -> showLine(model, line) : () -> showGraph(model, reference));
        }
        if (advice.getUrl() != null) {
            html.append("<br><a href='").append(advice.getUrl()).append("'>More information</a>");
        }
        html.append("</p>");
    }

    /**
     * Opens the log view with the line selected.
     */
    private static void showLine(LogModel model, int line) {
        UIElementSelectionModel.getInstance().setSelectedElement(new UIElement(null, line, model));
        new ViewLogAction().openLog(model);
        ViewsNavigationPanel.logViewSelectionHandler();
    }

    /**
     * Selects the first graph of the log with the title in the graph tree, which shows it; when
     * the tree does not list it (e.g. it shows the favorite graphs only) nothing happens.
     */
    private void showGraph(LogModel model, String title) {
        for (int row = 0; row < graphSelectionPanel.tree.getRowCount(); row++) {
            TreePath path = graphSelectionPanel.tree.getPathForRow(row);
            Object node = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            GraphDefinition gd = node instanceof GraphNode ? ((GraphNode) node).getLookup().lookup(GraphDefinition.class) : null;
            if (gd != null && gd.getLogModel() == model && title.equals(gd.getTitle())) {
                graphSelectionPanel.setActiveSelection(row);
                return;
            }
        }
    }
}
