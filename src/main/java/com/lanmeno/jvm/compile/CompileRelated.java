/*
 * Base type for compile-related events, holding the identity and attributes of one compilation.
 * These include the compile id, method flags, tier and compiler, the method name, signature and
 * byte size, optional VM method and class ids, and wave, stash and optimisation-level metadata.
 * The full constructor requires a non-null compileId and derives the MethodId from whichever of
 * signature and size are present. The other two constructors copy every field, including the
 * prebuilt MethodId, from CompileData or from an existing CompileStarted, so later events can
 * carry over what was known at start. thread is the only non-final field and is not set by any
 * constructor. toString renders a compact line with one-character flag columns.
 */
package com.lanmeno.jvm.compile;

import com.lanmeno.gulp.Gulp;
import com.lanmeno.java.MethodId;
import com.lanmeno.jvm.VmEventBase;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.logcompilation.WritingThread;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.util.Objects;

public abstract class CompileRelated extends VmEventBase {
    public @Gulp.Capture WritingThread thread;

    public final CompilationId  compileId;
    public final boolean        isNative;
    public final boolean        isOsr;
    public final boolean        isSynchronized;
    public final boolean        hasExceptionHandlers;
    public final boolean        isReplacement;
    public final CompilationTier tier;
    public final CompilerId     compilerId;
    /**
     * Built from name, signature and size in the full constructor; the copy constructors copy it
     * unchanged.
     */
    public final MethodId       method;
    public final String         methodName;
    public final String         signature;

    /**
     * The boxed id fields below are null when the source line does not provide them.
     */
    public final Long           methodId;
    public final PersistentMethodId     persistentMethodId;
    public final Long           protocolId;
    public final Integer                klassId;
    public final PersistentKlassId      persistentKlassId;
    /**
     * Null for a non-OSR compile; toString appends " @ bci" only when this field is non-null.
     */
    public final Integer        osrBci;
    public final Integer        score;
    public final Integer        generation;
    public final Integer        bytes;

    public final CompilationTrigger waveTrigger;
    public final StashFlavor            stashFlavor;
    public final OptLevel               optLevel;

    /**
     * CompileStarted's full constructor passes -1L here, while CompileInstalled's passes null.
     */
    public final Long           scoreUpdated;
    public final Integer        promoted;

    public CompileRelated(
            CompilationId compileId,
            boolean isNative,
            boolean isOsr,
            boolean isSynchronized,
            boolean hasExceptionHandlers,
            boolean isReplacement,
            CompilerId compilerId,
            CompilationTier tier,
            String methodName,
            String signature,
            Integer osrBci,
            Integer generation,
            Integer score,
            Integer bytes,
            CompilationTrigger waveTrigger,
            StashFlavor stashFlavor,
            OptLevel optLevel,
            Long methodId,
            PersistentMethodId persistentMethodId,
            Long protocolId,
            Integer klassId,
            PersistentKlassId persistentKlassId,
            Long scoreUpdated,
            Integer promoted)
    {
        // compileId is the only argument checked for null; a null compileId throws
        // NullPointerException with the message "compileId".
        this.compileId = Objects.requireNonNull(compileId, "compileId");
        this.isNative = isNative;
        this.isOsr = isOsr;
        this.isSynchronized = isSynchronized;
        this.hasExceptionHandlers = hasExceptionHandlers;
        this.isReplacement = isReplacement;
        this.compilerId = compilerId;
        this.tier = tier;
        this.methodName = methodName;
        this.signature = signature;
        this.osrBci = osrBci;
        this.generation = generation;
        this.score = score;
        this.bytes = bytes;

        this.waveTrigger = waveTrigger;
        this.stashFlavor = stashFlavor;
        this.optLevel = optLevel;

        this.methodId = methodId;
        this.persistentMethodId = persistentMethodId;
        this.protocolId = protocolId;

        this.klassId = klassId;
        this.persistentKlassId = persistentKlassId;
        this.scoreUpdated = scoreUpdated;

        this.promoted = promoted;

        // Picks the most specific factory from what is known. A signature such as "(I)V" with
        // bytes 42 uses byNameSigAndSize; only bytes uses byNameAndSize; neither uses byNameOnly.
        if (this.signature != null && this.bytes != null) {
            this.method = MethodId.byNameSigAndSize(this.methodName, this.signature, this.bytes);
        } else if (this.signature != null) {
            this.method = MethodId.byNameAndSig(this.methodName, this.signature);
        } else if (this.bytes != null) {
            this.method = MethodId.byNameAndSize(this.methodName, this.bytes);
        } else {
            this.method = MethodId.byNameOnly(this.methodName);
        }
    }

    /**
     * Copies fields directly without the null check the full constructor applies to compileId.
     */
    public CompileRelated(CompileData compileData) {
        this.compileId = compileData.compileId;
        this.isNative = compileData.isNative;
        this.isOsr = compileData.isOsr;
        this.isSynchronized = compileData.isSynchronized;
        this.hasExceptionHandlers = compileData.hasExceptionHandlers;
        this.isReplacement = compileData.isReplacement;
        this.tier = compileData.tier;
        this.compilerId = compileData.compilerId;
        this.method = compileData.method;
        this.methodName = compileData.methodName;
        this.signature = compileData.signature;
        this.osrBci = compileData.osrBci;
        this.generation = compileData.generation;
        this.score = compileData.score;
        this.bytes = compileData.bytes;

        this.waveTrigger = compileData.waveTrigger;
        this.stashFlavor = compileData.stashFlavor;
        this.optLevel = compileData.optLevel;

        this.methodId = compileData.methodId;
        this.persistentMethodId = compileData.persistentMethodId;
        this.protocolId = compileData.protocolId;
        this.klassId = compileData.klassId;
        this.persistentKlassId = compileData.persistentKlassId;
        this.scoreUpdated = compileData.scoreUpdated;
        this.promoted = compileData.promoted;
    }

    /**
     * Copies everything from the start event so that a follow-on event shares its MethodId and
     * ids; the start event's waitTime is not part of this class and is not copied.
     */
    public CompileRelated(CompileStarted compile) {
        this.compileId = compile.compileId;
        this.isNative = compile.isNative;
        this.isOsr = compile.isOsr;
        this.isSynchronized = compile.isSynchronized;
        this.hasExceptionHandlers = compile.hasExceptionHandlers;
        this.isReplacement = compile.isReplacement;
        this.tier = compile.tier;
        this.compilerId = compile.compilerId;
        this.method = compile.method;
        this.methodName = compile.methodName;
        this.signature = compile.signature;
        this.osrBci = compile.osrBci;
        this.generation = compile.generation;
        this.score = compile.score;
        this.bytes = compile.bytes;

        this.waveTrigger = compile.waveTrigger;
        this.stashFlavor = compile.stashFlavor;
        this.optLevel = compile.optLevel;

        this.methodId = compile.methodId;
        this.persistentMethodId = compile.persistentMethodId;
        this.protocolId = compile.protocolId;
        this.klassId = compile.klassId;
        this.persistentKlassId = compile.persistentKlassId;
        this.scoreUpdated = compile.scoreUpdated;
        this.promoted = compile.promoted;
    }

    @Override public String toString() {
        // methodName.length() only sizes the buffer, but a null methodName throws
        // NullPointerException here. The id is right-aligned to five characters. Each false flag
        // in the n, %, s, ! and r columns becomes a space, so the columns line up. An OSR compile
        // 17 at bci 12 yields "   17  %    <tier>/<compiler>   <method> @ 12".
        StringBuilder sb = new StringBuilder(30+methodName.length()).
                append(String.format("%5d", compileId.intValue())).append(' ').
                append(isNative ? 'n' : ' ').
                append(isOsr ? '%' : ' ').
                append(isSynchronized ? 's' : ' ').
                append(hasExceptionHandlers ? '!' : ' ').
                append(isReplacement ? 'r' : ' ').
                append(' ').
                append(tier).
                append('/').
                append(compilerId).
                append("   ").
                append(method);
        if (osrBci != null) sb.append(" @ ").append(osrBci);
        return sb.toString();
    }
}
