package com.lanmeno.log.gui.search;

/**
 * Shows the progress of a search over a number of lines.
 */
public interface SearchProgressListener {

    void startProgress(int max);

    /**
     * May be called from any thread.
     */
    void setProgress(int value);

    void stopProgress();
}
