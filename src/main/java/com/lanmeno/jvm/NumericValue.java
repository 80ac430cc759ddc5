package com.lanmeno.jvm;

/**
 * A number that names or locates something in a VM: an id, a bytecode index, an address. Two
 * values are equal when they are of the same type and number, so they serve as map keys.
 */
public abstract class NumericValue {

    private final long value;

    protected NumericValue(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((NumericValue) obj).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
