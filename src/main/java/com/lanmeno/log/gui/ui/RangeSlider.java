package com.lanmeno.log.gui.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;

/**
 * A strip showing the whole range of a BoundedRangeModel, optionally over a small chart of the
 * whole data, with a window over the model's value and extent. Dragging the window moves it;
 * dragging an edge of the window moves that edge; pressing outside centers the window there.
 */
public final class RangeSlider extends JComponent {

    private static final int EDGE = 4;

    private final JFreeChart chart;
    private final ChangeListener repaint = e -> repaint();
    private BoundedRangeModel model;

    public RangeSlider(BoundedRangeModel model) {
        this(null, model);
    }

    public RangeSlider(JFreeChart chart, BoundedRangeModel model) {
        this.chart = chart;
        setPreferredSize(new Dimension(100, chart == null ? 16 : 60));
        setModel(model);
        DragHandler handler = new DragHandler();
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }

    public void setModel(BoundedRangeModel model) {
        if (this.model != null) {
            this.model.removeChangeListener(repaint);
        }
        this.model = model;
        model.addChangeListener(repaint);
        repaint();
    }

    private int range() {
        return Math.max(1, model.getMaximum() - model.getMinimum());
    }

    private int toX(int value) {
        return (int) ((long) (value - model.getMinimum()) * getWidth() / range());
    }

    private int toValue(int x) {
        return model.getMinimum() + (int) ((long) x * range() / Math.max(1, getWidth()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (chart != null) {
            // The plot alone, without the chart's title and padding, so it spans the strip.
            chart.getXYPlot().draw(g2, new Rectangle2D.Double(0, 0, getWidth(), getHeight()), null, null, null);
        }
        int x1 = toX(model.getValue());
        int x2 = toX(model.getValue() + model.getExtent());
        g2.setColor(new Color(0, 0, 255, 40));
        g2.fillRect(x1, 0, x2 - x1, getHeight());
        g2.setColor(Color.gray);
        g2.drawRect(x1, 0, Math.max(0, x2 - x1 - 1), getHeight() - 1);
        g2.dispose();
    }

    private final class DragHandler extends MouseAdapter {

        private int mode; // -1: left edge, 1: right edge, 0: window
        private int pressValue;
        private int pressX;

        @Override
        public void mousePressed(MouseEvent e) {
            int x1 = toX(model.getValue());
            int x2 = toX(model.getValue() + model.getExtent());
            if (Math.abs(e.getX() - x1) <= EDGE) {
                mode = -1;
            } else if (Math.abs(e.getX() - x2) <= EDGE) {
                mode = 1;
            } else {
                mode = 0;
                if (e.getX() < x1 || e.getX() > x2) {
                    model.setValue(toValue(e.getX()) - model.getExtent() / 2);
                }
            }
            pressValue = model.getValue();
            pressX = e.getX();
            model.setValueIsAdjusting(true);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            int end = model.getValue() + model.getExtent();
            if (mode == 0) {
                model.setValue(pressValue + toValue(e.getX()) - toValue(pressX));
            } else if (mode < 0) {
                int value = Math.max(model.getMinimum(), Math.min(toValue(e.getX()), end - 1));
                model.setRangeProperties(value, end - value, model.getMinimum(), model.getMaximum(), true);
            } else {
                int value = model.getValue();
                model.setExtent(Math.max(1, toValue(e.getX()) - value));
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            model.setValueIsAdjusting(false);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int x1 = toX(model.getValue());
            int x2 = toX(model.getValue() + model.getExtent());
            boolean onEdge = Math.abs(e.getX() - x1) <= EDGE || Math.abs(e.getX() - x2) <= EDGE;
            setCursor(Cursor.getPredefinedCursor(onEdge ? Cursor.E_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }
}
