package com.lanmeno.jvm;

/**
 * An address in the memory of a VM.
 */
public final class MemoryAddress extends NumericValue {

    private MemoryAddress(long address) {
        super(address);
    }

    public static MemoryAddress of(long address) {
        return new MemoryAddress(address);
    }
}
