package com.lanmeno.jvm.method;

import com.lanmeno.jvm.NumericValue;

/**
 * The index of a bytecode in its method.
 */
public final class ByteCodeIndex extends NumericValue {

    private ByteCodeIndex(int bci) {
        super(bci);
    }

    public static ByteCodeIndex of(int bci) {
        return new ByteCodeIndex(bci);
    }
}
