/*
 * Turns a console line that reports a method made not entrant into a CompileMadeNotEntrant event.
 * The pattern in the constructor captures, in order, the compile id, four one-character flags, an
 * optional replacement flag, the compiler number, the method, the signature, an optional OSR bci
 * and the byte count. fromMatch reads those groups in the same order and builds the compile data
 * from them.
 */
package com.lanmeno.zing.console.matchers;

import com.lanmeno.gulp.text.Line;
import com.lanmeno.gulp.text.RegexMatcher;
import com.lanmeno.gulp.text.support.RegexLineMatcher;
import com.lanmeno.jvm.compile.CompilationId;
import com.lanmeno.jvm.compile.CompilationTrigger;
import com.lanmeno.jvm.compile.CompileData;
import com.lanmeno.jvm.compile.CompileMadeNotEntrant;
import com.lanmeno.jvm.compile.CompilerId;
import com.lanmeno.jvm.compile.StashFlavor;

import java.util.Objects;

public final class ImpalaCompileMadeNotEntrantLineMatcher extends RegexLineMatcher<CompileMadeNotEntrant> {

	public ImpalaCompileMadeNotEntrantLineMatcher() {
		// The compiler-number group admits only 1, 2 or 3, and the match must run through the
		// closing "made not entrant".
		super(
				"(\\d+)\\s*([ n])([ \\%])([ s])([ \\!])\\s*([ r]{0,1})\\s*([123])\\s+([\\w\\d\\.\\:\\$\\<\\>]*)\\s+([\\w\\d\\/\\;\\[\\$\\<\\>\\(\\)]*)\\s*\\@{0,1}\\s*(\\d*)\\s*\\(([-\\d]+) bytes\\)[\\(null\\)]*\\s+made not entrant");
	}

	@Override public final CompileMadeNotEntrant fromMatch(final Line line, final RegexMatcher matcher)
			throws Exception {
		// Each next call takes the following group, so these reads must stay in the pattern's
		// group order.
		final CompilationId compileId = CompilationId.of(matcher.nextInt());
		final boolean isNative = matcher.nextChar().equals('n');
		final boolean isOsr = matcher.nextChar().equals('%');
		final boolean isSynchronized = matcher.nextChar().equals('s');
		final boolean hasExceptionHandler = matcher.nextChar().equals('!');
		// The replacement group may match nothing, so this uses Objects.equals, which gives false
		// rather than failing if nextChar yields null.
		final boolean isReplacement = Objects.equals(matcher.nextChar(), 'r');
		final int rawCompilerNum = matcher.nextInt();
		final String method = matcher.nextString();
		final String signature = matcher.nextString();
		final Integer osrBci = matcher.nextInt();
		final int bytes = matcher.nextInt();
		// The line carries no score group, so the byte count is used as the score.
		final int score = bytes;
		// The tier comes from the compiler id and is not parsed separately.
		final CompilerId compilerId = CompilerId.fromInt(rawCompilerNum);
		final CompileData data = new CompileData(
				compileId,
				isNative,
				isOsr,
				isSynchronized,
				hasExceptionHandler,
				isReplacement,
				compilerId,
				compilerId.tier(),
				method,
				signature,
				osrBci,
				null, //generation
				score,
				bytes,
				CompilationTrigger.UNKNOWN,
				StashFlavor.DEFAULT,
				null,
				null,
				null,
				null,
				null,
				null,
				-1L,
				null
		);
		// No reason is passed for this format.
		return new CompileMadeNotEntrant(data, null);
	}
}
