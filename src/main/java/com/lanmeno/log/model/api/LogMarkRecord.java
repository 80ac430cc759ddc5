package com.lanmeno.log.model.api;

/**
 * A record that marks a moment of the log; shown as a markline in charts and as a mark in the
 * log view.
 */
public abstract class LogMarkRecord extends LogRecord {

    public String category;
    public String label;
}
