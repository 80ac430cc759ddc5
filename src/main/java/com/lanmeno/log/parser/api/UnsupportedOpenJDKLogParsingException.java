package com.lanmeno.log.parser.api;

/**
 * An OpenJDK GC log was recognised, but this build has no parser for it.
 */
public class UnsupportedOpenJDKLogParsingException extends ParserException {

    public UnsupportedOpenJDKLogParsingException() {
        super("Opening OpenJDK GC logs is not supported in this build");
    }
}
