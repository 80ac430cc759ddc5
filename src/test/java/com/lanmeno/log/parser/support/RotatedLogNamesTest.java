/*
 * Checks how RotatedLogNames splits a rotated log file name into a root name and an optional
 * segment number.
 */
package com.lanmeno.log.parser.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class RotatedLogNamesTest {

    @Test
    void splitsTheLastNumberOffTheName() {
        assertEquals("gc.log", RotatedLogNames.rootName("gc.log.3.current"));
        assertEquals(OptionalLong.of(3), RotatedLogNames.segmentNumber("gc.log.3.current"));
        // Only the last number is taken off, so "a.1.2" keeps "a.1" as its root.
        assertEquals("a.1", RotatedLogNames.rootName("a.1.2"));
        assertEquals("gc.log", RotatedLogNames.rootName("gc.log"));
        assertEquals(OptionalLong.empty(), RotatedLogNames.segmentNumber("gc.log"));
        // A number too large for a long yields no segment instead of an error.
        assertEquals(OptionalLong.empty(), RotatedLogNames.segmentNumber("gc.log.99999999999999999999"));
    }
}
