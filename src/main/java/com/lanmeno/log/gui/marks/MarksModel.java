/*
 * Keeps the marks shown over loaded logs and persists the user's own marks. create() collects mark
 * records from each log's model and reloads saved marks from one file per log id, adding them
 * without events. addMark and removeMark then keep three indexes in step, post an undoable edit
 * and notify listeners. Each notification also schedules, one second later and replacing any
 * pending one, a rewrite of the file of every store id that still has user marks and a deletion of
 * those that no longer do. The nested category model tracks which categories exist and which are
 * visible.
 */
package com.lanmeno.log.gui.marks;

import com.lanmeno.log.gui.config.api.Config;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.support.AbstractModel;
import com.lanmeno.log.gui.ui.Markline;
import com.lanmeno.log.model.api.LogFile;
import com.lanmeno.log.model.api.LogMarkRecord;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

/**
 * Marks indexed three ways: all marks newest timestamp first (the later line first at the same
 * time), per category ordered by log line, and by log line. User marks are saved to one file per
 * store id under the config dir's "marks" folder.
 */
public final class MarksModel extends AbstractModel {

    /**
     * Shared read-only result for categories that have no marks.
     */
    static final SortedSet<Mark> EMPTY = Collections.unmodifiableSortedSet(new TreeSet<>());
    /**
     * One thread shared by every instance, so save tasks never run concurrently.
     */
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private final MarksCategoryModel categoriesModel = new MarksCategoryModel();
    private final Map<String, SortedSet<Mark>> marks = new HashMap<>();
    private final SortedSet<Mark> allMarks = new TreeSet<>((m1,m2) -> {
        int byTime = m2.getTimestamp().compareTo(m1.getTimestamp());
        return byTime != 0 ? byTime : Integer.compare(m2.getLogLineNumber(), m1.getLogLineNumber());
    });
    /**
     * Holds one mark per line; adding another mark on the same line replaces the entry.
     */
    private final HashMap<Integer, Mark> lineToMarkMap = new HashMap<>();
    private final UndoableEditSupport undoableEditSupport = new UndoableEditSupport();
    /**
     * Every store id ever added, used to find files whose user marks have all been removed;
     * entries are never dropped, so they stay candidates for deletion.
     */
    private final Set<String> storeIds = new HashSet<>();
    private ScheduledFuture<?> task;
    
    private MarksModel() {
    	
    }

    /**
     * Builds the model in two passes per log: mark records found in the log's records map, then
     * the lines of the saved file for the log's id. Logs without a LogModel are skipped, and a
     * record or line that Mark rejects with IllegalArgumentException is logged and skipped without
     * stopping the load.
     */
    public static MarksModel create(Collection<LogFile> logFiles) {
        Markline.AttributesProvider.reset();
        MarksModel model = new MarksModel();
        for(LogFile logFile: logFiles) {
            LogModel logModel = logFile.lookup(LogModel.class);
            if (logModel == null)
                continue;
            logModel.getRecordsMap().forEach((klass,records) -> {
                // isAssignableFrom also accepts subclasses of LogMarkRecord.
                if (LogMarkRecord.class.isAssignableFrom(klass)) {
                    records.forEach(r-> {
                        try {
                            LogMarkRecord record = (LogMarkRecord)r;
                            // Uses the silent add, so loading triggers no change event and no
                            // save.
                            model.addMarkSilently(Mark.create(record.getLogRelativeTimestamp(), record.getLogLineNumber(), record.category, record.label, false, logModel));
                        }
                        catch (IllegalArgumentException ex) {
                            Logger.getLogger(MarksModel.class.getName()).log(Level.WARNING, ex.getMessage());
                        }
                    });
                }
            });
            // Saved marks are looked up by the log's id; a missing or unreadable file is skipped.
            Path savedUserMarksFile = getStoragePath(logModel.getLogUID());
            if (Files.isReadable(savedUserMarksFile)) {
                try (BufferedReader br = Files.newBufferedReader(savedUserMarksFile, Charset.defaultCharset())) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        try {
                            model.addMarkSilently(Mark.fromExternalString(logModel, line));
                        }
                        catch (IllegalArgumentException ex) {
                            Logger.getLogger(MarksModel.class.getName()).log(Level.WARNING, ex.getMessage());
                        }
                    }
                }
                catch (IOException ex) {
                    Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return model;
    }
    
    /**
     * Creates the marks folder on demand; if that fails the error is logged and the path is still
     * returned, so the following read or write fails and logs on its own.
     */
    private static Path getStoragePath(String storageId) {
        Path storageRootPath = Config.getConfigDir().resolve("marks");
        if (!Files.exists(storageRootPath)) {
            try {
                Files.createDirectories(storageRootPath);
            }
            catch (IOException ex) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return storageRootPath.resolve(storageId);
    }

    /**
     * Does nothing when no MarksModel is registered in the Context.
     */
    public static synchronized void fireModelChange() {
        MarksModel model = Context.lookup(MarksModel.class);
        if (model != null) 
            model.fireModelChangeImpl();
    }
    
    /**
     * Returns a read-only view, not a copy, so it reflects later changes.
     */
    public synchronized SortedSet<Mark> getMarks() {
    	return Collections.unmodifiableSortedSet(allMarks);
    }
    
    public synchronized SortedSet<Mark> getMarks(String category) {
    	SortedSet<Mark> res = marks.get(category);
    	return res == null ? EMPTY : Collections.unmodifiableSortedSet(res);
    }
    
    /**
     * The edit keeps this same Mark instance, so undo and redo remove and re-add exactly it, each
     * with a change event and a scheduled save.
     */
    public synchronized void addMark(Mark mark) {
    	addMarkSilently(mark);
    	fireModelChangeImpl();
        undoableEditSupport.postEdit(new AbstractUndoableEdit() {

            @Override
            public String getPresentationName() {
                return "Add Mark";
            }

            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                removeMarkSilently(mark);
                fireModelChangeImpl();
            }

            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                addMarkSilently(mark);
                fireModelChangeImpl();
            }
        });
    }
    
    private synchronized void addMarkSilently(Mark mark) {
    	allMarks.add(mark);
        storeIds.add(mark.getStoreId());
    	String category = mark.getCategory();
    	// The first mark of a category creates its set and registers the category, which also
    	// makes it visible. Within a category marks are ordered by line only, so a second mark on
    	// the same line of that category is not added.
    	marks.computeIfAbsent(category, c -> {
    		categoriesModel.addCategory(category);
    		return new TreeSet<>(Comparator.comparingLong(UIElement::getLogLineNumber));
    	}).add(mark);
        lineToMarkMap.put(mark.getLogLineNumber(), mark);
    }
    
    public synchronized void removeMark(Mark mark) {
    	removeMarkSilently(mark);
    	fireModelChangeImpl();
        undoableEditSupport.postEdit(new AbstractUndoableEdit() {

            @Override
            public String getPresentationName() {
                return "Remove Mark";
            }

            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                addMarkSilently(mark);
                fireModelChangeImpl();
            }

            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                removeMarkSilently(mark);
                fireModelChangeImpl();
            }
        });
    }
    
    /**
     * The line entry is dropped only when the mark was in its category set; an emptied category is
     * removed from both the map and the category model.
     */
    public synchronized void removeMarkSilently(Mark mark) {
    	allMarks.remove(mark);
    	String category = mark.getCategory();
    	SortedSet<Mark> categoryMarks = marks.get(category);
    	if (categoryMarks != null) {
	    	if (categoryMarks.remove(mark)) {
                lineToMarkMap.remove(mark.getLogLineNumber());
                if (categoryMarks.isEmpty()) {
	    			marks.remove(category);
	    			categoriesModel.removeCategory(category);
	    		}
	    	}
    	}
    }
    
    public void addUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.addUndoableEditListener(listener);
    }
    
    public synchronized MarksCategoryModel getCategoriesModel() {
    	return categoriesModel;
    }

    /**
     * Listeners are told at once while the disk write is delayed; cancelling without interrupting
     * means a burst of edits within a second is saved once.
     */
    private void fireModelChangeImpl() {
        fireChange();
        if (task != null) {
            task.cancel(false);
        }
        task = exec.schedule(() -> {
            // Locks the model so the snapshot of marks and store ids isn't taken in the middle of
            // an edit.
            synchronized (MarksModel.this) {
                Map<String, List<Mark>> userMarks = allMarks.stream().filter(Mark::isUserMark).collect(Collectors.groupingBy(Mark::getStoreId));
                Set<String> storeIdsToSave = userMarks.keySet();
                // Store ids seen before but with no user marks now; their files are deleted so
                // removed marks don't come back on the next load.
                Set<String> storeIdsToRemove = storeIds.stream().filter(CommonUtils.not(storeIdsToSave::contains)).collect(Collectors.toSet());
                userMarks.forEach((storeId, marks) -> {
                    // Each file is rewritten whole, one external string per line, in allMarks
                    // order, newest first.
                    try (BufferedWriter bw = Files.newBufferedWriter(getStoragePath(storeId), Charset.defaultCharset())) {
                        for(Mark mark: marks) {
                            bw.write(mark.toExternalString());
                            bw.newLine();
                        }
                    }
                    catch (IOException ex) {
                        Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                storeIdsToRemove.forEach(storeId -> {
                    try {
                        Path storagePath = getStoragePath(storeId);
                        if (Files.exists(storagePath)) {
                            Files.delete(storagePath);
                        }
                    }
                    catch (IOException ex) {
                        Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
    }

    public Mark getMarkAtLogLine(int line) {
        return lineToMarkMap.get(line);
    }

    /**
     * Tracks every category that has marks and the subset currently visible; changes fire only
     * when one of the sets actually changes.
     */
    public final static class MarksCategoryModel extends AbstractModel {

        private final Set<String> visibleCategories = new HashSet<>();
        private final Set<String> allCategories = new HashSet<>();

        private MarksCategoryModel() {
        }
        
        private synchronized void addCategory(String category) {
        	allCategories.add(category);
        	if (visibleCategories.add(category))
        		fireChange();
        }
        
        /**
         * Removing drops the visibility choice too, so a category that comes back is visible
         * again.
         */
        private synchronized void removeCategory(String category) {
        	visibleCategories.remove(category);
        	if (allCategories.remove(category))
        		fireChange();
        }

        public synchronized boolean isVisible(String category) {
            return visibleCategories.contains(category);
        }
        
        public synchronized Set<String> getVisibleCategories() {
            return Collections.unmodifiableSet(visibleCategories);
        }
        
        public synchronized Set<String> getAllCategories() {
            return Collections.unmodifiableSet(allCategories);
        }
        
        /**
         * Ignores categories that currently have no marks.
         */
        public synchronized void setVisible(String category, boolean visible) {
        	if (!allCategories.contains(category)) return;
        	if (visible) {
        		if (visibleCategories.add(category))
        			fireChange();
        	}
        	else if (visibleCategories.remove(category))
        		fireChange();
        }

        /**
         * Showing all fires only when some were hidden: with 3 categories and 2 visible, addAll
         * adds one and fires. Hiding all fires only when at least one was visible.
         */
        public synchronized void setAllVisible(boolean visible) {
            if (visible) {
                boolean notify = visibleCategories.size() != allCategories.size();
                if (visibleCategories.addAll(allCategories))
                    if (notify) fireChange();
            }
            else {
                boolean notify = !visibleCategories.isEmpty();
                visibleCategories.clear();
                if (notify) 
                    fireChange();
            }
        }
    }
}
