/*
 * Holds one frame of a deoptimization stack: a method given by id, by name or both, plus a
 * bytecode index and an opcode. The fields are protected so StackFrameBuilder can fill them
 * through its setters.
 */
package com.lanmeno.jvm.deopt;

import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.Objects;

public class StackFrame {
    protected PersistentMethodId methodId;
    protected String methodName;
    protected ByteCodeIndex bci;
    protected Opcode opcode;

    protected StackFrame() {
    }

    public StackFrame(PersistentMethodId methodId,
                      String methodName,
                      ByteCodeIndex bci,
                      Opcode opcode) {
        // Either method identifier may be null, but not both, and opcode may also be null.
        if (methodId == null && methodName == null) {
            throw new NullPointerException(
                "method and methodId can not both be null");
        }

        this.methodId = methodId;
        this.methodName = methodName;
        // The bci is required here, but the no-argument constructor skips all of these checks.
        this.bci = Objects.requireNonNull(bci, "bci");
        this.opcode = opcode;
    }

    public PersistentMethodId methodId() {
        return methodId;
    }

    public String methodName() {
        return methodName;
    }

    public ByteCodeIndex bci() {
        return bci;
    }

    public Opcode opcode() {
        return opcode;
    }
}
