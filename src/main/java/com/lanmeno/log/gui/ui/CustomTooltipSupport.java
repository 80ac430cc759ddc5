package com.lanmeno.log.gui.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * The tooltip of the charts: white with a gray line, for the HTML tables they show.
 */
public final class CustomTooltipSupport {

    private CustomTooltipSupport() {
    }

    public static JToolTip createTooltip(JComponent component) {
        JToolTip tip = new JToolTip();
        tip.setComponent(component);
        tip.setBackground(Color.white);
        tip.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        return tip;
    }
}
