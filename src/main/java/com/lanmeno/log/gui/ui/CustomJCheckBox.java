package com.lanmeno.log.gui.ui;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box to put in a popup menu. Unlike a check box menu item, clicking it leaves the menu
 * open, so several can be changed in a row. It is highlighted under the mouse like a menu item.
 */
public class CustomJCheckBox extends JCheckBox {

    public CustomJCheckBox(String text, boolean selected) {
        super(text, selected);
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        setRolloverEnabled(true);
        getModel().addChangeListener(e -> {
            boolean highlighted = getModel().isRollover() && isEnabled();
            setOpaque(highlighted);
            setBackground(highlighted ? UIManager.getColor("MenuItem.selectionBackground") : null);
            repaint();
        });
    }
}
