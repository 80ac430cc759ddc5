package com.lanmeno.log.advisor.api;

/**
 * One piece of advice on a log: what was seen, what to do, how serious it is, where to read more
 * and where in the log to look.
 */
public final class Advice {

    /**
     * L1 is the most serious.
     */
    public enum Severity {
        L1,
        L2
    }

    private final String title;
    private final String message;
    private final Severity severity;
    private final String url;
    private final String reference;

    /**
     * @param url a page that explains more, or null
     * @param reference the title of the graph that shows the matter, or the number of the header
     * line it comes from; null for none
     */
    public Advice(String title, String message, Severity severity, String url, String reference) {
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.url = url;
        this.reference = reference;
    }

    public Advice(String title, String message, Severity severity, String url) {
        this(title, message, severity, url, null);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getUrl() {
        return url;
    }

    public String getReference() {
        return reference;
    }
}
