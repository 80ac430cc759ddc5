package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.OpenFileAction;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.support.OpenFileSupport;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Menu of the logs opened last, newest first; an item opens its logs again, together as they
 * were opened.
 */
@SuppressWarnings("serial")
public final class RecentFilesSelector extends JMenu {

    private final OpenFileSupport.LogFilesOpenHandler handler;

    public RecentFilesSelector(OpenFileSupport.LogFilesOpenHandler handler) {
        super("Open Recent");
        this.handler = handler;
        RecentOpenFilesModel.getModel().addChangeListener(e -> SwingUtilities.invokeLater(this::update));
        update();
    }

    private void update() {
        removeAll();
        List<List<URI>> entries = RecentOpenFilesModel.getModel().getEntries();
        for (List<URI> entry : entries) {
            JMenuItem item = new JMenuItem(entry.stream().map(RecentFilesSelector::getName).collect(Collectors.joining(", ")));
            item.setToolTipText(entry.stream().map(URI::toString).collect(Collectors.joining(" ")));
            item.addActionListener(e -> new OpenFileAction(entry, handler).actionPerformed(e));
            add(item);
        }
        setEnabled(!entries.isEmpty());
    }

    /**
     * The last part of the URI's path, e.g. "gc.log" for file:/var/log/gc.log.
     */
    private static String getName(URI uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            return uri.toString();
        }
        return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
    }
}
