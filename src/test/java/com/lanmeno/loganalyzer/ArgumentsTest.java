/*
 * Parses command lines with Arguments and checks the messages of rejected ones, and how a custom
 * JSON path is turned into a URI. error() expects an ArgumentException and returns its message.
 */
package com.lanmeno.loganalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.loganalyzer.cli.ArgumentException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgumentsTest {

    private static Arguments parse(String... args) throws ArgumentException {
        final Arguments arguments = new Arguments(args, Version.JARFILE_NAME, "/usage.txt");
        arguments.parse();
        return arguments;
    }

    private static String error(String... args) {
        return assertThrows(ArgumentException.class, () -> parse(args)).getMessage();
    }

    @Test
    void badArgumentsAreRejected() {
        // --image-size is refused without --generate-html.
        assertEquals("--image-size requires --generate-html", error("--image-size", "800x600", "gc.log"));
        assertTrue(error("--generate-html", "out", "--image-size", "800by600", "gc.log").startsWith("dimensions should be"));
        // 40 lies outside the font-size range of 6 to 32.
        assertTrue(error("--font-size", "40").contains("not within its valid range 6 to 32"));
        assertEquals("Unknown option: --bogus", error("--bogus", "gc.log"));
        // -m rejects a value it does not know and names that value in quotes.
        assertTrue(error("-m", "maybe", "gc.log").startsWith("Invalid value 'maybe'"));
    }

    @Test
    void customJsonMustBeAReadableLocalFile(@TempDir Path dir) throws Exception {
        final Path json = Files.writeString(dir.resolve("my.json"), "{}");
        // A plain path and its file URI give the same URI.
        assertEquals(json.toUri(), parse("--custom-json", json.toString()).customJsonUri);
        assertEquals(json.toUri(), parse("--custom-json", json.toUri().toString()).customJsonUri);
        assertTrue(error("--custom-json", dir.resolve("missing.json").toString()).startsWith("Cannot read"));
        // Only local files are accepted, and an http URI is refused by its scheme.
        assertTrue(error("--custom-json", "http://127.0.0.1/my.json").startsWith("Unsupported uri scheme"));
    }
}
