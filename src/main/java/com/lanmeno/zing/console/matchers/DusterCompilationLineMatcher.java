package com.lanmeno.zing.console.matchers;

import com.lanmeno.gulp.text.Line;
import com.lanmeno.gulp.text.RegexMatcher;
import com.lanmeno.gulp.text.support.RegexLineMatcher;
import com.lanmeno.jvm.compile.CompilationTier;
import com.lanmeno.jvm.compile.CompilationTrigger;
import com.lanmeno.jvm.compile.CompileData;
import com.lanmeno.jvm.compile.CompileEventBuilder;
import com.lanmeno.jvm.compile.CompileStarted;
import com.lanmeno.jvm.compile.StashFlavor;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Groups are read in pattern order: id, the n, %, s and ! flag characters, the optional r,
 * compiler number 1 to 3, method name, signature, optional bci after '@', score, then bytes.
 */
public final class DusterCompilationLineMatcher extends RegexLineMatcher<CompileStarted> {
	private static final Pattern COMPILE_PATTERN =
			Pattern.compile("\\s*(\\d+)\\s*([ n])([ \\%])([ s])([ \\!])\\s*([ r]{0,1})\\s*([123])\\s+([\\w\\d\\.\\:\\$\\<\\>\\/]*)\\s+([\\w\\d\\/\\;\\[\\$\\<\\>\\(\\)]*)\\s*\\@{0,1}\\s*(\\d*)\\s*\\(([-\\d]+) score\\)\\s+\\(([-\\d]+) bytes\\).*");

	public DusterCompilationLineMatcher() {
		super(COMPILE_PATTERN);
	}

	@Override
	public final CompileStarted fromMatch(final Line line, final RegexMatcher matcher) throws Exception {
		// The pattern ends in .*, so made-not-entrant lines also match it. Returning null here
		// yields no event for them.
		if (line.endsWith("made not entrant")) return null; // Ignore made not entrant events.
		final DusterCompileEventBuilder compBuilder = new DusterCompileEventBuilder();
		compBuilder.id(matcher.nextInt());
		compBuilder.native_(matcher.nextChar().equals('n'));
		compBuilder.osr(matcher.nextChar().equals('%'));
		compBuilder.synchronized_(matcher.nextChar().equals('s'));
		compBuilder.handlesExceptions(matcher.nextChar().equals('!'));
		// The r group may match nothing, so the comparison must tolerate a missing character.
		compBuilder.replacement(Objects.equals(matcher.nextChar(), 'r'));
		compBuilder.zingCompilerNum(matcher.nextInt());
		compBuilder.methodName(matcher.nextString());
		compBuilder.signature(matcher.nextString());
		// The bci group may be empty. osr(bci) is applied only when a number was captured.
		final Integer osrBci = matcher.nextInt();
		if (osrBci != null) compBuilder.osr(osrBci);
		compBuilder.score(matcher.nextInt());
		compBuilder.bytes(matcher.nextInt());
		return compBuilder.makeCompile();
	}

	/**
	 * The compile event builder for this line format.
	 */
	private static class DusterCompileEventBuilder extends CompileEventBuilder.Base<DusterCompileEventBuilder> {
		/* The state that we accept via intermediate calls. */
		Boolean replacement;

		public DusterCompileEventBuilder replacement() {
			return replacement(true);
		}

		public DusterCompileEventBuilder replacement(final boolean replacement) {
			this.replacement = replacement;
			return this;
		}

		/**
		 * 1 maps to tier 1 "c1", 2 to tier 2 "c2" and 3 to tier 2 (the third compiler). The pattern only
		 * admits 1 to 3, so the default branch cannot be reached from a matched line.
		 */
		public DusterCompileEventBuilder zingCompilerNum(final int compilerNum) {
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

		/**
		 * This format carries no generation, ids or opt level, so they are null. The trigger is
		 * UNKNOWN, the flavor DEFAULT and the updated score -1.
		 */
		public final CompileData makeCompileData() {
			return new CompileData(
					id,
					native_,
					osr,
					synchronized_,
					handlesExceptions,
					replacement,
					compilerId,
					tier,
					methodName,
					sig,
					entryBci,
					null, // generation
					score,
					bytes,
					CompilationTrigger.UNKNOWN,
					StashFlavor.DEFAULT,
					null, // opt level
					null, // method Id
					null, // persistent method id
					null, // protocol id
					null, // klass id
					null, // pkid
					-1L,  // updated score
					null  // promoted
			);
		}

		public final CompileStarted makeCompile() {
			// This format gives no wait time.
			return new CompileStarted(makeCompileData(), null);
		}
	}
}
