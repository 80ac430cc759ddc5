package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.SelectionController;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.openide.util.Lookup;

// input context: SelectionController, UIElement
/**
 * Selects the item after or before the one selected, of the same kind: the next point of a series
 * in a graph, the next record of the same type in a log view. The view shown offers the
 * SelectionController that steps between its items.
 */
public final class ItemSelectionActions {

    public static final Action NEXT = new StepAction("Next Item", KeyEvent.VK_DOWN, true);
    public static final Action PREVIOUS = new StepAction("Previous Item", KeyEvent.VK_UP, false);

    @SuppressWarnings("rawtypes")
    private static final Lookup.Result<SelectionController> controllers = Context.lookupResult(SelectionController.class);

    static {
        controllers.addLookupListener(e -> update());
        UIElementSelectionModel.getInstance().addChangeListener(e -> update());
        update();
    }

    private ItemSelectionActions() {
    }

    public static JComponent getToolbarPresenter(Action action) {
        KeyStroke key = getKeystroke(action);
        String tooltip = action.getValue(Action.NAME) + " (" + KeyEvent.getModifiersExText(key.getModifiers()) + "+" + KeyEvent.getKeyText(key.getKeyCode()) + ")";
        return new ToolbarButton(action, tooltip, action == NEXT ? "next" : "previous");
    }

    public static KeyStroke getKeystroke(Action action) {
        return (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    }

    public static void registerActions(ActionMap actionMap, InputMap inputMap) {
        for (Action action : new Action[]{NEXT, PREVIOUS}) {
            Object name = action.getValue(Action.NAME);
            inputMap.put(getKeystroke(action), name);
            actionMap.put(name, action);
        }
    }

    /**
     * Enabled while an item is selected in a view that can step between its items.
     */
    private static void update() {
        boolean enabled = UIElementSelectionModel.getInstance().getSelectedElement() != null
                && !controllers.allInstances().isEmpty();
        NEXT.setEnabled(enabled);
        PREVIOUS.setEnabled(enabled);
    }

    private static final class StepAction extends AbstractAction {

        private final boolean forward;

        private StepAction(String name, int key, boolean forward) {
            super(name);
            this.forward = forward;
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, UIUtils.MODIFIER_KEY_MASK));
        }

        /**
         * The first controller that handles the kind of the selected item chooses the item; at
         * the last (or first) item the selection stays.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            UIElementSelectionModel selectionModel = UIElementSelectionModel.getInstance();
            UIElement selected = selectionModel.getSelectedElement();
            if (selected == null) {
                return;
            }
            for (SelectionController<?> controller : Context.lookupAll(SelectionController.class)) {
                UIElement item = controller.step(selected, forward);
                if (item != null) {
                    selectionModel.setSelectedElement(item);
                    return;
                }
            }
        }
    }
}
