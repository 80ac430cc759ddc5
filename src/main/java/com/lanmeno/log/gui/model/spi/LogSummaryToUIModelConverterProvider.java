package com.lanmeno.log.gui.model.spi;

/**
 * Registered as a service; gives the summary of the opened log when it can.
 */
public interface LogSummaryToUIModelConverterProvider {

    /**
     * @return whether the Context holds what this provider summarizes
     */
    boolean canCreateConverter();

    LogSummaryToUIModelConverter createConverter();
}
