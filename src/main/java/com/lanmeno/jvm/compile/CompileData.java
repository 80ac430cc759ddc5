/*
 * Collects the values of one compile event into final fields, so they can be passed around as a
 * single object. The constructor stores each argument as given and checks nothing, so null ids,
 * names and enum values are kept as they are. Its last step derives a MethodId from methodName
 * plus whichever of signature and bytes are non-null. Once built, none of the fields can be
 * reassigned.
 */
package com.lanmeno.jvm.compile;

import com.lanmeno.java.MethodId;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.method.PersistentMethodId;

/**
 * Holds the values a compile event is built from. CompileRelated(CompileData) copies every field,
 * including the derived method, so both classes must keep the same fields and the same derivation.
 */
public final class CompileData {
    public final CompilationId  compileId;
    public final boolean        isNative;
    public final boolean        isOsr;
    public final boolean        isSynchronized;
    public final boolean        hasExceptionHandlers;
    public final boolean        isReplacement;
    public final CompilationTier tier;
    public final CompilerId     compilerId;
    public final String         methodName;
    public final String         signature;
    /**
     * Boxed fields may be null when no value was given.
     */
    public final Integer        osrBci;
    public final Integer        generation;
    public final Integer        score;
    public final Integer        bytes;
    public final MethodId       method;
    public final Long           methodId;
    public final PersistentMethodId     persistentMethodId;
    public final Integer                klassId;
    public final PersistentKlassId      persistentKlassId;
    public final Long           protocolId;
    public final CompilationTrigger     waveTrigger;
    public final StashFlavor            stashFlavor;
    public final OptLevel               optLevel;
    public final Long           scoreUpdated;
    public final Integer        promoted;

    /**
     * The parameter order differs from the field order: compilerId comes before tier, and klassId
     * comes after protocolId. Arguments are positional, so swapping two of the same type still
     * compiles without warning, for example methodName with signature, or methodId with
     * protocolId, which are both Long.
     */
    public CompileData(
            CompilationId id,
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
            Integer hotness,
            Integer bytes,
            CompilationTrigger trigger,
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
        this.compileId = id;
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
        // The hotness argument is stored as score.
        this.score = hotness;
        this.bytes = bytes;

        // The trigger parameter is stored under the field name waveTrigger.
        this.waveTrigger = trigger;
        this.stashFlavor = stashFlavor;
        this.optLevel = optLevel;

        this.methodId = methodId;
        this.persistentMethodId = persistentMethodId;
        this.protocolId = protocolId;

        this.klassId = klassId;
        this.persistentKlassId = persistentKlassId;
        // Stored unchanged. The field-by-field CompileStarted constructor passes -1 here instead,
        // so the two ways of building an event can disagree on this value.
        this.scoreUpdated = scoreUpdated;

        this.promoted = promoted;

        // method is derived from whichever of signature and bytes are present, most specific
        // first. methodName is passed on unchecked, even when null.
        if (this.signature != null && this.bytes != null) {
            this.method = MethodId.byNameSigAndSize(this.methodName, this.signature, this.bytes);
        } else if (this.signature != null) {
            this.method = MethodId.byNameAndSig(this.methodName, this.signature);
        } else if (this.bytes != null) {
            this.method = MethodId.byNameAndSize(this.methodName, this.bytes);
        } else {
            // Reached only when both signature and bytes are null, so the resulting MethodId
            // carries just the name.
            this.method = MethodId.byNameOnly(this.methodName);
        }
    }
}
