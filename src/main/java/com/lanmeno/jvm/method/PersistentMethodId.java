package com.lanmeno.jvm.method;

import com.lanmeno.jvm.NumericValue;

/**
 * The id of a method that stays the same from one run of a VM to the next.
 */
public final class PersistentMethodId extends NumericValue {

    private PersistentMethodId(long id) {
        super(id);
    }

    public static PersistentMethodId of(long id) {
        return new PersistentMethodId(id);
    }
}
