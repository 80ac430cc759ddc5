package com.lanmeno.jvm.klassloader;

import com.lanmeno.jvm.NumericValue;

/**
 * The id a VM gives a klass loader.
 */
public final class KlassLoaderId extends NumericValue {

    private KlassLoaderId(int id) {
        super(id);
    }

    public static KlassLoaderId of(int id) {
        return new KlassLoaderId(id);
    }
}
