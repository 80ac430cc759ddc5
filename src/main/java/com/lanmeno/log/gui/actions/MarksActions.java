package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.marks.Mark;
import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;

// input context: MarksModel, UIElement
/**
 * Adds a user mark, with a label the user gives, at the item selected, or removes the user mark
 * selected. The marks of the user are kept per log by the MarksModel, and the edits can be undone.
 */
public final class MarksActions {

    private static final String USER_CATEGORY = "user";
    private static final KeyStroke KEY = KeyStroke.getKeyStroke(KeyEvent.VK_M, UIUtils.MENU_SHORTCUT_KEY_MASK);

    private static final Action MARK = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Mark mark = getSelectedUserMark();
            if (mark != null) {
                marksModel.removeMark(mark);
                UIElementSelectionModel.getInstance().clearSelection();
            } else {
                createMarkFromSelection();
            }
        }
    };

    private static final Lookup.Result<MarksModel> marksModelResult = Context.lookupResult(MarksModel.class);
    private static final ChangeListener updater = e -> update();
    private static MarksModel marksModel;
    /**
     * False while a label is edited in place in a graph, where the keys are the editor's.
     */
    private static boolean enabled = true;

    static {
        MARK.putValue(Action.ACCELERATOR_KEY, KEY);
        marksModelResult.addLookupListener(e -> attach());
        UIElementSelectionModel.getInstance().addChangeListener(updater);
        attach();
    }

    private MarksActions() {
    }

    public static JMenuItem getMenuPresenter() {
        return new JMenuItem(MARK);
    }

    public static JComponent getToolbarPresenter() {
        return new ToolbarButton(MARK, (String) MARK.getValue(Action.SHORT_DESCRIPTION), "mark");
    }

    public static void registerActions(ActionMap actionMap, InputMap inputMap) {
        inputMap.put(KEY, "mark");
        actionMap.put("mark", MARK);
    }

    /**
     * Asks for the label and adds a user mark at the time and line of the item selected, which
     * must not be a mark itself; the new mark becomes the selection.
     */
    public static void createMarkFromSelection() {
        UIElement element = UIElementSelectionModel.getInstance().getSelectedElement();
        if (marksModel == null || element == null || element instanceof Mark || element.getTimestamp() == null) {
            return;
        }
        String label = JOptionPane.showInputDialog(MainFrame.get(), "Label:", "Add Mark", JOptionPane.QUESTION_MESSAGE);
        if (label == null) {
            return;
        }
        Mark mark = Mark.create(element.getTimestamp(), element.getLogLineNumber(), USER_CATEGORY, label, true, element.getLogModel());
        marksModel.addMark(mark);
        UIElementSelectionModel.getInstance().setSelectedElement(mark);
    }

    public static void enable(boolean enable) {
        enabled = enable;
        update();
    }

    private static void attach() {
        if (marksModel != null) {
            marksModel.removeChangeListener(updater);
        }
        marksModel = Context.lookup(MarksModel.class);
        if (marksModel != null) {
            marksModel.addChangeListener(updater);
        }
        update();
    }

    /**
     * The user mark selected, when it is one the model holds (not one an undo took away).
     */
    private static Mark getSelectedUserMark() {
        UIElement element = UIElementSelectionModel.getInstance().getSelectedElement();
        if (marksModel == null || !(element instanceof Mark) || !((Mark) element).isUserMark()) {
            return null;
        }
        return marksModel.getMarks().stream().anyMatch(m -> m == element) ? (Mark) element : null;
    }

    /**
     * The one action reads "Add Mark" or "Remove Mark" after the selection.
     */
    private static void update() {
        UIElement element = UIElementSelectionModel.getInstance().getSelectedElement();
        boolean remove = getSelectedUserMark() != null;
        boolean add = element != null && !(element instanceof Mark) && element.getTimestamp() != null;
        String name = remove ? "Remove Mark" : "Add Mark";
        MARK.putValue(Action.NAME, name);
        MARK.putValue(Action.SHORT_DESCRIPTION, name + " (" + KeyEvent.getModifiersExText(KEY.getModifiers()) + "+" + KeyEvent.getKeyText(KEY.getKeyCode()) + ")");
        MARK.setEnabled(enabled && marksModel != null && (add || remove));
    }
}
