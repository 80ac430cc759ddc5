package com.lanmeno.log.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mjson.Json;

/**
 * Helpers shared by the parsers and both front ends.
 */
public final class CommonUtils {

    private static final String MAIN_CLASS = "com.lanmeno.loganalyzer.Main";

    /**
     * A numeric zone offset at the end of a time, e.g. +0200, -05:00 or +02.
     */
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d{2})(:?(\\d{2}))?$");

    private CommonUtils() {
    }

    /**
     * A new empty temporary file with the same extension as the last segment of the URI's path.
     */
    public static Path createTempFileForURI(URI uri) throws IOException {
        final String path = uri.getPath() == null ? "" : uri.getPath();
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final Path file = Files.createTempFile("gcla-", dot > 0 ? name.substring(dot) : ".log");
        file.toFile().deleteOnExit();
        return file;
    }

    /**
     * Copies what the URI points at into the file, reporting the progress when the size is known.
     */
    public static Path downloadFile(URI uri, Path file, ProgressModel progress) throws IOException {
        final URLConnection connection = uri.toURL().openConnection();
        final long size = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
            final byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                done += n;
                if (size > 0) {
                    progress.setProgress(done, size);
                }
                if (progress.isCanceled()) {
                    throw new IOException("Download of " + uri + " cancelled");
                }
            }
        }
        return file;
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The command that starts this program again: this JVM with the given options, then the jar
     * (or the class path and the main class), then the program's arguments.
     *
     * @return the command, or null if the location of this program is not known
     */
    public static List<String> getLaunchCommand(List<String> jvmOptions, List<String> arguments) {
        final Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        final List<String> command = new ArrayList<>();
        command.add(java.toString());
        command.addAll(jvmOptions);
        try {
            final Path location = Paths.get(CommonUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(location)) {
                command.add("-jar");
                command.add(location.toString());
            } else {
                command.add("-cp");
                command.add(System.getProperty("java.class.path"));
                command.add(MAIN_CLASS);
            }
        } catch (URISyntaxException | NullPointerException | SecurityException ex) {
            return null;
        }
        command.addAll(arguments);
        return command;
    }

    /**
     * Guesses the zone a time was written in from its text: a numeric offset at its end, or a
     * zone name or abbreviation as its last word. The epoch time chooses between zones that share
     * an abbreviation.
     *
     * @return the zone, or null if the text names none
     */
    public static ZoneId guessTimeZone(long epochMs, String timestampText) {
        if (timestampText == null || timestampText.isBlank()) {
            return null;
        }
        final String text = timestampText.trim();
        final Matcher m = OFFSET.matcher(text);
        if (m.find()) {
            try {
                return ZoneOffset.ofHoursMinutes(Integer.parseInt(m.group(1)),
                        (m.group(1).startsWith("-") ? -1 : 1) * (m.group(3) == null ? 0 : Integer.parseInt(m.group(3))));
            } catch (DateTimeException ex) {
                return null;
            }
        }
        final String[] words = text.split("\\s+");
        for (int i = words.length - 1; i >= 0; i--) {
            final ZoneId zone = toZone(words[i], epochMs);
            if (zone != null) {
                return zone;
            }
        }
        return null;
    }

    private static ZoneId toZone(String word, long epochMs) {
        if (word.equals("Z")) {
            return ZoneOffset.UTC;
        }
        try {
            return ZoneId.of(word, ZoneId.SHORT_IDS);
        } catch (DateTimeException ex) {
            // not a zone id; maybe an abbreviation such as CEST
        }
        for (String id : TimeZone.getAvailableIDs()) {
            final TimeZone tz = TimeZone.getTimeZone(id);
            final boolean daylight = tz.inDaylightTime(new java.util.Date(epochMs));
            if (word.equals(tz.getDisplayName(daylight, TimeZone.SHORT, java.util.Locale.US))) {
                return tz.toZoneId();
            }
        }
        return null;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String inputStreamToString(InputStream in) {
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }

    public static Json readJSON(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            return Json.read(inputStreamToString(in));
        }
    }
}
