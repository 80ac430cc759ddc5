package com.lanmeno.log.gui.model.support;

import com.lanmeno.log.gui.model.Model;
import com.lanmeno.log.utils.ChangeSupport;

import javax.swing.event.ChangeListener;

/**
 * Base of the models: keeps the listeners and tells them of changes, on the calling thread.
 */
public abstract class AbstractModel implements Model {

    private final ChangeSupport cs = new ChangeSupport(this);

    @Override
    public void addChangeListener(ChangeListener listener) {
        cs.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        cs.removeChangeListener(listener);
    }

    protected void fireChange() {
        cs.fireChange();
    }
}
