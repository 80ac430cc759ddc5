package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.ViewsNavigationHistory;

import java.awt.event.ActionEvent;

/**
 * Goes back to the view seen before the one shown.
 */
public final class GoToPrevViewAction extends ViewNavigationAction {

    /**
     * Does nothing when no view was seen before.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        ViewsNavigationHistory history = ViewsNavigationHistory.getInstance();
        if (history.getBackStackSize() > 1) {
            history.goBack();
            showCurrentView();
        }
    }
}
