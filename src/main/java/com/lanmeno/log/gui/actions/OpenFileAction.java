package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.support.OpenFileSupport;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ProgressBar;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.utils.CommonUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Opens logs: those given, or those the user chooses. A log given by a URI that is not a local
 * file (e.g. http) is downloaded first. The logs opened become the first entry of the recent
 * files.
 */
public final class OpenFileAction extends AbstractAction {

    /**
     * OPEN replaces the logs open, ADD opens the logs with them; the handler does either.
     */
    public enum TYPE {
        OPEN, ADD
    }

    private final List<URI> uris;
    private final OpenFileSupport.LogFilesOpenHandler handler;

    /**
     * @param uris the logs to open, or null to let the user choose
     */
    public OpenFileAction(List<URI> uris, OpenFileSupport.LogFilesOpenHandler handler) {
        super("Open...");
        this.uris = uris;
        this.handler = handler;
    }

    public static JMenuItem getMenuPresenter(TYPE type, OpenFileSupport.LogFilesOpenHandler handler) {
        OpenFileAction action = new OpenFileAction(null, handler);
        int modifiers = UIUtils.MENU_SHORTCUT_KEY_MASK;
        if (type == TYPE.ADD) {
            action.putValue(NAME, "Add...");
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        action.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, modifiers));
        return new JMenuItem(action);
    }

    /**
     * The event may be null.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        List<URI> toOpen = uris != null ? uris : chooseFiles();
        if (toOpen.isEmpty()) {
            return;
        }
        OpenFileSupport.LogFilesOpenHandler recordingHandler = (logFiles, error) -> {
            if (error == null) {
                RecentOpenFilesModel.getModel().add(toOpen);
            }
            handler.accept(logFiles, error);
        };
        if (toOpen.stream().allMatch(OpenFileAction::isLocal)) {
            OpenFileSupport.open(toOpen.stream().map(File::new).collect(Collectors.toList()), recordingHandler);
        } else {
            download(toOpen, recordingHandler);
        }
    }

    /**
     * @return the files chosen, none when the user cancels
     */
    private List<URI> chooseFiles() {
        JFileChooser chooser = new JFileChooser(Config.getLastSelectedDir());
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle((String) getValue(NAME));
        if (chooser.showOpenDialog(MainFrame.get()) != JFileChooser.APPROVE_OPTION) {
            return List.of();
        }
        Config.setLastSelectedDir(chooser.getCurrentDirectory().getAbsolutePath());
        return Arrays.stream(chooser.getSelectedFiles()).map(File::toURI).collect(Collectors.toList());
    }

    private static boolean isLocal(URI uri) {
        return "file".equals(uri.getScheme());
    }

    /**
     * Downloads the logs that are not local files, in the background with a progress dialog, and
     * then opens them all; a failure is given to the handler as its error.
     */
    private static void download(List<URI> toOpen, OpenFileSupport.LogFilesOpenHandler handler) {
        new SwingWorker<List<File>, Void>() {
            @Override
            protected List<File> doInBackground() throws Exception {
                List<File> files = new ArrayList<>();
                for (URI uri : toOpen) {
                    if (isLocal(uri)) {
                        files.add(new File(uri));
                        continue;
                    }
                    ProgressBar progressBar = ProgressBar.create("Downloading");
                    try {
                        SwingUtilities.invokeLater(() -> progressBar.setNote(uri.toString()));
                        files.add(CommonUtils.downloadFile(uri, CommonUtils.createTempFileForURI(uri), progressBar.getProgressModel()).toFile());
                    } finally {
                        progressBar.close();
                    }
                }
                return files;
            }

            @Override
            protected void done() {
                try {
                    OpenFileSupport.open(get(), handler);
                } catch (InterruptedException | ExecutionException ex) {
                    handler.accept(null, ex.getCause() != null ? ex.getCause().toString() : ex.toString());
                }
            }
        }.execute();
    }
}
