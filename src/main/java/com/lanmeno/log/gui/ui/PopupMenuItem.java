package com.lanmeno.log.gui.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Icon;

/**
 * A check box of a popup menu with a swatch of the paint of what it stands for.
 */
public abstract class PopupMenuItem extends CustomJCheckBox {

    protected PopupMenuItem(String text, boolean selected, Paint paint) {
        super(text, selected);
        setIcon(new SwatchIcon(paint, false));
        setSelectedIcon(new SwatchIcon(paint, true));
        addActionListener(e -> performItemAction());
    }

    /**
     * Called when the item is clicked, after its selection changed.
     */
    protected abstract void performItemAction();

    /**
     * A filled square when selected, an outlined one when not.
     */
    private static final class SwatchIcon implements Icon {

        private static final int SIZE = 12;
        private final Paint paint;
        private final boolean filled;

        private SwatchIcon(Paint paint, boolean filled) {
            this.paint = paint;
            this.filled = filled;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(paint);
            if (filled) {
                g2.fillRect(x, y, SIZE, SIZE);
            } else {
                g2.drawRect(x, y, SIZE - 1, SIZE - 1);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
