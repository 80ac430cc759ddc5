package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.spi.LogRecordFieldsProvider;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which field of a C4 record a character of its line shows: the value under the character
 * is counted among the values of the bracketed data, and that column of the record's current
 * header gives the field.
 */
public final class C4_LogRecordFieldsProvider implements LogRecordFieldsProvider {

	private static final Pattern VALUE = Pattern.compile("[^\\s\\]]+");

	@Override
	public Field getFieldAtChar(final Class<? extends LogRecord> recordClass, final String lineText, final int charIndex) {
		final int open = lineText.indexOf('[', lineText.lastIndexOf("] ", charIndex) + 1);
		final int dataStart = open < 0 ? -1 : lineText.indexOf(' ', open);
		if (dataStart < 0 || charIndex <= dataStart) {
			return null;
		}
		final Matcher m = VALUE.matcher(lineText);
		m.region(dataStart, lineText.length());
		int column = 0;
		while (m.find()) {
			if (":".equals(m.group())) {
				continue;
			}
			if (charIndex < m.start()) {
				return null;
			}
			if (charIndex < m.end()) {
				return C4_SingleHeaderDataParser.getColumnField(recordClass, column);
			}
			column++;
		}
		return null;
	}
}
