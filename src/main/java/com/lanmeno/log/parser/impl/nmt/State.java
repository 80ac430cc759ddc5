package com.lanmeno.log.parser.impl.nmt;

/**
 * The section of an NMT log the parser is in, and the kind of the last line read there.
 */
public enum State {
    /**
     * Before the "Native Memory Tracking:" line.
     */
    UNDEFINED,
    SUMMARY,
    DETAILS,
    MMAP_RESERVED,
    MMAP_COMMITED,
    MMAP_BOTH,
    MMAP_RESERVED_STACK,
    MMAP_COMMITED_STACK,
    MMAP_BOTH_STACK,
    MALLOC_STACK,
    MALLOC_END
}
