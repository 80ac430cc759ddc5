package com.lanmeno.log.gui.marks;

import com.lanmeno.log.gui.model.UIElement;
import com.lanmeno.log.gui.model.UIElementSelectionModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.util.concurrent.TimeUnit;

/**
 * A labelled moment of a log, drawn as a markline: from a mark record of the log, or added by
 * the user. User marks are saved per log (see MarksModel) as external strings.
 */
public final class Mark extends UIElement {

    private static final String SEPARATOR = "\t";

    private final String category;
    private final boolean userMark;
    private String label;

    private Mark(RelativeTimestamp timestamp, int line, String category, String label, boolean userMark, LogModel logModel) {
        super(timestamp, line, logModel);
        this.category = category;
        this.label = label;
        this.userMark = userMark;
    }

    /**
     * @param timestamp the time of the mark; it stays as given, so MarksModel can keep the marks
     * ordered by it
     * @throws IllegalArgumentException when the timestamp or category is missing
     */
    public static Mark create(RelativeTimestamp timestamp, int line, String category, String label, boolean userMark, LogModel logModel) {
        if (timestamp == null || category == null) {
            throw new IllegalArgumentException("Mark at line " + line + " has no " + (timestamp == null ? "time" : "category"));
        }
        return new Mark(timestamp, line, category, label == null ? "" : label, userMark, logModel);
    }

    /**
     * Reads a user mark written by toExternalString.
     *
     * @throws IllegalArgumentException when the string is not one
     */
    public static Mark fromExternalString(LogModel logModel, String str) {
        String[] parts = str.split(SEPARATOR, 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not a mark: " + str);
        }
        try {
            RelativeTimestamp ts = RelativeTimestamp.of(Long.parseLong(parts[0]), TimeUnit.NANOSECONDS);
            return create(ts, Integer.parseInt(parts[1]), parts[2], parts[3], true, logModel);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a mark: " + str, ex);
        }
    }

    /**
     * The time in nanoseconds, the line, the category and the label, separated by tabs.
     */
    public String toExternalString() {
        return getTimestamp().getInUnits(TimeUnit.NANOSECONDS) + SEPARATOR + getLogLineNumber() + SEPARATOR + category + SEPARATOR + label;
    }

    /**
     * The id of the log the mark is saved with.
     */
    public String getStoreId() {
        return getLogModel().getLogUID();
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @param save whether to tell the marks model, which redraws and saves the marks
     */
    public void setLabel(String label, boolean save) {
        this.label = label;
        if (save) {
            MarksModel.fireModelChange();
        }
    }

    public boolean isUserMark() {
        return userMark;
    }

    public boolean isSelected() {
        return UIElementSelectionModel.getInstance().getSelectedElement() == this;
    }

    public boolean belongsTo(LogModel logModel) {
        return getLogModel() == logModel;
    }
}
