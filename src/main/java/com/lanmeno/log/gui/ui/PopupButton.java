package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A toolbar button that opens a menu below itself, made anew on each click.
 */
public abstract class PopupButton extends JButton {

    protected PopupButton(Icon icon) {
        super(icon);
        setPreferredSize(new Dimension(52, 44));
        UIUtils.autoScale(this);
        addActionListener(e -> createPopupMenu().show(this, 0, getHeight()));
    }

    protected abstract JPopupMenu createPopupMenu();
}
