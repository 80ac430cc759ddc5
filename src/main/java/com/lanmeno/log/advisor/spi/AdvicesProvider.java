package com.lanmeno.log.advisor.spi;

import com.lanmeno.log.advisor.api.Advices;
import com.lanmeno.log.model.api.LogModel;

import org.openide.util.Lookup;

/**
 * Gives the checks of the logs of some log types; found in the default Lookup.
 */
public interface AdvicesProvider {

    boolean canHandle(String logModelID);

    /**
     * @param parserLookup the lookup of the parsed log
     */
    Advices process(LogModel model, Lookup parserLookup);
}
