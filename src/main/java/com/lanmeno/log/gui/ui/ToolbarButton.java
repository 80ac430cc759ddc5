/*
 * An icon-only JButton driven by an Action, with a fixed 52 by 44 preferred size that is marked
 * for scaling.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A toolbar button showing only the icon /buttons/NAME.png.
 */
public class ToolbarButton extends JButton {

    public ToolbarButton(Action action, String toolTip, String iconName) {
        super(action);
        // The action's name is hidden, so only the icon and the tooltip identify the button.
        setHideActionText(true);
        setIcon(UIUtils.loadIcon("/buttons/" + iconName + ".png"));
        setToolTipText(toolTip);
        setPreferredSize(new Dimension(52, 44));
        UIUtils.autoScale(this);
    }
}
