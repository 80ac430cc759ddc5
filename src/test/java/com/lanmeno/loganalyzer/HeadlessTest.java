/*
 * Starts Main in a separate JVM and checks its exit code, its output and the files it writes.
 * run() builds the java command from the running JDK and class path and sends standard output and
 * error to files in the test's temporary directory. Once the child exits, it reads those files
 * into out and err for the test to inspect. The tests cover help and version, a bad option, an
 * HTML report, a JSON dump of a local file and of an HTTP URL, and an unrecognised file.
 */
package com.lanmeno.loganalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mjson.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program run as a user runs it, in a JVM of its own.
 */
class HeadlessTest {

    private static final String LOG = "/c4-test.log";

    /**
     * Holds the output of the last run(), and each run replaces both.
     */
    private String out;
    private String err;

    private int run(Path dir, String... args) throws Exception {
        // Runs the java of the current JDK on the test class path. user.home points at the
        // temporary directory, so whatever the program keeps under the home directory stays there.
        final List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Output goes to files instead of pipes, so the child cannot stall on a full pipe buffer
        // while waitFor waits.
        final Process process = new ProcessBuilder(command)
                .redirectOutput(dir.resolve("out.txt").toFile())
                .redirectError(dir.resolve("err.txt").toFile())
                .start();
        final int exitCode = process.waitFor();
        out = Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
        err = Files.readString(dir.resolve("err.txt"), StandardCharsets.UTF_8);
        return exitCode;
    }

    private static String log() throws Exception {
        return Paths.get(HeadlessTest.class.getResource(LOG).toURI()).toString();
    }

    @Test
    void helpVersionAndABadArgument(@TempDir Path dir) throws Exception {
        assertEquals(0, run(dir, "-h"));
        assertTrue(out.startsWith("Usage: java -jar " + Version.JARFILE_NAME));

        assertEquals(0, run(dir, "-v"));
        assertEquals(Version.VERSION_STRING, out.trim());

        // A bad option exits with 1, reports the problem on standard error and prints the usage on
        // standard output.
        assertEquals(1, run(dir, "--image-size", "800x600", log()));
        assertTrue(err.contains("--image-size requires --generate-html"));
        assertTrue(out.contains("Usage: java -jar"));
    }

    @Test
    void htmlReportHasAnImageOfEachGraphWithData(@TempDir Path dir) throws Exception {
        final Path html = dir.resolve("report");
        assertEquals(0, run(dir, "--generate-html", html.toString(), "--image-size", "800x600", log()));

        final String index = Files.readString(html.resolve("index.html"));
        assertTrue(index.contains("<h1>c4-test.log</h1>"));
        assertTrue(index.indexOf("<h2>GC</h2>") < index.indexOf("<h2>Java Heap</h2>"));
        final int at = index.indexOf("alt=\"GC Reason\"");
        // Takes the last src=" before the GC Reason alt text. Adding 5 skips the five characters
        // of src=, and the file name ends at the next quote.
        final String image = index.substring(index.lastIndexOf("src=\"", at) + 5, index.indexOf('"', index.lastIndexOf("src=\"", at) + 5));
        final BufferedImage png = ImageIO.read(new File(html.toFile(), image));
        assertEquals(800, png.getWidth());
        assertEquals(600, png.getHeight());

        // the graph's only series has one point: above the legend, only that point is not grey
        final Matcher lone = Pattern.compile("src=\"([^\"]+)\"[^>]*alt=\"NMT - Total Committed\"").matcher(index);
        // find() succeeds only if src comes before alt within one tag, with no > between them.
        assertTrue(lone.find());
        final BufferedImage onePoint = ImageIO.read(html.resolve(lone.group(1)).toFile());
        int coloured = 0;
        for (int x = 0; x < 800; x++) {
            // Rows 0 to 559 of the 600 are scanned, leaving out the bottom 40.
            for (int y = 0; y < 560; y++) {
                final Color c = new Color(onePoint.getRGB(x, y));
                // A pixel counts when red and blue differ by more than 60, so greys, whose
                // channels are equal, never count.
                coloured += Math.abs(c.getRed() - c.getBlue()) > 60 ? 1 : 0;
            }
        }
        assertTrue(coloured > 0);
    }

    @Test
    void jsonDumpHoldsTheRecordsAndTheGraphs(@TempDir Path dir) throws Exception {
        final Path file = dir.resolve("dump.json");
        assertEquals(0, run(dir, "--dump-raw-data", file.toString(), log()));

        final Json log = Json.read(Files.readString(file)).at("logs").at(0);
        assertEquals("C4", log.at("model").asString());
        final Json firstGC = log.at("records").at("GCRecord").at(0);
        assertEquals(57, firstGC.at("line").asInteger());
        assertEquals(10.5, firstGC.at("time").asDouble(), 1e-9);
        assertEquals("New", firstGC.at("type").asString());
        Json gcCount = null;
        for (Json graph : log.at("graphs").asJsonList()) {
            if ("GC Count".equals(graph.at("title").asString())) {
                gcCount = graph;
            }
        }
        // The first series of the GC Count graph has three points, and without that graph gcCount
        // is null and the test fails.
        assertEquals(3, gcCount.at("series").at(0).at("points").asJsonList().size());
    }

    @Test
    void logGivenAsAnHttpUrlIsDownloadedAndDumped(@TempDir Path dir) throws Exception {
        final byte[] body = Files.readAllBytes(Paths.get(log()));
        // Port 0 lets the system pick a free port on the loopback address, which is read back
        // through getAddress().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        try {
            final Path file = dir.resolve("dump.json");
            assertEquals(0, run(dir, "--dump-raw-data", file.toString(), "http://127.0.0.1:" + server.getAddress().getPort() + "/c4-test.log"));
            assertEquals(57, Json.read(Files.readString(file)).at("logs").at(0).at("records").at("GCRecord").at(0).at("line").asInteger());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void fileOfNoKnownLogTypeIsReported(@TempDir Path dir) throws Exception {
        final Path text = Files.writeString(dir.resolve("notes.txt"), "not a log\n");
        // The exit code is not checked here. The error names the file by its URI, and no dump is
        // written.
        run(dir, "--dump-raw-data", dir.resolve("dump.json").toString(), text.toString());
        assertTrue(err.contains("ERROR: Unable to recognize file format of " + text.toUri()), err);
        assertFalse(Files.exists(dir.resolve("dump.json")));
    }
}
