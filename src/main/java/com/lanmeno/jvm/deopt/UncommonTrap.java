/*
 * Records one uncommon-trap event as a VmEvent, with an id fixed at construction and other fields
 * that stay null until UncommonTrapBuilder sets them. Its stack frames are kept in order, and the
 * first frame marks the trap site, from which bci and opcode are read.
 */
package com.lanmeno.jvm.deopt;

import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.ThreadId;
import com.lanmeno.jvm.VmEvent;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.jvm.time.VmTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class UncommonTrap implements VmEvent {
    private final UncommonTrapId id;

    protected VmTime time;
    protected String methodName;
    protected MemoryAddress address;
    protected ThreadId threadId;
    protected String reasonStr;
    protected DeoptReason reason;
    protected CompilationId compilationId;
    protected PersistentMethodId methodId;
    protected DeoptAction action;
    /**
     * Starts empty and stays mutable so the builder can replace or edit it, while callers of this
     * class only get a stream over it.
     */
    protected List<StackFrame> frameRepacks;

    public UncommonTrap(UncommonTrapId id) {
        // The id is required, and every other field may be null.
        this.id = Objects.requireNonNull(id, "id");
        this.frameRepacks = new ArrayList<>();
    }

    @Override
    public VmTime time() {
        return time;
    }

    public UncommonTrapId id() {
        return id;
    }

    public String methodName() {
        return methodName;
    }

    public MemoryAddress address() {
        return address;
    }

    public ThreadId thread() {
        return threadId;
    }

    public String reasonStr() {
        return reasonStr;
    }

    public DeoptReason reason() {
        return reason;
    }

    public CompilationId compilationId() {
        return compilationId;
    }

    public PersistentMethodId methodId() {
        return methodId;
    }

    public DeoptAction action() {
        return action;
    }

    public Stream<StackFrame> frameRepacks() {
        return frameRepacks.stream();
    }

    // Return the location of the uncommon trap.
    public ByteCodeIndex bci() {
        // Frame 0 is taken as the trap site. With no frames, both this method and opcode() return
        // null instead of throwing.
        return frameRepacks.isEmpty() ? null : frameRepacks.get(0).bci;
    }

    // Return the opcode of the first stack frame, or null if there are no frames.
    public Opcode opcode() {
        return frameRepacks.isEmpty() ? null : frameRepacks.get(0).opcode;
    }
}
