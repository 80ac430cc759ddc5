/*
 * Joins several GC log files into one log. The metadata wraps each path in a segment. The line
 * stream walks those segments in list order, trims each line, drops null and blank lines, and ends
 * with the base class's end-of-data entry.
 */
package com.lanmeno.log.gctoolkitInterface.general;

import com.microsoft.gctoolkit.io.GCLogFile;
import com.microsoft.gctoolkit.io.GCLogFileSegment;
import com.microsoft.gctoolkit.io.LogFileMetadata;
import com.microsoft.gctoolkit.io.LogFileSegment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *  A GCLogFile made up of multiple separate segment files,
 *  whose lines are concatenated in the output in the order of the given paths.
 */
public class SegmentedGCLogFile extends GCLogFile {

    private final List<Path> segmentPaths;
    private LogFileMetadata metaData;

    public SegmentedGCLogFile(List<Path> segmentPaths) {
        // The base class is given the first path. An empty list fails here with
        // IndexOutOfBoundsException.
        super(segmentPaths.get(0));
        // Copied so that later edits to the caller's list cannot change the segment order.
        this.segmentPaths = Collections.unmodifiableList(new ArrayList<>(segmentPaths));
    }

    @Override
    public LogFileMetadata getMetaData() throws IOException {
        // Built on the first call and then reused, so every stream() call walks the same segment
        // objects.
        if (metaData == null)
            metaData = new SegmentedLogFileMetadata(segmentPaths);
        return metaData;
    }

    @Override
    public Stream<String> stream() throws IOException {
        // Example: a.log holds "x" and "  ", and b.log holds " y ". The result is "x", "y", then
        // the end-of-data entry.
        Stream<String> lines = getMetaData().logFiles()
                .flatMap(LogFileSegment::stream)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(line -> !line.isEmpty());
        // Append an entry for the completion of data
        return Stream.concat(lines, Stream.of(endOfData()));
    }

    private static class SegmentedLogFileMetadata extends LogFileMetadata {

        private final List<LogFileSegment> segments;

        SegmentedLogFileMetadata(List<Path> segmentPaths) throws IOException {
            super(segmentPaths.get(0)); // the metadata is anchored at the first segment
            // One segment per path, in the given order. logFiles() and getNumberOfFiles() both
            // read this list.
            segments = segmentPaths.stream().map(GCLogFileSegment::new).collect(Collectors.toList());
        }

        @Override
        public Stream<LogFileSegment> logFiles() {
            return segments.stream();
        }

        @Override
        public int getNumberOfFiles() {
            return segments.size();
        }
    }
}
