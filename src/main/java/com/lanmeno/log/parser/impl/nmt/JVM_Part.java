package com.lanmeno.log.parser.impl.nmt;

/**
 * The parts of the JVM memory an NMT summary lists, by the names the summary prints.
 */
public enum JVM_Part {
    TOTAL("Total"),
    HEAP("Java Heap"),
    CLASS("Class"),
    THREAD("Thread"),
    CODE("Code"),
    GC("GC"),
    COMPILER("Compiler"),
    COMPILER_RUNTIME("Compiler Runtime"),
    INTERNAL("Internal"),
    OTHER("Other"),
    SYMBOL("Symbol"),
    NMT("Native Memory Tracking"),
    ARENA("Arena Chunk"),
    TRACING("Tracing"),
    LOGGING("Logging"),
    ARGUMENTS("Arguments"),
    MODULE("Module"),
    SYNCHRONIZATION("Synchronization"),
    UNDEFINED("");

    private final String name;

    private JVM_Part(String name) {
        this.name = name;
    }

    /**
     * @param name the part's name as the summary prints it, e.g. "Java Heap"
     * @return the part of that name, or UNDEFINED for a part not listed here
     */
    public static JVM_Part getEnumEntry(String name) {
        for (JVM_Part part : values()) {
            if (part.name.equals(name)) {
                return part;
            }
        }
        return UNDEFINED;
    }
}
