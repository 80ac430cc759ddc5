/*
 * A JFreeChart XY renderer that draws log-record series together with the current selection, event
 * phases and mark lines. drawAllSeries is the entry point for series drawing: it resolves the item
 * shape provider, then draws each visible series through drawSingleSeries. That method merges
 * points that land on the same pixel column into one vertical stroke, flushes its path every
 * PATH_LIMIT points, and hands the buffered marker positions to createAndDrawEntities, which fills
 * the markers and registers tooltip entities. drawAnnotations adds the selection line, phase bands
 * and labelled mark lines behind the data, and the selection dot in front of it. Slider modes get
 * thin lines without markers and no annotations.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.graphs.spi.ChartElementShapeProviderFactory;
import com.lanmeno.log.gui.graphs.spi.GraphTooltipProvider;
import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.ChartTypeSelectorModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.ScratchpadModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.model.spi.PhasesInfoProvider;
import com.lanmeno.log.gui.ui.Markline;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.utils.TextUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.renderer.RendererUtils;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;
import org.openide.util.Lookup;

final public class ChartExRenderer extends XYLineAndShapeRenderer {
    /**
     * 6-pixel circle centred on the origin; it is translated to a point for the selection dot and
     * is also returned as the legend shape.
     */
    private static final Shape         selectionShape = new Ellipse2D.Double(-3, -3, 6,  6);
    /**
     * 0.3-pixel stroke for the selection line; its dash array has one element, so dashes and gaps
     * are both 9 units long.
     */
    private static final Stroke        dashedStroke   = new BasicStroke(0.3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] {9}, 0);
    /**
     * Band colours for phases, picked by the phase's position modulo the array length, so an
     * eighth phase reuses the first colour.
     */
    private static final Color[]       phaseColors    = { Color.decode("#FFC0CB"), Color.decode("#ADFF2F"), Color.decode("#E6E6FA"),
                                                          Color.decode("#00FFFF"), Color.decode("#FFA07A"), Color.decode("#FFD700"), Color.decode("#FFA500")};

    /**
     * Number of points added to one GeneralPath before it is drawn and reset; it is also the
     * initial capacity of the path and of the entity buffer.
     */
    private static final int           PATH_LIMIT     = 2500;

    private final GraphDefinition      graphDefinition;
    private final ChartRendererMode    mode;
    /**
     * Supplies the set of mark categories currently visible; drawMarklines skips marks of any
     * other category.
     */
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    private final MarksModel           marksModel;
    /**
     * Scratch buffer of marker positions for the series being drawn. drawSingleSeries fills it,
     * createAndDrawEntities reads it, and it is then cleared, so it holds data for one series and
     * one path chunk at a time and is shared state across those two methods.
     */
    private final ArrayList<ItemEntityInfo> entityInfoList = new ArrayList<>(PATH_LIMIT);
    /**
     * When false, notifyListeners drops renderer change events; it is switched off only around the
     * batch of setters in setSeriesPaint.
     */
    private boolean                    notificationsEnabled = true;
    /**
     * Assigned at the start of each drawAllSeries call and read by getShape, so markers can only
     * be built after drawAllSeries has resolved it for the current graph definition.
     */
    private ChartElementShapeProviderFactory.ChartElementShapeProvider chartElementShapeProvider;

    /**
     * Where the chart is shown. MAIN and MAIN_SCRATCHPAD get labelled mark flags, SLIDER and
     * SLIDER_SCRATCHPAD get thin unmarked lines and skip all annotations, and only MAIN_SCRATCHPAD
     * accepts the inherited addEntity hook.
     */
    public static enum ChartRendererMode {
        MAIN,
        PREVIEW,
        SLIDER,
        MAIN_SCRATCHPAD,
        SLIDER_SCRATCHPAD
    }


    /**
     * Requires a MarksModel registered in Context; its categories model is cached for mark-line
     * filtering. Series lines are drawn as one path rather than as per-item segments.
     */
    ChartExRenderer(GraphDefinition graphDefinition, ChartRendererMode mode) {
        this.graphDefinition = graphDefinition;
        this.mode   = mode;

        this.marksModel = Context.lookup(MarksModel.class);
        this.logMarklinesVisibilityModel = marksModel.getCategoriesModel();
        setDrawSeriesLineAsPath(true);
    }


    @Override
    public void notifyListeners(RendererChangeEvent event) {
        // Suppressed events are dropped, not queued, so any redraw that is needed after the
        // suppressed setters has to come from elsewhere.
        if (notificationsEnabled) {
            super.notifyListeners(event);
        }
    }

    @Override
    public void setSeriesPaint(int idx, Paint paint) {
        // The overridden method calls super.setSeriesPaint(...) and then
        // calls notifyListeners(...) - disable listeners notification
        // in order to avoid chart redraw. 'notificationsEnabled' is used
        // in overridden notifyListeners(...) method.
        boolean enabledBefore = this.notificationsEnabled;
        // The previous value is restored in finally rather than set to true, so a nested call
        // keeps an outer suppression in place.
        this.notificationsEnabled = false;
        try {
            super.setSeriesPaint(idx, paint);
            // Lines are always made visible. Slider modes then use a 1.0 stroke with no shapes,
            // and every other mode uses a 1.2 stroke with shapes.
            setSeriesLinesVisible   (idx, true);
            if (mode == ChartRendererMode.SLIDER || mode == ChartRendererMode.SLIDER_SCRATCHPAD) {
                setSeriesStroke     (idx, new BasicStroke(1.0f));
                setSeriesShapesVisible(idx, false);
            } else {
                setSeriesStroke     (idx, new BasicStroke(1.2f));
                setSeriesShapesVisible(idx, true);
            }
        } finally {
            this.notificationsEnabled = enabledBefore;
        }
    }


    // -----------------------------------------------------------------------
    //
    // Selection drawing services
    //
    // -----------------------------------------------------------------------

    private void drawSelectionPoint(Graphics2D g2, double x, double y) {
        // The current clip is checked so the dot is only filled when it lands inside the area
        // being repainted.
        Rectangle cb = g2.getClipBounds();
        Shape shape = ShapeUtils.createTranslatedShape(selectionShape, x, y);
        if (cb.intersects(shape.getBounds())) {
            g2.setPaint(Color.black);
            g2.fill(shape);
        }
    }

    /**
     * Converts the timestamp to nanoseconds and maps that value onto the domain axis, so domain
     * axis values are treated as nanoseconds; the result is a Java2D x coordinate.
     */
    private double timestampToXCoord(RelativeTimestamp timestamp, Rectangle2D dataArea, ValueAxis domainAxis) {
        // extract nanos
        double ns = timestamp.getInUnits(TimeUnit.NANOSECONDS);
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        return domainAxis.valueToJava2D(ns, dataArea, edge);
    }


    /**
     * Draws a translucent band for each phase of the selected element. Each band is registered as
     * a chart entity whose tooltip is an HTML table of all phases, with the hovered phase marked
     * by bullets and a coloured font.
     */
    private void drawPhases(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, PhasesInfoProvider infoProvider, PlotRenderingInfo info) {
        Rectangle            cb           = g2.getClipBounds();
        int                  cidx         = 0;
        LogRecord.PhaseInfoList phases       = infoProvider.getPhases();
        EntityCollection     entityCollection = info.getOwner().getEntityCollection();
        // Unit suffix, with a leading space, appended after each duration.
        String units = " " + TextUtils.getTimeUnitSuffix(phases.getTimeUnits());

        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>").append(phases.getDescription()).append("</b><hr>");
        sb.append("<table cellpadding='0' border='0' style='white-space:nowrap'>");
        // Length of the shared header. Each phase's tooltip is rebuilt from this point, so the
        // description and the table opening are written only once.
        int init_len = sb.length();
        NumberFormat nf = UIUtils.getNumberFormat();
        // Durations always show three decimals, so 1.5 becomes 1.500; separators follow the
        // returned format.
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);

        for (LogRecord.PhaseInfo curr_phase : phases) {
            double phase_start_x = timestampToXCoord(curr_phase.start, dataArea, domainAxis);
            double phase_end_x = timestampToXCoord(curr_phase.end, dataArea, domainAxis);
            // Phases narrower than one pixel get no band and no entity, but cidx still advances
            // below, so each phase keeps the colour of its position.
            if (phase_end_x - phase_start_x >= 1.0) {
                sb.setLength(init_len);
                phases.forEach(p -> {
                    // Duration of the listed phase in the phase list's own time units, whichever
                    // phase the tooltip belongs to.
                    double duration = RelativeTimestamp.delta(p.end, p.start, phases.getTimeUnits());
                    boolean curr = p.equals(curr_phase);
                    String highlightStart = curr ? "<font color='#774422'>" : "";
                    String highlightEnd = curr ? "</font>" : "";
                    String marker = curr ? "&#8226;" : "";
                    sb.append("<tr>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("<td align='left'>"). append(highlightStart).append(p.name).append(highlightEnd).append("</td>");
                    sb.append("<td align='right' style='padding: 0 0 0 10'>").append(highlightStart).append(nf.format(duration)).append(units).append(highlightEnd).append("</td>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("</tr>");
                });
                sb.append("</table></html>");
                String tooltip = sb.toString();

                // Drawing goes through a copy of the graphics so the translation and the 30% alpha
                // composite do not leak into later drawing.
                Graphics2D tmp = (Graphics2D) g2.create();
                tmp.translate(phase_start_x, cb.y);
                tmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                tmp.setPaint(phaseColors[cidx % phaseColors.length]);
                Shape fill = new Rectangle2D.Double(0.0, 0.0, phase_end_x - phase_start_x, cb.height);
                tmp.fill(fill);
                tmp.dispose();
                // The band is drawn in translated coordinates, so the entity shape is moved by the
                // same offsets to land in plot coordinates for hit testing.
                Shape entityShape = ShapeUtils.createTranslatedShape(fill, phase_start_x, cb.y);
                ChartEntity entity = new ChartEntity(entityShape, tooltip);
                entityCollection.add(entity);
            }
            cidx++;
        }
    }

    /**
     * Draws a red dashed vertical line over the clip height at the selected element's timestamp.
     * Phase bands follow only when the phases setting is active and the element provides phases.
     */
    private void drawSelectionLine(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, UIElement elem, PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        Graphics2D tmp = (Graphics2D) g2.create();
        double x = timestampToXCoord(elem.getTimestamp(), dataArea, domainAxis);
        tmp.translate(x, cb.y);
        tmp.setPaint(Color.red);
        tmp.setStroke(dashedStroke);
        tmp.drawLine(0, 0, 0, cb.height);
        tmp.dispose();
        if (Config.isActive(Config.PROPERTY_DRAW_EVENT_PHASES) && elem instanceof PhasesInfoProvider) {
            drawPhases(g2, dataArea, domainAxis, (PhasesInfoProvider) elem, info);
        }
    }


    // -----------------------------------------------------------------------
    //
    // Rendering
    //
    // -----------------------------------------------------------------------

    private Shape getShape(int series, int item) {
        // Finds the log record behind a plotted item by series and item index in the graph data,
        // so the dataset indices must follow the graph data order.
        LogRecord record = graphDefinition.getGraphData().get(series).getData().get(item);
        return chartElementShapeProvider.getItemShape(record);
    }


    /**
     * Resolves the shape provider, then draws the series from last to first. The series that holds
     * this graph's selected record is left out of the loop and drawn last, so it sits on top.
     */
    void drawAllSeries(Graphics2D g2, Rectangle2D dataArea, PlotEx plot, XYDataset dataset, ValueAxis xAxis, ValueAxis yAxis, PlotRenderingInfo info) {
        int seriesCount = dataset.getSeriesCount();
        int selectedSeries = -1;
        UIElement selectedElement = UIElementSelectionModel.getInstance().getSelectedElement();
        if (selectedElement instanceof JFreeChartRecordElement) {
            JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
            // Reference comparison: the selection only counts when it belongs to this exact graph
            // definition.
            if (elem.graphDefinition == graphDefinition) {
                selectedSeries = elem.seriesIndex;
            }
        }

        this.chartElementShapeProvider = ChartShapeProviderFactory.getProviderFor(graphDefinition);

        // Because of the reverse order, lower-indexed series are painted over higher ones.
        for (int series = seriesCount - 1; series >= 0; series--) {
            if (series != selectedSeries) {
                drawSingleSeries(g2, dataArea, plot, dataset, xAxis, yAxis, series, info);
            }
        }

        if (selectedSeries != -1) {
            drawSingleSeries(g2, dataArea, plot, dataset, xAxis, yAxis, selectedSeries, info);
        }
    }


    /**
     * Pixel position where a marker and its entity will be placed for one dataset item.
     */
    private static class ItemEntityInfo {
        private final int item;
        private final double x;
        private final double y;
        ItemEntityInfo(int idx, double x, double y) {
            this.item = idx;
            this.x = x;
            this.y = y;
        }
    }


    private void drawSingleSeries(Graphics2D g2, Rectangle2D dataArea, PlotEx plot,
                                  XYDataset dataset, ValueAxis xAxis, ValueAxis yAxis, int series,
                                  PlotRenderingInfo info)
    {
        // Hidden series and empty datasets draw nothing and leave the entity buffer untouched.
        if (!isSeriesVisible(series)) return;

        if (DatasetUtils.isEmptyOrNull(dataset)) {
            return;
        }

        // in order not to explode GeneralPath
        int          pathCapacity = PATH_LIMIT;
        // prev_x stays -1 until the second valid point, so that point always counts as a new pixel
        // column.
        double       prev_x = -1;
        double       prev_y = -1;
        double       prev_min_y          = Float.MAX_VALUE,
                     prev_max_y          = Float.MIN_VALUE;
        // multiple_points_on_same_x records that the current pixel column has more than one point.
        // connectPoint is false until a valid point starts the path, and again after a NaN
        // coordinate.
        boolean      multiple_points_on_same_x = false,
                     connectPoint        = false;

        entityInfoList.clear();

        int[]        itemBounds = RendererUtils.findLiveItems(dataset, series,
                                                                xAxis.getLowerBound(),
                                                                xAxis.getUpperBound());
        // Widens the visible item range by one item on each side, clamped to the dataset, so
        // segments that enter or leave the data area are still drawn.
        int   firstItem  = Math.max(itemBounds[0] - 1, 0);
        int   lastItem   = Math.min(itemBounds[1] + 1, dataset.getItemCount(series)-1);

        // Starts with room for PATH_LIMIT points; the periodic flush keeps it near that size.
        GeneralPath seriesPath  = new GeneralPath(GeneralPath.WIND_NON_ZERO, PATH_LIMIT);
        RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
        RectangleEdge yAxisEdge = plot.getRangeAxisEdge();

        EntityCollection entities = null;
        // Without rendering info there is no entity collection, and createAndDrawEntities then
        // draws no markers either.
        if (info != null) {
            double  x_val = dataset.getXValue(series, firstItem);
            double  y_val = dataset.getYValue(series, firstItem);

            double  x = xAxis.valueToJava2D(x_val, dataArea, xAxisEdge);
            double  y = yAxis.valueToJava2D(y_val, dataArea, yAxisEdge);

            // The first item gets its entity here because inside the loop it only starts the path.
            // Items outside the data area never get markers.
            if (dataArea.contains(x,y)) {
                entityInfoList.add(new ItemEntityInfo(firstItem, x,y));
            }
            entities             = info.getOwner().getEntityCollection();
        }

        // Stroke and paint are set once per series, taken from item 0.
        g2.setStroke  (getItemStroke   (series, 0));
        g2.setPaint   (getItemPaint    (series, 0));

        for (int item = firstItem; item <= lastItem; item++) {
            double  x_val = dataset.getXValue(series, item);
            double  y_val = dataset.getYValue(series, item);

            double  x = xAxis.valueToJava2D(x_val, dataArea, xAxisEdge);
            double  y = yAxis.valueToJava2D(y_val, dataArea, yAxisEdge);

            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                if (connectPoint) {
                    // Compares integer pixel columns. A(9.5,40) starts the path. B(10.2,50)
                    // follows prev_x -1, so it is a new column and gets a line. C(10.7,80) shares
                    // column 10: min 50, max 80, and a marker, since it is 30 px from 50.
                    // D(11.3,60) then adds moveTo(10.2,50), lineTo(10.2,80), moveTo(10.2,80),
                    // lineTo(11.3,60).
                    if ((int) prev_x != (int) x) {
                        // Current point is on a different pixel => finish previous pixel
                        if (multiple_points_on_same_x) {
                            seriesPath.moveTo(prev_x, prev_min_y);
                            seriesPath.lineTo(prev_x, prev_max_y);
                            // Resumes from the column's last point, so the next segment starts
                            // where the data left off and not at a column extreme.
                            seriesPath.moveTo(prev_x, prev_y);
                        }
                        seriesPath.lineTo  (x, y);
                        if (info != null && dataArea.contains(x,y)) {
                            entityInfoList.add(new ItemEntityInfo(item, x,y));
                        }
                        prev_x = x;
                        prev_min_y = prev_max_y = prev_y = y;
                        multiple_points_on_same_x = false;
                    } else {
                        // Current point is on the same pixel, record min/max
                        if (Math.abs(prev_y - y) > 6.0 && dataArea.contains(x,y)) {
                            entityInfoList.add(new ItemEntityInfo(item, x,y));
                        }
                        // prev_x is left at the column's first x, so the min/max stroke is drawn
                        // at that x.
                        prev_y = y;
                        prev_max_y = Math.max(prev_max_y, y);
                        prev_min_y = Math.min(prev_min_y, y);
                        multiple_points_on_same_x = true;
                    }
                } else {
                    // No path exists, so this must be the first point
                    seriesPath.moveTo(x, y);
                }

                connectPoint = true;
                // Counts every valid point, including points that share a column.
                if (--pathCapacity == 0) {
                    // The GeneralPath is about to get too large, so we flush
                    // the current path and start a new one.

                    pathCapacity = PATH_LIMIT;
                    // The path outline is stroked only for the LINE chart type; markers and
                    // entities are produced for every type.
                    if (ChartTypeSelectorModel.getModel().getPreferredPlotType() == ChartTypeSelectorModel.CHART_TYPE.LINE) {
                        g2.draw(seriesPath);
                    }
                    createAndDrawEntities(dataset, series, g2, entities);
                    seriesPath.reset();
                    entityInfoList.clear();
                    // The new chunk starts at the current point, so the next segment continues
                    // without a gap.
                    seriesPath.moveTo(x, y);
                }
            } else {
                // Path will not be connected to previous point
                connectPoint = false;
            }
        }

        // Closes a column that was still collecting points when the loop ended.
        if (multiple_points_on_same_x) {
            seriesPath.moveTo(prev_x, prev_min_y);
            seriesPath.lineTo(prev_x, prev_max_y);
        }

        if (ChartTypeSelectorModel.getModel().getPreferredPlotType() == ChartTypeSelectorModel.CHART_TYPE.LINE) {
            g2.draw(seriesPath);
        }
        // Final chunk. The path and the buffer are then reset, so the next series starts empty.
        createAndDrawEntities(dataset, series, g2, entities);
        seriesPath.reset();
        entityInfoList.clear();
    }


    /**
     * At each buffered position, fills a marker shape from the shape provider with the series
     * paint and adds a tooltip entity of the same shape. Does nothing without an entity
     * collection.
     */
    private void createAndDrawEntities(XYDataset dataset, int series, Graphics2D graphics, EntityCollection entities) {
        if (entities == null) return;
        // Works on a copy so the outline stroke and paint do not change the caller's graphics,
        // which still strokes the series path afterwards.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setStroke(DEFAULT_OUTLINE_STROKE);
            g2.setPaint(getItemPaint(series, 0));
            entityInfoList.forEach(info -> {
                int  item = info.item;
                Shape shape = getShape(series, item);
                shape = ShapeUtils.createTranslatedShape(shape, info.x, info.y);
                g2.fill(shape);
                entities.add(new XYItemEntityEx(shape, dataset, series, item));
            });
        } finally {
            g2.dispose();
        }

    }



    @Override
    public void drawAnnotations(Graphics2D g2,
                                Rectangle2D dataArea,
                                ValueAxis domainAxis,
                                ValueAxis rangeAxis,
                                Layer layer,
                                PlotRenderingInfo info)
    {
        // Slider views, graphs without data and renders without info get no annotations at all,
        // not even the inherited ones.
        if (mode == ChartRendererMode.SLIDER || mode == ChartRendererMode.SLIDER_SCRATCHPAD || !graphDefinition.hasData() || info == null) {
            return;
        }

        UIElement     selectedElement = UIElementSelectionModel.getInstance().getSelectedElement();
        EntityCollection entities        = info.getOwner().getEntityCollection();

        // A selected mark gets no selection line or dot here; it shows through the mark lines
        // instead.
        if (selectedElement != null && !(selectedElement instanceof Mark)) {
            switch (layer) {
            // Background layer: the selection line and phase bands lie beneath the series.
            case BACKGROUND:
                drawSelectionLine(g2, dataArea, domainAxis, selectedElement, info);
                break;
            // Foreground layer: the selection dot is drawn over the series, but only for this
            // graph and a visible series.
            case FOREGROUND:
                if (selectedElement instanceof JFreeChartRecordElement) {
                    JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
                    if (elem.graphDefinition == this.graphDefinition) {
                        if (isSeriesVisible(elem.seriesIndex)) {
                            int datasetIndex = 0;
                            // In the main scratchpad several graphs can share the plot, so the
                            // selected graph's dataset index is looked up; otherwise dataset 0 is
                            // read.
                            if (mode == ChartRendererMode.MAIN_SCRATCHPAD && ScratchpadModel.getModel().isDisplayed(this.graphDefinition)) {
                                datasetIndex = ScratchpadModel.getModel().getDatasetIndex(elem.graphDefinition);
                            }
                            // The dot's y comes from the dataset value, while its x comes from the
                            // element's timestamp.
                            double val = getPlot().getDataset(datasetIndex).getYValue(elem.seriesIndex, elem.itemIndex);
                            double selection_x = this.timestampToXCoord(selectedElement.getTimestamp(), dataArea, domainAxis);
                            double selection_y = rangeAxis.valueToJava2D(val, dataArea, getPlot().getRangeAxisEdge());
                            this.drawSelectionPoint(g2, selection_x, selection_y);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        if (layer == Layer.BACKGROUND) {
            // Mark lines go on the background layer so the data is drawn over them; their entities
            // are added for hit testing.
            drawMarklines(g2, dataArea, domainAxis, marksModel.getMarks(), entities);
        }

        super.drawAnnotations(g2, dataArea, domainAxis, rangeAxis, layer, info);
    }


    /**
     * Draws one vertical line per visible mark, with a label flag in the main modes, and registers
     * each line as a Markline entity. The entity's hotspot extends a few pixels beyond the drawn
     * line.
     */
    private void drawMarklines(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, Iterable<? extends Mark> marks, EntityCollection entities) {
        double     prev_x = -1;
        Graphics2D g      = (Graphics2D) g2.create();
        Rectangle  cb     = g.getClipBounds();
        RectangleEdge edge = this.getPlot().getDomainAxisEdge();
        FontMetrics fm = g.getFontMetrics();
        List<Rectangle> flagBoundsList = new ArrayList<>();
        Set<String> visibleCategories = this.logMarklinesVisibilityModel.getVisibleCategories();


        try {
            for (Mark mark : marks) {
                if (!visibleCategories.contains(mark.getCategory())) continue;
                double ns = mark.getTimestamp().getInUnits(TimeUnit.NANOSECONDS);
                double x = domainAxis.valueToJava2D(ns, dataArea, edge);
                int y_shift = 0;
                // Skips a mark at the same x as the last drawn mark, and any mark left of the data
                // area. prev_x changes only when a mark is drawn.
                if (prev_x != x && !(x < dataArea.getMinX())) {
                    prev_x = x;

                    // From here drawing is relative to the mark's x and the clip top; the
                    // translate after the shape is built undoes this.
                    g.translate(x, cb.y);

                    Shape s;
                    if ((mode == ChartRendererMode.MAIN || mode == ChartRendererMode.MAIN_SCRATCHPAD) && Markline.isLabelVisible(mark)) {
                        String text = mark.getLabel();
                        g.setFont(Markline.AttributesProvider.getLabelFont(mark));
                        fm = g.getFontMetrics();
                        Rectangle r = fm.getStringBounds(text, g).getBounds();
                        y_shift = 0;
                        boolean hit;
                        // Shift the label down until it no longer overlaps previously drawn labels
                        loop:
                        while (true) {
                            hit = false;
                            // Candidate flag box at the current shift: label width plus 12, label
                            // height plus 2. A 40x14 label gives a 52x16 box; each collision moves
                            // it down by 17 (height plus 3) and tests it again against all placed
                            // flags.
                            Rectangle2D flagBounds = new Rectangle2D.Double(x, y_shift, r.width + 12, r.height + 2);
                            for (Rectangle fb : flagBoundsList) {
                                if (fb.intersects(flagBounds)) {
                                    y_shift += r.height + 3;
                                    hit = true;
                                    // Restarts the while loop, which resets hit, so the shifted
                                    // box is tested against every placed flag again.
                                    continue loop;
                                }
                            }
                            if (!hit) {
                                // Outline of a 1-pixel staff the full clip height, with a flag to
                                // its right whose right edge has a notch at half the label height.
                                s = new Polygon(
                                    new int[]{0, 0, 1, 1, r.width + 12, r.width + 7, r.width + 12, 0},
                                    new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height/2+1, 0, 0},
                                    8
                                );
                                // Only the flag drawing is shifted down; flagBounds is recorded in
                                // the same coordinates that later overlap tests use.
                                g.translate(0, y_shift);
                                flagBoundsList.add(flagBounds.getBounds());
                                g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                                g.fill(s);
                                g.setPaint(Markline.AttributesProvider.getLabelColor(mark));
                                g.drawString(text, 4, r.height - 2);
                                if (mark.isSelected()) {
                                    g.setPaint(Color.black);
                                    g.draw(s);
                                }
                                // Hotspot for the entity: the same flag, with the staff widened to
                                // run from -3 to 6.
                                s = new Polygon(
                                    new int[]{-3, -3, 6, 6, r.width + 12, r.width + 7, r.width + 12, -3},
                                    new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height/2+1, 0, 0},
                                    8
                                );
                                break;
                            }
                        }
                    } else {
                        g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                        // Without a label the mark is a 1-pixel-wide line; its hotspot below spans
                        // 3 pixels either side of it.
                        s = new Rectangle2D.Double(0.0d, 0.0d, 1.0d, cb.height);
                        g.fill(s);
                        if (mark.isSelected()) {
                            g.setPaint(Color.black);
                            g.draw(s);
                        }
                        s = new Rectangle2D.Double(-3.0d, 0.0d, 6.0d, cb.height);
                    }
                    // Undoes both translations before the next mark; y_shift is 0 on the
                    // unlabelled path.
                    g.translate(- x, - cb.y - y_shift);
                    // Moves the hotspot into plot coordinates using the same offsets as the
                    // drawing.
                    AffineTransform tr = AffineTransform.getTranslateInstance(x, cb.y + y_shift);
                    Shape shape = tr.createTransformedShape(s);
                    entities.add(new Markline(shape, mark));
                }
            }
        } finally {
            g.dispose();
        }
    }

    @Override
    public Shape getLegendShape(int series) {
        // Legend items use the same circle as the selection dot.
        return selectionShape;
    }

    @Override
    protected void addEntity(EntityCollection entities,
                             Shape hotspot,
                             XYDataset dataset,
                             int series,
                             int item,
                             double entityX,
                             double entityY) {

        // Outside the scratchpad mode entities are created by this renderer itself
        if (mode != ChartRendererMode.MAIN_SCRATCHPAD) {
            // Every mode except MAIN_SCRATCHPAD treats a call here as an internal error; in those
            // modes item entities come from createAndDrawEntities.
            throw new InternalError("Should not be called");
        }

        super.addEntity(entities, hotspot, dataset, series, item, entityX, entityY);
    }


    /**
     * Axis labels come straight from the graph definition.
     */
    String getXLabel() {
        return graphDefinition.getXLabel();
    }

    String getYLabel() {
        return graphDefinition.getYLabel();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ChartExRenderer)) return false;
        // Equality also requires the inherited renderer settings to match, besides the same graph
        // definition and mode.
        if (!super.equals(obj)) return false;
        ChartExRenderer that = (ChartExRenderer) obj;
        return Objects.equals(this.graphDefinition, that.graphDefinition)
            && Objects.equals(this.mode, that.mode);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Combines the same fields that equals compares, with a multiplier of 19, so hashCode
        // stays consistent with equals.
        hash = 19 * hash + Objects.hashCode(this.graphDefinition);
        hash = 19 * hash + Objects.hashCode(this.mode);
        return hash;
    }


    /**
     * Item entity whose tooltip is built on demand by a GraphTooltipProvider found through the
     * NetBeans default lookup. It returns no tooltip when no provider is registered.
     */
    private class XYItemEntityEx extends XYItemEntity {
        private final GraphTooltipProvider tooltipProvider = Lookup.getDefault().lookup(GraphTooltipProvider.class);
        public XYItemEntityEx(Shape area, XYDataset dataset, int series, int item) {
            super(area, dataset, series, item, null, null);
        }
        @Override
        public String getToolTipText() {
            if (tooltipProvider == null) return null;
            // Assumes the range axis is a NumberAxis.
            NumberAxis rangeAxis = (NumberAxis) getPlot().getRangeAxis();
            double size = rangeAxis.getTickUnit().getSize();
            // Decimals follow the tick size. 0.01 gives -floor(-2) = 2, 5 gives -floor(0.70) = 0,
            // and 250 gives -floor(2.40) = -2; a negative count is passed on as it is.
            int valueFractionDigits = -(int)Math.floor(Math.log10(size));
            return tooltipProvider.getTooltip(graphDefinition, getSeriesIndex(), getItem(), valueFractionDigits);
        }
    }
}
