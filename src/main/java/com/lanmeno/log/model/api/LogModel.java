package com.lanmeno.log.model.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

/**
 * One log as parsed: its source files, its records and its place in time.
 */
public abstract class LogModel {

    private final String modelID;
    private final LogRecordsMap recordsMap = new LogRecordsMap();

    private String logName;
    private Long logSize;
    private Lookup lookup = Lookup.EMPTY;

    /**
     * Aligns this log to the others opened with it (set by LogTimeModel); the user's own
     * adjustment comes on top of it.
     */
    private long alignmentNano;
    private long userTimeAdjustmentNano;

    protected LogModel(String modelID) {
        this.modelID = modelID;
    }

    public final String getModelID() {
        return modelID;
    }

    public final String getLogName() {
        if (logName == null) {
            logName = calculateLogName();
        }
        return logName;
    }

    public final long getLogSize() throws IOException {
        if (logSize == null) {
            logSize = calculateLogSize();
        }
        return logSize;
    }

    protected abstract String calculateLogName();

    protected abstract long calculateLogSize() throws IOException;

    public abstract InputStream newInputStream() throws IOException;

    public abstract List<Path> getPaths();

    /**
     * An id of the log that stays the same from run to run; by default derived from the paths of
     * its files.
     */
    public String getLogUID() {
        final String paths = getPaths().stream().map(p -> p.toAbsolutePath().toString()).collect(Collectors.joining(";"));
        return Integer.toHexString(paths.hashCode());
    }

    public final LogRecordsMap getRecordsMap() {
        return recordsMap;
    }

    /**
     * Looks in the lookup of the opened log file; finds nothing before the log is parsed.
     */
    public <T> T lookup(Class<T> klass) {
        return lookup.lookup(klass);
    }

    void setLookup(Lookup lookup) {
        this.lookup = lookup;
    }

    /**
     * The shift added to every relative timestamp of this log.
     */
    public long getTimeAdjustmentNano() {
        return alignmentNano + userTimeAdjustmentNano;
    }

    public long getUserTimeAdjustmentNano() {
        return userTimeAdjustmentNano;
    }

    public void setUserTimeAdjustmentNano(long userTimeAdjustmentNano) {
        this.userTimeAdjustmentNano = userTimeAdjustmentNano;
    }

    void setAlignmentNano(long alignmentNano) {
        this.alignmentNano = alignmentNano;
    }
}
