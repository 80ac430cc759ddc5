package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.RelativeTimestamp;

/**
 * Something the user can select: a moment of a log, at a line of it.
 */
public class UIElement {

    private final RelativeTimestamp timestamp;
    private final int logLineNumber;
    private final LogModel logModel;

    public UIElement(RelativeTimestamp timestamp, int logLineNumber, LogModel logModel) {
        this.timestamp = timestamp;
        this.logLineNumber = logLineNumber;
        this.logModel = logModel;
    }

    public RelativeTimestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Counted from 1.
     */
    public int getLogLineNumber() {
        return logLineNumber;
    }

    public LogModel getLogModel() {
        return logModel;
    }

    /**
     * The text of the element's line, read through the log's content provider; null when the log
     * has none.
     */
    public String getLogLineContent() {
        LogContentProvider provider = logModel.lookup(LogContentProvider.class);
        CharSequence line = provider == null ? null : provider.getLine(logLineNumber);
        return line == null ? null : line.toString();
    }
}
