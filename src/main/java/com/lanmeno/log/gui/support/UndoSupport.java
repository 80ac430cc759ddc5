/*
 * Keeps one undo history for the marks of the MarksModel in the Context. The manager listens for
 * that model's undoable edits, and each added edit, undo or redo refreshes the enabled state and
 * names of the two shared actions. The static block sets the shortcuts and hooks the lookup
 * result, so attach runs when the class loads and again whenever the Context's MarksModel changes;
 * a different model discards the earlier history.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.openide.util.Lookup;

/**
 * Undo and redo of the edits of the marks of the logs opened. The history starts anew with each
 * MarksModel that comes into the Context.
 */
public final class UndoSupport {

    /**
     * addEdit is overridden so the actions update as soon as the model reports an edit, not only
     * after an undo or redo.
     */
    private static final UndoManager manager = new UndoManager() {
        @Override
        public synchronized boolean addEdit(UndoableEdit anEdit) {
            boolean added = super.addEdit(anEdit);
            updateActions();
            return added;
        }
    };

    public static final Action UNDO = new AbstractAction("Undo") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // UndoManager throws CannotUndoException when nothing can be undone, so the action
            // checks first and only refreshes the actions otherwise.
            if (manager.canUndo()) {
                manager.undo();
            }
            updateActions();
        }
    };

    public static final Action REDO = new AbstractAction("Redo") {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (manager.canRedo()) {
                manager.redo();
            }
            updateActions();
        }
    };

    private static final Lookup.Result<MarksModel> marksModelResult = Context.lookupResult(MarksModel.class);
    private static MarksModel marksModel;

    static {
        UNDO.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtils.MENU_SHORTCUT_KEY_MASK));
        REDO.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, UIUtils.MENU_SHORTCUT_KEY_MASK | InputEvent.SHIFT_DOWN_MASK));
        marksModelResult.addLookupListener(e -> attach());
        attach();
    }

    private UndoSupport() {
    }

    public static JMenuItem getMenuPresenter(Action action) {
        return new JMenuItem(action);
    }

    private static synchronized void attach() {
        MarksModel model = Context.lookup(MarksModel.class);
        // Models are compared by identity: a lookup event that still yields the same model keeps
        // its history, while a new model or none clears it.
        if (model != marksModel) {
            marksModel = model;
            manager.discardAllEdits();
            if (model != null) {
                model.addUndoableEditListener(manager);
            }
        }
        updateActions();
    }

    /**
     * The actions are enabled, and named after the edit, only while there is one to undo or redo.
     */
    private static void updateActions() {
        // The names come from the manager, so a menu item reads as the edit to be undone or
        // redone.
        UNDO.setEnabled(manager.canUndo());
        UNDO.putValue(Action.NAME, manager.getUndoPresentationName());
        REDO.setEnabled(manager.canRedo());
        REDO.putValue(Action.NAME, manager.getRedoPresentationName());
    }
}
