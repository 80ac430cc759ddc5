package com.lanmeno.log.gui.model.spi;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.model.api.LogModel;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Turns the summary of the log in the Context into sections of name/value rows, given to a
 * Callback. The log files section comes first, then the converter's own sections.
 */
public abstract class LogSummaryToUIModelConverter {

    /**
     * The log in the Context when the converter is made.
     */
    protected final LogModel logModel = Context.lookup(LogModel.class);

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public final void convert(Callback callback) {
        convertLogFilesInfo(callback);
        convertImpl(callback);
    }

    protected abstract void convertImpl(Callback callback);

    /**
     * One row per file of the log.
     */
    protected void convertLogFilesInfo(Callback callback) {
        callback.addSection("Log Info");
        String name = "Log File";
        for (Path path : logModel.getPaths()) {
            callback.addValue(name, path.toString());
            name = "";
        }
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the summary should be converted again. Converters call it from
     * any thread (e.g. when data loaded in the background arrives); listeners are called on the
     * event thread. A null event is replaced by one from this converter.
     */
    protected void fireChange(ChangeEvent event) {
        ChangeEvent e = event == null ? new ChangeEvent(this) : event;
        Runnable fire = () -> listeners.forEach(l -> l.stateChanged(e));
        if (SwingUtilities.isEventDispatchThread()) {
            fire.run();
        } else {
            SwingUtilities.invokeLater(fire);
        }
    }

    /**
     * Receives the rows of the summary.
     */
    public abstract static class Callback {

        public abstract void addSection(String sectionName);

        /**
         * @param value shown as "n/a" when null; may be a TextProvider or TooltipProvider
         */
        public abstract void addValue(String name, Object value);

        /**
         * Adds an empty row.
         */
        public abstract void addIndent();

        /**
         * Adds the row only when the value is not null.
         */
        public <T> void addValueIfPresent(String name, T value) {
            if (value != null) {
                addValue(name, value);
            }
        }

        /**
         * Adds the converted value only when the value is not null.
         */
        public <T> void addValueIfPresent(String name, T value, Function<T, ?> converter) {
            if (value != null) {
                addValue(name, converter.apply(value));
            }
        }
    }
}
