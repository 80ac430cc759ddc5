package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.config.api.Config;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider stays where the user left it, from run to run: the location is
 * kept in the configuration under the pane's id.
 */
public class PersistentJSplitPane extends JSplitPane {

    // the location kept from the last run, until the pane is added to the window; null when none is
    private Integer storedLocation;

    /**
     * Starts with the divider where the components' preferred sizes put it, until moved.
     */
    public PersistentJSplitPane(String id) {
        this(id, -1);
    }

    public PersistentJSplitPane(String id, int defaultLocation) {
        String property = "SplitPane." + id;
        setDividerLocation(Config.getIntProperty(property, defaultLocation));
        storedLocation = Config.getProperty(property) == null ? null : getDividerLocation();
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> Config.setProperty(property, String.valueOf(getDividerLocation())));
    }

    /**
     * The window may move the divider while it is built: once the pane is added to the window, a
     * location kept from the last run wins.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (storedLocation != null) {
            setDividerLocation(storedLocation);
            storedLocation = null;
        }
    }
}
