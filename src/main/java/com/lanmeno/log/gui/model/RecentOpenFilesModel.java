package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The logs opened last, newest first. An entry is the list of logs opened together, so it can be
 * opened again the same way. Stored one entry a line, the URIs of an entry separated by spaces
 * (a URI holds no space).
 */
public final class RecentOpenFilesModel extends AbstractModel implements PersistentModel {

    private static final int MAX_ENTRIES = 10;
    private static final RecentOpenFilesModel model = new RecentOpenFilesModel();

    private final LinkedList<List<URI>> entries = new LinkedList<>();

    private RecentOpenFilesModel() {
    }

    public static RecentOpenFilesModel getModel() {
        return model;
    }

    /**
     * Puts the entry first, removing an equal older one and the oldest past ten. Fires even when
     * the entry was already first: every open is a change.
     */
    public void add(List<URI> uris) {
        synchronized (this) {
            List<URI> entry = new ArrayList<>(uris);
            entries.remove(entry);
            entries.addFirst(entry);
            while (entries.size() > MAX_ENTRIES) {
                entries.removeLast();
            }
        }
        fireChange();
    }

    public synchronized List<List<URI>> getEntries() {
        return new ArrayList<>(entries);
    }

    @Override
    public String getPersistentID() {
        return "RecentOpenFiles";
    }

    /**
     * A line that is not a list of URIs is skipped.
     */
    @Override
    public synchronized void initFromExternalString(String data) {
        entries.clear();
        if (data == null) {
            return;
        }
        for (String line : data.split("\n")) {
            try {
                List<URI> entry = Arrays.stream(line.trim().split(" +")).filter(s -> !s.isEmpty()).map(URI::create).collect(Collectors.toList());
                if (!entry.isEmpty() && entries.size() < MAX_ENTRIES) {
                    entries.add(entry);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public synchronized String toExternalString() {
        return entries.stream()
                .map(e -> e.stream().map(URI::toString).collect(Collectors.joining(" ")))
                .collect(Collectors.joining("\n"));
    }
}
