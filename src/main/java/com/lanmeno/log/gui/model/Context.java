package com.lanmeno.log.gui.model;

import java.util.Collection;

import org.openide.util.Lookup;
import org.openide.util.lookup.ProxyLookup;

/**
 * The global context of the window: what is opened, shown and selected. It is one static proxy
 * whose content the window replaces with setContext, so a Lookup.Result taken before (even by a
 * static initializer, while the context is still empty) keeps reporting the current content.
 */
public final class Context {

    private static final ProxyLookup.Controller controller = new ProxyLookup.Controller();
    private static final Lookup lookup = new ProxyLookup(controller);

    private Context() {
    }

    public static void setContext(Lookup context) {
        controller.setLookups(context);
    }

    public static <T> T lookup(Class<T> klass) {
        return lookup.lookup(klass);
    }

    public static <T> Collection<? extends T> lookupAll(Class<T> klass) {
        return lookup.lookupAll(klass);
    }

    public static <T> Lookup.Result<T> lookupResult(Class<T> klass) {
        return lookup.lookupResult(klass);
    }
}
