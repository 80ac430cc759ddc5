package com.lanmeno.log.gui.ui.nodes;

import org.openide.util.Lookup;

/**
 * An entry of a selection tree; its lookup becomes the tree's lookup when it is selected.
 */
public abstract class Node implements Lookup.Provider {

    private final String name;

    protected Node(String name) {
        this.name = name;
    }

    /**
     * The name, shown in the tree.
     */
    @Override
    public String toString() {
        return name;
    }
}
