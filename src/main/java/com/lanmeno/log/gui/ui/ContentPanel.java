package com.lanmeno.log.gui.ui;

import javax.swing.JPanel;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

/**
 * A view shown in the content area of the window. Its lookup, made of the lookup given and what
 * the view adds to ic, becomes part of the Context while it is shown.
 */
public abstract class ContentPanel extends JPanel implements Lookup.Provider {

    protected final InstanceContent ic = new InstanceContent();
    private final Lookup lookup;

    protected ContentPanel(Lookup lookup) {
        this.lookup = new ProxyLookup(lookup, new AbstractLookup(ic));
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
}
