/*
 * Pushes 5000 line offsets, the first 4500 in file 0 and the rest in file 1, and checks the size
 * and the file index and offset found at both ends.
 */
package com.lanmeno.log.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogLineOffsetMapTest {

    @Test
    void mapsLineNumbersAcrossBucketsToFileOffsets() {
        final LogLineOffsetMap map = new LogLineOffsetMap();
        for (int line = 1; line <= 5000; line++) {
            map.push(line <= 4500 ? 0 : 1, line * 10L);
        }
        assertEquals(5000, map.size());
        assertEquals(0, map.getFileOffset(1).getFileIndex());
        assertEquals(10L, map.getFileOffset(0).getOffsetInFile());
        assertEquals(1, map.getFileOffset(5000).getFileIndex());
        assertEquals(50000L, map.getFileOffset(5000).getOffsetInFile());
    }
}
