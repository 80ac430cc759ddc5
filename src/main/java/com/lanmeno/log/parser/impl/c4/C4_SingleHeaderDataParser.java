package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.support.LogDataFieldsAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

/**
 * Parser of a C4 record whose lines come in pairs of kinds: a header line naming the columns,
 * e.g. "[RECOMPSCANSTATSH Scans Inspected end(s)]", and data lines holding their values, e.g.
 * "[RECOMPSCANSTATS 3 1200 62.500]". Each column fills the record field whose
 * C4_GCLogRecordField header is the column's name; columns of no field are skipped. Standalone
 * ':' tokens only group the columns and are dropped. Data lines before any header are left
 * unread.
 */
public abstract class C4_SingleHeaderDataParser<T extends C4_LogRecord> implements C4_LogLineParser {

	/**
	 * The columns of the header read last, per record class, for telling which field a part of a
	 * line shows.
	 */
	private static final Map<Class<?>, List<Field>> columnsInUse = new ConcurrentHashMap<>();

	private final Class<T> recordClass;
	private final String headerMarker;
	private final String dataMarker;
	private final Map<String, Field> fieldsByHeader = new HashMap<>();
	private final Map<Field, Field> aliases = new HashMap<>();

	/**
	 * Field of each column of the current header, null for a column of no field; null before a
	 * header is read.
	 */
	private List<Field> columns;

	protected C4_SingleHeaderDataParser(final Class<T> recordClass) {
		this.recordClass = recordClass;
		final C4_LogDataRecord markers = recordClass.getAnnotation(C4_LogDataRecord.class);
		this.headerMarker = markers.header_marker();
		this.dataMarker = markers.data_marker();
		for (final Field field : recordClass.getFields()) {
			final C4_GCLogRecordField annotation = field.getAnnotation(C4_GCLogRecordField.class);
			if (annotation != null) {
				fieldsByHeader.put(annotation.header(), field);
				if (!annotation.alias().isEmpty()) {
					try {
						aliases.put(field, recordClass.getField(annotation.alias()));
					} catch (final NoSuchFieldException ex) {
						throw new IllegalArgumentException("No field " + annotation.alias() + " in " + recordClass.getName(), ex);
					}
				}
			}
		}
	}

	@Override
	public Collection<String> getPrefixes() {
		return Arrays.asList(headerMarker, dataMarker);
	}

	/**
	 * Forgets the header of the previous log.
	 */
	@Override
	public void init(final Lookup lookup) {
		columns = null;
		columnsInUse.remove(recordClass);
		init_impl(lookup);
	}

	/**
	 * Subclasses take what they need from the parser's lookup here; the lookup is null for parsers
	 * registered outside a parse.
	 */
	protected void init_impl(final Lookup lookup) {
	}

	@Override
	public DataLineParseResult parseDataLine(final C4_ParserState state, final C4_LogParser.DataLine line) throws ParserException {
		if (headerMarker.equals(line.prefix)) {
			return parseHeaderImpl(line.data) ? DataLineParseResult.DUMMY_RESULT : null;
		}
		if (!dataMarker.equals(line.prefix) || columns == null) {
			return null;
		}

		final T record = newRecord();
		final LogDataFieldsAccessor accessor = LogDataFieldsAccessor.getInstance();
		final List<String> values = tokens(line.data);
		for (int i = 0; i < values.size() && i < columns.size(); i++) {
			final Field field = columns.get(i);
			if (field == null) {
				continue;
			}
			// free text in the last column may hold blanks
			final String value = (i == columns.size() - 1 && field.getType() == String.class)
					? String.join(" ", values.subList(i, values.size()))
					: values.get(i);
			accessor.setFieldValueFromString(record, field, value);
			final Field alias = aliases.get(field);
			if (alias != null) {
				accessor.setFieldValueFromString(record, alias, value);
			}
		}

		computeCalculatedFields(record);
		accessor.resolveDefinedFields(record);
		state.setLastRecord(record);
		return new DataLineParseResult(record);
	}

	/**
	 * Reads a header line.
	 *
	 * @return false if the header is not one of this record
	 */
	protected boolean parseHeaderImpl(final String header) throws ParserException {
		setColumns(tokens(header));
		return true;
	}

	/**
	 * Sets the columns of the data lines to come, by their header names.
	 */
	protected final void setColumns(final List<String> names) {
		columns = names.stream().map(fieldsByHeader::get).collect(Collectors.toList());
		columnsInUse.put(recordClass, columns);
	}

	/**
	 * Computes the fields that are not read from the line, once its columns are set.
	 */
	protected void computeCalculatedFields(final T record) throws ParserException {
	}

	/**
	 * @return the field the column shows in the current header of the record class, or null
	 */
	static Field getColumnField(final Class<? extends LogRecord> recordClass, final int column) {
		final List<Field> fields = columnsInUse.get(recordClass);
		return fields == null || column < 0 || column >= fields.size() ? null : fields.get(column);
	}

	/**
	 * The words of a line, without the ':' that separate its groups.
	 */
	static List<String> tokens(final String text) {
		final List<String> result = new ArrayList<>();
		for (final String token : text.trim().split("\\s+")) {
			if (!token.isEmpty() && !":".equals(token)) {
				result.add(token);
			}
		}
		return result;
	}

	private T newRecord() throws ParserException {
		try {
			return recordClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
			throw new ParserException("Cannot create a " + recordClass.getSimpleName() + ": " + ex);
		}
	}
}
