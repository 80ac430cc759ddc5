package com.lanmeno.jvm;

/**
 * The id of a thread of a VM.
 */
public final class ThreadId extends NumericValue {

    private ThreadId(int id) {
        super(id);
    }

    public static ThreadId of(int id) {
        return new ThreadId(id);
    }
}
