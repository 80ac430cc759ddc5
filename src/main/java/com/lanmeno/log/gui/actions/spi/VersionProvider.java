package com.lanmeno.log.gui.actions.spi;

/**
 * Registered as a service; gives the version shown under the charts and in About.
 */
public interface VersionProvider {

    String getVersion();

    /**
     * The version as a sentence; by default the version alone.
     */
    default String getVersionString() {
        return getVersion();
    }
}
