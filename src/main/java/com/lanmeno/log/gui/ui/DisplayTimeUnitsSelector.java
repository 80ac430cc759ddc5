/*
 * Builds one radio item per relative unit and one per time zone, each kept as a Choice that pairs
 * the item with a text supplier and a predicate over the model. Clicking an item looks up the
 * Context's DisplayTimeModel at that moment and applies its action. update rereads the current
 * model and redraws each item's text, enabled state and selection. The last item asks for a zone
 * ID by dialog, stores it in the model and switches to absolute times in the user zone.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu of how times are shown: relative to the log start in one of the units, or as absolute
 * times in one of the time zones, the user's zone included. It works on the DisplayTimeModel of
 * the Context; without one its items are disabled. The items show the model's state when the
 * menu is made and whenever it opens.
 */
@SuppressWarnings("serial")
public final class DisplayTimeUnitsSelector extends JMenu {

    /**
     * Makes the items exclusive; update clears it so that no item stays selected when the model
     * matches none.
     */
    private final ButtonGroup group = new ButtonGroup();
    /**
     * Every item added through addChoice, in menu order; update walks them.
     */
    private final List<Choice> choices = new ArrayList<>();
    private final JMenuItem userZoneItem = new JMenuItem("Select User Time Zone...");

    public DisplayTimeUnitsSelector() {
        super("Time Units");
        for (DisplayTimeModel.Units units : DisplayTimeModel.Units.values()) {
            // ABSOLUTE is left out here because the absolute choices come per time zone below.
            if (units != DisplayTimeModel.Units.ABSOLUTE) {
                addChoice(() -> "Relative Time: " + units.getDescription(),
                        dtm -> dtm.getUnits() == units,
                        dtm -> dtm.setUnits(units));
            }
        }
        addSeparator();
        for (DisplayTimeModel.TZone tzone : DisplayTimeModel.TZone.values()) {
            // The text is a supplier, so update reads the description again each time the menu
            // opens.
            addChoice(tzone::getDescription,
                    dtm -> dtm.getUnits() == DisplayTimeModel.Units.ABSOLUTE && dtm.getTZone() == tzone,
                    dtm -> setAbsolute(dtm, tzone));
        }
        addSeparator();
        userZoneItem.addActionListener(e -> selectUserZone());
        add(userZoneItem);

        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Refreshes on opening, as the model may have changed or been replaced since the
                // menu was last shown.
                update();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        // Sets the initial state, as no menu event has come yet.
        update();
    }

    private void addChoice(Supplier<String> text, Predicate<DisplayTimeModel> selected, Consumer<DisplayTimeModel> select) {
        Choice choice = new Choice(text, selected);
        choice.item.addActionListener(e -> {
            // The model is looked up at click time, since the Context can change after the menu is
            // built; with none the click does nothing.
            DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
            if (dtm != null) {
                select.accept(dtm);
            }
        });
        group.add(choice.item);
        add(choice.item);
        choices.add(choice);
    }

    private void update() {
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        // A member of a ButtonGroup is not deselected by setSelected(false), so the group is
        // cleared first.
        group.clearSelection();
        for (Choice choice : choices) {
            choice.item.setText(choice.text.get());
            choice.item.setEnabled(dtm != null);
            choice.item.setSelected(dtm != null && choice.selected.test(dtm));
        }
        userZoneItem.setEnabled(dtm != null);
    }

    private static void setAbsolute(DisplayTimeModel dtm, DisplayTimeModel.TZone tzone) {
        // The zone is set before the units, so the model never holds ABSOLUTE with the previous
        // zone.
        dtm.setTZone(tzone);
        dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
    }

    /**
     * Asks for the user's time zone, then shows absolute times in it.
     */
    private void selectUserZone() {
        DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
        if (dtm == null) {
            return;
        }
        // All known zone IDs, sorted, with the system zone preselected in the dialog.
        Object[] zones = ZoneId.getAvailableZoneIds().stream().sorted().toArray();
        Object zone = JOptionPane.showInputDialog(MainFrame.get(), "Time zone:", "User Time Zone",
                JOptionPane.QUESTION_MESSAGE, null, zones, ZoneId.systemDefault().getId());
        // Null when the dialog is cancelled; the model is left as it was.
        if (zone != null) {
            dtm.setUserZoneId(ZoneId.of((String) zone));
            setAbsolute(dtm, DisplayTimeModel.TZone.USER);
        }
    }

    private static final class Choice {

        private final JRadioButtonMenuItem item = new JRadioButtonMenuItem();
        private final Supplier<String> text;
        private final Predicate<DisplayTimeModel> selected;

        private Choice(Supplier<String> text, Predicate<DisplayTimeModel> selected) {
            this.text = text;
            this.selected = selected;
        }
    }
}
