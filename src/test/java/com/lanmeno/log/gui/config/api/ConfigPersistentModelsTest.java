/*
 * Tests that the favorite graphs, recent files and scratchpads models round-trip through the
 * stored properties file, and that the recent files list is capped and free of repeats. The first
 * test changes all three models, polls the file with waitForStored until it holds each model's
 * current external string, then reloads every model from those stored strings and checks the
 * values. The second test checks the recent files model in memory, without reading the file.
 */
package com.lanmeno.log.gui.config.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeno.log.gui.model.FavoriteGraphsModel;
import com.lanmeno.log.gui.model.PersistentModel;
import com.lanmeno.log.gui.model.RecentOpenFilesModel;
import com.lanmeno.log.gui.model.ScratchpadsSelectionModel;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The models Config keeps are written to the configuration file when they change and read back
 * from it (surefire points user.home at target/home).
 */
class ConfigPersistentModelsTest {

    @Test
    void favoriteRecentAndScratchpadModelsSurviveSaveAndReload() throws Exception {
        Config.init();
        FavoriteGraphsModel favorites = FavoriteGraphsModel.getModel();
        RecentOpenFilesModel recent = RecentOpenFilesModel.getModel();
        ScratchpadsSelectionModel scratchpads = ScratchpadsSelectionModel.getModel();
        // Starts empty whatever an earlier run left in the file.
        favorites.initFromExternalString(null);
        recent.initFromExternalString(null);
        scratchpads.initFromExternalString(null);
        // An escaped space and a non-file scheme check that URIs come back exactly as given.
        List<URI> twoLogs = List.of(URI.create("file:/logs/a%20b.log"), URI.create("http://host/gc.log"));
        favorites.toggle(7);
        favorites.toggle(42);
        recent.add(List.of(URI.create("file:/logs/old.log")));
        // Added last, so it comes back first: the expected entries list twoLogs ahead of old.log.
        recent.add(twoLogs);
        // The graph order 42 then 7 is not ascending, so the check below shows the scratchpad
        // keeps the given order; visibility is given for graph 42 only.
        scratchpads.save("heap and pauses", List.of(42, 7), Map.of(42, new boolean[]{true, false}));

        Properties stored = waitForStored(favorites, recent, scratchpads);
        // The models are reloaded from the stored text, not from themselves, so passing shows that
        // the written properties alone restore the state.
        favorites.initFromExternalString(stored.getProperty(favorites.getPersistentID()));
        recent.initFromExternalString(stored.getProperty(recent.getPersistentID()));
        scratchpads.initFromExternalString(stored.getProperty(scratchpads.getPersistentID()));
        // Toggling 7 and then 42 gives them back in that order.
        assertEquals(List.of(7, 42), favorites.getGraphs());
        assertEquals(List.of(twoLogs, List.of(URI.create("file:/logs/old.log"))), recent.getEntries());
        ScratchpadsSelectionModel.Scratchpad saved = scratchpads.get("heap and pauses");
        assertEquals(List.of(42, 7), saved.getGraphIDs());
        assertArrayEquals(new boolean[]{true, false}, saved.getSeriesVisibility().get(42));
    }

    @Test
    void recentFilesKeepTheTenNewestWithoutRepeats() {
        RecentOpenFilesModel recent = RecentOpenFilesModel.getModel();
        recent.initFromExternalString(null);
        // Twelve adds, newest first, leave 11 down to 2; 0 and 1 fall off the end.
        for (int i = 0; i < 12; i++) {
            recent.add(List.of(URI.create("file:/logs/" + i + ".log")));
        }
        // Re-adding 5 moves it to the front instead of adding a copy: 5, 11, 10, 9, 8, 7, 6, 4, 3,
        // 2, still ten entries with 2 last.
        recent.add(List.of(URI.create("file:/logs/5.log")));
        List<List<URI>> entries = recent.getEntries();
        assertEquals(10, entries.size());
        assertEquals(List.of(URI.create("file:/logs/5.log")), entries.get(0));
        assertEquals(List.of(URI.create("file:/logs/11.log")), entries.get(1));
        assertEquals(List.of(URI.create("file:/logs/2.log")), entries.get(9));
    }

    /**
     * Config writes a second after the last change; waits for the file to hold every model.
     */
    private static Properties waitForStored(PersistentModel... models) throws Exception {
        Path file = Config.getConfigDir().resolve("gcla.properties");
        // Polls up to 100 times at 100 ms, about ten seconds in all, well past the one-second
        // write delay.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            if (Files.exists(file)) {
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    p.load(in);
                }
                boolean all = true;
                for (PersistentModel m : models) {
                    // Every model has to match its property, so a file still holding older values
                    // from an earlier run is not taken as written.
                    all &= m.toExternalString().equals(p.getProperty(m.getPersistentID()));
                }
                if (all) {
                    return p;
                }
            }
        }
        // Reached only when the file never held all the current values within the polling time.
        throw new AssertionError("the models were not written to " + file);
    }
}
