package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.actions.spi.VersionProvider;

/**
 * Supplies the version string to the UI, the same text --version prints.
 */
public final class Version implements VersionProvider {

    public static final String VERSION = "GCLogAnalyzer2 (v2.1) development version from 06/26/24 (9f5999a68da2)";
    public static final String JARFILE_NAME = "GCLogAnalyzer2.jar";

    @Override
    public String getVersion() {
        return VERSION;
    }

}
