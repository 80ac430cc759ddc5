package com.lanmeno.log.gui.model;

import javax.swing.event.ChangeListener;

/**
 * A model that tells its listeners when it changes.
 */
public interface Model {

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
