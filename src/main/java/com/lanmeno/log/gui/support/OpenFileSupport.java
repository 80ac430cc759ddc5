/*
 * Opens a list of log files on a background SwingWorker, parsing each one with an auto-detected
 * parser or one the user picks, then hands the resulting LogFile list and an error text to a
 * caller-supplied handler on the Swing event thread. Each file gets its own progress bar, and the
 * latest bar is shared with done() through an AtomicReference so that done() can read a user
 * cancel from its progress model. Files already covered by an earlier model's paths are skipped. A
 * dismissed format prompt is recorded in a shared flag instead of aborting the batch. While
 * parsing, a stream handler records the byte offset of every line so that lines can be mapped back
 * to their source file.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gctoolkitInterface.general.GC_TYPE;
import com.lanmeno.log.gui.model.ParserExceptionsModel;
import com.lanmeno.log.gui.model.support.FilesContentProvider;
import com.lanmeno.log.gui.ui.ProgressBar;
import com.lanmeno.log.gui.utils.UIUtils;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.api.UnsupportedOpenJDKLogParsingException;
import com.lanmeno.log.parser.spi.GCTypeChecker;
import com.lanmeno.log.parser.spi.LogOpenCancelledException;
import com.lanmeno.log.parser.spi.LogParserImpl;
import com.lanmeno.log.parser.spi.LogStreamHandler;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.utils.ProgressModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class OpenFileSupport {

    private OpenFileSupport() {
    }

    /**
     * Receives the opened log files and an error text; the text is null on success and empty when
     * a dialog has already reported the problem, and the list is null whenever get() failed.
     */
    @FunctionalInterface
    public interface LogFilesOpenHandler extends BiConsumer<List<LogFile>, String> {
    }

    /**
     * Returns at once; parsing runs on a worker thread, and the consumer is called from done(),
     * which SwingWorker runs on the event dispatch thread.
     */
    public static void open(List<File> files, LogFilesOpenHandler consumer) {
        AtomicReference<ProgressBar> progressBarRef = new AtomicReference<>();
        // Set when the user dismisses the log-type prompt for any file, so that done() can stay
        // silent when nothing was opened only because of such cancels.
        AtomicBoolean anyCancelled = new AtomicBoolean();
        SwingWorker<List<LogFile>, Void> worker = new SwingWorker<List<LogFile>, Void>() {

            @Override
            protected List<LogFile> doInBackground() throws Exception {
                List<LogFile> logFiles = new ArrayList<>();
                // Holds the absolute paths of every file already taken in by a model, so a file
                // listed twice or pulled in as part of an earlier multi-file model is not parsed
                // again.
                Set<Path> openedPaths = new HashSet<>();
                for (File file : files) {
                    if (openedPaths.contains(file.toPath().toAbsolutePath())) {
                        continue;
                    }
                    ProgressBar progressBar = ProgressBar.create("Extracting data from");
                    // Only the most recent bar is kept; done() reads it to check for a user cancel
                    // and to close it.
                    progressBarRef.set(progressBar);
                    // invokeAndWait blocks this worker thread until the note has been set on the
                    // event thread, since Swing components must be touched there.
                    SwingUtilities.invokeAndWait(
                            () -> progressBar.setNote(file.getName())
                    );
                    try {
                        LogFile logFile = parseFile(file, progressBar.getProgressModel());
                        LogModel model = logFile.lookup(LogModel.class);
                        // A LogFile without a LogModel is dropped without any message.
                        if (model != null) {
                            logFiles.add(logFile);
                            // Records every path the model covers, not just the file asked for, so
                            // later entries in the list that the model already includes are
                            // skipped.
                            model.getPaths().forEach((p) -> openedPaths.add(p.toAbsolutePath()));
                        }
                    } catch (LogOpenCancelledException ex) {
                        // A cancelled format prompt skips only this file, and the loop goes on
                        // with the rest.
                        anyCancelled.set(true);
                    } finally {
                        // Closed in finally so the bar goes away even when parsing throws, which
                        // then ends the whole batch through get() in done().
                        progressBar.close();
                    }
                }
                return logFiles;
            }

            @Override
            protected void done() {
                String error = null;
                List<LogFile> logFiles = null;
                ProgressBar progressBar = progressBarRef.get();
                try {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException, so one failing file also loses the files already parsed.
                    logFiles = get();
                } catch (CancellationException | InterruptedException | ExecutionException ex) {
                    // The unsupported-format case shows its own dialog, so the error is set to an
                    // empty string rather than null; this still signals failure without a second
                    // message.
                    if (ex.getCause() instanceof UnsupportedOpenJDKLogParsingException) {
                        showUnsupportedOpenjdkLogView();
                        error = "";
                    } else if (ex.getMessage().equals(CancellationException.class.getCanonicalName())
                            || progressBar.getProgressModel().isCanceled()) {
                        // A user cancel is recognised either by the exception message naming
                        // CancellationException or by the progress model of the last bar reporting
                        // a cancel.
                        error = "Cancelled By User";
                    } else {
                        error = ex.getMessage();
                        // Walks down to the deepest cause and keeps the last cause that has a
                        // message, formatted as class name plus message; if no cause has a
                        // message, the top-level message stays.
                        Throwable th = ex;
                        while (th.getCause() != null) {
                            th = th.getCause();
                            if (th.getMessage() != null) {
                                error = th.getClass().getName() + ": " + th.getMessage();
                            }
                        }
                    }
                } finally {
                    progressBar.close();
                }
                // The consumer is skipped only when there is no error, at least one prompt was
                // cancelled and no file was opened, for example a single file whose type prompt
                // was dismissed.
                if (error == null && anyCancelled.get() && (logFiles == null || logFiles.isEmpty())) {
                    return;
                }
                consumer.accept(logFiles, error);
            }
        };
        worker.execute();
    }

    /**
     * Shows a modal error dialog with the application logo and a message that carries a clickable
     * link text.
     */
    private static void showUnsupportedOpenjdkLogView() {
        ImageIcon icon = UIUtils.scaledImage("/logo.png", 0, 80);
        String notSABuildText = "Opening OpenJDK GC logs is not supported in the CA build of GCLA. If you're a customer, download the SA build from ";
        String documentationURL = "https://www.vendor.example/products/components/gc-log-analyzer/";
        UIUtils.showMessageWithURL("Attention", notSABuildText, "here", documentationURL, JOptionPane.ERROR_MESSAGE, icon);
    }

    /**
     * When no parser matches the content but the file is still recognised as a known GC log type,
     * the unsupported-format exception is thrown instead of asking the user; otherwise the user
     * chooses the log type.
     */
    private static LogFile parseFile(File file, ProgressModel progress) throws IOException {
        UIInteractionHandler ui = new UIInteractionHandler();
        LogParserBase parser = LogParserBase.getParserFor(file.toPath(), ui);
        if (parser == null) {
            if (GCTypeChecker.identifyGCType(file.toPath()) != GC_TYPE.UNKNOWN) {
                throw new UnsupportedOpenJDKLogParsingException();
            }
            parser = selectParserWithUserInput(file, ui);
            if (parser == null) {
                throw new ParserException("Unable to detect file format for " + file);
            }
        }
        // Offsets are computed over the model's paths in list order, treating them as one
        // concatenated stream.
        List<Path> paths = parser.getModel().getPaths();
        LogStreamHandlerImpl streamHandler = new LogStreamHandlerImpl(paths);
        ParserExceptionsModel exceptions = ParserExceptionsModel.getModel();
        // The exceptions model is a single shared instance, cleared before each parse so that it
        // holds only this file's exceptions.
        exceptions.clear();
        parser.addStreamHandler(streamHandler);
        // Every parser exception is stored in the shared model, and the handler answers true for
        // each one.
        parser.addParserExceptionHandler(ex -> {
            exceptions.addException(ex);
            return true;
        });
        LogFile logFile = parser.parse(progress);
        // The line offsets gathered during parsing are attached to the file's instance context, so
        // file content can later be reached by line.
        logFile.getInstanceContext().add(FilesContentProvider.create(streamHandler.getLogFilesMappingInfo()));
        return logFile;
    }

    /**
     * Returns null when no factories exist or when the chosen factory creates no parser; a
     * dismissed dialog instead throws LogOpenCancelledException, which open() treats as skipping
     * this one file.
     */
    private static LogParserBase selectParserWithUserInput(File file, UIInteractionHandler ui) {
        List<? extends ParserFactory<?>> options = ParserFactory.getAllFactories();
        if (options.isEmpty()) {
            return null;
        }
        ParserFactory<?> selected = ui.selectParserFactory(
                "Select Log Type",
                "Unable to detect log format for '" + file.getName() + "'.\n" + "Please select the log type:",
                options
        );
        if (selected == null) {
            throw new LogOpenCancelledException(file.toPath());
        }
        LogParserImpl<?> impl = selected.createParser(file.toPath(), ui);
        return (impl != null) ? LogParserBase.wrapParserImpl(impl) : null;
    }

    /**
     * Tracks a running byte offset across the concatenated files and records, for each file, where
     * each line starts relative to that file and which line number begins the file.
     */
    private static class LogStreamHandlerImpl implements LogStreamHandler {

        private final LogFilesSupport.LogFilesMappingInfo filesMappingInfo;
        private int currentFileIdx;
        /**
         * Global offsets of the current file's first byte and of the byte just past its end.
         */
        private long currentFileMinOffset, currentFileMaxOffset;
        private long offset;

        public LogStreamHandlerImpl(List<Path> files) throws IOException {
            this.filesMappingInfo = new LogFilesSupport.LogFilesMappingInfo(files);
            currentFileIdx = 0;
            currentFileMinOffset = 0;
            // Precondition: files is not empty, since the first file's size is read here.
            currentFileMaxOffset = Files.size(files.get(currentFileIdx));
        }

        @Override
        public boolean processLine(int lineNumber, String line) throws Exception {
            if (currentFileIdx >= filesMappingInfo.getPaths().size()) {
                return false;
            }
            // Stores the offset of the line within its own file; for example, with files of 100
            // and 50 bytes, a line starting at global offset 120 is stored as offset 20 in file 1.
            filesMappingInfo.addLineOffset(currentFileIdx, offset - currentFileMinOffset);
            // Byte length in the platform default charset; the next step adds one for the newline.
            int lineLength = line.getBytes().length;
            filesMappingInfo.updateMaxLineLength(lineNumber, lineLength);
            offset += lineLength + 1;
            // Reaching the end of the current file moves on to the next one; for example, with a
            // 100-byte first file, a line that brings the offset to 100 makes index 1 current with
            // the range 100 to 150, and passing the last file makes processLine return false.
            if (offset >= currentFileMaxOffset) {
                if (++currentFileIdx >= filesMappingInfo.getPaths().size()) {
                    return false;
                }
                // The boundary is detected after the line that crossed it, so the current
                // lineNumber, counted from 1, is the index, counted from 0, of this file's start.
                filesMappingInfo.setFirstLineNumber(currentFileIdx, lineNumber);
                currentFileMinOffset = currentFileMaxOffset;
                currentFileMaxOffset += Files.size(filesMappingInfo.getPaths().get(currentFileIdx));
            }
            return true;
        }

        LogFilesSupport.LogFilesMappingInfo getLogFilesMappingInfo() {
            return filesMappingInfo;
        }
    }
}
