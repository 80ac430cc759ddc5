package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.config.api.Config;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider stays where the user left it, from run to run: the location is
 * kept in the configuration under the pane's id.
 */
public class PersistentJSplitPane extends JSplitPane {

    /**
     * Starts with the divider where the components' preferred sizes put it, until moved.
     */
    public PersistentJSplitPane(String id) {
        this(id, -1);
    }

    public PersistentJSplitPane(String id, int defaultLocation) {
        String property = "SplitPane." + id;
        setDividerLocation(Config.getIntProperty(property, defaultLocation));
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> Config.setProperty(property, String.valueOf(getDividerLocation())));
    }
}
