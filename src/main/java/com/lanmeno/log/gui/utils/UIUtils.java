package com.lanmeno.log.gui.utils;

import com.lanmeno.log.gui.model.DataSeriesStatistics;
import com.lanmeno.log.gui.model.TimeRange;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.HyperlinkEvent;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Helpers for the window: keys, images, scaling, number format, clipboard, statistics, tooltip
 * placement and messages.
 */
public final class UIUtils {

    /**
     * The platform's menu shortcut key (Ctrl, or Cmd where the platform uses it); Ctrl without a
     * display.
     */
    public static final int MENU_SHORTCUT_KEY_MASK = GraphicsEnvironment.isHeadless()
            ? InputEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * The key that moves back and forward between views with the arrows: Cmd where it is the menu
     * shortcut key, else Alt.
     */
    public static final int MODIFIER_KEY_MASK = MENU_SHORTCUT_KEY_MASK == InputEvent.META_DOWN_MASK
            ? InputEvent.META_DOWN_MASK : InputEvent.ALT_DOWN_MASK;

    private UIUtils() {
    }

    public static ImageIcon loadIcon(String path) {
        return new ImageIcon(UIUtils.class.getResource(path));
    }

    public static List<Image> loadImages(String... paths) {
        return Arrays.stream(paths).map(p -> loadIcon(p).getImage()).collect(Collectors.toList());
    }

    /**
     * A width or height of 0 keeps the image's proportions.
     */
    public static ImageIcon scaledImage(String path, int width, int height) {
        Image image = loadIcon(path).getImage();
        return new ImageIcon(image.getScaledInstance(width == 0 ? -1 : width, height == 0 ? -1 : height, Image.SCALE_SMOOTH));
    }

    /**
     * Marks the component to be scaled with the font size chosen on the command line.
     */
    public static <T extends JComponent> T autoScale(T component) {
        component.putClientProperty("autoscale", Boolean.TRUE);
        return component;
    }

    /**
     * Binds copy, cut and paste to the platform's menu shortcut keys, for a component or the text
     * field of a spinner.
     */
    public static <T extends JComponent> T fixCopyPasteActionHotKeys(T component) {
        JComponent target = component instanceof JSpinner && ((JSpinner) component).getEditor() instanceof JSpinner.DefaultEditor
                ? ((JSpinner.DefaultEditor) ((JSpinner) component).getEditor()).getTextField() : component;
        InputMap im = target.getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, MENU_SHORTCUT_KEY_MASK), TransferHandler.getCopyAction().getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, MENU_SHORTCUT_KEY_MASK), TransferHandler.getCutAction().getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, MENU_SHORTCUT_KEY_MASK), TransferHandler.getPasteAction().getValue(Action.NAME));
        return component;
    }

    /**
     * A new format each call, so callers may configure it: grouping and English separators.
     */
    public static NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance(Locale.US);
    }

    public static void copyTextToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Statistics of the series' values whose time (the nanoseconds the series keeps as its
     * millisecond periods) lies in the range. Quartiles are interpolated between the sorted
     * values.
     *
     * @return null when no value lies in the range
     */
    public static DataSeriesStatistics calculateStatistics(TimeSeries series, TimeRange range) {
        long start = range.getStart() == null ? Long.MIN_VALUE : range.getStart().getInUnits(TimeUnit.NANOSECONDS);
        long end = range.getEnd() == null ? Long.MAX_VALUE : range.getEnd().getInUnits(TimeUnit.NANOSECONDS);
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < series.getItemCount(); i++) {
            TimeSeriesDataItem item = series.getDataItem(i);
            long t = item.getPeriod().getFirstMillisecond();
            if (t >= start && t <= end && item.getValue() != null) {
                list.add(item.getValue().doubleValue());
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        double[] values = list.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        DataSeriesStatistics s = new DataSeriesStatistics();
        s.numberOfElements = values.length;
        s.min = values[0];
        s.max = values[values.length - 1];
        s.mean = Arrays.stream(values).average().orElse(0);
        s.q1 = quantile(values, 0.25);
        s.median = quantile(values, 0.5);
        s.q3 = quantile(values, 0.75);
        double iqr = s.q3 - s.q1;
        double low = s.q1 - 1.5 * iqr;
        double high = s.q3 + 1.5 * iqr;
        s.minRegularValue = Double.NaN;
        s.maxRegularValue = Double.NaN;
        for (double v : values) {
            if (v < low || v > high) {
                s.numberOfOutliers++;
            } else {
                if (Double.isNaN(s.minRegularValue)) {
                    s.minRegularValue = v;
                }
                s.maxRegularValue = v;
            }
        }
        return s;
    }

    private static double quantile(double[] sorted, double q) {
        double pos = q * (sorted.length - 1);
        int i = (int) Math.floor(pos);
        int j = Math.min(i + 1, sorted.length - 1);
        return sorted[i] + (pos - i) * (sorted[j] - sorted[i]);
    }

    public static Rectangle shrinkRect(Rectangle rect, Insets insets) {
        return new Rectangle(rect.x + insets.left, rect.y + insets.top,
                rect.width - insets.left - insets.right, rect.height - insets.top - insets.bottom);
    }

    /**
     * Places a tooltip beside an item: below and right of it, or above or left of it where it
     * would cross the limit, and kept inside the limit.
     */
    public static Point placeTooltip(Rectangle limit, Rectangle item, Dimension tip) {
        int gap = 4;
        int x = item.x + item.width + gap;
        if (x + tip.width > limit.x + limit.width) {
            x = item.x - gap - tip.width;
        }
        int y = item.y + item.height + gap;
        if (y + tip.height > limit.y + limit.height) {
            y = item.y - gap - tip.height;
        }
        x = Math.max(limit.x, Math.min(x, limit.x + limit.width - tip.width));
        y = Math.max(limit.y, Math.min(y, limit.y + limit.height - tip.height));
        return new Point(x, y);
    }

    /**
     * A message whose text ends with a link that opens the URL in the browser.
     *
     * @param messageType a JOptionPane message type
     */
    public static void showMessageWithURL(String title, String text, String linkText, String url, int messageType, Icon icon) {
        JEditorPane pane = new JEditorPane("text/html", "<html>" + text + "<a href=\"" + url + "\">" + linkText + "</a>.</html>");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                browse(url);
            }
        });
        JOptionPane.showMessageDialog(null, pane, title, messageType, icon);
    }

    /**
     * Opens the URL in the browser, where the desktop has one; a failure is only logged.
     */
    public static void browse(String url) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
                Logger.getLogger(UIUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
