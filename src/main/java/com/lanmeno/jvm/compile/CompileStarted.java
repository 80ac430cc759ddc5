/*
 * Event for the start of a compilation, adding only a wait-time Duration to the shared
 * CompileRelated data. The full constructor passes hotness as the score, null as the generation,
 * -1L as scoreUpdated and null as promoted. Equality and hashing use just compileId, compilerId,
 * methodName and osrBci. toString prefixes the base rendering with "Compile: ".
 */
package com.lanmeno.jvm.compile;

import com.lanmeno.graal.console.matchers.GraalCompileLineMatcher;
import com.lanmeno.gulp.Gulp;
import com.lanmeno.gulp.text.GulpText;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.openjdk.console.matchers.OpenJdkTieredCompileLineMatcher;
import com.lanmeno.zing.console.matchers.DusterCompilationLineMatcher;
import com.lanmeno.zing.console.matchers.UniqueCompileNormalizer;
import com.lanmeno.zing.console.matchers.ZephyrCompileStartLineMatcher;

import java.time.Duration;
import java.util.Objects;

@GulpText.LineMatchers({
    @GulpText.LineMatcher(DusterCompilationLineMatcher.class),
    @GulpText.LineMatcher(ZephyrCompileStartLineMatcher.class),
    @GulpText.LineMatcher(OpenJdkTieredCompileLineMatcher.class),
    @GulpText.LineMatcher(GraalCompileLineMatcher.class),
})
@Gulp.Normalize(UniqueCompileNormalizer.class)
public final class CompileStarted extends CompileRelated {
    public final Duration waitTime;

    public CompileStarted(CompilationId compileId, boolean isNative, boolean isOsr, boolean isSynchronized, boolean hasExceptionHandlers,
            boolean isReplacement, CompilerId compilerId, CompilationTier tier, String methodName, String signature, Integer osrBci, Integer hotness, Integer bytes,
            CompilationTrigger waveTrigger, StashFlavor stashFlavor, OptLevel optLevel,
            Long methodId, PersistentMethodId persistentMethodId, Long protocolId, Integer klassId, PersistentKlassId persistentKlassId, Duration waitTime) {
        // hotness fills the superclass score slot. Because the signature and bytes are passed
        // through, the superclass picks its MethodId factory from them.
        super(compileId, isNative, isOsr, isSynchronized, hasExceptionHandlers, isReplacement, compilerId, tier, methodName, signature, osrBci, null, hotness, bytes, waveTrigger, stashFlavor, optLevel, methodId, persistentMethodId, protocolId, klassId, persistentKlassId, -1L, null);
        this.waitTime = waitTime;
    }

    public CompileStarted(CompileData compileEventData, Duration waitTime) {
        super(compileEventData);
        this.waitTime = waitTime;
    }

    @Override public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof CompileStarted)) return false;
        CompileStarted that = (CompileStarted) obj;
        // compileId and compilerId are compared with ==, that is by reference, while methodName
        // uses equals. A null methodName on this side throws NullPointerException.
        return this.compileId == that.compileId &&
                this.compilerId == that.compilerId &&
                this.methodName.equals(that.methodName) &&
                Objects.equals(this.osrBci, that.osrBci);
    }

    @Override public int hashCode() {
        // Hashes the same four fields equals compares, so events that are equal produce the same
        // hash.
        return Objects.hash(compileId, compilerId, methodName, osrBci);
    }

    @Override public final String toString() {
        return "Compile: " + super.toString();
    }
}
