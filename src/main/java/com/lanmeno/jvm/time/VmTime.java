package com.lanmeno.jvm.time;

/**
 * A time of a VM: how long after the VM started.
 */
public final class VmTime {

    private final long nanos;

    private VmTime(long nanos) {
        this.nanos = nanos;
    }

    public static VmTime ofNanos(long nanos) {
        return new VmTime(nanos);
    }

    /**
     * Whole milliseconds, truncated.
     */
    public long toMilliseconds() {
        return nanos / 1_000_000L;
    }
}
