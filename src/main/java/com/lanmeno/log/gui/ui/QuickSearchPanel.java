package com.lanmeno.log.gui.ui;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

/**
 * A field under a tree that selects the first row whose text contains what is typed (in any
 * case); Enter selects the next such row, wrapping around. Rows the tree refuses to select are
 * passed over.
 */
public final class QuickSearchPanel extends JPanel {

    private final JTree tree;
    private final JTextField field = new JTextField();

    public QuickSearchPanel(JTree tree) {
        super(new BorderLayout(4, 0));
        this.tree = tree;
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        add(new JLabel("Find:"), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        field.setToolTipText("Select the next chart whose name contains the text (Enter)");
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                select(0);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                select(0);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        field.registerKeyboardAction(e -> select(tree.getLeadSelectionRow() + 1),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    }

    private void select(int fromRow) {
        String text = field.getText().trim().toLowerCase(Locale.ROOT);
        int rows = tree.getRowCount();
        if (text.isEmpty() || rows == 0) {
            return;
        }
        for (int i = 0; i < rows; i++) {
            int row = (Math.max(fromRow, 0) + i) % rows;
            TreePath path = tree.getPathForRow(row);
            if (String.valueOf(path.getLastPathComponent()).toLowerCase(Locale.ROOT).contains(text)) {
                tree.setSelectionPath(path);
                if (path.equals(tree.getSelectionPath())) {
                    tree.scrollPathToVisible(path);
                    return;
                }
            }
        }
    }
}
