package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.model.api.LogModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Gives the window a title of the user's own, shown in place of the name of the log, e.g. to tell
 * several windows apart.
 */
public final class NameWindowAction extends AbstractAction {

    private static String title;
    /**
     * The title the window had before it was first named, given back when the name is cleared
     * while no log is open.
     */
    private static String unnamedTitle;

    private NameWindowAction() {
        super("Name Window...");
    }

    public static JMenuItem getMenuPresenter() {
        return new JMenuItem(new NameWindowAction());
    }

    /**
     * @return the user's title, or null when the window has none
     */
    public static String getTitle() {
        return title;
    }

    /**
     * An empty name gives the window its usual title again; cancelling changes nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MainFrame frame = MainFrame.get();
        String name = (String) JOptionPane.showInputDialog(frame, "Window name:", "Name Window",
                JOptionPane.QUESTION_MESSAGE, null, null, title == null ? "" : title);
        if (name == null) {
            return;
        }
        if (title == null) {
            unnamedTitle = frame.getTitle();
        }
        title = name.trim().isEmpty() ? null : name.trim();
        LogModel logModel = Context.lookup(LogModel.class);
        frame.setTitle(title != null ? title : logModel != null ? logModel.getLogName() : unnamedTitle);
    }
}
