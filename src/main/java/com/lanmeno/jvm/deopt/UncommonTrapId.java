package com.lanmeno.jvm.deopt;

import com.lanmeno.jvm.NumericValue;

/**
 * The id a VM gives an uncommon trap.
 */
public final class UncommonTrapId extends NumericValue {

    private UncommonTrapId(int id) {
        super(id);
    }

    public static UncommonTrapId of(int id) {
        return new UncommonTrapId(id);
    }
}
