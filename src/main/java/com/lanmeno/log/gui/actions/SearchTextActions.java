package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

// input context: TextSearchContext
/**
 * Find, Find Next, Find Previous and Cancel in the text search of the view shown.
 */
public final class SearchTextActions {

    public static final Action FIND = create("Find...", KeyEvent.VK_F, 0, TextSearchContext::find);
    public static final Action FIND_NEXT = create("Find Next", KeyEvent.VK_G, 0, TextSearchContext::findNext);
    public static final Action FIND_PREV = create("Find Previous", KeyEvent.VK_G, InputEvent.SHIFT_DOWN_MASK, TextSearchContext::findPrevious);
    /**
     * Stops a search that runs; the search bar calls it on Escape.
     */
    public static final Action CANCEL = create("Cancel Search", 0, 0, TextSearchContext::cancel);

    private SearchTextActions() {
    }

    public static JMenuItem getMenuPresenter(Action action) {
        return new JMenuItem(action);
    }

    /**
     * @param key the key pressed with the menu shortcut key, or 0 for none
     */
    private static Action create(String name, int key, int modifiers, Consumer<TextSearchContext> operation) {
        Action action = new GlobalContextAction<TextSearchContext>(TextSearchContext.class) {
            @Override
            protected void actionPerformed(TextSearchContext context) {
                operation.accept(context);
            }
        };
        action.putValue(Action.NAME, name);
        if (key != 0) {
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, UIUtils.MENU_SHORTCUT_KEY_MASK | modifiers));
        }
        return action;
    }
}
