package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.actions.spi.LaunchCommandProvider;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

// input context: LaunchCommandProvider
/**
 * Starts the program again, in a process of its own, with an empty window.
 */
public final class NewWindowAction extends GlobalContextAction<LaunchCommandProvider> {

    private NewWindowAction() {
        super(LaunchCommandProvider.class);
        putValue(NAME, "New Window");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, UIUtils.MENU_SHORTCUT_KEY_MASK));
    }

    public static JMenuItem getMenuPresenter() {
        return new JMenuItem(new NewWindowAction());
    }

    /**
     * The new process is not waited on; a failure to start it is only logged.
     */
    @Override
    protected void actionPerformed(LaunchCommandProvider provider) {
        try {
            new ProcessBuilder(provider.getCommand()).inheritIO().start();
        } catch (IOException ex) {
            Logger.getLogger(NewWindowAction.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
