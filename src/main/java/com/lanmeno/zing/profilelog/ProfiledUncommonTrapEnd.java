/*
 * Holds one parsed UncommonTrapEnd profile record: the trap id, action id, entrant flag, the
 * repacked frames and whether the stack was truncated. The annotations link the class to its line
 * matcher and record name for text parsing, while epochTime is captured separately from
 * construction.
 */
package com.lanmeno.zing.profilelog;

import com.lanmeno.gulp.Gulp;
import com.lanmeno.gulp.text.GulpText;
import com.lanmeno.jvm.Opcode;
import com.lanmeno.jvm.deopt.UncommonTrapId;
import com.lanmeno.jvm.method.ByteCodeIndex;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.jvm.time.EpochTime;
import com.lanmeno.zing.profilelog.internals.ProfiledUncommonTrapEndLineMatcher;

import java.util.List;
import java.util.Objects;

/**
 * Record of UncommonTrapEnd event.
 */
@GulpText.LineMatcher(ProfiledUncommonTrapEndLineMatcher.class)
@ProfileRecord("UncommonTrapEnd")
public class ProfiledUncommonTrapEnd {

    /**
     * One stack frame as a method, bytecode index and opcode, each required non-null.
     */
    public static class Frame {

        public final PersistentMethodId methodId;
        public final ByteCodeIndex bci;
        public final Opcode opcode;

        public Frame(PersistentMethodId methodId, ByteCodeIndex bci, Opcode opcode) {
            this.methodId = Objects.requireNonNull(methodId, "methodId");
            this.bci = Objects.requireNonNull(bci, "bci");
            this.opcode = Objects.requireNonNull(opcode, "opcode");
        }

        @Override
        public String toString() {
            // Renders as method=bci(opcode).
            return methodId + "=" + bci + "(" + opcode + ")";
        }
    }

    /**
     * Neither final nor set by the constructor, so it is assigned afterwards; toString reads its
     * nanos and throws NullPointerException until then.
     */
    @Gulp.Capture
    public EpochTime epochTime;
    public final UncommonTrapId id;
    public final int actionId;
    public final boolean entrant;

    public final List<Frame> frameRepacks;
    public final boolean stackTruncated;

    public ProfiledUncommonTrapEnd(
            int id,
            int actionId,
            boolean entrant,
            List<Frame> frameRepacks,
            boolean stackTruncated) {
        // The raw int is wrapped through UncommonTrapId.of.
        this.id = UncommonTrapId.of(id);
        this.actionId = actionId;
        this.entrant = entrant;
        // A null frame list fails here with NullPointerException.
        this.frameRepacks = Objects.requireNonNull(frameRepacks);
        this.stackTruncated = stackTruncated;
    }

    @Override
    public String toString() {
        // The frame list is left out of this text.
        return "ProfiledUncommonTrapEnd{"
                + "epochTime=" + epochTime.nanos
                + ", id=" + id
                + ", actionId=" + actionId
                + ", entrant=" + entrant
                + ", stackTruncated=" + stackTruncated
                + "}";
    }
}
