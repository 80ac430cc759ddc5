package com.lanmeno.log.parser.api;

/**
 * A log line that could not be parsed. Unchecked, so that parsing code called from lambdas can
 * throw it.
 */
public class ParserException extends RuntimeException {

    private final int lineNumber;
    private final String line;

    public ParserException(String message) {
        super(message);
        this.lineNumber = -1;
        this.line = null;
    }

    public ParserException(int lineNumber, CharSequence line, Throwable cause) {
        super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
        this.lineNumber = lineNumber;
        this.line = line == null ? null : line.toString();
    }

    /**
     * @return the number of the line, or -1 if not known
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public String getLine() {
        return line;
    }
}
