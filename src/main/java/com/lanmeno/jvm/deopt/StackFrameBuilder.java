/*
 * A mutable StackFrame whose chained setters write the inherited fields directly, without the null
 * checks of the public constructor.
 */
package com.lanmeno.jvm.deopt;

import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.jvm.method.PersistentMethodId;

public class StackFrameBuilder extends StackFrame {
    /**
     * Copies the four fields of any frame into a new builder. UncommonTrapBuilder uses this so
     * that every frame it stores is a builder.
     */
    public static StackFrameBuilder copyOf(StackFrame frame) {
        return new StackFrameBuilder()
            .setMethodId(frame.methodId())
            .setMethodName(frame.methodName())
            .setBci(frame.bci())
            .setOpcode(frame.opcode());
    }

    public StackFrameBuilder setMethodId(PersistentMethodId methodId) {
        this.methodId = methodId;
        return this;
    }

    public StackFrameBuilder setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    /**
     * Accepts null, unlike the checked constructor.
     */
    public StackFrameBuilder setBci(ByteCodeIndex byteCodeIndex) {
        this.bci = byteCodeIndex;
        return this;
    }

    public StackFrameBuilder setOpcode(Opcode opcode) {
        this.opcode = opcode;
        return this;
    }
}
