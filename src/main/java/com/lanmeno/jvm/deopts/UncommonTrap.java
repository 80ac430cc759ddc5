/*
 * Represents a parsed uncommon-trap event as an immutable value that keeps the raw reason string
 * beside its DeoptReason. The ordered repacks record each frame as method text, bytecode index and
 * opcode. TrapKey groups traps by compilation, first repack bci and reason, so repeated traps at
 * one site map to one key. Trap equality instead uses method, address, reason, thread and
 * compilation, and ignores id and repacks. The string forms give a summary line, or that line
 * followed by one indented line per repack.
 */
package com.lanmeno.jvm.deopts;

import com.lanmeno.gulp.text.GulpText;
import com.lanmeno.java.MethodId;
import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.ThreadId;
import com.lanmeno.jvm.VmEventBase;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.deopt.DeoptAction;
import com.lanmeno.jvm.deopt.DeoptReason;
import com.lanmeno.jvm.deopt.UncommonTrapId;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.zing.console.matchers.HighlanderUncommonTrapLineMatcher;
import com.lanmeno.zing.console.matchers.UncommonTrap202006LineMatcher;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@GulpText.LineMatchers({
    @GulpText.LineMatcher(HighlanderUncommonTrapLineMatcher.class),
    @GulpText.LineMatcher(UncommonTrap202006LineMatcher.class)
})
public final class UncommonTrap extends VmEventBase {
    /**
     * Identifies a trap by its compilation, top bytecode index and reason.
     */
    public static final class TrapKey {
        public final CompilationId compileId;
        public final MethodId method;
        public final ByteCodeIndex topBci;
        public final DeoptReason reason;

        public TrapKey(final CompilationId compileId, final MethodId method,
                       final ByteCodeIndex topBci, final DeoptReason reason) {
            this.compileId = compileId;
            this.method = method;
            this.topBci = topBci;
            this.reason = reason;
        }

        @Override
        public final boolean equals(final Object obj) {
            // The method is used only by toString and plays no part in equality or hashing, so
            // keys with the same compilation, bci and reason are equal whatever method they carry.
            if (!(obj instanceof TrapKey)) {
                return false;
            }
            TrapKey that = (TrapKey)obj;
            // topBci and reason are dereferenced directly and must be non-null, while compileId
            // may be null on both sides.
            return Objects.equals(this.compileId, that.compileId) &&
                   topBci.equals(that.topBci) &&
                   reason.equals(that.reason);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(compileId, topBci, reason);
        }

        @Override
        public final String toString() {
            return compileId + " " + reason + " @ " + method + " - bci: " + topBci;
        }
    }

    public static final class Repack {
        public final String method;
        public final ByteCodeIndex bci;
        public final Opcode opcode;

        /**
         * Takes the raw opcode number and resolves it through Opcode.byCode. The other constructor
         * accepts an Opcode that is already resolved.
         */
        public Repack(final String method, final int bci, final int opcode) {
            this.method = method;
            this.bci = ByteCodeIndex.of(bci);
            this.opcode = Opcode.byCode(opcode);
        }

        public Repack(final String method, final int bci, final Opcode opcode) {
            this.method = method;
            this.bci = ByteCodeIndex.of(bci);
            this.opcode = opcode;
        }

        @Override
        public String toString() {
            // The capacity is only a sizing hint, and method must be non-null.
            final StringBuilder builder = new StringBuilder(method.length() + 30);
            builder.append("Repack: ");
            builder.append(method).append(" @ ").append(bci);
            builder.append("  bytecode(").append(opcode).append(')');
            return builder.toString();
        }
    }

    public final UncommonTrapId id;
    public final MethodId method;
    public final MemoryAddress address;
    public final ThreadId thread;
    public final String reasonStr;
    public final DeoptReason reason;
    public final CompilationId compileId;
    public final DeoptAction action;
    public final List<Repack> repacks;

    public UncommonTrap(
            final int id,
            final MethodId method,
            final MemoryAddress address,
            final ThreadId thread,
            final String reason,
            final CompilationId compileId,
            final DeoptAction action,
            final List<Repack> repacks) {
        this.id = UncommonTrapId.of(id);
        this.method = method;
        this.address = address;
        this.thread = thread;
        this.reasonStr = reason;
        // An unrecognized name becomes UNKNOWN instead of throwing. For example, "null_check"
        // gives NULL_CHECK, while "foo" gives UNKNOWN and reasonStr still holds "foo".
        this.reason = DeoptReason.fromVmNameOrUnknown(reason);
        this.compileId = compileId;
        this.action = action;
        // Wraps the caller's list as a read-only view without copying it, so later changes to that
        // list still show here.
        this.repacks = Collections.unmodifiableList(repacks);
    }

    public final TrapKey key() {
        // Needs at least one repack, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        return new TrapKey(compileId, method, this.repacks.get(0).bci, reason);
    }

    @Override
    public final int hashCode() {
        // Hashes the same five fields that equals compares, so equal traps share a hash.
        return Objects.hash(method, address, reason, thread, compileId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof UncommonTrap)) {
            return false;
        }
        UncommonTrap that = (UncommonTrap)obj;
        return Objects.equals(this.compileId, that.compileId) &&
               method.equals(that.method) &&
               Objects.equals(address, that.address) &&
               reason.equals(that.reason) &&
               Objects.equals(this.thread, that.thread);
    }

    public String toString(boolean detailed) {
        if (detailed) {
            return toDetailedString();
        }

        return toString();
    }

    // With two repacks, this gives the summary line and then two tab-indented Repack lines, each
    // ending in a newline.
    public String toDetailedString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.toString()).append('\n');
        for (Repack repack : this.repacks) {
            builder.append('\t').append(repack.toString()).append('\n');
        }
        return builder.toString();
    }

    @Override
    public final String toString() {
        // method and reason must be non-null here, because method.name and reason.vmName are read
        // directly.
        final StringBuilder builder = new StringBuilder(method.name.length() + 30);
        builder.append("Uncommon Trap: ");
        builder.append(id);
        builder.append(' ');
        builder.append(method);
        builder.append(' ');
        builder.append("thread=").append(thread);
        builder.append(' ');
        builder.append("reason=").append(reason.vmName);
        builder.append(' ');
        builder.append("compile_id=").append(compileId);
        // The action is optional and is left out of the summary when it is null.
        if (action != null) {
            builder.append(" action=").append(action);
        }
        return builder.toString();
    }
}
