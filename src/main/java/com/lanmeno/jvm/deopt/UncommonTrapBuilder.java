/*
 * Fills an UncommonTrap in place through chained setters, so the builder itself is the finished
 * trap and can be passed wherever an UncommonTrap is expected. The frame list is normalized so
 * that each element is a StackFrameBuilder, which lets getMutableFrameRepacks return a typed,
 * editable list.
 */
package com.lanmeno.jvm.deopt;

import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.ThreadId;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.jvm.time.VmTime;

import java.util.ArrayList;
import java.util.List;

public class UncommonTrapBuilder extends UncommonTrap {
    public UncommonTrapBuilder(UncommonTrapId id) {
        super(id);
    }

    public UncommonTrapBuilder setTime(VmTime time) {
        this.time = time;
        return this;
    }

    public UncommonTrapBuilder setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public UncommonTrapBuilder setAddress(MemoryAddress memoryAddress) {
        this.address = memoryAddress;
        return this;
    }

    public UncommonTrapBuilder setThreadId(ThreadId threadId) {
        this.threadId = threadId;
        return this;
    }

    public UncommonTrapBuilder setReasonStr(String reasonStr) {
        this.reasonStr = reasonStr;
        return this;
    }

    public UncommonTrapBuilder setReason(DeoptReason reason) {
        this.reason = reason;
        return this;
    }

    public UncommonTrapBuilder setCompilationId(CompilationId compilationId) {
        this.compilationId = compilationId;
        return this;
    }

    public UncommonTrapBuilder setMethodId(PersistentMethodId methodId) {
        this.methodId = methodId;
        return this;
    }

    public UncommonTrapBuilder setAction(DeoptAction deoptAction) {
        this.action = deoptAction;
        return this;
    }

    /**
     * Copies the given list instead of keeping it, so later changes to the caller's list do not
     * reach this trap. Frames that are already builders are stored as they are, so edits to them
     * still show here. A null list throws at size().
     */
    public UncommonTrapBuilder setFrameRepacks(List<? extends StackFrame> frameRepacks) {
        this.frameRepacks = new ArrayList<>(frameRepacks.size());
        for (StackFrame frame : frameRepacks) {
            this.frameRepacks.add(
                frame instanceof StackFrameBuilder ? frame : StackFrameBuilder.copyOf(frame));
        }

        return this;
    }

    public List<StackFrameBuilder> getMutableFrameRepacks() {
        // The cast relies on setFrameRepacks having converted every element. The returned list is
        // the trap's own, so adding or removing entries changes the trap directly.
        return (List<StackFrameBuilder>)(List<?>)frameRepacks;
    }
}
