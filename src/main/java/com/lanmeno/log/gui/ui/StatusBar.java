package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.ParserExceptionsModel;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.utils.TextToHTML;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The bar at the bottom of the window: how many lines of the log parsed last could not be parsed,
 * with the first of them in its tooltip.
 */
@SuppressWarnings("serial")
public final class StatusBar extends JPanel {

    private static final int LINES_IN_TOOLTIP = 10;

    private final JLabel warnings = new JLabel(" ");
    /**
     * The model changes on the parsing thread, once for each line; the label is updated on the
     * event thread, once for all the changes made meanwhile.
     */
    private final AtomicBoolean updatePending = new AtomicBoolean();

    public StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        add(warnings, BorderLayout.WEST);
        ParserExceptionsModel.getModel().addChangeListener(e -> {
            if (updatePending.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(this::update);
            }
        });
        update();
    }

    private void update() {
        updatePending.set(false);
        List<ParserException> exceptions = ParserExceptionsModel.getModel().getExceptions();
        if (exceptions.isEmpty()) {
            warnings.setText(" ");
            warnings.setToolTipText(null);
            return;
        }
        warnings.setText("Parser warnings: " + exceptions.size() + (exceptions.size() == 1 ? " line" : " lines") + " not parsed");
        warnings.setToolTipText("<html>" + exceptions.stream()
                .limit(LINES_IN_TOOLTIP)
                .map(ex -> "Line " + ex.getLineNumber() + ": " + TextToHTML.escape(String.valueOf(ex.getLine())))
                .collect(Collectors.joining("<br>")) + "</html>");
    }
}
