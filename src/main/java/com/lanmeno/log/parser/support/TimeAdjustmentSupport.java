package com.lanmeno.log.parser.support;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Shifts the timestamps of the records of a log by the log's time adjustment. The log is chosen
 * per thread, for the duration of a withLogModel call; outside such a call timestamps are not
 * shifted.
 */
public final class TimeAdjustmentSupport {

    private static final ThreadLocal<LogModel> CURRENT_MODEL = new ThreadLocal<>();

    private TimeAdjustmentSupport() {
    }

    public static RelativeTimestamp adjust(RelativeTimestamp timestamp) {
        final LogModel model = CURRENT_MODEL.get();
        if (timestamp == null || model == null || model.getTimeAdjustmentNano() == 0) {
            return timestamp;
        }
        return timestamp.shift(model.getTimeAdjustmentNano(), TimeUnit.NANOSECONDS);
    }

    public static <T> T withLogModel(LogModel model, Supplier<T> supplier) {
        final LogModel previous = CURRENT_MODEL.get();
        CURRENT_MODEL.set(model);
        try {
            return supplier.get();
        } finally {
            CURRENT_MODEL.set(previous);
        }
    }

    public static void withLogModel(LogModel model, Runnable runnable) {
        withLogModel(model, () -> {
            runnable.run();
            return null;
        });
    }
}
