/*
 * Hands the parsed command-line arguments to the graphical analyzer: start copies the options,
 * URIs, font size, sequence choice and experimental flag into a UIParams, then launches the UI
 * with those params and a launch-command provider.
 */
package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.actions.spi.LaunchCommandProvider;
import com.lanmeno.log.gui.arguments.UIParams;
import com.lanmeno.log.gui.ui.LogAnalyzerUI;
import com.lanmeno.log.utils.CommonUtils;

import java.util.Collections;

import org.openide.util.lookup.Lookups;

public final class LogAnalyzerGuiImpl {

    private final Arguments args;

    public LogAnalyzerGuiImpl(Arguments args) {
        this.args = args;
    }

    public void start() {
        UIParams params = UIParams.builder()
                .withCommandLineOptions(args.getCommandLineOptions())
                .withURIs(args.uris)
                .withFontSize(args.fontSize)
                .withProcessMatchedSequences(args.processMatchedSequences)
                .withExperimentalFeatures(args.enableExperimentalFeatures)
                .build();

        // The command is rebuilt on each call from the same options, with no extra JVM arguments.
        LaunchCommandProvider commandProvider = () -> CommonUtils.getLaunchCommand(Collections.emptyList(), args.getCommandLineOptions());
        LogAnalyzerUI.startUI(Lookups.fixed(params, commandProvider));
    }

}
