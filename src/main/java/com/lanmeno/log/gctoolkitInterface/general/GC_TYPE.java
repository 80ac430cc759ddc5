package com.lanmeno.log.gctoolkitInterface.general;

/**
 * The collector an OpenJDK GC log was written by.
 */
public enum GC_TYPE {
    G1,
    CMS,
    ZGC,
    SHENANDOAH,
    SERIAL,
    PGC,
    UNKNOWN
}
