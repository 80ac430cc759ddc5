/*
 * Lists the actions a deoptimization can request, prints each as its lowercase constant name and
 * parses names without regard to case.
 */
package com.lanmeno.jvm.deopt;

public enum DeoptAction {

    NONE,

    REPLACEMENT_COMPILE,

    REPROFILE,

    MAKE_NOT_ENTRANT,

    REPLACEMENT_COMPILE_AND_MAKE_NOT_ENTRANT;

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * Any unmatched name throws, so "Reprofile" gives REPROFILE.
     */
    public static DeoptAction of(String name) {
        for (DeoptAction value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unsupported deopt action " + name);
    }
}
