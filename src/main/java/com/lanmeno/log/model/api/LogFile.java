package com.lanmeno.log.model.api;

import org.openide.util.Lookup;
import org.openide.util.lookup.InstanceContent;

/**
 * An opened log: the lookup of its parser, holding the LogModel, the LogTimeModel, what the parser
 * published and what the front ends add later (plot and table data, content providers).
 */
public final class LogFile implements Lookup.Provider {

    private final InstanceContent ic;
    private final Lookup lookup;

    /**
     * Adds itself to the content; the model found there answers its lookups from this lookup too.
     */
    public LogFile(InstanceContent ic, Lookup lookup) {
        this.ic = ic;
        this.lookup = lookup;
        ic.add(this);
        final LogModel model = lookup.lookup(LogModel.class);
        if (model != null) {
            model.setLookup(lookup);
        }
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    public <T> T lookup(Class<T> klass) {
        return lookup.lookup(klass);
    }

    public InstanceContent getInstanceContext() {
        return ic;
    }
}
