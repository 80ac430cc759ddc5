package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

/**
 * Parser of a C4 record with two header lines: group titles over the column names, aligned by
 * position, the groups separated by ':'. For example
 * <pre>
 * [GCH                          : heap usage MB  : end]
 * [GCH type label tot_ct-cyc_ct : max peak cur   : end(s)]
 * </pre>
 * names the columns "type", "label", "tot_ct-cyc_ct", "heap usage MB#max", "heap usage MB#peak",
 * "heap usage MB#cur" and "end#end(s)". Within a group, titles are separated by two or more
 * blanks and a column belongs to the last title that starts at or before it (to the first title
 * if none does).
 */
public abstract class C4_DoubleHeaderDataParser<T extends C4_LogRecord> extends C4_SingleHeaderDataParser<T> {

	/**
	 * Titles: runs of words separated by single blanks.
	 */
	private static final Pattern TITLE = Pattern.compile("\\S+(?: \\S+)*");
	private static final Pattern COLUMN = Pattern.compile("\\S+");

	/**
	 * The title line, while its column line is awaited.
	 */
	private String titleLine;

	protected C4_DoubleHeaderDataParser(final Class<T> recordClass) {
		super(recordClass);
	}

	@Override
	public void init(final Lookup lookup) {
		titleLine = null;
		super.init(lookup);
	}

	/**
	 * Title lines known to be misaligned with their column lines: a flattened table of rows
	 * {observed title line, observed column line, title line to use instead}.
	 */
	protected String[] getFirstLineFixupMatrix() {
		return new String[0];
	}

	/**
	 * Groups holding several titles, title segment to column segment, aligned with each other. A
	 * group whose columns are those of a known section takes its titles from the section, however
	 * the log aligned them.
	 */
	protected Map<String, String> getKnownHeaderSections() {
		return Collections.emptyMap();
	}

	@Override
	protected boolean parseHeaderImpl(final String header) throws ParserException {
		if (titleLine == null) {
			titleLine = header;
			return true;
		}
		final String titles = fixup(titleLine, header);
		titleLine = null;

		final String[] titleGroups = titles.split(":", -1);
		final String[] columnGroups = header.split(":", -1);
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < columnGroups.length; i++) {
			final String known = findKnownSection(columnGroups[i]);
			if (known != null) {
				addNames(known, getKnownHeaderSections().get(known), names);
			} else {
				addNames(i < titleGroups.length ? titleGroups[i] : "", columnGroups[i], names);
			}
		}
		setColumns(names);
		return true;
	}

	private String fixup(final String titles, final String columns) {
		final String[] matrix = getFirstLineFixupMatrix();
		for (int i = 0; i + 2 < matrix.length; i += 3) {
			if (matrix[i].equals(titles) && matrix[i + 1].equals(columns)) {
				return matrix[i + 2];
			}
		}
		return titles;
	}

	private String findKnownSection(final String columnGroup) {
		final String normalized = normalize(columnGroup);
		for (final Map.Entry<String, String> section : getKnownHeaderSections().entrySet()) {
			if (normalize(section.getValue()).equals(normalized)) {
				return section.getKey();
			}
		}
		return null;
	}

	private static String normalize(final String text) {
		return text.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Adds the "title#column" names of one group.
	 */
	private static void addNames(final String titleGroup, final String columnGroup, final List<String> names) {
		final List<MatchResult> titles = TITLE.matcher(titleGroup).results().collect(Collectors.toList());
		COLUMN.matcher(columnGroup).results().forEach(column -> {
			String title = titles.isEmpty() ? "" : titles.get(0).group();
			for (final MatchResult t : titles) {
				if (t.start() <= column.start()) {
					title = t.group();
				}
			}
			names.add(title.isEmpty() ? column.group() : title + "#" + column.group());
		});
	}
}
