package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.model.LogLineOffsetMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where the lines of a log lie in its files.
 */
public final class LogFilesSupport {

    private LogFilesSupport() {
    }

    /**
     * Filled line by line while a log is parsed: the file and offset of each line, the line
     * index at which each file starts and the longest line.
     */
    public static final class LogFilesMappingInfo {

        private final List<Path> paths;
        private final LogLineOffsetMap offsets = new LogLineOffsetMap();
        private final int[] firstLineIndexes;
        private int widestLineNumber;
        private int maxLineLength = -1;

        public LogFilesMappingInfo(List<Path> paths) {
            this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
            // A file the parse never reached keeps MAX_VALUE, so the file before it ends with
            // the last line.
            this.firstLineIndexes = new int[paths.size()];
            Arrays.fill(firstLineIndexes, Integer.MAX_VALUE);
            firstLineIndexes[0] = 0;
        }

        public List<Path> getPaths() {
            return paths;
        }

        /**
         * Adds the next line, at the offset within its file.
         */
        public void addLineOffset(int fileIndex, long offsetInFile) {
            offsets.push(fileIndex, offsetInFile);
        }

        public void updateMaxLineLength(int lineNumber, int length) {
            if (length > maxLineLength) {
                maxLineLength = length;
                widestLineNumber = lineNumber;
            }
        }

        /**
         * @param lineIndex the index, counted from 0, of the file's first line in the whole log
         */
        public void setFirstLineNumber(int fileIndex, int lineIndex) {
            firstLineIndexes[fileIndex] = lineIndex;
        }

        public LogLineOffsetMap getOffsets() {
            return offsets;
        }

        /**
         * @return the number, counted from 1, of the file's last line in the whole log
         */
        public int getLastLineNumber(int fileIndex) {
            return fileIndex + 1 < firstLineIndexes.length ? Math.min(firstLineIndexes[fileIndex + 1], offsets.size()) : offsets.size();
        }

        public int getWidestLineNumber() {
            return widestLineNumber;
        }
    }
}
