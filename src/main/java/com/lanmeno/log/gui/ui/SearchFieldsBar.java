package com.lanmeno.log.gui.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Search text fields in a row, all of which a match must satisfy; "+" adds a field and "-"
 * removes the last one. Enter and Shift+Enter in a field send the "searchForward" and
 * "searchBackward" commands to the listener; any edit runs onChange.
 */
abstract class SearchFieldsBar extends JPanel {

    private final ActionListener listener;
    private final Runnable onChange;
    private final List<JTextField> fields = new ArrayList<>();
    private final JButton remove = new JButton("-");

    SearchFieldsBar(ActionListener listener, Runnable onChange) {
        super(new FlowLayout(FlowLayout.LEFT, 3, 0));
        this.listener = listener;
        this.onChange = onChange;
        JButton add = new JButton("+");
        add.setToolTipText("Add a search field: lines must match every field");
        add.addActionListener(e -> {
            addField().requestFocusInWindow();
            onChange.run();
        });
        remove.setToolTipText("Remove the last search field");
        remove.addActionListener(e -> {
            JTextField last = fields.remove(fields.size() - 1);
            remove(last);
            remove.setVisible(fields.size() > 1);
            revalidate();
            onChange.run();
        });
        addField();
        remove.setVisible(false);
        add(add);
        add(remove);
    }

    private JTextField addField() {
        JTextField field = new JTextField(20);
        field.registerKeyboardAction(e -> send("searchForward"), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        field.registerKeyboardAction(e -> send("searchBackward"), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        add(field, fields.size());
        fields.add(field);
        remove.setVisible(fields.size() > 1);
        revalidate();
        return field;
    }

    private void send(String command) {
        listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
    }

    public JTextField getLastTextField() {
        return fields.get(fields.size() - 1);
    }

    /**
     * The texts of the fields that are not empty.
     */
    protected List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (JTextField field : fields) {
            if (!field.getText().isEmpty()) {
                texts.add(field.getText());
            }
        }
        return texts;
    }

    public boolean isSearchTextAvailable() {
        return !getTexts().isEmpty();
    }
}
