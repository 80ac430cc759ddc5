/*
 * Records that a compilation finished and its code was installed, adding the code address, code
 * size, an optional stash-hit flag and up to three timings to the shared CompileRelated data. The
 * annotations attach several log-line matcher classes to this event type. The short constructors
 * each feed the full constructor, passing null for whatever a given log format lacks and turning
 * fractional milliseconds into Durations. Another constructor builds the event from CompileData
 * captured when the compile started. toString prints only the timings that are present.
 */
package com.lanmeno.jvm.compile;

import com.lanmeno.gulp.text.GulpText;
import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.method.PersistentMethodId;
import com.lanmeno.zing.console.matchers.CompilationInstallationLineMatcher;
import com.lanmeno.zing.console.matchers.PreludeCompilationInstallationLineMatcher;
import com.lanmeno.zing.console.matchers.PreludeCompilationInstallationLineMatcherV2;
import com.lanmeno.zing.console.matchers.PreludeCompilationInstallationLineMatcherV3;
import com.lanmeno.zing.console.matchers.ZephyrCompileInstalledLineMatcher;

import java.time.Duration;

/**
 * Each matcher listed here is attached to this event type through GulpText.LineMatchers, one entry
 * per matcher class.
 */
@GulpText.LineMatchers({
    @GulpText.LineMatcher(CompilationInstallationLineMatcher.class),
    @GulpText.LineMatcher(PreludeCompilationInstallationLineMatcher.class),
    @GulpText.LineMatcher(PreludeCompilationInstallationLineMatcherV2.class),
    @GulpText.LineMatcher(PreludeCompilationInstallationLineMatcherV3.class),
    @GulpText.LineMatcher(ZephyrCompileInstalledLineMatcher.class),
})
public final class CompileInstalled extends CompileRelated {
    public final MemoryAddress  address;
    // The field is a primitive int, so passing a null Integer size to the CompileData constructor
    // throws NullPointerException when it is unboxed.
    public final int            size;
    // The flag and the timing fields are left null when the source line does not report them.
    public final Boolean                hitStash;
    public final Duration               waitTime;
    public final Duration               cpuCompileTime;
    public final Duration               wallclockCompileTime;

    public CompileInstalled(CompilationId compileId, CompilerId compilerId, CompilationTier tier, MemoryAddress address, int size) {
        // "?" stands in for the method name, and every optional id and timing is left null.
        this(compileId, compilerId, tier, "?", address, size, null, null, null, null, null, null, null, null, null, null);
    }

    public CompileInstalled(CompilationId compileId, CompilerId compilerId, CompilationTier tier, String methodName, MemoryAddress address, int size, double compileTimeMs) {
        // A single compile time is stored as the wall-clock time with the CPU time left null, so
        // toString prints it as one figure.
        this(compileId, compilerId, tier, methodName, address, size, null, null, null, ofFractMillis(compileTimeMs), null, null, null, null, null, null);
    }

    public CompileInstalled(CompilationId compileId, CompilerId compilerId, CompilationTier tier, String methodName, MemoryAddress address, int size, double waitTime, double compileTimeMs) {
        this(compileId, compilerId, tier, methodName, address, size, null, ofFractMillis(waitTime), null, ofFractMillis(compileTimeMs), null, null, null, null, null, null);
    }

    public CompileInstalled(CompilationId compileId, CompilerId compilerId, CompilationTier tier, String methodName, MemoryAddress address, int size, boolean hitStash, double waitTime, double cpuCompileTime, double wallclockCompileTime) {
        this(compileId, compilerId, tier, methodName, address, size, hitStash, ofFractMillis(waitTime), ofFractMillis(cpuCompileTime), ofFractMillis(wallclockCompileTime), null, null, null, null, null, null);
    }

    // Multiplies by one million and truncates toward zero. For example, 2.5 becomes 2,500,000 ns,
    // and 0.0000004 becomes 0 ns.
    private static Duration ofFractMillis(double ms) {
        return Duration.ofNanos((long) (1_000_000 * ms));
    }

    public CompileInstalled(CompilationId compileId,
                            CompilerId compilerId,
                            CompilationTier tier,
                            String methodName,
                            MemoryAddress address,
                            int size,
                            Boolean hitStash,
                            Duration waitTime,
                            Duration cpuCompileTime,
                            Duration wallclockCompileTime,
                            Long methodId,
                            PersistentMethodId persistentMethodId,
                            Long protocolId,
                            Integer klassId,
                            PersistentKlassId persistentKlassId,
                            Integer gen
                            )
    {
        // All flags are passed as false, and the signature, osrBci, score and bytes are passed as
        // null. As a result the superclass builds the method id from the name only, through
        // byNameOnly. gen becomes the generation field, and scoreUpdated and promoted stay null.
        super(compileId, false, false, false, false, false, compilerId, tier, methodName, null, null, gen, null, null, null, null, null, methodId, persistentMethodId, protocolId, klassId, persistentKlassId, null, null);
        this.address = address;
        this.size = size;
        this.hitStash = hitStash;
        this.waitTime = waitTime;
        this.cpuCompileTime = cpuCompileTime;
        this.wallclockCompileTime = wallclockCompileTime;
    }

    public CompileInstalled(
            CompileData startData,
            MemoryAddress address,
            Integer size,
            Boolean hitStash,
            Duration waitTime,
            Duration cpuCompileTime,
            Duration wallclockCompileTime)
    {
        // Copies every start-time field, including the MethodId already built there, instead of
        // deriving it again.
        super(startData);
        this.address = address;
        this.size = size;
        this.hitStash = hitStash;
        this.waitTime = waitTime;
        this.cpuCompileTime = cpuCompileTime;
        this.wallclockCompileTime = wallclockCompileTime;
    }

    @Override public String toString() {
        String str = "Installed: "+compileId+' '+compilerId;
        if (waitTime != null) str +=
                String.format(" wait time=%dms", waitTime.toMillis());
        // When a CPU time is present, the wall-clock time is read as well, so a null wall-clock
        // time there throws NullPointerException. For example, wait 3, CPU 10 and wall 12 give
        // "wait time=3ms compile time=10ms / 12ms"; toMillis drops any fraction of a millisecond.
        if (cpuCompileTime != null)
            str += String.format(" compile time=%dms / %dms", cpuCompileTime.toMillis(), wallclockCompileTime.toMillis());
        else if (wallclockCompileTime != null)
            str += String.format(" compile time=%dms", wallclockCompileTime.toMillis());
        return str;
    }
}
