/*
 * Keeps the three labels current by one change listener that is attached to the global element
 * selection and to whichever time-range selection and display-time models the Context currently
 * holds. When the Context's contents change, a lookup listener finds the current models and moves
 * the change listener from the old ones to the new, then redraws. Every change, whatever its
 * source, redraws all three labels in update.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.Model;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;

import java.awt.GridLayout;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

/**
 * Three lines below the views: the time and log line of the selected element, the text of that
 * line, and the selected time range.
 */
@SuppressWarnings("serial")
public final class InfoPanel extends JPanel {

    /**
     * The single space keeps each label one line high while it has nothing to show.
     */
    private final JLabel element = new JLabel(" ");
    private final JLabel line = new JLabel(" ");
    private final JLabel timeSelection = new JLabel(" ");
    /**
     * One listener instance for every model, so follow can remove exactly the one it added.
     */
    private final ChangeListener listener = e -> update();
    /**
     * Both models are replaced whenever logs are opened; the listener follows them.
     */
    private final Lookup.Result<TimeRangeSelectionModel.SelectedTimeRangeModel> selectionResult;
    private final Lookup.Result<DisplayTimeModel> displayTimeResult;
    private TimeRangeSelectionModel.SelectedTimeRangeModel selectedTimeRangeModel;
    private DisplayTimeModel displayTimeModel;

    public InfoPanel() {
        super(new GridLayout(3, 1));
        for (JLabel label : new JLabel[]{element, line, timeSelection}) {
            label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            add(label);
        }
        // The element selection is a single shared instance, so it is listened to directly rather
        // than through the Context.
        UIElementSelectionModel.getInstance().addChangeListener(listener);
        selectionResult = Context.lookupResult(TimeRangeSelectionModel.SelectedTimeRangeModel.class);
        displayTimeResult = Context.lookupResult(DisplayTimeModel.class);
        // Both models are looked up again whichever result changed.
        LookupListener lookupListener = e -> {
            selectedTimeRangeModel = follow(selectedTimeRangeModel, Context.lookup(TimeRangeSelectionModel.SelectedTimeRangeModel.class));
            displayTimeModel = follow(displayTimeModel, Context.lookup(DisplayTimeModel.class));
            update();
        };
        selectionResult.addLookupListener(lookupListener);
        displayTimeResult.addLookupListener(lookupListener);
        // Called once by hand to attach to the models already in the Context; the event argument
        // is not used.
        lookupListener.resultChanged(null);
    }

    private <M extends Model> M follow(M previous, M current) {
        // With the same instance nothing is done, so the listener is never added twice to one
        // model.
        if (previous != current) {
            if (previous != null) {
                previous.removeChangeListener(listener);
            }
            if (current != null) {
                current.addChangeListener(listener);
            }
        }
        return current;
    }

    private void update() {
        UIElement selected = UIElementSelectionModel.getInstance().getSelectedElement();
        if (selected == null) {
            element.setText(" ");
            line.setText(" ");
        } else {
            // With no timestamp or no display model, the time prefix is empty; otherwise it is the
            // formatted time followed by three spaces.
            String time = selected.getTimestamp() == null || displayTimeModel == null ? "" : displayTimeModel.toString(selected.getTimestamp()) + "   ";
            element.setText("Selected: " + time + selected.getLogModel().getLogName() + ", line " + selected.getLogLineNumber());
            String text = selected.getLogLineContent();
            // Blank or missing content shows as a single space.
            line.setText(text == null || text.isBlank() ? " " : text.trim());
        }
        TimeRange range = selectedTimeRangeModel == null ? null : selectedTimeRangeModel.getSelection();
        // Any missing piece, including the display model, blanks the time selection line.
        if (range == null || range.getStart() == null || range.getEnd() == null || displayTimeModel == null) {
            timeSelection.setText(" ");
        } else {
            // The duration is the range's length in milliseconds, formatted in seconds.
            timeSelection.setText("Time selection: " + displayTimeModel.toString(range.getStart()) + " - " + displayTimeModel.toString(range.getEnd())
                    + " (" + DisplayTimeModel.Units.SECONDS.fromMillis(range.length(TimeUnit.MILLISECONDS), true) + ")");
        }
    }
}
