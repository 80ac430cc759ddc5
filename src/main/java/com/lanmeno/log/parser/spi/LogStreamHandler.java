package com.lanmeno.log.parser.spi;

/**
 * Sees each raw line of a log as the parser reads it.
 */
public interface LogStreamHandler {

    /**
     * @param lineNumber counted from 1
     * @return false when the handler wants no more lines
     */
    boolean processLine(int lineNumber, String line) throws Exception;
}
