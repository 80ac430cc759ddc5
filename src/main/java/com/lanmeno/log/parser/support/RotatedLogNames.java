/*
 * Splits rotated log file names of the form root.N, with optional .current suffixes, into a root
 * and a segment number, and builds a display label for a set of segments.
 */
package com.lanmeno.log.parser.support;

import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RotatedLogNames {

    /**
     * The first group is greedy: "gc.log.3.current" gives root "gc.log" and segment 3, while
     * "a.1.2" gives root "a.1" and segment 2.
     */
    private static final Pattern SEGMENT_SUFFIX = Pattern.compile("(.*)\\.([0-9]+)(\\.current)*$");

    private RotatedLogNames() {
    }

    public static String rootName(String fileName) {
        final Matcher m = SEGMENT_SUFFIX.matcher(fileName);
        return m.matches() ? m.group(1) : fileName;
    }

    public static OptionalLong segmentNumber(String fileName) {
        final Matcher m = SEGMENT_SUFFIX.matcher(fileName);
        if (!m.matches()) {
            return OptionalLong.empty();
        }
        try {
            // A digit run beyond the long range fails to parse and is reported as no segment.
            return OptionalLong.of(Long.parseLong(m.group(2)));
        } catch (NumberFormatException tooManyDigitsToBeASegmentNumber) {
            return OptionalLong.empty();
        }
    }

    public static String format(String firstFileName, List<String> sequenceNumbers) {
        // With fewer than two segments the name is kept unchanged; "gc.log.1" with ["1", "2"]
        // gives "gc.log [Sequences: 1, 2]".
        if (sequenceNumbers.size() < 2) {
            return firstFileName;
        }
        return rootName(firstFileName) + " [Sequences: " + String.join(", ", sequenceNumbers) + "]";
    }
}
