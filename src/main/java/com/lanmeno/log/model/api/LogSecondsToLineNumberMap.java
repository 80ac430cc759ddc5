package com.lanmeno.log.model.api;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * It's a convenience wrapper for projecting the time (in seconds) onto the line numbers of the log.
 */
public class LogSecondsToLineNumberMap extends HashMap<Long, Integer> {

    private long prevSuccessfullyTrackedElapsedTime = 0; // latest elapsed time (in seconds) recorded in this map
    public LogSecondsToLineNumberMap() {
        // Second 0 maps to line 0 from the start, so the lookup of the latest tracked second below
        // always finds an entry.
        putIfAbsent(0L, 0);
    }
    public void add(int lineNumber, RelativeTimestamp logLineRelativeTimeStamp) {
        if (Objects.nonNull(logLineRelativeTimeStamp)) {
            long currSuccessfullyTrackedElapsedTime = logLineRelativeTimeStamp.getInUnits(TimeUnit.SECONDS);

            // No point of updating the map if the elapsed time is same as before
            if (currSuccessfullyTrackedElapsedTime == prevSuccessfullyTrackedElapsedTime) {
                return;
            }

            // putIfAbsent keeps the first line seen for each second; a timestamp earlier than the
            // latest only fills its own second if absent and does not move the latest.
            putIfAbsent(currSuccessfullyTrackedElapsedTime, lineNumber);

            // interpolate for missing time ranges by rolling up the last known time range records.
            for (long i = prevSuccessfullyTrackedElapsedTime + 1; i < currSuccessfullyTrackedElapsedTime; i++) {
                putIfAbsent(i, get(prevSuccessfullyTrackedElapsedTime));
            }

            if (currSuccessfullyTrackedElapsedTime > prevSuccessfullyTrackedElapsedTime) {
                prevSuccessfullyTrackedElapsedTime = currSuccessfullyTrackedElapsedTime;
            }
        }
    }

    public long getLastSuccessfullyTrackedElapsedTime() {
        return prevSuccessfullyTrackedElapsedTime;
    }
}
