package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.Context;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.Lookup;

/**
 * An action on the object of a type that the Context holds: enabled while it holds one, and
 * performed on it.
 *
 * @param <T> the type of the object acted on
 */
public abstract class GlobalContextAction<T> extends AbstractAction {

    private final Class<T> type;
    /**
     * Kept in a field so the result and its listener live as long as the action.
     */
    private final Lookup.Result<T> result;

    protected GlobalContextAction(Class<T> type) {
        this.type = type;
        this.result = Context.lookupResult(type);
        result.addLookupListener(e -> setEnabled(Context.lookup(type) != null));
        setEnabled(Context.lookup(type) != null);
    }

    /**
     * Does nothing when the Context holds no object of the type.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        T instance = Context.lookup(type);
        if (instance != null) {
            actionPerformed(instance);
        }
    }

    protected abstract void actionPerformed(T instance);
}
