/*
 * A popup button listing the marks categories of the Context's MarksModel, sorted by name, as
 * items whose state sets each category's visibility, followed by items that show or hide all of
 * them. The button is enabled only while a MarksModel is in the Context; the lookup listener
 * checks again on every change of the result.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.marks.MarksModel;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.util.Lookup;
import org.openide.util.LookupListener;

/**
 * Toolbar button with the categories of marklines: which of them the graphs show.
 */
@SuppressWarnings("serial")
public final class VisibleMarklinesSelector extends PopupButton {

    private final Lookup.Result<MarksModel> lookupResult;

    public VisibleMarklinesSelector() {
        super(UIUtils.loadIcon("/buttons/marklines.png"));
        setToolTipText("Select Markline Categories");

        lookupResult = Context.lookupResult(MarksModel.class);
        LookupListener listener = e -> setEnabled(Context.lookup(MarksModel.class) != null);
        lookupResult.addLookupListener(listener);
        // Run once by hand so the enabled state matches the Context from the start.
        listener.resultChanged(null);
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        MarksModel.MarksCategoryModel categoryModel = Context.lookup(MarksModel.class).getCategoriesModel();
        // Copied into a new list so it can be sorted without touching the collection the model
        // returns.
        List<String> categories = new ArrayList<>(categoryModel.getAllCategories());
        Collections.sort(categories);

        JPopupMenu menu = new JPopupMenu();
        // With no categories, a single disabled item says so and the show-all and hide-all items
        // are left out.
        if (categories.isEmpty()) {
            JMenuItem none = new JMenuItem("No Markline Categories");
            none.setEnabled(false);
            menu.add(none);
            return menu;
        }
        for (String category : categories) {
            menu.add(new PopupMenuItem(category, categoryModel.isVisible(category), Markline.AttributesProvider.getLineColor(category)) {
                @Override
                protected void performItemAction() {
                    // The item's selected state is passed on as the category's new visibility.
                    categoryModel.setVisible(category, isSelected());
                }
            });
        }
        menu.addSeparator();
        menu.add(new JMenuItem("Show All Categories")).addActionListener(e -> categoryModel.setAllVisible(true));
        menu.add(new JMenuItem("Hide All Categories")).addActionListener(e -> categoryModel.setAllVisible(false));
        return menu;
    }
}
