package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.spi.PhasesInfoProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;

/**
 * A selected log record. Its time is the record's event time as seen when the element is made,
 * so it is made inside TimeAdjustmentSupport.withLogModel to carry the log's time adjustment.
 */
public class LogRecordElement extends UIElement implements PhasesInfoProvider {

    private final LogRecord logRecord;

    public LogRecordElement(LogRecord logRecord, LogModel logModel) {
        super(logRecord.getEventRelativeTimestamp(), logRecord.getLogLineNumber(), logModel);
        this.logRecord = logRecord;
    }

    public LogRecord getLogRecord() {
        return logRecord;
    }

    @Override
    public LogRecord.PhaseInfoList getPhases() {
        return logRecord.getEventPhases();
    }
}
