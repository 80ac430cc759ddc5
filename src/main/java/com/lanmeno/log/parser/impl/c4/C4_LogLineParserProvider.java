/*
 * Keeps a static registry that maps each line prefix to the set of line parsers that claim it,
 * plus an ordered list of parsers that are chosen by line content instead of prefix. init clears
 * both and refills them from the default lookup and from the custom parsers for the C4 model id.
 * Each newly registered parser receives the given lookup through its init. The state is static and
 * shared by every caller, so a later init replaces whatever an earlier one built.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.parser.impl.c4.custom.C4_CustomLineParsersSupport;
import com.lanmeno.log.parser.impl.c4.spi.C4_ContentMatchedLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.util.Lookup;

public final class C4_LogLineParserProvider {

	//=======================================================================

	private static final Map<String, Set<C4_LogLineParser>> prefix_to_parser = new HashMap<>();

	/**
	 * Kept in registration order, which is the order parseLine tries them in.
	 */
	private static final List<C4_ContentMatchedLineParser> content_parsers = new ArrayList<>();

	//-----------------------------------------------------------------------

	static void init(final Lookup lookup) {
		// Clearing first means a repeated init starts from scratch, and every parser is registered
		// and initialised again with the new lookup.
		prefix_to_parser.clear();
		content_parsers.clear();

		// Built-in parsers are looked up in the default lookup; the lookup passed in is only
		// handed to each parser's init.
		registerParsers(Lookup.getDefault().lookupAll(C4_LogLineParser.class), lookup);
		registerParsers(C4_CustomLineParsersSupport.getParsers(LogModelType.C4.getModelId()), lookup);
		registerContentParsers(Lookup.getDefault().lookupAll(C4_ContentMatchedLineParser.class), lookup);
	}

	public static void registerContentParsers(final Collection<? extends C4_ContentMatchedLineParser> parsers, final Lookup lookup) {
		for (final C4_ContentMatchedLineParser parser : parsers) {
			// Duplicates are detected with equals, so each distinct parser is initialised only
			// when it is first added.
			if (!content_parsers.contains(parser)) {
				content_parsers.add(parser);
				parser.init(lookup);
			}
		}
	}

	public static void registerParsers(final Collection<? extends C4_LogLineParser> parsers, final Lookup lookup) {
		for (final C4_LogLineParser parser : parsers) {

			boolean initialize = true;

			// A parser that reports no prefixes is never stored, but it is still initialised.
			final Collection<String> prefixes = parser.getPrefixes();

			for (final String prefix : prefixes) {

				final Set<C4_LogLineParser> set = prefix_to_parser.computeIfAbsent(prefix, p -> new HashSet<>());

				// Finding the parser already present for any prefix stops the loop and skips init.
				// Prefixes visited before that point still receive it: with prefixes A then B, and
				// the parser already under B only, A gains it and init is skipped.
				if (set.contains(parser)) {
					initialize = false; // parser already initialized
					break;
				}

				set.add(parser);
			}

			if (initialize) {
				parser.init(lookup);
			}
		}
	}

	//-----------------------------------------------------------------------

	private C4_LogLineParserProvider() {
		// do nothing
	}

	public static Set<C4_LogLineParser> getParsers(final C4_LogParser.DataLine line) {
		return getParsers(line.prefix);
	}

	public static Set<C4_LogLineParser> getParsers(final String prefix) {
		// Returns the live set, or null for an unknown prefix.
		return prefix_to_parser.get(prefix);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public static List<C4_ContentMatchedLineParser> getContentParsers() {
		return content_parsers;
	}
}
