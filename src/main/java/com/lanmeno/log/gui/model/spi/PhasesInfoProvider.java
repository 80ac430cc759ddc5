package com.lanmeno.log.gui.model.spi;

import com.lanmeno.log.model.api.LogRecord;

/**
 * A selected element with phases, drawn behind the charts when DRAW_EVENT_PHASES is active.
 */
public interface PhasesInfoProvider {

    LogRecord.PhaseInfoList getPhases();
}
