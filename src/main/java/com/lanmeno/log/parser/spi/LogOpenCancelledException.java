/*
 * Signals that opening a log was cancelled, carrying the path both in its message and in a
 * transient field that serialization skips.
 */
package com.lanmeno.log.parser.spi;

import java.nio.file.Path;
import java.util.concurrent.CancellationException;

public final class LogOpenCancelledException extends CancellationException {

    private transient final Path path;

    public LogOpenCancelledException(Path path) {
        super("Opening " + path + " was cancelled");
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

}
