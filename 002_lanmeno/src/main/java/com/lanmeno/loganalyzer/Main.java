package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.config.api.Config;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Main {

    public static void main(final String[] arguments) {
        // Set before anything else so formatting and case conversion use US rules whatever the
        // host locale.
        Locale.setDefault(Locale.US);
        
        Config.init();

        var args = new Arguments(arguments, Version.JARFILE_NAME, "/usage.txt");
        try {
            args.parse();
            if (args.help) {
                args.printUsage();
                System.exit(0);
            }
            start(args);
        } catch (Exception ex) {
            // Help is checked again because -h may already be set when a later argument fails;
            // then usage is printed with exit code 0 instead of an error.
            if (args.help) {
                args.printUsage();
                System.exit(0);
            } else {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, ex.getMessage());
                ex.printStackTrace(System.err);
                System.out.println();
                args.printUsage();
                System.exit(1);
            }
        }
    }

    private static void start(final Arguments args) throws Exception {
        // The GUI runs unless a headless output was requested; only headless mode needs a log file
        // up front.
        boolean uiMode = args.htmlDumpDir == null && args.dumpRawDataFile == null;
        if (uiMode) {
            new LogAnalyzerGuiImpl(args).start();
        } else {
            if (args.uris.isEmpty()){
                System.err.println("ERROR: No log file provided.");
                args.printUsage();
                System.exit(1);
            }
            new LogAnalyzerHeadlessImpl(args).start();
        }
    }
}
