/*
 * Parses the bundled C4 test log, builds a marks model over its files and adds two user marks at
 * the same relative time on consecutive lines. It then waits for the saved marks file to hold both
 * marks in external form, puts a line that is not a mark at its head, and checks that a fresh
 * model of the same files reads the two marks back with their labels, timestamp, owner and the
 * visible category. content and waitFor let the test poll a file that is written asynchronously
 * and may not exist yet.
 */
package com.lanmeno.log.gui.marks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogParserBase;
import com.lanmeno.log.parser.spi.UserInteractionHandler.Response;
import com.lanmeno.log.utils.ProgressModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * User marks of a parsed C4 log, two of them at the same time, are saved (under target/home) and
 * read back by the next model of the same log; a line of the file that is not a mark is skipped.
 */
class MarksModelTest {

    @Test
    void userMarksAreSavedAndReadBack() throws Exception {
        Path path = Paths.get(getClass().getResource("/c4-test.log").toURI());
        // The interaction handler answers NO to any question the parser asks, so parsing runs
        // without prompting.
        LogParserBase parser = LogParserBase.getParserFor(path, (title, question) -> Response.NO);
        List<LogFile> logFiles = List.of(parser.parse(new ProgressModel()));
        LogModel logModel = parser.getModel();
        // The marks file is keyed by the log's UID under the config directory's marks folder;
        // deleting it first keeps marks from an earlier run out of the readback.
        Path saved = Config.getConfigDir().resolve("marks").resolve(logModel.getLogUID());
        Files.deleteIfExists(saved);

        MarksModel marks = MarksModel.create(logFiles);
        // The label holds a tab character, so the readback checks that a tab inside a label
        // survives the tab-separated external form.
        Mark mark = Mark.create(RelativeTimestamp.of(2.5, TimeUnit.SECONDS), 14, "user", "pause\there", true, logModel);
        marks.addMark(mark);
        // a mark of the same time on the next line is kept too
        Mark next = Mark.create(RelativeTimestamp.of(2.5, TimeUnit.SECONDS), 15, "user", "next", true, logModel);
        marks.addMark(next);
        // Saving happens off the test thread, so the content is polled; the expected text lists
        // next before mark, each ended by the platform line separator.
        waitFor(() -> content(saved).equals(next.toExternalString() + System.lineSeparator() + mark.toExternalString() + System.lineSeparator()));
        Files.writeString(saved, "2500000000\tline 14\tuser\tpause" + System.lineSeparator() + content(saved));

        // A new model over the same log files reads the marks back from the file written above.
        MarksModel reopened = MarksModel.create(logFiles);
        Mark read = reopened.getMarkAtLogLine(14);
        assertEquals("pause\there", read.getLabel());
        assertEquals(mark.getTimestamp(), read.getTimestamp());
        assertEquals("next", reopened.getMarkAtLogLine(15).getLabel());
        assertTrue(read.isUserMark() && read.belongsTo(logModel));
        // After reading, the categories model shows "user" as its only visible category.
        assertEquals(Set.of("user"), reopened.getCategoriesModel().getVisibleCategories());
        // Removing the file keeps these marks out of later runs.
        Files.delete(saved);
    }

    private static String content(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // throwing.
            return "";
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks, 100 ms apart, so about 10 s; the final assertion fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
