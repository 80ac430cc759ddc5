/*
 * Append-only index from 1-based line numbers to positions in one of several files. Each entry is
 * stored as a packed long in fixed 4096-entry arrays, so growth never copies earlier entries. The
 * low 8 bits hold the file index and the upper bits the offset; FileOffset unpacks them.
 * unmodifiable returns a read-only view that delegates every read to the source map.
 */
package com.lanmeno.log.gui.model;

import java.util.ArrayList;
import java.util.List;

public class LogLineOffsetMap {

    private static final int LOG = 12; // log2 bucket size
    private static final int BUCKET_SIZE = 1 << LOG; // best to keep it power of 2
    private static final int IDX_MASK = BUCKET_SIZE - 1;

    private final List<long[]> buckets = new ArrayList<>();
    private long[] bucket = null;
    /**
     * Starting at BUCKET_SIZE makes the first push allocate the first bucket.
     */
    private int bucket_idx = BUCKET_SIZE; // end of bucket
    private int total_size = 0;

    public static LogLineOffsetMap unmodifiable(LogLineOffsetMap fromMap) {
        return new LogLineOffsetMap() {
            @Override
            public void push(int fileIndex, long offsetInFile) {
                // Reads go to fromMap, so later pushes to fromMap show through the view.
                throw new IllegalAccessError();
            }
            @Override
            public FileOffset getFileOffset(int lineNumber) {
                return fromMap.getFileOffset(lineNumber);
            }
            @Override
            public boolean isEmpty() {
                return fromMap.isEmpty();
            }
            @Override
            public int size() {
                return fromMap.size();
            }
        };
    }

    public static final class FileOffset {
        public final long encodedOffset;
        public FileOffset(long encodedOffset) {
            this.encodedOffset = encodedOffset;
        }

        public int getFileIndex() {
            return (int)(encodedOffset & 0xFF);
        }

        public long getOffsetInFile() {
            return encodedOffset >> 8;
        }
    }

    public void push(int fileIndex, long offsetInFile) {
        if (bucket_idx == BUCKET_SIZE) {
            bucket = new long[BUCKET_SIZE];
            buckets.add(bucket);
            bucket_idx = 0;
        }
        // fileIndex must lie in 0–255, or its bits spill into the offset. Example: file 3, offset
        // 100 is stored as 100<<8 | 3 = 25603.
        bucket[bucket_idx++] = (offsetInFile << 8) | fileIndex;
        total_size++;
    }

    public boolean isEmpty() {
        return buckets.isEmpty();
    }

    public FileOffset getFileOffset(int lineNumber) {
        int lineIndex = lineNumber > 0 ? lineNumber - 1 : 0;
        long[] b = buckets.get(lineIndex >> LOG);
        return new FileOffset(b[lineIndex & IDX_MASK]);
    }

    public int size() {
        return total_size;
    }

}
