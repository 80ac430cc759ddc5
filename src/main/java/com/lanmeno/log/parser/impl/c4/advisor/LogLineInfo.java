/*
 * Holds one log line's text together with its line number, in public mutable fields.
 */
package com.lanmeno.log.parser.impl.c4.advisor;

public class LogLineInfo {
    public int lineNumber;
    public String value;

    public LogLineInfo(int lineNumber, String value) {
        this.lineNumber = lineNumber;
        this.value = value;
    }
}
