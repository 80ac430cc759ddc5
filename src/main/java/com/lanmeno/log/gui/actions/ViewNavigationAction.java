package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.GraphSelectionPanel;
import com.lanmeno.log.gui.ui.ViewsNavigationHistory;
import com.lanmeno.log.gui.ui.ViewsNavigationPanel;

import javax.swing.AbstractAction;

/**
 * Goes back or forward in the views seen (ViewsNavigationHistory): the view on top of the back
 * stack is the one shown. A graph view is a row of the graph tree; the summary and the log view
 * have ids of their own.
 */
abstract class ViewNavigationAction extends AbstractAction {

    /**
     * True while a view of the history is shown again, so showing it is not recorded as a visit.
     */
    private static boolean replaying;

    /**
     * The graph tree of the window, where a graph view is selected again; the advice selects the
     * graphs it names there too.
     */
    GraphSelectionPanel graphSelectionPanel;

    public void setGraphSelectionPanel(GraphSelectionPanel graphSelectionPanel) {
        this.graphSelectionPanel = graphSelectionPanel;
    }

    public boolean isAllowedToPerform() {
        return !replaying;
    }

    /**
     * Shows the current view of the history and sets the back and forward buttons after it.
     */
    protected void showCurrentView() {
        ViewsNavigationHistory history = ViewsNavigationHistory.getInstance();
        int viewID = history.getPreviousViewID();
        replaying = true;
        try {
            if (viewID == ViewsNavigationPanel.INFO_VIEW_ID) {
                ViewLogSummaryAction.getButton().doClick(0);
            } else if (viewID == ViewsNavigationPanel.LOG_VIEW_ID) {
                ViewLogAction.performAction();
            } else if (graphSelectionPanel != null) {
                graphSelectionPanel.setActiveSelection(viewID);
            }
        } finally {
            replaying = false;
        }
        ViewsNavigationPanel.getGoBackButton().setEnabled(history.getBackStackSize() > 1);
        ViewsNavigationPanel.getGoForwardButton().setEnabled(history.getForwardStackSize() > 0);
    }
}
