package com.lanmeno.log.parser.spi;

import com.lanmeno.log.model.api.LogTimeModel;

/**
 * What a parser knows while it reads a log: the line being parsed and the log's time model. The
 * parse loop keeps the current line up to date.
 */
public class ParserState {

    private final LogTimeModel logTimeModel = new LogTimeModel();
    private int currentLineNumber;
    private String currentLine;

    public LogTimeModel getLogTimeModel() {
        return logTimeModel;
    }

    /**
     * @return the number of the line being parsed, counted from 1
     */
    public int getCurrentLineNumber() {
        return currentLineNumber;
    }

    public String getCurrentLine() {
        return currentLine;
    }

    void setCurrentLine(int lineNumber, String line) {
        this.currentLineNumber = lineNumber;
        this.currentLine = line;
    }
}
