package com.lanmeno.loganalyzer.cli;

/**
 * A command line that cannot be run; the message says why.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
