/*
 * Holds the version constant and derives from it both the printed version string and the jar file
 * name, exposing both through the VersionProvider methods.
 */
package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.actions.spi.VersionProvider;

public final class Version implements VersionProvider {
    public static final String VERSION = "26.09.0-ca";
    public static final String VERSION_STRING = "GCLogAnalyzer version: " + VERSION;
    public static final String JARFILE_NAME = "GCLogAnalyzer-" + VERSION + ".jar";
    @Override public String getVersion() {return VERSION;}
    @Override public String getVersionString() {return VERSION_STRING;}
}
