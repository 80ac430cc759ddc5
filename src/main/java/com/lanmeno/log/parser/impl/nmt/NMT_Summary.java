package com.lanmeno.log.parser.impl.nmt;

/**
 * The figures of the summary of an NMT log, as the log prints them inside the parentheses of each
 * part, e.g. heapMem is "reserved=131072KB, committed=131072KB". A figure the log does not print
 * stays null.
 */
public final class NMT_Summary {
    // the totals
    public String totalMem;
    public String totalMalloc;
    public String totalMmap;
    // reserved and committed memory of each part
    public String heapMem;
    public String classMem;
    public String threadMem;
    public String codeMem;
    public String gcMem;
    public String compilerMem;
    public String compilerRunMem;
    public String internalMem;
    public String otherMem;
    public String symbolMem;
    public String nmtMem;
    public String arenaMem;
    public String tracingMem;
    public String loggingMem;
    public String argumentsMem;
    public String moduleMem;
    public String syncMem;
    // mapped memory of the parts that map it
    public String heapMmap;
    public String classMmap;
    public String codeMmap;
    public String gcMmap;
    public String internalMmap;
    // counts of classes and threads, thread stacks and the tracking overhead
    public String classNum;
    public String classData;
    public String threadNum;
    public String threadStack;
    public String nmtOverhead;
    // malloc'ed memory of each part
    public String classMalloc;
    public String threadMalloc;
    public String codeMalloc;
    public String gcMalloc;
    public String compilerMalloc;
    public String compilerRunMalloc;
    public String internalMalloc;
    public String otherMalloc;
    public String symbolMalloc;
    public String nmtMalloc;
    public String arenaMalloc;
    public String tracingMalloc;
    public String loggingMalloc;
    public String argumentsMalloc;
    public String moduleMalloc;
    public String syncMalloc;
    // arena memory of the parts that use arenas
    public String threadArena;
    public String compilerArena;
    public String symbolArena;
}
