package com.lanmeno.jvm;

/**
 * A bytecode instruction, by its code.
 */
public final class Opcode extends NumericValue {

    private Opcode(int code) {
        super(code);
    }

    public static Opcode byCode(int code) {
        return new Opcode(code);
    }
}
