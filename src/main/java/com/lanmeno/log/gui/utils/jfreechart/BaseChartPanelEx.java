/*
 * Extends JFreeChart's ChartPanel with the behaviour its chart panels share: tooltips that show
 * instantly and are placed inside the main frame, legend tooltips with statistics for the visible
 * time range, PNG export to a file or the clipboard, and mouse handling for selection, series
 * toggling, axis unit menus and inline markline label editing. Subclasses supply the graph
 * definition, the record element made from a clicked data item, the save-as name and whether this
 * is the main panel. getToolTipLocation and getToolTipText share the
 * lastEntity/lastTooltipLocation cache, and legend statistics are cached in the legend entity's
 * own tooltip text. The nested classes copy a selected record, toggle markline labels and forward
 * change events to the chart.
 */
package com.lanmeno.log.gui.utils.jfreechart;

import com.lanmeno.log.gui.actions.MarksActions;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.graphs.api.GraphDefinition;
import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DataSeriesStatistics;
import com.lanmeno.log.gui.model.PlotSeriesVisibilityModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.ui.CustomTooltipSupport;
import com.lanmeno.log.gui.ui.DisplayTimeUnitsSelector;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.Markline;
import com.lanmeno.log.gui.ui.ViewsNavigationPanel;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.support.TimeAdjustmentSupport;
import com.lanmeno.log.utils.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public abstract class BaseChartPanelEx extends ChartPanel {
    /**
     * formatNumber changes the maximum fraction digits on every call, so this format is per-panel
     * state; the constructor fixes the minimum at 2 digits and turns on grouping.
     */
    private final NumberFormat numberFormat = UIUtils.getNumberFormat();
    /**
     * Placement cache: while the hovered entity equals lastEntity, getToolTipLocation returns
     * lastTooltipLocation without measuring the tooltip again.
     */
    private Point lastTooltipLocation;
    private ChartEntity lastEntity;

    public BaseChartPanelEx(JFreeChart chart) {
        // The second argument turns on ChartPanel's off-screen buffer.
        super(chart, true);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(true);

        // Makes tooltips show instantly, except for legend items
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Mouse positions with no entity under them leave the delay as it was.
                ChartEntity entity = getEntity(e);
                if (entity == null) {
                    return;
                }

                // The delay belongs to the shared ToolTipManager, so the value set here holds for
                // every Swing component until the mouse next moves over an entity of this panel.
                if (entity instanceof LegendItemEntity) {
                    ToolTipManager.sharedInstance().setInitialDelay(750);
                } else {
                    ToolTipManager.sharedInstance().setInitialDelay(0);
                }
            }
        });
    }

    protected abstract boolean isMainPanel();

    protected abstract GraphDefinition getGraphDefinition();

    protected abstract JFreeChartRecordElement createChartRecordElement(XYItemEntity entity);

    protected abstract String getSaveAsFileName();

    /**
     * Maps a mouse position to the chart entity under it by removing the insets and dividing by
     * the panel's scale, e.g. x = 210 with a left inset of 10 and scaleX 2 looks up chart x = 100;
     * returns null until the chart has been rendered and its entity collection exists.
     */
    ChartEntity getEntity(MouseEvent e) {
        ChartRenderingInfo info = getChartRenderingInfo();
        if (info == null) return null;

        EntityCollection entities = info.getEntityCollection();
        if (entities == null) return null;

        Insets insets = getInsets();
        return entities.getEntity((int) ((e.getX() - insets.left) / getScaleX()), (int) ((e.getY() - insets.top) / getScaleY()));
    }

    @Override
    public JToolTip createToolTip() {
        return CustomTooltipSupport.createTooltip(this);
    }

    /**
     * Non-legend entities return the text stored on them; legend items get a header with the
     * series description and, when statistics exist, the table from toHTMLTable.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        ChartEntity entity = getEntity(e);
        if (entity == null) {
            return null;
        }

        String tipText;
        if (!(entity instanceof LegendItemEntity)) {
            tipText = entity.getToolTipText();
        } else {
            LegendItemEntity lie = (LegendItemEntity) entity;
            TimeRangeSelectionModel.VisibleTimeRangeModel vtrModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            TimeRange vtr = vtrModel.getSelection();
            String vtrString = vtr.toString();

            // use cache
            tipText = lie.getToolTipText();
            // The cached text is stored as the visible range's string followed by the HTML, so a
            // matching prefix means the statistics belong to the current range and only the prefix
            // is stripped; after the range changes the prefix no longer matches and the text is
            // recomputed.
            if (tipText != null && tipText.startsWith(vtrString)) {
                tipText = tipText.substring(vtrString.length());
            } else {
                TimeSeriesCollection tsc = (TimeSeriesCollection) lie.getDataset();
                TimeSeries series = tsc.getSeries(lie.getSeriesKey());
                // A null result leaves only the description header in the tooltip.
                DataSeriesStatistics s = UIUtils.calculateStatistics(series, vtr);

                tipText = "<html><div style='border-bottom-width: 1; border-bottom-style: solid; border-bottom-color: gray; white-space:nowrap; font-weight: bold;'>" + series.getDescription() + "</div>";
                if (s != null) {
                    tipText += toHTMLTable(s);
                }
                // Stored with the range prefix so the next hover in the same visible range takes
                // the cached branch above.
                lie.setToolTipText(vtrString + tipText);
            }
        }
        return tipText;
    }

    /**
     * Builds the HTML statistics table: item count, then the six statistics in ascending order of
     * value, then the outlier count and the minimum and maximum regular values.
     */
    protected String toHTMLTable(DataSeriesStatistics s) {
        StatsEntry[] data = new StatsEntry[]{
            new StatsEntry("Min", s.min),
            new StatsEntry("Max", s.max),
            new StatsEntry("Q1", s.q1),
            new StatsEntry("Mean", s.mean),
            new StatsEntry("Median", s.median),
            new StatsEntry("Q3", s.q3)
        };
        // Rows follow numeric order, not a fixed order, e.g. mean 5 and median 4 put Median above
        // Mean; Arrays.sort on objects is stable, so equal values keep the Min, Max, Q1, Mean,
        // Median, Q3 order.
        Arrays.sort(data, Comparator.comparingDouble(entry -> entry.value));

        StringBuilder sb = new StringBuilder();
        sb.append("<table class='tooltip' align='center'>");
        sb.append("<tr><th style='padding: 10 5 10 5;' colspan='2'>Selected TimeRange Statistics</th></tr>");
        sb.append("<tr>");
        sb.append("<td style='padding: 0 5 10 5'>Items:</td>");
        sb.append("<td style='padding: 0 5 10 5'>").append(s.numberOfElements).append("</td>");
        sb.append("</tr>");
        for (StatsEntry e : data) {
            sb.append("<tr><td style='padding: 0 5 0 5'>");
            sb.append(e.name);
            sb.append(":</td><td style='padding: 0 5 0 5'>");
            sb.append(formatNumber(e.value)).append("</td></tr>");
        }
        sb.append("<tr>");
        sb.append("<td style='padding: 10 5 0 5'>Outliers:</td>");
        sb.append("<td style='padding: 10 5 0 5'>").append(s.numberOfOutliers).append("</td>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append("<td style='padding: 0 5 0 5'>Min Regular Value:</td>");
        sb.append("<td style='padding: 0 5 0 5'>").append(formatNumber(s.minRegularValue)).append("</td>");
        sb.append("</tr>");
        sb.append("<tr>");
        sb.append("<td style='padding: 0 5 10 5'>Max Regular Value:</td>");
        sb.append("<td style='padding: 0 5 10 5'>").append(formatNumber(s.maxRegularValue)).append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Values above 1 get at most 2 fraction digits and others up to 6, with at least 2 from the
     * constructor, e.g. 1234.5678 shows as 1234.57 (grouped), 0.000123456 as 0.000123 and 3 as
     * 3.00.
     */
    private String formatNumber(double value) {
        numberFormat.setMaximumFractionDigits(value > 1 ? 2 : 6);
        return numberFormat.format(value);
    }

    @Override
    public Point getToolTipLocation(MouseEvent e) {
        ChartEntity entity = getEntity(e);
        // Returning null lets Swing use its default tooltip position; clearing lastEntity makes
        // the next entity recompute its placement.
        if (entity == null || entity.getToolTipText() == null) {
            lastEntity = null;
            return null;
        }

        if (!entity.equals(lastEntity)) {
            lastEntity = entity;

            // A separate tooltip with the same text is built only to measure its preferred size;
            // getToolTipText here also fills the legend cache.
            JToolTip tip = createToolTip();
            tip.setTipText(getToolTipText(e));

            // The tooltip is laid out inside a temporary panel to get its size and then detached
            // again.
            JPanel tmp = new JPanel(new BorderLayout());
            tmp.add(tip, BorderLayout.CENTER);
            tmp.doLayout();
            tmp.removeAll();

            // Entity areas are in chart coordinates, so they are multiplied by the panel scale,
            // the reverse of the division in getEntity.
            Rectangle itemBounds = entity.getArea().getBounds();
            itemBounds.x *= getScaleX();
            itemBounds.y *= getScaleY();
            itemBounds.width *= getScaleX();
            itemBounds.height *= getScaleY();
            Point screenPoint = itemBounds.getLocation();

            SwingUtilities.convertPointToScreen(screenPoint, this);
            itemBounds.setLocation(screenPoint);

            // The tooltip is kept within the main frame's bounds minus its insets.
            Rectangle limitingBounds = UIUtils.shrinkRect(MainFrame.get().getBounds(), MainFrame.get().getInsets());

            Point screenLocation = UIUtils.placeTooltip(limitingBounds, itemBounds, tip.getPreferredSize());
            // Swing expects the location in this panel's coordinates, so the screen point from
            // placeTooltip is converted back.
            SwingUtilities.convertPointFromScreen(screenLocation, this);
            lastTooltipLocation = screenLocation;
        }
        return lastTooltipLocation;
    }

    /**
     * Instead of rescaling the domain axis itself, selects the whole time range in the shared
     * visible-range model; does nothing when no such model is registered.
     */
    @Override
    public void restoreAutoDomainBounds() {
        TimeRangeSelectionModel.VisibleTimeRangeModel model = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        if (model != null) {
            model.selectAll();
        }
    }

    /**
     * Shows a native save dialog, starting in the last used directory or ".", and writes the chart
     * as PNG at the panel's current size; a cancelled dialog returns without writing, and write
     * errors propagate to the caller.
     */
    @Override
    public void doSaveAs() throws IOException {
        FileDialog dialog = new FileDialog((Frame) SwingUtilities.windowForComponent(this));
        dialog.setTitle("Save Image As");
        String dir = Config.getLastSelectedDir();
        if (dir == null) {
            dir = ".";
        }
        dialog.setDirectory(dir);
        dialog.setMode(FileDialog.SAVE);
        dialog.setMultipleMode(false);
        // getSaveAsFileName supplies the suggested name without the extension.
        dialog.setFile(getSaveAsFileName() + ".png");
        dialog.setVisible(true);
        try {
            // A null file name means the user cancelled the dialog.
            String fileName = dialog.getFile();
            if (fileName == null) {
                return;
            }

            // The check is case-sensitive, e.g. "chart.PNG" is saved as "chart.PNG.png".
            if (!fileName.endsWith(".png")) {
                fileName += ".png";
            }

            File file = new File(dialog.getDirectory(), fileName);
            // Remembered so the next file dialog opens in the same directory.
            Config.setLastSelectedDir(file.getParentFile().getAbsolutePath());

            // write as png
            BufferedImage bufferedImage = getChart().createBufferedImage(getWidth(), getHeight(), new ChartRenderingInfo());
            // The chart is rendered at the panel's width and height into a new ChartRenderingInfo,
            // so the entities recorded by that render are kept apart from the panel's own
            // rendering info used for tooltips and clicks.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                ImageIO.write(bufferedImage, "png", out);
            }
        } finally {
            // Runs on both success and failure, so the dialog is disposed either way.
            dialog.dispose();
        }
    }

    public void copyToClipboard() {
        // Encodes the chart once as PNG into memory and offers those bytes as an image and as
        // HTML; IO failures are logged, not thrown.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            // TYPE_INT_RGB gives an image without an alpha channel.
            BufferedImage rawImage = getChart().createBufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
            // An explicit PNG writer is used so compression parameters can be passed to write.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("PNG").next();
            ImageWriteParam params = writer.getDefaultWriteParam();
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionQuality(0);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rawImage, Collections.emptyList(), null), params);
            writer.dispose();

            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The clipboard pulls data only when a flavor is requested, after the try block has
            // closed ios; closing a ByteArrayOutputStream has no effect, so bos.toByteArray still
            // returns the encoded PNG. The null owner means no notice when the contents are
            // replaced.
            c.setContents(new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{
                        DataFlavor.allHtmlFlavor,
                        DataFlavor.imageFlavor
                    };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return DataFlavor.imageFlavor.equals(flavor) || DataFlavor.allHtmlFlavor.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) {
                    if (DataFlavor.imageFlavor.equals(flavor)) {
                        try {
                            // Each image request decodes the stored PNG bytes again into a new
                            // image.
                            return ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));
                        } catch (IOException e) {
                            // getTransferData here declares no checked exceptions, so a decode
                            // failure is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                    }
                    if (DataFlavor.allHtmlFlavor.equals(flavor)) {
                        // HTML targets receive the same PNG inline as a base64 data URI in an img
                        // tag.
                        return "<img src=\"data:image/png;base64," + CommonUtils.encodeBase64(bos.toByteArray()) + "\"/>";
                    }
                    // Unsupported flavors get an empty string instead of an exception.
                    return "";
                }
            }, null);
        } catch (IOException ex) {
            Logger.getLogger(ChartPanelEx.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies the selected chart record as text; with withRecord it appends a newline and the
     * record's log line. Selections that are not a JFreeChartRecordElement copy nothing.
     */
    protected static class CopyJFreeChartElement implements ActionListener {
        private final boolean withRecord;

        public CopyJFreeChartElement(boolean withRecord) {
            this.withRecord = withRecord;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            UIElement sel = UIElementSelectionModel.getInstance().getSelectedElement();
            if (sel instanceof JFreeChartRecordElement) {
                JFreeChartRecordElement elem = (JFreeChartRecordElement) sel;
                StringBuilder text = new StringBuilder();

                text.append(elem.getAsText());
                if (withRecord) {
                    text.append('\n');
                    text.append(sel.getLogLineContent());
                }
                UIUtils.copyTextToClipboard(text.toString());
            }
        }
    }

    /**
     * Non-static so its action can reach the enclosing panel's rendering info and chart; builds a
     * "Marklines" menu whose six items share one action that decides what to do from the event
     * source.
     */
    protected final /*non-static*/ class LabelsVisibilitySupport {
        private final JMenu menu = new JMenu("Marklines");
        private final JMenuItem showMarkLabel;
        private final JMenuItem hideMarkLabel;
        private final JMenuItem showCategoryLabel;
        private final JMenuItem hideCategoryLabel;
        private final JMenuItem showAllLabels;
        private final JMenuItem hideAllLabels;
        private Mark activeMark;

        public LabelsVisibilitySupport(ChartPanel panel) {
            Action labelAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Object source = e.getSource();
                    // Works only on marklines in the last render's entity collection, i.e. those
                    // drawn in the current chart.
                    Collection<?> allEntities = getChartRenderingInfo().getEntityCollection().getEntities();
                    Stream<Markline> marklines = allEntities.stream().filter(Markline.class::isInstance).map(Markline.class::cast);
                    // Every "Show" item sets labels visible and every "Hide" item sets them
                    // hidden.
                    boolean show = showAllLabels.equals(source) ||
                            showCategoryLabel.equals(source) || showMarkLabel.equals(source);

                    if (showAllLabels.equals(source) || hideAllLabels.equals(source)) {
                        marklines.forEach(m -> m.setLabelVisible(show));
                    } else if (showMarkLabel.equals(source) || hideMarkLabel.equals(source)) {
                        // Matches by identity (==), and only the first markline whose mark is the
                        // selected one changes.
                        marklines.filter(m -> activeMark == m.getMark()).findFirst().ifPresent(m -> m.setLabelVisible(show));
                    } else if (showCategoryLabel.equals(source) || hideCategoryLabel.equals(source)) {
                        // activate disables the mark and category items whenever no Mark is
                        // selected, so from the menu this branch runs with a non-null activeMark.
                        String category = activeMark.getCategory();
                        marklines.filter(m -> category.equals(m.getMark().getCategory()))
                                .forEach(m -> m.setLabelVisible(show));
                    }
                    // Redraws the chart so the changed label visibility shows.
                    getChart().fireChartChanged();
                }
            };

            // Keeps activeMark and the enabled state of the items in step with the global
            // selection.
            UIElementSelectionModel.getInstance().addChangeListener(e -> {
                activate(UIElementSelectionModel.getInstance().getSelectedElement());
            });
            showMarkLabel = add(menu, "Show Label of Selected Markline", labelAction);
            hideMarkLabel = add(menu, "Hide Label of Selected Markline", labelAction);
            showCategoryLabel = add(menu, "Show Labels of Selected Markline Category", labelAction);
            hideCategoryLabel = add(menu, "Hide Labels of Selected Markline Category", labelAction);
            showAllLabels = add(menu, "Show Labels of All Marklines", labelAction);
            hideAllLabels = add(menu, "Hide Labels of All Marklines", labelAction);
            // Runs after all items exist because activate touches them; it starts with the mark
            // and category items disabled.
            activate(null);
        }

        private JMenuItem add(JMenu menu, String text, Action action) {
            JMenuItem item = new JMenuItem(action);
            item.setText(text);
            menu.add(item);
            return item;
        }

        /**
         * Any selection that is not a Mark clears activeMark; the show-all and hide-all items are
         * never disabled here.
         */
        private void activate(Object selected) {
            activeMark = (Mark) (selected instanceof Mark ? selected : null);
            boolean enableActions = activeMark != null;
            showMarkLabel.setEnabled(enableActions);
            showCategoryLabel.setEnabled(enableActions);
            hideMarkLabel.setEnabled(enableActions);
            hideCategoryLabel.setEnabled(enableActions);
        }

        public JMenu getMenuPresenter() {
            return menu;
        }
    }

    /**
     * Adapter that turns both Swing change events and property changes into a chart redraw through
     * fireChartChanged.
     */
    protected static class ChangeListenerImpl implements ChangeListener, PropertyChangeListener {
        private final JFreeChart chart;

        /**
         * Accepts a ChartEx and keeps the JFreeChart returned by its getChart.
         */
        public ChangeListenerImpl(ChartEx chart) {
            this.chart = chart.getChart();
        }

        public ChangeListenerImpl(JFreeChart chart) {
            this.chart = chart;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            chart.fireChartChanged();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            chart.fireChartChanged();
        }
    }

    /**
     * Handles clicks by entity type (data item, legend item, axis label, markline, empty area) and
     * sets the cursor over clickable spots.
     */
    protected class ChartMouseListenerImpl implements ChartMouseListener {
        @Override
        public void chartMouseClicked(ChartMouseEvent cme) {
            // All click handling runs inside TimeAdjustmentSupport.withLogModel for the log model
            // of this panel's graph definition.
            TimeAdjustmentSupport.withLogModel(getGraphDefinition().getLogModel(), () -> {
                chartMouseClickedEx(cme);
            });
        }

        protected void chartMouseClickedEx(ChartMouseEvent cme) {
            MouseEvent trigger = cme.getTrigger();
            ChartEntity entity = cme.getEntity();

            // Only the left button is handled; other buttons also skip the focus request at the
            // end.
            if (trigger.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            UIElementSelectionModel selectionModel = UIElementSelectionModel.getInstance();
            // Each click on a data item selects a new record element; Swing reports a double click
            // as a click with count 1 and then count 2, so the item is already selected when count
            // 2 opens the log view.
            if (entity instanceof XYItemEntity) {
                XYItemEntity e = (XYItemEntity) entity;

                JFreeChartRecordElement elem = createChartRecordElement(e);

                // Select this entity
                selectionModel.setSelectedElement(elem);

                if (trigger.getClickCount() == 2) {
                    new ViewLogAction().actionPerformed(null);
                    ViewsNavigationPanel.logViewSelectionHandler();
                }
            } else if (entity instanceof LegendItemEntity) {
                // Clicking a legend item flips its series' visibility; nothing happens when no
                // visibility model is registered.
                PlotSeriesVisibilityModel model = Context.lookup(PlotSeriesVisibilityModel.class);
                if (model != null) {
                    PlotSeriesVisibilityModel.SeriesInfo info = model.getInfoForLegend((LegendItemEntity) entity);
                    info.setVisible(!info.isVisible());
                }
            } else if (entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity) entity).getAxis();
                if (axis instanceof NumberAxisEx) {
                    NumberAxisEx numberAxis = (NumberAxisEx) axis;

                    Shape labelBounds = numberAxis.getLabelBounds();
                    // Only clicks inside the axis label of a NumberAxisEx open the
                    // display-time-units menu.
                    if (labelBounds != null && labelBounds.contains(trigger.getPoint())) {
                        JPopupMenu menu = new JPopupMenu();
                        DisplayTimeUnitsSelector selector = new DisplayTimeUnitsSelector();
                        for (Component menuComponent : selector.getMenuComponents()) {
                            menu.add(menuComponent);
                        }
                        Rectangle r = labelBounds.getBounds();
                        menu.addPopupMenuListener(new PopupMenuListener() {
                            @Override
                            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                            }

                            @Override
                            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                BaseChartPanelEx.this.repaint();
                            }

                            @Override
                            public void popupMenuCanceled(PopupMenuEvent e) {
                            }
                        });
                        // The menu opens just below the label bounds, e.g. bounds (40, 300, 80,
                        // 15) show it at (40, 315).
                        menu.show(BaseChartPanelEx.this, r.x, r.y + r.height);
                    }
                }
            } else if (entity instanceof Markline) {
                Markline markline = (Markline) entity;
                Mark mark = markline.getMark();
                // Except on the main panel with Shift held, a markline click selects its mark and
                // may start label editing; the Shift path only changes label visibility.
                if (!isMainPanel() || !trigger.isShiftDown()) {
                    if (mark.isUserMark()) {
                        // Inline editing starts only on a single click on a user mark that is
                        // already selected and shows its label, so the first click selects and a
                        // later click edits.
                        if (markline.isSelected() && markline.isLabelVisible() && (trigger.getClickCount() == 1)) {
                            Point labelLocation = cme.getEntity().getArea().getBounds().getLocation();
                            // translateJava2DToScreen applies the panel's scale and insets to the
                            // markline's area location, which serves as the label origin.
                            Point point = translateJava2DToScreen(labelLocation);

                            String label = mark.getLabel();
                            JTextField fld = new JTextField(label);
                            fld.setBackground(Markline.AttributesProvider.getLineColor(mark));
                            fld.setForeground(Markline.AttributesProvider.getLabelColor(mark));

                            // The panel's Graphics and the field's font metrics measure the label;
                            // both are reused later to resize the field while typing.
                            Graphics2D g = (Graphics2D) getGraphics();
                            FontMetrics fm = g.getFontMetrics(fld.getFont());
                            Rectangle textBound = fm.getStringBounds(label, g).getBounds();
                            int dx = 3;
                            int dy = -2;
                            // The field sits at offset (3, -2) from the label origin with 11 px
                            // and 6 px padding, e.g. a 50x12 label at (100, 20) gives (103, 18,
                            // 61, 18).
                            Rectangle fldBounds = new Rectangle(dx + point.x, dy + point.y, 11 + textBound.width, 6 + textBound.height);
                            // Editing starts only when the click falls inside that rectangle, i.e.
                            // on the label itself.
                            if (fldBounds.contains(trigger.getPoint())) {
                                try {
                                    fld.setBorder(new EmptyBorder(2, 6, 2, 4));
                                    fld.setSelectionStart(0);
                                    fld.setSelectionEnd(label.length());
                                    fld.setBounds(fldBounds);
                                    // The stored label is blanked and the chart redrawn so the
                                    // painted label does not show under the field; the original
                                    // text stays in label for a cancel.
                                    mark.setLabel("", false);
                                    getChart().fireChartChanged();
                                    // Mark actions stay disabled while editing and are enabled
                                    // again in focusLost.
                                    MarksActions.enable(false);

                                    // A mutable holder is needed because the anonymous listeners
                                    // can only capture effectively final locals.
                                    AtomicBoolean cancelled = new AtomicBoolean(false);
                                    InputMap im = fld.getInputMap();
                                    ActionMap am = fld.getActionMap();
                                    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
                                    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");
                                    // Escape marks the edit as cancelled and removes the field;
                                    // focusLost then restores the original label.
                                    am.put("cancel", new AbstractAction() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            cancelled.set(true);
                                            remove(fld);
                                        }
                                    });
                                    // Enter stores the typed text and removes the field; focusLost
                                    // then applies the same text again and completes the cleanup.
                                    am.put("submit", new AbstractAction() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            mark.setLabel(fld.getText(), true);
                                            remove(fld);
                                        }
                                    });
                                    // Any text change resizes the field with the same offset and
                                    // padding as the initial bounds, so it grows and shrinks with
                                    // the text.
                                    fld.getDocument().addDocumentListener(new DocumentListener() {
                                        private void update() {
                                            Rectangle textBound = fm.getStringBounds(fld.getText(), g).getBounds();
                                            fld.setBounds(dx + point.x, dy + point.y, 11 + textBound.width, 6 + textBound.height);
                                        }

                                        @Override
                                        public void insertUpdate(DocumentEvent e) {
                                            update();
                                        }

                                        @Override
                                        public void removeUpdate(DocumentEvent e) {
                                            update();
                                        }

                                        @Override
                                        public void changedUpdate(DocumentEvent e) {
                                            update();
                                        }
                                    });
                                    // focusLost ends editing on any loss of focus, including
                                    // clicks elsewhere: it writes back the original or typed
                                    // label, removes the field, enables mark actions, refreshes
                                    // the selection and redraws.
                                    fld.addFocusListener(new FocusAdapter() {
                                        @Override
                                        public void focusLost(FocusEvent e) {
                                            mark.setLabel(cancelled.get() ? label : fld.getText(), !cancelled.get());
                                            remove(fld);
                                            MarksActions.enable(true);
                                            selectionModel.update(mark);
                                            getChart().fireChartChanged();
                                        }
                                    });
                                    // The field is added to this panel at the absolute bounds set
                                    // above.
                                    add(fld);
                                    // Focus is requested after the current event finishes so the
                                    // newly added field can take it.
                                    SwingUtilities.invokeLater(fld::requestFocusInWindow);
                                } catch (Exception ex) {
                                    Logger.getLogger(ChartPanelEx.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }
                    // Runs whether or not editing started, so every markline click on this path
                    // selects the mark.
                    selectionModel.setSelectedElement(mark);
                    if (trigger.getClickCount() == 2) {
                        // A double click opens the first log file whose LogModel the mark belongs
                        // to.
                        List<LogFile> logFiles = Context.lookup(LogFilesModel.class).getLogFiles();
                        for (LogFile logFile : logFiles) {
                            LogModel logModel = logFile.lookup(LogModel.class);
                            if (mark.belongsTo(logModel)) {
                                new ViewLogAction().openLog(logModel);
                                break;
                            }
                        }
                    }
                } else {
                    if (trigger.isAltDown()) {
                        // With Alt, the whole category takes the opposite of the clicked
                        // markline's state, e.g. a visible label hides every label of that
                        // category.
                        boolean visible = !markline.isLabelVisible();
                        String category = markline.getMark().getCategory();

                        Collection<?> allEntities = getChartRenderingInfo().getEntityCollection().getEntities();
                        Stream<Markline> marklines = allEntities.stream().filter(Markline.class::isInstance).map(Markline.class::cast);
                        marklines.filter(m -> m.getMark().getCategory().equals(category))
                                .forEach(m -> m.setLabelVisible(visible));
                    } else {
                        // Without Alt, only the clicked markline's label visibility flips.
                        markline.changeLabelVisibility();
                    }
                }
            } else {
                // A double click on any other area sends ChartPanel's reset-range-zoom command to
                // this panel.
                if (trigger.getClickCount() == 2) {
                    BaseChartPanelEx.this.actionPerformed(new ActionEvent(BaseChartPanelEx.this, 0, ZOOM_RESET_RANGE_COMMAND));
                }
            }
            // Every left click returns keyboard focus to the panel.
            BaseChartPanelEx.this.requestFocusInWindow();
        }

        /**
         * The hand cursor appears over legend items and NumberAxisEx labels, the spots where
         * chartMouseClickedEx reacts to a single click; everything else gets the default cursor.
         */
        @Override
        public void chartMouseMoved(ChartMouseEvent cme) {
            ChartEntity entity = cme.getEntity();
            if (entity instanceof LegendItemEntity) {
                BaseChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else if (entity instanceof AxisEntity) {
                Axis axis = ((AxisEntity) entity).getAxis();
                if (axis instanceof NumberAxisEx) {
                    NumberAxisEx numberAxis = (NumberAxisEx) axis;

                    Shape labelBounds = numberAxis.getLabelBounds();
                    if (labelBounds != null && labelBounds.contains(cme.getTrigger().getPoint())) {
                        BaseChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        BaseChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    BaseChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            } else {
                BaseChartPanelEx.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Pairs a statistic's label with its value so toHTMLTable can sort by value and keep each
     * label with it.
     */
    private static class StatsEntry {
        private final String name;
        private final double value;

        public StatsEntry(String name, double value) {
            this.name = name;
            this.value = value;
        }
    }
}
