/*
 * Lets a provider supply menu entries. Each entry pairs a menu item with a path string and an
 * integer position. SimpleMenuEntry is a fixed holder that returns exactly the three values it was
 * built with.
 */
package com.lanmeno.log.gui.actions.spi;

import java.util.Collection;

import javax.swing.JMenuItem;

public interface MenuEntriesProvider {

    /**
     * The interface sets no rule on order, duplicates or an empty result.
     */
    Collection<MenuEntry> getEntries();

    public interface MenuEntry {
        String getPath();
        int getPosition();
        JMenuItem getMenuItem();
    }

    final class SimpleMenuEntry implements MenuEntry {

        private final String path;
        private final int position;
        private final JMenuItem menuItem;

        public SimpleMenuEntry(String path, int position, JMenuItem menuItem) {
            this.path = path;
            this.position = position;
            this.menuItem = menuItem;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public JMenuItem getMenuItem() {
            return menuItem;
        }

        @Override
        public int getPosition() {
            return position;
        }
    }

}
