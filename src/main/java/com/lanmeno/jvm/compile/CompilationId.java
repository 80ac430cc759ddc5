package com.lanmeno.jvm.compile;

import com.lanmeno.jvm.NumericValue;

/**
 * The id a VM gives a compilation.
 */
public final class CompilationId extends NumericValue {

    private CompilationId(int id) {
        super(id);
    }

    public static CompilationId of(int id) {
        return new CompilationId(id);
    }
}
