package com.lanmeno.log.gui.ui;

import com.lanmeno.log.utils.ProgressModel;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A dialog showing the progress of a long task through its ProgressModel, with a Cancel button
 * that cancels the model. The task runs on another thread and may create and close the dialog
 * from there.
 */
public final class ProgressBar {

    private final ProgressModel progressModel = new ProgressModel();
    private JDialog dialog;
    private JLabel note;
    private Timer timer;

    private ProgressBar() {
    }

    /**
     * Shows the dialog; from any thread, waiting until it is shown.
     */
    public static ProgressBar create(String title) {
        ProgressBar bar = new ProgressBar();
        runOnEDT(() -> bar.show(title));
        return bar;
    }

    private void show(String title) {
        JProgressBar progress = new JProgressBar(0, 1000);
        note = new JLabel(" ");
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            progressModel.cancel();
            cancel.setEnabled(false);
        });
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        panel.add(progress, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.add(note, BorderLayout.CENTER);
        south.add(cancel, BorderLayout.EAST);
        panel.add(south, BorderLayout.SOUTH);

        // Owned by the window in front, which is the window that asked for the task.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, "Progress ...");
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.getContentPane().add(panel);
        dialog.setSize(420, dialog.getPreferredSize().height);
        dialog.setLocationRelativeTo(owner);
        // The task only writes the model; the bar reads it a few times a second.
        timer = new Timer(100, e -> progress.setValue((int) (1000 * progressModel.getProgress())));
        timer.start();
        dialog.setVisible(true);
    }

    public void setNote(String text) {
        note.setText(text);
    }

    public ProgressModel getProgressModel() {
        return progressModel;
    }

    /**
     * From any thread; closing again does nothing.
     */
    public void close() {
        SwingUtilities.invokeLater(() -> {
            if (dialog != null) {
                timer.stop();
                dialog.dispose();
                dialog = null;
            }
        });
    }

    private static void runOnEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(ProgressBar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
