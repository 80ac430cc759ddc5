/*
 * Provides a menu item for an About action. When chosen, it collects the version string of every
 * VersionProvider in the default Lookup and joins them one per line. It then shows them in an
 * information dialog over the main frame, with the logo as its icon.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.actions.spi.VersionProvider;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.ActionEvent;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.openide.util.Lookup;

/**
 * Shows the logo and the version of the program.
 */
public final class AboutAction extends AbstractAction {

    /**
     * Private, so instances come only from getMenuPresenter, which makes a new action for each
     * menu item.
     */
    private AboutAction() {
        super("About");
    }

    public static JMenuItem getMenuPresenter() {
        return new JMenuItem(new AboutAction());
    }

    /**
     * One line per registered VersionProvider.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // With no provider registered, the joined text is empty and the dialog shows only the
        // title and logo.
        String version = Lookup.getDefault().lookupAll(VersionProvider.class).stream()
                .map(VersionProvider::getVersionString)
                .collect(Collectors.joining("\n"));
        JOptionPane.showMessageDialog(MainFrame.get(), version, "About",
                JOptionPane.INFORMATION_MESSAGE, UIUtils.scaledImage("/logo.png", 0, 80));
    }
}
