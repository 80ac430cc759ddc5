package com.lanmeno.log.gui.model.spi;

import java.util.function.Consumer;

/**
 * The raw lines of an opened log, by line number counted from 1.
 */
public interface LogContentProvider {

    int getLinesCount();

    /**
     * Reads the line at once, waiting for it if needed.
     */
    CharSequence getLine(int lineNumber);

    /**
     * Does not wait: returns null while the line is being loaded, and then gives the loaded line
     * to onLoaded on the event thread.
     */
    CharSequence getLine(int lineNumber, Consumer<CharSequence> onLoaded);

    /**
     * @return the number of the longest line, or 0 when there are no lines
     */
    int getWidestLineNumber();
}
