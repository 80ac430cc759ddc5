package com.lanmeno.log.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps change listeners and tells them of changes of the source object.
 */
public final class ChangeSupport {

    private final Object source;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public ChangeSupport(Object source) {
        this.source = source;
    }

    public void addChangeListener(ChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the listeners on this thread, in the order they were added.
     */
    public void fireChange() {
        if (listeners.isEmpty()) {
            return;
        }
        final ChangeEvent event = new ChangeEvent(source);
        listeners.forEach(l -> l.stateChanged(event));
    }
}
