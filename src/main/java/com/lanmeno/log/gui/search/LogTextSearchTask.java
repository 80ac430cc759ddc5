package com.lanmeno.log.gui.search;

import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.ui.TextSearchPanel;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Looks in the background for the next line, in one direction from a line and wrapping around
 * the log, that passes every filter of the search panel. The start line is tested last.
 */
public final class LogTextSearchTask {

    public enum SearchDirection {
        FORWARD,
        BACKWARD
    }

    private static final int PROGRESS_STEP = 1000;

    private final SwingWorker<Integer, Void> worker;

    private LogTextSearchTask(LogContentProvider provider, int startLine, SearchDirection direction,
            TextSearchPanel panel, IntConsumer onFound) {
        // The search is read now, on the event thread, and does not follow later edits.
        List<Function<String, Boolean>> filters = panel.getSearchFilters();
        boolean caseSensitive = panel.isCaseSensitive();
        int count = provider.getLinesCount();
        int step = direction == SearchDirection.FORWARD ? 1 : -1;
        worker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                // No start line (0) is before line 1 going forward and after the last line going
                // backward.
                int line = startLine == 0 && step < 0 ? count + 1 : startLine;
                for (int i = 1; i <= count && !isCancelled(); i++) {
                    line = Math.floorMod(line + step - 1, count) + 1;
                    if (matches(provider.getLine(line), filters, caseSensitive)) {
                        return line;
                    }
                    if (i % PROGRESS_STEP == 0) {
                        panel.setProgress(i);
                    }
                }
                return 0;
            }

            @Override
            protected void done() {
                panel.stopProgress();
                if (isCancelled()) {
                    return;
                }
                try {
                    int found = get();
                    if (found > 0) {
                        onFound.accept(found);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(LogTextSearchTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
    }

    /**
     * Starts a search; called on the event thread. The line found is given to onFound on the
     * event thread; nothing is given when no line matches.
     *
     * @param startLine the line to search from, counted from 1; 0 searches the whole log from
     * its start (forward) or end (backward)
     */
    public static LogTextSearchTask submit(LogContentProvider provider, int startLine, SearchDirection direction,
            TextSearchPanel panel, IntConsumer onFound) {
        LogTextSearchTask task = new LogTextSearchTask(provider, startLine, direction, panel, onFound);
        panel.startProgress(provider.getLinesCount());
        task.worker.execute();
        return task;
    }

    public void cancel() {
        worker.cancel(true);
    }

    /**
     * Whether the line passes every filter; without case sensitivity the filters get the line
     * upper-cased.
     */
    static boolean matches(CharSequence line, List<Function<String, Boolean>> filters, boolean caseSensitive) {
        if (line == null) {
            return false;
        }
        String text = caseSensitive ? line.toString() : line.toString().toUpperCase();
        for (Function<String, Boolean> filter : filters) {
            if (!filter.apply(text)) {
                return false;
            }
        }
        return true;
    }
}
