package com.lanmeno.jvm.klass;

import com.lanmeno.jvm.NumericValue;

/**
 * The id of a klass that stays the same from one run of a VM to the next.
 */
public final class PersistentKlassId extends NumericValue {

    private PersistentKlassId(int id) {
        super(id);
    }

    public static PersistentKlassId of(int id) {
        return new PersistentKlassId(id);
    }
}
