/*
 * Collects the fields parsed from one compile line and turns them into one of several compile
 * event types. Setters store values, some wrapping them into id or Duration types, and the base
 * class holds the common fields. Each make method calls makeCompileData again and wraps the
 * result. makeStarted, makeInstall and makeFailed also attach the writing thread when a thread id
 * was set.
 */
package com.lanmeno.zing.console.matchers;

import com.lanmeno.jvm.MemoryAddress;
import com.lanmeno.jvm.ThreadId;
import com.lanmeno.jvm.compile.CompilationTier;
import com.lanmeno.jvm.compile.CompilationTrigger;
import com.lanmeno.jvm.compile.CompileData;
import com.lanmeno.jvm.compile.CompileEnqueued;
import com.lanmeno.jvm.compile.CompileEventBuilder;
import com.lanmeno.jvm.compile.CompileEvicted;
import com.lanmeno.jvm.compile.CompileFailed;
import com.lanmeno.jvm.compile.CompileInstalled;
import com.lanmeno.jvm.compile.CompileMadeNotEntrant;
import com.lanmeno.jvm.compile.CompilePromoted;
import com.lanmeno.jvm.compile.CompileReplaced;
import com.lanmeno.jvm.compile.CompileReplacing;
import com.lanmeno.jvm.compile.CompileStarted;
import com.lanmeno.jvm.compile.OptLevel;
import com.lanmeno.jvm.compile.StashFlavor;
import com.lanmeno.jvm.compile.ZingInliningContext;
import com.lanmeno.jvm.klass.PersistentKlassId;
import com.lanmeno.jvm.logcompilation.WritingThread;
import com.lanmeno.jvm.method.PersistentMethodId;

import java.time.Duration;

/**
 * The compile event builder of this VM's compile lines.
 */
public class ZingCompileEventBuilder extends CompileEventBuilder.Base<ZingCompileEventBuilder> {
	/* The state that we accept via intermediate calls. */
	private ThreadId threadId;
	/**
	 * Set only by waitMs and stays null otherwise, so events built without a wait section get a
	 * null wait time.
	 */
	private Duration waitTime;
	private MemoryAddress blobAddress;
	private Integer blobSize;
	private Boolean hitStash;
	private Duration wallclockCompileTime;
	private Duration cpuCompileTime;
	private Long methodId;
	private PersistentMethodId persistentMethodId;
	private Long protocolId;
	private Integer klassId;
	private PersistentKlassId persistentKlassId;
	/**
	 * Used unchanged when waveTrigger is never called.
	 */
	private CompilationTrigger waveTrigger = CompilationTrigger.UNKNOWN;
	private StashFlavor stashFlavor = StashFlavor.DEFAULT;
	private OptLevel optLevel;
	/**
	 * Used by makeNotEntrant and makeFailed when reason is never called.
	 */
	private String reason = "unknown";
	/**
	 * Stays null unless scoreUpdated is called, and is passed as-is into the compile data.
	 */
	private Long scoreUpdated;
	private Integer generation;
	private Integer promoted;

	public ZingCompileEventBuilder scoreUpdated(final Long s) {
		scoreUpdated = s;
		return this;
	}

	public ZingCompileEventBuilder methodId(final Long methodId) {
		this.methodId = methodId;
		return this;
	}

	public ZingCompileEventBuilder persistentMethodId(final long id) {
		// The raw long is wrapped with PersistentMethodId.of.
		persistentMethodId = PersistentMethodId.of(id);
		return this;
	}

	public ZingCompileEventBuilder protocolId(final long protocolId) {
		this.protocolId = protocolId;
		return this;
	}

	public ZingCompileEventBuilder klassId(final Integer klassId) {
		this.klassId = klassId;
		return this;
	}

	public ZingCompileEventBuilder persistentKlassId(final int id) {
		persistentKlassId = PersistentKlassId.of(id);
		return this;
	}

	public ZingCompileEventBuilder reason(final String reason) {
		this.reason = reason;
		return this;
	}

	public ZingCompileEventBuilder waveTrigger(final char waveTrigger) {
		// The char is mapped with fromChar.
		this.waveTrigger = CompilationTrigger.fromChar(waveTrigger);
		return this;
	}

	public ZingCompileEventBuilder stashFlavor(final char stashFlavor) {
		this.stashFlavor = StashFlavor.fromChar(stashFlavor);
		return this;
	}

	public ZingCompileEventBuilder threadId(final int threadId) {
		this.threadId = ThreadId.of(threadId);
		return this;
	}

	public ZingCompileEventBuilder blobAddress(final long address) {
		blobAddress = MemoryAddress.of(address);
		return this;
	}

	public ZingCompileEventBuilder blobSize(final int size) {
		blobSize = size;
		return this;
	}

	public ZingCompileEventBuilder hitStash(final boolean hit) {
		hitStash = hit;
		return this;
	}

	public ZingCompileEventBuilder waitMs(final int waitMs) {
		// For example, 250 becomes a Duration of 0.25 seconds.
		waitTime = Duration.ofMillis(waitMs);
		return this;
	}

	public ZingCompileEventBuilder wallclockCompileTimeMs(final int timeMs) {
		wallclockCompileTime = Duration.ofMillis(timeMs);
		return this;
	}

	public ZingCompileEventBuilder cpuCompileTimeMs(final int timeMs) {
		cpuCompileTime = Duration.ofMillis(timeMs);
		return this;
	}

	/**
	 * 1 maps to tier 1 "c1", 2 to tier 2 "c2" and 3 to tier 2 (the third compiler). Any other number throws,
	 * and ZephyrCompileLineMatcher lets that escape.
	 */
	public ZingCompileEventBuilder zingCompilerId(final int compilerNum) {
		// Each case sets the tier, the numeric compiler id and the compiler name together, so the
		// three always agree.
		switch (compilerNum) {
		case 1:
			tier(CompilationTier.TIER_1);
			compilerId(1);
			compiler("c1");
			break;
		case 2:
			tier(CompilationTier.TIER_2);
			compilerId(2);
			compiler("c2");
			break;
		case 3:
			tier(CompilationTier.TIER_2);
			compilerId(3);
			compiler("falcon");
			break;
		default:
			throw new IllegalStateException("bad compiler ID"); /* Let this go up all the way. */
		}
		return this;
	}

	public ZingCompileEventBuilder optLevel(final OptLevel optLevel) {
		this.optLevel = optLevel;
		return this;
	}

	public ZingCompileEventBuilder generation(final int generation) {
		this.generation = generation;
		return this;
	}

	public ZingCompileEventBuilder promoted(final int promoted) {
		this.promoted = promoted;
		return this;
	}

	public final CompileData makeCompileData() {
		// These two are fixed and are not taken from builder state.
		final boolean native_ = false;
		final boolean replacement = false;
		// osr is null when neither osr overload was called, and that counts as false.
		return new CompileData(
				id,
				native_,
				osr != null && osr,
				synchronized_,
				handlesExceptions,
				replacement,
				compilerId,
				tier,
				methodName,
				sig,
				entryBci,
				generation,
				score,
				bytes,
				waveTrigger,
				stashFlavor,
				optLevel,
				methodId,
				persistentMethodId,
				protocolId,
				klassId,
				persistentKlassId,
				scoreUpdated,
				promoted
		);
	}

	public final CompileStarted makeStarted() {
		// waitTime may be null when no wait section was parsed.
		final CompileStarted compile = new CompileStarted(makeCompileData(), waitTime);
		if (threadId != null) {
			// The int thread id is widened to a long for WritingThread.
			compile.thread = new WritingThread(threadId.longValue());
		}
		return compile;
	}

	public final CompileInstalled makeInstall() {
		final CompileInstalled installed = new CompileInstalled(
				makeCompileData(),
				blobAddress,
				blobSize,
				hitStash,
				waitTime,
				cpuCompileTime,
				wallclockCompileTime);
		if (threadId != null) {
			installed.thread = new WritingThread(threadId.longValue());
		}
		return installed;
	}

	/**
	 * Carries the reason field, which is "unknown" unless reason was called.
	 */
	public final CompileMadeNotEntrant makeNotEntrant() { return new CompileMadeNotEntrant(makeCompileData(), reason); }
	public final CompileFailed        makeFailed() {
		final CompileFailed failed =
				new CompileFailed(makeCompileData(), reason, waitTime, cpuCompileTime, wallclockCompileTime);
		if (threadId != null) {
			failed.thread = new WritingThread(threadId.longValue());
		}
		return failed;
	}
	/**
	 * Like the other one-line makers below, this wraps only the compile data.
	 */
	public final CompileReplaced      makeReplaced() { return new CompileReplaced(makeCompileData()); }
	public final CompileReplacing     makeReplacing() { return new CompileReplacing(makeCompileData()); }
	public final ZingInliningContext  makeInliningContext() {
		return new ZingInliningContext(makeCompileData());
	}
	public final CompileEnqueued       makeEnqueued() { return new CompileEnqueued(makeCompileData()); }
	public CompilePromoted            makePromoted() { return new CompilePromoted(makeCompileData()); }
	public CompileEvicted             makeEvicted() { return new CompileEvicted(makeCompileData()); }
}
