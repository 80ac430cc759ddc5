/*
 * Opens the log summary as the main frame's content. One static button, made when the class loads,
 * serves both as the toolbar presenter and as the button that ViewNavigationAction clicks to show
 * the summary again from the history. actionPerformed picks a converter from the providers in the
 * default Lookup and hands it to LogSummaryPanel.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.gui.ui.LogSummaryPanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.model.api.LogModel;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.openide.util.Lookup;

// input context: LogModel
/**
 * Shows the summary of the log: that of the first registered LogSummaryToUIModelConverterProvider
 * able to make one for the Context, or else only the files of the log.
 */
public final class ViewLogSummaryAction extends GlobalContextAction<LogModel> {

    /**
     * getToolbarPresenter and getButton return this same instance, so a click replayed from the
     * history runs the same action as the toolbar.
     */
    private static final JButton button = new ToolbarButton(new ViewLogSummaryAction(), "View Log Summary", "summary");

    public ViewLogSummaryAction() {
        super(LogModel.class);
    }

    public static JComponent getToolbarPresenter() {
        return button;
    }

    public static JButton getButton() {
        return button;
    }

    @Override
    protected void actionPerformed(LogModel logModel) {
        // Providers are tried in Lookup order and the first whose canCreateConverter is true makes
        // the converter; with none, the fallback's convertImpl makes no call on the callback.
        LogSummaryToUIModelConverter converter = Lookup.getDefault().lookupAll(LogSummaryToUIModelConverterProvider.class).stream()
                .filter(LogSummaryToUIModelConverterProvider::canCreateConverter)
                .findFirst()
                .map(LogSummaryToUIModelConverterProvider::createConverter)
                .orElseGet(() -> new LogSummaryToUIModelConverter() {
                    @Override
                    protected void convertImpl(Callback callback) {
                    }
                });
        MainFrame.get().setContentPanel(LogSummaryPanel.create(converter));
    }
}
