/*
 * Embeddable chart of a single graph that overlays the shared selected time range as two
 * translucent red vertical lines with a faint fill between them. The graph is taken from Context,
 * or, without one, the first graph of the context's PlotData. Listeners on the selected-range
 * model and the UI element selection model are added in addNotify and removed in removeNotify.
 * Each change refires the chart and repaints, so paint draws the overlay against the current axis
 * bounds. A progress listener also repaints after every finished chart draw, so the overlay stays
 * on top of fresh chart content.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.utils.jfreechart.ChartEx;
import com.lanmeno.log.gui.utils.jfreechart.ChartPanelEx;
import com.lanmeno.log.gui.utils.jfreechart.JFreeChartSupport;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

/**
 * Panel with the graph. Unlike {@link GraphPanel} it has no toolbox and supports to be embedded somewhere.
 * By default it has a preferred minimum size.
 */
@SuppressWarnings("serial")
public final class GraphPreviewPanel extends JPanel implements Lookup.Provider {

    private final Lookup lookup;
    private final ChartPanelEx chartPanel;

    private final TimeRangeSelectionModel.SelectedTimeRangeModel timeRangeSelectionModel;
    private final TimeRangeSelectionListener timeRangeSelectionListener;

    public GraphPreviewPanel() {
        setLayout(new BorderLayout());
        // Both minimum and preferred size are 100x100, so the panel stays small unless the
        // container enlarges it.
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(100, 100));

        // Without a GraphDefinition in the context, the first graph of its PlotData is shown.
        GraphDefinition gd = Optional.ofNullable(Context.lookup(GraphDefinition.class))
                .orElseGet(() -> Context.lookup(PlotData.class).getGraphDefinition(0));
        // The title and both axis labels are cleared so that the small panel is given over to the
        // plot.
        ChartEx chart = JFreeChartSupport.createXYGraph(gd, false, false);
        chart.setTitle(null);
        chart.setRangeAxisLabel(null);
        chart.setDomainAxisLabel(null);
        // Repaints after the chart finishes drawing, so the overlay is painted over the new chart
        // image.
        chart.getChart().addProgressListener(e -> {
            if (e.getType() == ChartProgressEvent.DRAWING_FINISHED) {
                repaint();
            }
        });

        chartPanel = new ChartPanelEx(chart, false, false);

        // Exposes both the chart's and the chart panel's lookup contents through this panel.
        lookup = new ProxyLookup(chart.getLookup(), chartPanel.getLookup());

        timeRangeSelectionModel = Context.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class);
        timeRangeSelectionListener = new TimeRangeSelectionListener();
        add(chartPanel);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The same listener serves both models: either change refires the chart and repaints the
        // overlay.
        timeRangeSelectionModel.addChangeListener(timeRangeSelectionListener);
        UIElementSelectionModel.getInstance().addChangeListener(timeRangeSelectionListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        timeRangeSelectionModel.removeChangeListener(timeRangeSelectionListener);
        UIElementSelectionModel.getInstance().removeChangeListener(timeRangeSelectionListener);
    }

    @Override
    public void paint(Graphics g) {
        // Painting the children first puts the selection overlay on top of the chart.
        super.paint(g);

        TimeRange selectedTimeRange = timeRangeSelectionModel.getSelection();
        if (selectedTimeRange == null) {
            return;
        }

        if (chartPanel == null) {
            return;
        }

        // Works on a copy of the Graphics, so the transform, clip and composite set below do not
        // affect other painting; the copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D)g.create();

        final Rectangle2D screenDataArea = chartPanel.getScreenDataArea();
        // screenDataArea is relative to the chart panel, so the graphics are shifted by the chart
        // panel's position inside this panel. The clip then limits the overlay to the plot area.
        AffineTransform translate = AffineTransform.getTranslateInstance(chartPanel.getX(), chartPanel.getY());
        g2.transform(translate);
        g2.setClip(screenDataArea);


        JFreeChart chart = chartPanel.getChart();
        if (chart != null) {
            ValueAxis axis = chart.getXYPlot().getDomainAxis();
            double s = axis.getLowerBound(), e = axis.getUpperBound();
            double gx = screenDataArea.getX();
            double gw = screenDataArea.getWidth();
            final RelativeTimestamp start = selectedTimeRange.getStart();
            final RelativeTimestamp end = selectedTimeRange.getEnd();
            // Maps nanoseconds linearly onto the axis: x = gx + gw * (t - s) / (e - s). For
            // example, s=0, e=1000, gx=50, gw=200 and t=250 give x = 50 + 200 * 0.25 = 100. A
            // missing endpoint is placed at x = 0.
            double x1 = start == null ? 0 : gw * (start.getInUnits(TimeUnit.NANOSECONDS) - s) / (e - s) + gx;
            double x2 = end == null ? 0 : gw * (end.getInUnits(TimeUnit.NANOSECONDS) - s) / (e - s) + gx;
            g2.setColor(Color.red);
            // Boundary lines are drawn at 50% opacity and the span between them at 5%.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.draw(new Line2D.Double(x1, screenDataArea.getY(), x1, screenDataArea.getY() + screenDataArea.getHeight()));
            g2.draw(new Line2D.Double(x2, screenDataArea.getY(), x2, screenDataArea.getY() + screenDataArea.getHeight()));
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f));
            // When x2 < x1 the width is negative and the rectangle is empty, so only the two lines
            // show.
            g2.fill(new Rectangle2D.Double(x1, screenDataArea.getY(), x2 - x1, screenDataArea.getHeight()));
        }

        g2.dispose();
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Refires the chart so it redraws against the new selection, then repaints this panel so paint
     * redraws the overlay.
     */
    private final class TimeRangeSelectionListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            chartPanel.getChart().fireChartChanged();
            repaint();
        }
    }
}
