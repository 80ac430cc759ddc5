package com.lanmeno.log.parser.api;

import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.utils.TextUtils;

import java.text.ParseException;
import java.util.concurrent.TimeUnit;

/**
 * A log line split into its decorations (absolute and relative time) and its data. The times are
 * parsed from their text on first use.
 */
public class LogLineWithTime {

    private final CharSequence line;
    private final int decorationsLength;
    private CharSequence absText;
    private CharSequence relSecondsText;
    private AbsoluteTimestamp absoluteTimestamp;
    private RelativeTimestamp relativeTimestamp;

    /**
     * A line with no timestamp; all of it is data.
     */
    public LogLineWithTime(CharSequence line) {
        this(null, null, 0, line);
    }

    /**
     * @param absText the absolute time, or null
     * @param relSecondsText the time since the JVM start, in seconds, or null
     * @param decorationsLength where the data starts in the line
     */
    public LogLineWithTime(CharSequence absText, CharSequence relSecondsText, int decorationsLength, CharSequence line) {
        this.absText = absText;
        this.relSecondsText = relSecondsText;
        this.decorationsLength = decorationsLength;
        this.line = line;
    }

    /**
     * The line without its decorations and the blanks after them.
     */
    public String getData() {
        return TextUtils.trim(line.subSequence(decorationsLength, line.length())).toString();
    }

    public AbsoluteTimestamp getAbsoluteTimestamp() {
        if (absoluteTimestamp == null && absText != null) {
            try {
                absoluteTimestamp = AbsoluteTimestamp.parse(absText.toString());
            } catch (ParseException ex) {
                // the line has no usable absolute time
            }
            absText = null;
        }
        return absoluteTimestamp;
    }

    public void setAbsoluteTimestamp(AbsoluteTimestamp absoluteTimestamp) {
        this.absoluteTimestamp = absoluteTimestamp;
        this.absText = null;
    }

    public RelativeTimestamp getRelativeTimestamp() {
        if (relativeTimestamp == null && relSecondsText != null) {
            final Double seconds = TextUtils.parseDouble(relSecondsText.toString().replace(',', '.'));
            if (seconds != null) {
                relativeTimestamp = RelativeTimestamp.of(seconds, TimeUnit.SECONDS);
            }
            relSecondsText = null;
        }
        return relativeTimestamp;
    }

    public void setRelativeTimestamp(RelativeTimestamp relativeTimestamp) {
        this.relativeTimestamp = relativeTimestamp;
        this.relSecondsText = null;
    }
}
