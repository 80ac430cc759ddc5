/*
 * Lets the user edit the selection of the visible time range as a start and an end value in whole
 * seconds, with two-way sync to the VisibleTimeRangeModel found in the context. The lookup
 * listener binds to whichever model is currently present and copies its selection into the
 * spinners. Spinner edits build a new TimeRange and push it back to that model. The allowNotify
 * flag stops each direction from echoing the other. The spinner models clamp values to the model's
 * bounds and keep start at least one second below end.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

public final class TimeSelectionPanel extends JPanel {

    private final Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel> visibleTimeRangeResult;
    private final TimeSelectionListener timeSelectionListener;
    private final MySpinnerModel startModel, endModel;
    private final JSpinner end = UIUtils.fixCopyPasteActionHotKeys(new JSpinner());
    private final JSpinner start = UIUtils.fixCopyPasteActionHotKeys(new JSpinner());
    /**
     * The model currently listened to; the lookup listener replaces it.
     */
    private TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = null;

    public TimeSelectionPanel() {
        setLayout(new GridLayout(1, 3, 3, 0));
        add(new JLabel("Time selection (sec.):"));
        add(start);
        add(end);
        this.timeSelectionListener = new TimeSelectionListener();
        this.visibleTimeRangeResult = Context.lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        this.startModel = new MySpinnerModel();
        this.endModel = new MySpinnerModel();
        // Both spinner models must exist before the first lookup sync below, because each model's
        // setValue reads the other's value.
        start.setModel(startModel);
        end.setModel(endModel);
        LookupListenerImpl lookupListener = new LookupListenerImpl();
        this.visibleTimeRangeResult.addLookupListener(lookupListener);
        // Binds to the model already present, without waiting for a lookup change.
        lookupListener.resultChanged(null);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Spinner listeners are active only while the panel is shown; the model listener stays
        // registered through the lookup listener.
        registerListeners();
    }

    @Override
    public void removeNotify() {
        unregisterListeners();
        super.removeNotify();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        start.setEnabled(enabled);
        end.setEnabled(enabled);
    }

    private void registerListeners() {
        start.addChangeListener(timeSelectionListener);
        end.addChangeListener(timeSelectionListener);
    }

    private void unregisterListeners() {
        start.removeChangeListener(timeSelectionListener);
        end.removeChangeListener(timeSelectionListener);
    }

    private final class MySpinnerModel extends SpinnerNumberModel {

        public MySpinnerModel() {
            // The arrow buttons move the value by 10 seconds.
            setStepSize(10);
        }

        @Override
        public void setValue(Object value) {
            Object val = null;
            if (value instanceof Number == false) {
                throw new IllegalArgumentException("illegal value");
            }

            final TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel == null) {
                // Without a visible range model, the value is silently left unchanged.
                return;
            }

            long min = timeRangeSelectionModel.getMinimum(TimeUnit.SECONDS);
            long max = timeRangeSelectionModel.getMaximum(TimeUnit.SECONDS);
            long slot = 1;

            // start must stay below end and vice versa
            final long lowestEnd = ((Number) startModel.getValue()).longValue() + slot;
            final long highestStart = ((Number) endModel.getValue()).longValue() - slot;

            final long requested = ((Number) value).longValue();
            // Start is capped at end - 1 and then raised to the minimum; end is raised to start +
            // 1 and then capped at the maximum. With start 100 and end 200, a start of 250 becomes
            // 199 and an end of 50 becomes 101.
            if (equals(startModel)) {
                val = Math.min(highestStart, requested);
                val = Math.max(min, (Long) val);
            } else {
                val = Math.max(lowestEnd, requested);
                val = Math.min(max, (Long) val);
            }

            super.setValue(val);
        }
    }

    private final class TimeSelectionListener implements ChangeListener, FocusListener {

        /**
         * Cleared while one direction is being applied, so the change events it causes are
         * dropped.
         */
        private boolean allowNotify = true;

        @Override
        public void stateChanged(ChangeEvent e) {
            if (allowNotify == false) {
                return;
            }

            // An event from the model means the model changed; any other source is one of the
            // spinners.
            if (timeRangeSelectionModel.equals(e.getSource())) {
                allowNotify = false;
                try {
                    final com.lanmeno.log.gui.model.TimeRange ts = timeRangeSelectionModel.getSelection();
                    // Start is set first, so it is clamped against the end value still shown; it is
                    // set again once the end is the new one.
                    start.setValue((int) ts.getStart().getInUnits(TimeUnit.SECONDS));
                    end.setValue((int) ts.getEnd().getInUnits(TimeUnit.SECONDS));
                    start.setValue((int) ts.getStart().getInUnits(TimeUnit.SECONDS));
                } finally {
                    allowNotify = true;
                }
            } else {
                try {
                    allowNotify = false;

                    final com.lanmeno.log.gui.model.TimeRange ts = new com.lanmeno.log.gui.model.TimeRange(
                            ((Number) start.getValue()).longValue(),
                            ((Number) end.getValue()).longValue(),
                            TimeUnit.SECONDS);

                    // Spinner values are sent back as a TimeRange in seconds.
                    timeRangeSelectionModel.setSelection(ts);
                } finally {
                    allowNotify = true;
                }
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
            SwingUtilities.invokeLater(() -> {
                final JTextField txt = ((JTextField) e.getComponent());
                txt.selectAll();
            });
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    private class LookupListenerImpl implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            // Moves the listener from the old model to the new one. The new model's selection is
            // then shown at once; if no model is present, the spinners keep their last values.
            if (timeRangeSelectionModel != null) {
                timeRangeSelectionModel.removeChangeListener(timeSelectionListener);
            }
            timeRangeSelectionModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel != null) {
                timeRangeSelectionModel.addChangeListener(timeSelectionListener);
                timeSelectionListener.stateChanged(new ChangeEvent(timeRangeSelectionModel));
            }
        }
    }
}
