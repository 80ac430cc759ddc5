package com.lanmeno.log.gui.graphs.spi;

import com.lanmeno.log.model.api.LogModel;

/**
 * Decides whether a graph is offered for a log model. Implementations need a public no-arg
 * constructor.
 */
public interface GraphDescriptionFilter {

    boolean isApplicable(LogModel model);
}
