package com.lanmeno.log.model.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The logs opened together in one window, or dumped together headless.
 */
public final class LogFilesModel {

    private final List<LogFile> logFiles;

    public LogFilesModel(List<LogFile> logFiles) {
        this.logFiles = Collections.unmodifiableList(new ArrayList<>(logFiles));
    }

    public List<LogFile> getLogFiles() {
        return logFiles;
    }

    /**
     * All instances of the class found in the lookups of all the files, in file order.
     */
    public <T> Collection<? extends T> lookupAll(Class<T> klass) {
        final List<T> result = new ArrayList<>();
        logFiles.forEach(f -> result.addAll(f.getLookup().lookupAll(klass)));
        return result;
    }
}
