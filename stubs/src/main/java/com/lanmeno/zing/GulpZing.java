/*
 * A small working replacement for the maker's log-reading toolkit, which cannot be had: it offers
 * only what the RN (profile) and VM (compile) log factories call.
 */
package com.lanmeno.zing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads the raw logs of a VM.
 */
public final class GulpZing {

    private GulpZing() {
    }

    /**
     * Reads a console log, the lines the VM prints with -XX:+PrintCompilation among others.
     */
    public static ZingConsoleLog gulpConsole(File file) {
        return new ZingConsoleLog(readLines(file));
    }

    /**
     * Reads an RN profile log.
     */
    public static ZingProfileLog gulpProfile(File file) {
        return new ZingProfileLog(readLines(file));
    }

    private static List<String> readLines(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), Charset.defaultCharset()))) {
            return reader.lines().collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
