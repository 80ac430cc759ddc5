package com.lanmeno.log.parser.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class RotatedLogNamesTest {

    @Test
    void splitsTheLastNumberOffTheName() {
        assertEquals("gc.log", RotatedLogNames.rootName("gc.log.3.current"));
        assertEquals(OptionalLong.of(3), RotatedLogNames.segmentNumber("gc.log.3.current"));
        assertEquals("a.1", RotatedLogNames.rootName("a.1.2"));
        assertEquals("gc.log", RotatedLogNames.rootName("gc.log"));
        assertEquals(OptionalLong.empty(), RotatedLogNames.segmentNumber("gc.log"));
        assertEquals(OptionalLong.empty(), RotatedLogNames.segmentNumber("gc.log.99999999999999999999"));
    }

    @Test
    void formatsASeriesUnderItsRootName() {
        assertEquals("gc.log.0", RotatedLogNames.format("gc.log.0", List.of("0")));
        assertEquals("gc.log [Sequences: 0, 1]", RotatedLogNames.format("gc.log.0", List.of("0", "1")));
    }
}
