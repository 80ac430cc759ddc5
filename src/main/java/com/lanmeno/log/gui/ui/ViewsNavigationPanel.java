/*
 * Builds the single back/forward toolbar panel and records the views the user selects in the
 * shared ViewsNavigationHistory: graph views by row index, and the info and log views by the
 * negative IDs below. Each recorded selection can enable the back button, and both go-to actions
 * also hold the graph selection panel. The history and both buttons are reset from a popup menu,
 * or whenever the graph selector model or the recent-files model changes.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.GoToNextViewAction;
import com.lanmeno.log.gui.actions.GoToPrevViewAction;
import com.lanmeno.log.gui.model.GraphsSelectorModel;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class ViewsNavigationPanel extends JPanel {
    public static final KeyStroke GO_TO_PREV_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, UIUtils.MODIFIER_KEY_MASK);
    public static final KeyStroke GO_TO_NEXT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, UIUtils.MODIFIER_KEY_MASK);

    /**
     * Negative, so they never clash with graph rows, which are recorded only when their index is 0
     * or more.
     */
    public static final int INFO_VIEW_ID = -1;
    public static final int LOG_VIEW_ID = -2;

    private static final GoToPrevViewAction goToPrevViewAction = new GoToPrevViewAction();
    private static final GoToNextViewAction goToNextViewAction = new GoToNextViewAction();
    private static final JButton goBackButton;
    private static final JButton goForwardButton;
    private static final ViewsNavigationPanel instance;
    private static final ViewsNavigationHistory viewsNavigationHistory = ViewsNavigationHistory.getInstance();
    private static GraphSelectionPanel graphSelectionPanel = null;


    static {
        String goToPrevToolTip = "Go To Previous View (" + KeyEvent.getModifiersExText(UIUtils.MODIFIER_KEY_MASK) + "+" + KeyEvent.getKeyText(KeyEvent.VK_LEFT) + ")";
        goBackButton = new ToolbarButton(goToPrevViewAction, goToPrevToolTip, "back");

        String goToNextToolTip = "Go To Next View (" + KeyEvent.getModifiersExText(UIUtils.MODIFIER_KEY_MASK) + "+" + KeyEvent.getKeyText(KeyEvent.VK_RIGHT) + ")";
        goForwardButton = new ToolbarButton(goToNextViewAction, goToNextToolTip, "forward");

        instance = new ViewsNavigationPanel();
    }

    private ViewsNavigationPanel() {
        setLayout(new GridLayout(1,2));
        setBorder(BorderFactory.createEmptyBorder(10,0,10,0));
        setPreferredSize(new Dimension(80,44));
        UIUtils.autoScale(this);
        // Both buttons start disabled, because an empty history has nowhere to go.
        goBackButton.setEnabled(false);
        goForwardButton.setEnabled(false);
        add(goBackButton);
        add(goForwardButton);

        JMenuItem menuItem = new JMenuItem("Clear History");
        menuItem.addActionListener(action -> clearHistory());

        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(menuItem);

        setComponentPopupMenu(popupMenu);

        // Any change in either model drops the history and disables both buttons.
        GraphsSelectorModel.getModel().addChangeListener(e->clearHistory());
        RecentOpenFilesModel.getModel().addChangeListener(e->clearHistory());
    }

    public static ViewsNavigationPanel getInstance() {
        return instance;
    }

    public static GoToPrevViewAction getGoToPrevViewAction() {
        return goToPrevViewAction;
    }

    public static GoToNextViewAction getGoToNextViewAction() {
        return goToNextViewAction;
    }

    public static JButton getGoBackButton() {
        return goBackButton;
    }

    public static JButton getGoForwardButton() {
        return goForwardButton;
    }

    public static void graphSelectionChangeHandler()    {
        // With no panel set there is no row to read, so the call only prints a notice.
        if (graphSelectionPanel == null) {
            System.out.println("Graph Selection Panel has not been specified");
            return;
        }
        int selectedGraphRow = graphSelectionPanel.getCurrentSelectedRow();
        // A negative row is not recorded.
        if (selectedGraphRow >= 0)
            viewSelectionChangeHandler(selectedGraphRow);
    }

    public static void infoViewSelectionHandler() {
        viewSelectionChangeHandler(INFO_VIEW_ID);
    }

    public static void logViewSelectionHandler() {
        viewSelectionChangeHandler(LOG_VIEW_ID);
    }

    private static void viewSelectionChangeHandler(int viewID) {
        try {
            // Nothing is recorded while either action's isAllowedToPerform returns false.
            if (!goToPrevViewAction.isAllowedToPerform() || !goToNextViewAction.isAllowedToPerform())
                return;

            viewsNavigationHistory.visit(viewID);
            // Size two is the first point at which an earlier view exists to return to, so the
            // back button is enabled then.
            if(viewsNavigationHistory.getBackStackSize() == 2)
                goBackButton.setEnabled(true);
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    public static void setGraphSelectionPanel(GraphSelectionPanel graphSelectionPanel) {
        // Both actions receive the same panel, so they and graphSelectionChangeHandler read one
        // selection.
        ViewsNavigationPanel.graphSelectionPanel = graphSelectionPanel;
        goToPrevViewAction.setGraphSelectionPanel(graphSelectionPanel);
        goToNextViewAction.setGraphSelectionPanel(graphSelectionPanel);
    }

    public static void processNavigationMouseListener(MouseEvent mouseEvent) {
        // Mouse buttons 4 and 6 go back and buttons 5 and 7 go forward; in each case the action
        // receives a null event.
        switch (mouseEvent.getButton()) {
            case 4:
            case 6:
                ViewsNavigationPanel.getGoToPrevViewAction().actionPerformed(null);
                break;
            case 5:
            case 7:
                ViewsNavigationPanel.getGoToNextViewAction().actionPerformed(null);
                break;
        }
    }

    /**
     * Called from the popup menu and from both model listeners.
     */
    private void clearHistory() {
        goBackButton.setEnabled(false);
        goForwardButton.setEnabled(false);
        viewsNavigationHistory.clearHistory();
    }

}
