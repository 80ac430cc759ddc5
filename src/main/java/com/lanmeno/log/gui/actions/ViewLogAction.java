/*
 * Opens a log view in the main frame through one shared toolbar button. That button is created
 * once, when the class is first used. The button is enabled while the context holds a LogModel. It
 * watches the LogFilesModel lookup and, when that model lists more than one file, draws a
 * drop-down arrow. A click then shows a menu of logs instead of opening the current one. The
 * instance action, openLog and performAction all open a LogViewPanel in the main frame, directly
 * or through the button.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.ui.LogViewPanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

// input context: LogModel
public final class ViewLogAction extends GlobalContextAction<LogModel> {

    /**
     * Kept in a static field, which keeps the result and its listener reachable for the life of
     * the class.
     */
    private static final Lookup.Result<LogModel> buttonLookupResult;
    private static final JButton button;
    static {
        button = new JButton() {
            // Starts false and is recomputed only when the LogFilesModel lookup reports a change.
            private boolean hasMultipleLogs = false;
            private final Lookup.Result<LogFilesModel> lfmResult;
            {
                setIcon(UIUtils.loadIcon("/buttons/log.png"));
                setToolTipText("View Log");
                setPreferredSize(new Dimension(52, 44));
                UIUtils.autoScale(this);
                addActionListener(e -> onClicked());
                // Held as a field of the button, so the result and its listener live as long as
                // the button.
                lfmResult = Context.lookupResult(LogFilesModel.class);
                lfmResult.addLookupListener(ev -> {
                    LogFilesModel lfm = Context.lookup(LogFilesModel.class);
                    // One file, or no LogFilesModel at all, counts as single-log. Repainting adds
                    // or removes the arrow.
                    hasMultipleLogs = lfm != null && lfm.getLogFiles().size() > 1;
                    repaint();
                });
            }
            private void onClicked() {
                // With a single log, the click opens the current LogModel directly. If there is
                // none, the click does nothing.
                if (!hasMultipleLogs) {
                    LogModel logModel = Context.lookup(LogModel.class);
                    if (logModel != null) {
                        MainFrame.get().setContentPanel(LogViewPanel.create(logModel));
                    }
                } else {
                    showLogMenu();
                }
            }
            private void showLogMenu() {
                final LogModel currentLogModel = Context.lookup(LogModel.class);
                final LogFilesModel lfm = Context.lookup(LogFilesModel.class);
                JPopupMenu menu = new JPopupMenu();
                for (LogFile logFile : lfm.getLogFiles()) {
                    // Files without a LogModel are left out, so the menu can have fewer items than
                    // the list has files.
                    final LogModel fileModel = logFile.lookup(LogModel.class);
                    if (fileModel == null) {
                        continue;
                    }
                    JMenuItem item = new JMenuItem(fileModel.getLogName());
                    // Identity comparison: only the very model now in the context is shown in
                    // bold.
                    if (fileModel == currentLogModel) {
                        item.setFont(item.getFont().deriveFont(Font.BOLD));
                    }
                    item.addActionListener(ev -> MainFrame.get().setContentPanel(LogViewPanel.create(fileModel)));
                    menu.add(item);
                }
                // Opens the menu just below the button, aligned with its left edge.
                menu.show(this, 0, getHeight());
            }
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (hasMultipleLogs) {
                    // small drop-down arrow in the lower right corner
                    Graphics2D g2 = (Graphics2D) g.create();
                    // The arrow spans the points (0,0), (8,0) and (4,5) after this shift. That
                    // makes a downward triangle 8 px wide and 5 px tall, whose right tip sits 6 px
                    // from the button's right edge and whose bottom sits 5 px above its lower
                    // edge.
                    g2.translate(getWidth() - 14, getHeight() - 10);
                    g2.setColor(isEnabled() ? Color.black : Color.gray);
                    g2.fillPolygon(new int[]{0, 8, 4}, new int[]{0, 0, 5}, 3);
                    g2.dispose();
                }
            }
        };

        buttonLookupResult = Context.lookupResult(LogModel.class);
        LookupListener listener = e -> button.setEnabled(Context.lookup(LogModel.class) != null);
        buttonLookupResult.addLookupListener(listener);
        // The lambda ignores its event, so a null call is enough to set the enabled state at once
        // rather than after the first change.
        listener.resultChanged(null);
    }

    public ViewLogAction() {
        super(LogModel.class);
    }

    public static JComponent getToolbarPresenter() {
        return button;
    }

    @Override
    protected void actionPerformed(LogModel logModel) {
        // Shows the view for the given model, regardless of how many logs are loaded.
        MainFrame.get().setContentPanel(LogViewPanel.create(logModel));
    }

    public void openLog(LogModel logModel) {
        actionPerformed(logModel);
    }

    /**
     * Returns the same instance as getToolbarPresenter(), so state changes apply wherever that
     * button is shown.
     */
    public static JButton getButton() {
        return button;
    }

    public static void performAction() {
        // doClick runs onClicked. With several logs this shows the menu rather than opening a
        // view.
        button.doClick();
    }

}
