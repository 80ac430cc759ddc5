package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.parser.impl.c4.custom.C4_CustomLineParsersSupport;
import com.lanmeno.log.utils.CommonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Main {
    public static void main(String[] arguments) {
        // A fixed US locale keeps formatting independent of the host settings.
        Locale.setDefault(Locale.US);
        Config.init();
        final Arguments args = new Arguments(arguments, Version.JARFILE_NAME, "/usage.txt");
        try {
            // Help is checked after parsing. If parsing or start fails while -h was given, usage
            // is still printed with exit code 0.
            args.parse();
            // Print usage to stdout and exit (success) if just asked for (-h/--help flag).
            if (args.help) {
                args.printUsage();
                System.exit(0);
            }
            start(args);
        } catch (Exception ex) {
            // Print usage to stdout and exit (error) after exception if just asked for (-h/--help flag).
            if(args.help) {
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
        // If both dump raw data file and html dump dir are not provided then
        // will start UI else will run in non-UI mode i.e. command
        // line interface mode.
        boolean uiMode = args.htmlDumpDir == null && args.dumpRawDataFile == null;
        try {
            C4_CustomLineParsersSupport.setDefaultCustomJsonUri(args.customJsonUri);
        } catch(Throwable ex) {
            // An UnsupportedOperationException cause triggers a rerun of the command line in a
            // child process with -Djava.security.manager=allow, exiting with its code. The "allow"
            // check stops the child from relaunching again.
            if(ex.getCause() instanceof UnsupportedOperationException) {
                // Run it with the modified security manager configuration.
                final String javaSecurityManagerProperty = System.getProperty("java.security.manager");
                if(!"allow".equals(javaSecurityManagerProperty)) {
                    try {
                        final List<String> command = CommonUtils.getLaunchCommand(Collections.singletonList("-Djava.security.manager=allow"), args.getCommandLine());
                        if (command != null) {
                            final ProcessBuilder pb = new ProcessBuilder(command);
                            pb.inheritIO();
                            final Process process = pb.start();
                            System.exit(process.waitFor());
                        }
                    } catch (IOException ioe) {
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ioe);
                    }
                }
            }
            // Reached when the relaunch did not happen. The error then ends in main's usage
            // output.
            throw ex;
        }

        // Start UI if uiMode is true else command
        // line interface mode.
        if (uiMode) {
            new LogAnalyzerGuiImpl(args).start();
        } else {
            // Headless mode needs at least one log file, while the UI can start with none.
            if (args.uris.isEmpty()) {
                System.err.println("ERROR: No log file provided.");
                args.printUsage();
                System.exit(1);
            }
            new LogAnalyzerHeadlessImpl(args).start();
        }
    }
}
