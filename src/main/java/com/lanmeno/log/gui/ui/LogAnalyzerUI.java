package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.arguments.UIParams;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.openide.util.Lookup;

/**
 * Starts the window.
 */
public final class LogAnalyzerUI {

    /**
     * The key of the client property that UIUtils.autoScale sets on a component whose size is
     * given in pixels for the default font.
     */
    private static final String AUTOSCALE = "autoscale";

    private LogAnalyzerUI() {
    }

    /**
     * @param lookup the configuration of the window: the UIParams and the LaunchCommandProvider;
     * it is the Context until a log is opened
     */
    public static void startUI(Lookup lookup) {
        Context.setContext(lookup);
        UIParams params = lookup.lookup(UIParams.class);
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(new NimbusLookAndFeel());
            } catch (UnsupportedLookAndFeelException ex) {
                Logger.getLogger(LogAnalyzerUI.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (params != null && params.fontSize != null) {
                setFontSize(params.fontSize);
            }
            MainFrame.createAndShow(lookup);
        });
    }

    /**
     * The font of the look and feel gets the size. So do the texts of each chart, and a component
     * marked to be scaled gets its preferred size scaled by the ratio of the sizes, as it is added
     * to the window.
     */
    private static void setFontSize(int size) {
        Font font = UIManager.getLookAndFeelDefaults().getFont("defaultFont");
        float scale = (float) size / font.getSize();
        UIManager.getLookAndFeelDefaults().put("defaultFont", font.deriveFont((float) size));
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() != ContainerEvent.COMPONENT_ADDED) {
                return;
            }
            Component c = ((ContainerEvent) e).getChild();
            JFreeChartSupport.adjustFontSize(c, size);
            if (c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty(AUTOSCALE))) {
                JComponent jc = (JComponent) c;
                // Scaled once: the mark is taken away.
                jc.putClientProperty(AUTOSCALE, null);
                if (jc.isPreferredSizeSet()) {
                    Dimension d = jc.getPreferredSize();
                    jc.setPreferredSize(new Dimension(Math.round(d.width * scale), Math.round(d.height * scale)));
                }
            }
        }, AWTEvent.CONTAINER_EVENT_MASK);
    }
}
