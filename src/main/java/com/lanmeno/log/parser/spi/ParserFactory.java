package com.lanmeno.log.parser.spi;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

/**
 * Creates the parser of one log type. Factories are found in the default Lookup; each names the
 * texts by which the head of a log of its type is recognised.
 */
public abstract class ParserFactory<P extends LogParserImpl<?>> {

    /**
     * How many lines of a file are searched for the signatures.
     */
    private static final int HEAD_LINES = 200;

    public enum Confidence {
        LOW,
        MEDIUM,
        HIGH
    }

    private final Confidence confidence;
    private final String[][] signatures;

    /**
     * @param signatures rows of texts: a file matches when, for every row, its head contains at
     * least one text of that row
     */
    protected ParserFactory(Confidence confidence, String[][] signatures) {
        this.confidence = confidence;
        this.signatures = signatures;
    }

    public abstract String getDisplayName();

    /**
     * @return the parser, or null if this factory cannot open the file
     */
    public abstract P createParser(Path path, UserInteractionHandler ui);

    @SuppressWarnings("unchecked")
    public static List<? extends ParserFactory<?>> getAllFactories() {
        final List<ParserFactory<?>> factories = new ArrayList<>();
        for (ParserFactory<?> factory : Lookup.getDefault().lookupAll(ParserFactory.class)) {
            factories.add(factory);
        }
        return factories;
    }

    /**
     * @return the factories whose signatures the head of the file matches, the most confident
     * first
     */
    public static List<? extends ParserFactory<?>> getFactoriesFor(Path path) throws IOException {
        final String head = readHead(path);
        final List<ParserFactory<?>> factories = new ArrayList<>(getAllFactories());
        return factories.stream()
                .filter(f -> f.matches(head))
                .sorted(Comparator.comparing((ParserFactory<?> f) -> f.confidence).reversed())
                .collect(Collectors.toList());
    }

    private boolean matches(String head) {
        for (String[] row : signatures) {
            boolean found = false;
            for (String signature : row) {
                if (head.contains(signature)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String readHead(Path path) throws IOException {
        final StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = Files.newBufferedReader(path, Charset.defaultCharset())) {
            String line;
            for (int i = 0; i < HEAD_LINES && (line = reader.readLine()) != null; i++) {
                sb.append(line).append('\n');
            }
        } catch (java.nio.charset.MalformedInputException ex) {
            // a binary file: what was read so far is the head
        }
        return sb.toString();
    }
}
