package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.util.Collections;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * The one element selected in the window, shared by the charts, tables and log views. Its lookup
 * holds the selected element, so the Context offers it too.
 */
public final class UIElementSelectionModel extends AbstractModel {

    private static final UIElementSelectionModel instance = new UIElementSelectionModel();

    private final InstanceContent ic = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(ic);
    private UIElement selectedElement;

    private UIElementSelectionModel() {
    }

    public static UIElementSelectionModel getInstance() {
        return instance;
    }

    public UIElement getSelectedElement() {
        return selectedElement;
    }

    /**
     * Fires only when another element (by identity) is selected; null clears the selection.
     */
    public void setSelectedElement(UIElement element) {
        if (element != selectedElement) {
            update(element);
        }
    }

    public void clearSelection() {
        setSelectedElement(null);
    }

    /**
     * Selects the element and fires even when it is already selected, for an element whose state
     * (such as a mark's label) changed.
     */
    public void update(UIElement element) {
        selectedElement = element;
        ic.set(element == null ? Collections.emptyList() : Collections.singleton(element), null);
        fireChange();
    }

    public Lookup getLookup() {
        return lookup;
    }
}
