package com.lanmeno.log.parser.spi;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Questions a parser may ask the user while a log is opened. Only confirm must be implemented; the
 * other questions get the answers a program without a user would give.
 */
@FunctionalInterface
public interface UserInteractionHandler {

    enum Response {
        YES,
        NO,
        CANCEL
    }

    Response confirm(String title, String question);

    /**
     * @return the chosen factory, or null if none is chosen
     */
    default ParserFactory<?> selectParserFactory(String title, String message, List<? extends ParserFactory<?>> options) {
        return null;
    }

    default void notifyWarning(String title, String message) {
        Logger.getLogger(UserInteractionHandler.class.getName()).log(Level.WARNING, "{0}: {1}", new Object[]{title, message});
    }

    /**
     * Runs the task on this thread.
     *
     * @return false if the task failed
     */
    default boolean runTaskAroundProgressDialog(Runnable task, String message) {
        try {
            task.run();
            return true;
        } catch (RuntimeException ex) {
            Logger.getLogger(UserInteractionHandler.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * @return true to open all files of the rotated series, false to open the given one only
     * @throws LogOpenCancelledException when the user cancels
     */
    default boolean confirmOpenRotatedSeries(Path path, int numberOfFiles) {
        final Response response = confirm("Multiple gc log files found for the same VM run",
                "The file " + path.getFileName() + " is one of " + numberOfFiles + " files written by the same VM run.\n"
                + "Open all of them as one log?");
        switch (response) {
            case YES:
                return true;
            case NO:
                return false;
            default:
                throw new LogOpenCancelledException(path);
        }
    }
}
