/*
 * When the toolbar button is pressed, GlobalContextAction hands the view's Savable to
 * actionPerformed, which saves it; an IOException is logged and its message shown in an error
 * dialog over the main frame.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.spi.Savable;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

// input context: Savable
/**
 * Saves the graph shown as a PNG image, through the Savable of the view.
 */
public final class SnapshotAction extends GlobalContextAction<Savable> {

    /**
     * Private, so only getToolbarPresenter makes instances, a new one for each button it returns.
     */
    private SnapshotAction() {
        super(Savable.class);
    }

    public static JComponent getToolbarPresenter() {
        return new ToolbarButton(new SnapshotAction(), "Save Graph as PNG Image", "snapshot");
    }

    @Override
    protected void actionPerformed(Savable savable) {
        try {
            savable.save();
        } catch (IOException ex) {
            Logger.getLogger(SnapshotAction.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(MainFrame.get(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
