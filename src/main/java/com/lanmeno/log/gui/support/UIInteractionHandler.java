/*
 * Implements the parser's user-interaction callbacks with JOptionPane dialogs parented to
 * MainFrame.get(): choosing a parser factory, warnings, yes/no/cancel questions, and running a
 * task under a progress dialog. OpenFileSupport creates one instance per file and passes it to
 * parser lookup and factory creation; it also calls selectParserFactory itself from the open
 * worker's background method. The class has no fields, so instances share no state.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.arguments.UIParams;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Answers parser questions with Swing dialogs placed over the main frame.
 */
public final class UIInteractionHandler implements UserInteractionHandler {

    @Override
    public ParserFactory<?> selectParserFactory(String title, String message, List<? extends ParserFactory<?>> options) {
        // Returning early on an empty list avoids reading names[0] below, which would throw.
        if (options.isEmpty()) {
            return null;
        }
        // The names array keeps the order of options, so a name's position maps straight back to
        // its factory.
        String[] names = options.stream().map(ParserFactory::getDisplayName).toArray(String[]::new);
        Object selected = JOptionPane.showInputDialog(
                MainFrame.get(),
                message,
                title,
                JOptionPane.QUESTION_MESSAGE,
                null,
                names,
                names[0]
        );
        // Null means the dialog was dismissed; OpenFileSupport turns that into a
        // LogOpenCancelledException for this file.
        if (selected == null) {
            return null;
        }
        // indexOf takes the first equal name, so if two factories share a display name, the
        // earlier one is always returned.
        int idx = Arrays.asList(names).indexOf(selected);
        return idx >= 0 ? options.get(idx) : null;
    }

    @Override
    public void notifyWarning(String title, String message) {
        JOptionPane.showMessageDialog(
                MainFrame.get(),
                message,
                title,
                JOptionPane.WARNING_MESSAGE
        );
    }

    @Override
    public Response confirm(String title, String question) {
        // For this one question, the processMatchedSequences UI parameter can answer "yes" or "no"
        // in any letter case without a dialog. Any other value still shows the dialog.
        if ("Multiple gc log files found for the same VM run".equals(title)) {
            // The UI parameters may be absent, in which case the dialog is always shown.
            UIParams params = MainFrame.getUIParams();
            if (params != null && params.processMatchedSequences != null) {
                switch (params.processMatchedSequences.toLowerCase()) {
                    case "yes":
                        return Response.YES;
                    case "no":
                        return Response.NO;
                }
            }
        }
        int answer = JOptionPane.showConfirmDialog(
                MainFrame.get(),
                question,
                title,
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );
        switch (answer) {
            // Closing the window counts as cancel.
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
                return Response.CANCEL;
            case JOptionPane.YES_OPTION:
                return Response.YES;
            case JOptionPane.NO_OPTION:
                return Response.NO;
        }
        // showConfirmDialog with YES_NO_CANCEL_OPTION returns only the four values handled above.
        throw new InternalError("Unhandled option " + answer);
    }

    @Override
    public boolean runTaskAroundProgressDialog(Runnable task, String message) {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        // The empty options array gives the pane no buttons, so the user has no way to close it.
        JOptionPane pane = new JOptionPane(new Object[]{message, "Please wait ...", progressBar},
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
        JDialog progressDialog = pane.createDialog(MainFrame.get(), "Time consuming task ...");
        // With a null task, nothing is shown and the result is true.
        if (Objects.nonNull(task)) {
            // The dialog is non-modal so setVisible returns and the task runs on the calling
            // thread while it is shown.
            progressDialog.setModal(false);
            progressDialog.setAlwaysOnTop(true);
            // Closing the window and pressing keys are both blocked until the task ends.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            progressDialog.setFocusable(true);
            progressDialog.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    e.consume();
                }
            });

            progressDialog.toFront();
            progressDialog.setVisible(true);
            try {
                // The task runs synchronously on the caller's thread. The result is true only if
                // it finishes without an Exception; an Exception gives false, and any other
                // Throwable propagates after the dialog is disposed.
                task.run();
            } catch (Exception e) {
                progressDialog.dispose();
                return false;
            } finally {
                progressDialog.dispose();
            }
            return true;
        }
        return true;
    }
}
