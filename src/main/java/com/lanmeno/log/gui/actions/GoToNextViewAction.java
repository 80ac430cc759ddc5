package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.ViewsNavigationHistory;

import java.awt.event.ActionEvent;

/**
 * Goes forward again to the view left by going back.
 */
public final class GoToNextViewAction extends ViewNavigationAction {

    /**
     * Does nothing when the history has no view ahead.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        ViewsNavigationHistory history = ViewsNavigationHistory.getInstance();
        if (history.getForwardStackSize() > 0) {
            history.goForward();
            showCurrentView();
        }
    }
}
