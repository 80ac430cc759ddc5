package com.lanmeno.log.gui.marks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.support.UndoSupport;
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
import org.openide.util.lookup.Lookups;

/**
 * User marks of a parsed C4 log are saved (under target/home) and read back by the next model of
 * the same log; Undo takes an added mark away again.
 */
class MarksModelTest {

    @Test
    void userMarksAreSavedReadBackAndUndone() throws Exception {
        Path path = Paths.get(getClass().getResource("/c4-test.log").toURI());
        LogParserBase parser = LogParserBase.getParserFor(path, (title, question) -> Response.NO);
        List<LogFile> logFiles = List.of(parser.parse(new ProgressModel()));
        LogModel logModel = parser.getModel();
        Path saved = Config.getConfigDir().resolve("marks").resolve(logModel.getLogUID());
        Files.deleteIfExists(saved);

        // The Edit menu's Undo follows the marks of the logs the window opens.
        assertFalse(UndoSupport.UNDO.isEnabled());
        MarksModel marks = MarksModel.create(logFiles);
        Context.setContext(Lookups.fixed(marks));
        Mark mark = Mark.create(RelativeTimestamp.of(2.5, TimeUnit.SECONDS), 14, "user", "pause\there", true, logModel);
        marks.addMark(mark);
        waitFor(() -> content(saved).equals(mark.toExternalString() + System.lineSeparator()));

        MarksModel reopened = MarksModel.create(logFiles);
        Mark read = reopened.getMarkAtLogLine(14);
        assertEquals("pause\there", read.getLabel());
        assertEquals(mark.getTimestamp(), read.getTimestamp());
        assertTrue(read.isUserMark() && read.belongsTo(logModel));
        assertEquals(Set.of("user"), reopened.getCategoriesModel().getVisibleCategories());

        assertTrue(UndoSupport.UNDO.isEnabled());
        UndoSupport.UNDO.actionPerformed(null);
        assertTrue(marks.getMarks().isEmpty());
        assertFalse(UndoSupport.UNDO.isEnabled());
        waitFor(() -> !Files.exists(saved));

        assertThrows(IllegalArgumentException.class, () -> Mark.fromExternalString(logModel, "2500000000\tline 14\tuser\tpause"));
    }

    private static String content(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            return "";
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
