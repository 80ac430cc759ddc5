/*
 * Checks that GCTypeChecker.identifyGCType reports G1 for the bundled g1-head.log resource and
 * UNKNOWN for a small plain-text file written at run time.
 */
package com.lanmeno.log.parser.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeno.log.gctoolkitInterface.general.GC_TYPE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GCTypeCheckerTest {

    @Test
    void recognisesG1LogAndNotPlainText(@TempDir Path dir) throws Exception {
        assertEquals(GC_TYPE.G1, GCTypeChecker.identifyGCType(Paths.get(getClass().getResource("/g1-head.log").toURI())));

        // The text file is written into JUnit's temporary directory, which is removed after the
        // test.
        final Path text = Files.writeString(dir.resolve("notes.txt"), "just some notes\nnothing of a GC here\n");
        assertEquals(GC_TYPE.UNKNOWN, GCTypeChecker.identifyGCType(text));
    }
}
