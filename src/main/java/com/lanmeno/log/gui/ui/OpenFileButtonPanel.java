/*
 * Shows a single borderless open-file button, centred by a GridBagLayout; a click runs an
 * OpenFileAction bound to the given handler. While the pointer is over the button, its icon is
 * enlarged by 5%, and the original icon is restored on exit. The enlarged icon is built on the
 * first hover and held only weakly, so it is rebuilt after the garbage collector drops it.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.OpenFileAction;
import com.lanmeno.log.gui.support.OpenFileSupport;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public final class OpenFileButtonPanel extends JPanel {

    OpenFileButtonPanel(OpenFileSupport.LogFilesOpenHandler openLogsHandler) {
        super(new GridBagLayout());
        add(new OpenFileButton(openLogsHandler), new GridBagConstraints());
    }



    private static final class OpenFileButton extends JButton {

        // lazy init
        private WeakReference<ImageIcon> scaledOpenButtonIcon = new WeakReference<>(null);

        private OpenFileButton(OpenFileSupport.LogFilesOpenHandler openLogHandler) {
            super();

            setIcon(UIUtils.loadIcon("/dnd.png"));
            setBorder(null);
            setContentAreaFilled(false);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent evt) {
                    // Reloading the original icon means getIcon returns the unscaled image when
                    // the next hover has to rebuild the enlarged one.
                    setIcon( UIUtils.loadIcon("/dnd.png") );
                }
                @Override
                public void mouseEntered(MouseEvent evt) {
                    ImageIcon scaled = scaledOpenButtonIcon.get();
                    if (scaled == null) {
                        // The icon is painted into an ARGB image because AffineTransformOp works
                        // on BufferedImages.
                        ImageIcon icon = (ImageIcon) getIcon();
                        BufferedImage img = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = img.createGraphics();
                        icon.paintIcon(null, g2, 0, 0);
                        // The icon is scaled by 5% on both axes with bilinear filtering; e.g. a
                        // 200×100 icon becomes about 210×105.
                        AffineTransformOp scaleOp = new AffineTransformOp(AffineTransform.getScaleInstance(1.05, 1.05), AffineTransformOp.TYPE_BILINEAR);
                        scaled = new ImageIcon(scaleOp.filter(img, null) );
                        scaledOpenButtonIcon = new WeakReference<>( scaled );
                    }
                    setIcon(scaled);
                }
            });

            addActionListener(new OpenFileAction(null, openLogHandler));

            UIUtils.autoScale(this);
        }

    }

}
