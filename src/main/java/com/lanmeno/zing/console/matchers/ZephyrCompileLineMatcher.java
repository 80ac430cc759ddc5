/*
 * Parses one kind of compile event line and emits one event per accepted line. process first
 * filters on the tag, then reads the compile id, six flag fields and the compiler number, and
 * drops the line without emitting if any of those fail to parse. After checking the event type, a
 * subclass hook reads any extra fields, then the method, signature and, for OSR lines, the bci. It
 * finishes with a loop over bracketed meta-info sections that sends each key to a static reader.
 * Subclasses choose which builder result to emit through fromMatch.
 */
package com.lanmeno.zing.console.matchers;

import com.lanmeno.gulp.Emitter;
import com.lanmeno.gulp.text.Line;
import com.lanmeno.gulp.text.LineMatcher;
import com.lanmeno.jvm.compile.OptLevel;

public abstract class ZephyrCompileLineMatcher<T> implements LineMatcher<T> {
	private final String eventType;
	private final String eventNeedle;

	public ZephyrCompileLineMatcher(final String eventTag) {
		eventType = eventTag;
		// With the tag "installed", for example, the needle is " installed", so the tag must
		// follow a space.
		eventNeedle = " " + eventTag;
	}

	@Override
	public final void process(final Line line, final Emitter<T> emitter) throws Exception {
		// Fast substring filter. The exact check comes later, in matchesEventType.
		if (!line.contains(eventNeedle)) return;

		final ZingCompileEventBuilder builder = new ZingCompileEventBuilder();
		final ZephyrCompileLineParser parser = new ZephyrCompileLineParser(line);
		// A non-numeric id means the line is not a compile line of this form, so it is dropped.
		try {
			builder.id(parser.readCompileId());
		} catch (NumberFormatException ignored) {
			return;
		}
		// Kept in a local because it also decides below whether an "@bci" follows the signature.
		final boolean osr;
		try {
			builder.synchronized_(parser.readFlag('s'));
			builder.handlesExceptions(parser.readFlag('!'));
			builder.blocking(parser.readFlag('b'));
			osr = parser.readFlag('%');
			// These two flags have no fixed character. Each char read is mapped by fromChar.
			builder.waveTrigger(parser.readFlag());
			builder.stashFlavor(parser.readFlag());
		} catch (IllegalArgumentException ignored) {
			return;
		}

		builder.osr(osr);

		try {
			// Only NumberFormatException is caught here. The IllegalStateException that the
			// builder throws for a number other than 1 to 3 propagates.
			builder.zingCompilerId(parser.readZingCompilerId());
		} catch (NumberFormatException ignored) {
			return;
		}

		// this is true for event-subclasses iff the event tag matches the line's event tag.
		if (!parser.matchesEventType(eventType)) return;

		// No-op by default. Subclasses read fields that sit between the compiler id and the method
		// name.
		processPreamble(parser, builder);

		builder.methodName(parser.readMethod());
		builder.signature(parser.readSignature());

		// Only OSR lines carry "@" and the entry bci.
		if (osr) {
			parser.expect('@');
			builder.osr(parser.readBci());
		}

		// Each section is read as a key, then its values, then its end marker. Unknown keys are
		// consumed whole so that new keys do not break parsing.
		while (parser.isMetaInfoStart()) {
			final String metaStart = parser.readMetaInfoStart();
			switch (metaStart) {
			case "tid":
				processThreadMetaInfo(parser, builder);
				break;
			case "kid":
				processKidMetaInfo(parser, builder);
				break;
			case "mid":
				processMidMetaInfo(parser, builder);
				break;
			case "bytes":
				processBytes(parser, builder);
				break;
			case "generation":
				processGeneration(parser, builder);
				break;
			case "score":
				processScore(parser, builder);
				break;
			case "wait":
				processWait(parser, builder);
				break;
			case "compile":
				processCompileTimes(parser, builder);
				break;
			case "score_updated":
				processScoreUpdated(parser, builder);
				break;
			case "lvl":
				processOptLevel(parser, builder);
				break;
			default:
				processUnhandled(parser);
				break;
			}
			parser.expectMetaInfoEnd();
		}
		emitter.fire(fromMatch(builder));
	}

	protected void processPreamble(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {}

	protected abstract T fromMatch(ZingCompileEventBuilder builder);

	static void processThreadMetaInfo(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		builder.threadId(parser.readMetaIntValue());
	}

	static void processKidMetaInfo(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		final int kid = parser.readMetaIntValue();
		parser.expectMetaFieldPair("pkid", "prev");
		// Index 0 holds pkid and index 1 holds prev, where "NA" means there is no previous id.
		final String[] valuePair = parser.readMetaValuePair();
		final int pkid = ZephyrCompileLineParser.parseInt(valuePair[0]);
		final Integer prevKid = valuePair[1].equals("NA") ? null : ZephyrCompileLineParser.parseInt(valuePair[1]);
		builder.klassId(kid)
			.persistentKlassId(pkid);
	}

	static void processMidMetaInfo(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		final long mid = parser.readMetaLongValue();
		parser.expectMetaField("pmid");
		// special case break it up
		final long pmid = parser.readMetaLongValue();
		// protoid is optional. When the section ends right after pmid, the protocol id is left
		// unset.
		if (!parser.isMetaInfoEnd()) {
			parser.expectMetaField("protoid");
			final long protoId = parser.readMetaLongValue();
			builder.methodId(mid)
				.persistentMethodId(pmid)
				.protocolId(protoId);
		} else {
			builder.methodId(mid)
				.persistentMethodId(pmid);
		}
	}

	static void processBytes(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		builder.bytes(parser.readMetaIntValue());
	}

	static void processGeneration(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		final int generation = parser.readMetaIntValue();
		builder.generation(generation);
	}

	static void processScore(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		builder.score(parser.readMetaIntValue());
	}

	static void processScoreUpdated(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		// The section holds the updated score, then orig, which is read only to move past it, then
		// promoted. Anything after that is consumed.
		builder.scoreUpdated((long) parser.readMetaIntValue("ms"));
		parser.expect(';');
		parser.expectMetaField("orig");
		parser.readMetaIntValue();
		parser.expect(';');
		parser.expectMetaField("promoted");
		builder.promoted(parser.readMetaIntValue());
		parser.consumeMetaInfo();
	}

	static void processWait(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		builder.waitMs(parser.readMetaIntValue("ms"));
	}

	static void processCompileTimes(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		// Index 0 is the CPU time and index 1 the wall-clock time, each with an "ms" suffix.
		final String[] valuePair = parser.readMetaValuePair();
		builder.cpuCompileTimeMs(ZephyrCompileLineParser.parseInt(valuePair[0], "ms"));
		builder.wallclockCompileTimeMs(ZephyrCompileLineParser.parseInt(valuePair[1], "ms"));
		// An optional ';' separator is followed by two more tokens, which are skipped.
		if (parser.peekChar() == ';') {
			// Skip the separator and the two trailing tokens.
			parser.readChar();
			parser.readStringToken();
			parser.readStringToken();
		}
	}

	static void processOptLevel(final ZephyrCompileLineParser parser, final ZingCompileEventBuilder builder) {
		// The level is parsed from the field text, and the rest of the section is consumed.
		builder.optLevel(OptLevel.fromString(parser.readMetaField()));
		parser.consumeMetaInfo();
	}


	static void processUnhandled(final ZephyrCompileLineParser parser) {
		parser.consumeMetaInfo();
	}
}
