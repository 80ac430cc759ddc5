package com.lanmeno.log.gui.model;

/**
 * A model kept in the configuration as one string under its persistent id (see Config.init).
 */
public interface PersistentModel {

    String getPersistentID();

    /**
     * @param data the stored string, or null when nothing is stored yet
     */
    void initFromExternalString(String data);

    String toExternalString();
}
