/*
 * Lists the text labels that mark summary fields in a GC log header, each kept as a fixed keyword
 * string that get() returns. Most labels end in ": ", so the value is whatever follows the label.
 * A few are bare phrases or end in a single space, so code that uses them must not assume a colon.
 * Some fields appear twice under different wordings, such as PAGE_SIZE_MEDIUM and
 * MEDIUM_PAGE_SIZE, so that each wording has its own constant.
 */
package com.lanmeno.log.gctoolkitInterface.general.enums;

public enum SUMMARY_FIELD {
    VERSION("Version: "),
    NUMA_SUPPORT("NUMA Support: "),
    NUMA_NODES("NUMA Nodes: "),
    FAKE_NUMA_NODES("Fake NUMA Nodes: "),
    CPU("CPUs: "),
    MEMORY("Memory: "),
    LARGE_PAGE_SUPPORT("Large Page Support: "),
    COMPRESSED_OOPS("Compressed Oops: "),
    UNCOMMIT("Uncommit: "),
    UNCOMMIT_DELAY("Uncommit Delay: "),
    WORKERS("Workers: "),
    GC_WORKERS_MAX("GC Workers Max: "),
    GC_WORKERS_YOUNG("GC Workers for Young Generation: "),
    GC_WORKERS_OLD("GC Workers for Old Generation: "),
    /**
     * There is no colon or trailing space here: the phrase itself is the marker, not a label
     * before a value.
     */
    HEAP_BACKED_BY_FILE("Heap backed by file"),

    HEAP_BACKING_FILE("Heap Backing File: "),
    HEAP_BACKING_FILESYSTEM("Heap Backing Filesystem: "),
    HEAP_BACK_AVAILABLE("Available space on backing filesystem: "),
    HEAP_REGION_SIZE("Heap Region Size: "),
    HEAP_MIN_CAPACITY("Heap Min Capacity: "),
    /**
     * These three end in a plain space rather than ": ", so the text that follows begins right
     * after "heap ".
     */
    HEAP_MIN_PREUNIFIED("Minimum heap "),
    HEAP_INITIAL_PREUNIFIED("Initial heap "),
    HEAP_MAX_PREUNIFIED("Maximum heap "),
    HEAP_INITIAL_CAPACITY("Heap Initial Capacity: "),
    HEAP_MAX_CAPACITY("Heap Max Capacity: "),
    MIN_CAPACITY("Min Capacity: "),
    INITIAL_CAPACITY("Initial Capacity: "),
    MAX_CAPACITY("Max Capacity: "),
    MAX_RESERVE("Max Reserve: "),
    SOFT_MAX_CAPACITY("Soft Max Capacity: "),
    ADDRESS_SPACE_TYPE("Address Space Type: "),
    ADDRESS_SPACE_SIZE("Address Space Size: "),
    PAGE_SIZE_MEDIUM("Page Size Medium: "),
    MEDIUM_PAGE_SIZE("Medium Page Size: "),
    PRE_TOUCH("Pre-touch: "),
    /**
     * Like HEAP_BACKED_BY_FILE, these two are bare phrases with no value separator.
     */
    PRE_TOUCHING("Pre-touching"),
    PRE_MAPPING("Pre-mapping"),
    RUNTIME_WORKERS("Runtime Workers: "),
    HEAP_ADDRESS("Heap address: "),
    /**
     * This label is all lower case. Exact-case String comparison keeps it apart from the
     * capitalised "Size: " endings of other labels.
     */
    SIZE("size: "),
    COMPRESSED_OOPS_MODE("Compressed Oops mode: "),
    OOP_SHIFT_AMOUNT("Oop shift amount: "),
    PARALLEL_WORKERS("Parallel Workers: "),
    CONCURRENT_WORKERS("Concurrent Workers: "),
    CONCURRENT_REFINEMENT_WORKERS("Concurrent Refinement Workers: "),
    PERIODIC_GC("Periodic GC: "),
    PERIODIC_GC_INTERVAL("Periodic GC Interval: "),
    CARD_TABLE_ENTRY_SIZE("CardTable entry size: "),
    ALIGNMENTS("Alignments: "),
    RESERVED_SPACE("Reserved Space: "),
    RESERVED_SPACE_TYPE("Reserved Space Type: "),
    RESERVED_SPACE_SIZE("Reserved Space Size: "),
    ;

    private String keyword;
    SUMMARY_FIELD(String keyword) {
        this.keyword = keyword;
    }
    /**
     * Returns the label exactly as declared, including any trailing colon and space.
     */
    public String get() { return keyword; }

}
