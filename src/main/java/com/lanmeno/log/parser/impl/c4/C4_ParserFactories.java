/*
 * Plugs the C4 format into the parser framework. The factory declares high confidence and the
 * identifying line prefixes, and createParser builds a C4_LogModel over the file series found for
 * a path, then a C4_LogParser for that model.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogModelType;
import com.lanmeno.log.parser.impl.c4.utils.C4_LogFilesSupport;
import com.lanmeno.log.parser.spi.ParserFactory;
import com.lanmeno.log.parser.spi.UserInteractionHandler;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class C4_ParserFactories {

	private C4_ParserFactories() {
		// do nothing
	}

	public static final class C4_ParserFactory extends ParserFactory<C4_LogParser> {

		public C4_ParserFactory() {
			super(Confidence.HIGH, new String[][] { { "[GCHH ", "[GCHS ", "[SPS ", "[SYSINFO ", "[MARK PERSISTENT_PROFILE" } });
		}

		@Override
		public String getDisplayName() {
			return LogModelType.C4.getFriendlyName();
		}

		@Override
		public C4_LogParser createParser(final Path path, final UserInteractionHandler ui) {
			List<C4_LogFilesSupport.C4_GCLogFile> logFiles = C4_LogFilesSupport.findGCLogFiles(path);

			final int numberOfFiles = logFiles.size();

			// No matching files means no parser is created.
			if (numberOfFiles == 0) return null;

			// If several rotated files are found and the user declines to open the series, only
			// the file whose path equals the requested path is kept.
			if (numberOfFiles > 1 && !ui.confirmOpenRotatedSeries(path, numberOfFiles)) {
				logFiles = logFiles.stream().filter(f -> f.getPath().equals(path)).collect(Collectors.toList());
			}

			return C4_LogParser.create(new C4_LogModel(logFiles));
		}
	}
}
