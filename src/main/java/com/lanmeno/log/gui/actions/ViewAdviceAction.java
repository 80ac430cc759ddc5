package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.AdvicePanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.gui.ui.ViewsNavigationPanel;
import com.lanmeno.log.model.api.LogFilesModel;

import javax.swing.JComponent;

// input context: LogFilesModel
/**
 * Shows the advice on the logs open, for the visible time range (AdvicePanel).
 */
public final class ViewAdviceAction extends GlobalContextAction<LogFilesModel> {

    private ViewAdviceAction() {
        super(LogFilesModel.class);
    }

    public static JComponent getToolbarPresenter() {
        return new ToolbarButton(new ViewAdviceAction(), "View Advice", "advice");
    }

    /**
     * The graph tree is the one the navigation between views selects graphs in.
     */
    @Override
    protected void actionPerformed(LogFilesModel logFilesModel) {
        MainFrame.get().setContentPanel(AdvicePanel.create(logFilesModel.getLogFiles(), ViewsNavigationPanel.getGoToPrevViewAction().graphSelectionPanel));
    }
}
