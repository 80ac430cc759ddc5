/*
 * Runs the analyzer without a UI: each URI is made local (downloaded if needed), parsed by a
 * format-specific parser, turned into plot data, and collected; all files are then written either
 * as one JSON raw-data file or as an HTML dump. Long steps go through computeWithProgress, which
 * prints percentages from one scheduler thread shared by every step. start shuts that scheduler
 * down and then exits the JVM. confirm answers parser questions from the matched-sequences option
 * or an interactive console.
 */
package com.lanmeno.loganalyzer;

import com.lanmeno.log.gui.graphs.api.PlotData;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.api.LogParser;
import com.lanmeno.log.parser.spi.UserInteractionHandler;
import com.lanmeno.log.utils.CommonUtils;
import com.lanmeno.log.utils.ProgressModel;
import com.lanmeno.log.utils.ThrowingConsumer;
import com.lanmeno.log.utils.ThrowingFunction;
import com.lanmeno.loganalyzer.cli.dump.html.HTMLDumper;
import com.lanmeno.loganalyzer.cli.dump.json.JSONDumper;

import java.io.Console;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogAnalyzerHeadlessImpl {

    private final Arguments args;

    private final PrintStream out = System.out;

    private final PrintStream err = System.err;

    /**
     * Shared by all progress tasks; it must be shut down in start, or its non-daemon thread would
     * keep the JVM alive after an early return.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public LogAnalyzerHeadlessImpl(Arguments args) {
        this.args = args;
    }

    public void start() throws Exception {
        // Set before any parsing or plotting so AWT-based code can run without a display.
        System.setProperty("java.awt.headless", "true");
        try {
            List<LogFile> logFiles = new ArrayList<>();
            for (URI uri : args.uris) {
                Path path = downloadIfNeeded(uri);
                // confirm is passed as the handler for any question the parser asks.
                final LogParser parser = LogParser.getParserFor(path, this::confirm);
                if (parser == null) {
                    err.println("ERROR: Unable to recognize file format of " + uri);
                    return;
                }
                // Every parse exception is printed as a warning with its line number and text, and
                // the handler returns true for each.
                parser.addParserExceptionHandler((ex) -> {
                    int lineNumber = ex.getLineNumber();
                    String line = ex.getLine();
                    err.println("WARNING: Exception at line " + lineNumber + ": " + line);
                    err.println(ex.getMessage());
                    return true;
                });
                LogFile logFile = computeWithProgress("Parsing " + uri, parser::parse);
                // A null result is reported the same way as an unrecognised format, and nothing is
                // written.
                if (logFile == null) {
                    err.println("ERROR: Unable to recognize file format of " + uri);
                    return;
                }
                LogModel logModel = logFile.lookup(LogModel.class);
                PlotData plotData = computeWithProgress("Processing " + uri, (progress) -> PlotData.create(logModel, progress));
                logFile.getInstanceContext().add(plotData);
                logFiles.add(logFile);
            }
            LogFilesModel logFilesModel = new LogFilesModel(logFiles);
            // A raw-data file takes precedence; the HTML dump runs only when it is absent.
            if (args.dumpRawDataFile != null) {
                // try-with-resources closes the stream even if the dump throws.
                try (OutputStream output = Files.newOutputStream(Paths.get(args.dumpRawDataFile))) {
                    runWithProgress("Writing to " + args.dumpRawDataFile, (progress) -> {
                        JSONDumper.dump(logFilesModel, output, Integer.MAX_VALUE, progress);
                    });
                }
            } else {
                runWithProgress("Writing to " + args.htmlDumpDir, (progress) -> {
                    HTMLDumper.dump(logFilesModel, args, progress);
                });
            }
        } finally {
            executor.shutdownNow();
        }
        System.exit(0);
    }

    private UserInteractionHandler.Response confirm(String title, String question) {
        // Shortcut for one question only: "yes" or "no" in any case answers it; any other value
        // falls through to asking.
        if(title.startsWith("Multiple gc log files found") && args.processMatchedSequences != null) {
            switch(args.processMatchedSequences.toLowerCase()) {
                case "yes":
                    return UserInteractionHandler.Response.YES;
                case "no":
                    return UserInteractionHandler.Response.NO;
                default:
            }
        }
        // ask
        Console console = System.console();
        // No console means no interactive terminal, so the default below is used.
        if (console != null) {
            try (PrintWriter cw = console.writer()) {
                cw.append("[?] ").append(title).append("\n\n").append(question);
                while (true) {
                    cw.print("[Y/n] ");
                    cw.flush();
                    String answer = console.readLine();
                    // End of input cancels instead of looping forever.
                    if (answer == null) {
                        cw.write('\n');
                        return UserInteractionHandler.Response.CANCEL;
                    }
                    // Upper-casing accepts "y" and "n"; an empty answer means yes, and anything
                    // else, such as "yes" becoming "YES", repeats the prompt.
                    answer = answer.toUpperCase();
                    if (answer.isEmpty() || "Y".equals(answer)) {
                        return UserInteractionHandler.Response.YES;
                    } else if ("N".equals(answer)) {
                        return UserInteractionHandler.Response.NO;
                    }
                }
            }
        }
        // use default which is NO
        return UserInteractionHandler.Response.NO;
    }

    private Path downloadIfNeeded(URI uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme or the file scheme is read in place; any other scheme is downloaded
        // to a temp file first.
        if (scheme == null || "file".equals(scheme)) {
            return new File(uri.getPath()).toPath();
        }
        return computeWithProgress("Downloading " + uri, (progress) -> CommonUtils.downloadFile(uri, CommonUtils.createTempFileForURI(uri), progress));
    }

    private void runWithProgress(String descr, ThrowingConsumer<ProgressModel, Exception> exec) {
        // Adapts the consumer to a function that returns null, so both share one progress path.
        computeWithProgress(descr, (progress) -> { exec.throwingAccept(progress); return null; });
    }

    private <T> T computeWithProgress(String descr, ThrowingFunction<ProgressModel, T, Exception> exec) {
        out.print(descr + ": ");
        ProgressModel progress = new ProgressModel();
        AtomicInteger prev = new AtomicInteger(-1);
        // Polls every 100 ms from the start and prints a percentage only when it changes and is
        // below 100, so 0.374 prints "37% ... " once.
        ScheduledFuture<?> progressTask = executor.scheduleAtFixedRate(()  -> {
            // The cast truncates, so 0.999 gives 99, never 100.
            int percent = (int) (100 * progress.getProgress());
            if (percent != prev.get() && percent < 100) {
                out.printf("%d%% ... ", percent);
                prev.set(percent);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        try {
            T result = exec.apply(progress);
            // "100%" is printed by the calling thread only on success; if exec throws, no final
            // percentage appears.
            out.println("100%");
            return result;
        } finally {
            // Cancelling in finally stops the polling after both success and failure, so later
            // steps start clean.
            progressTask.cancel(true);
        }
    }
}
