package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.spi.ParserState;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a C4 log parse: besides the current line, the last record read of each record
 * class, which the record parsers compute deltas and totals against.
 */
public final class C4_ParserState extends ParserState {

	private final Map<Class<? extends LogRecord>, LogRecord> lastRecords = new HashMap<>();

	/**
	 * @return the last record of exactly this class read so far, or null
	 */
	@SuppressWarnings("unchecked")
	public <T extends LogRecord> T getLastRecordOfType(final Class<T> klass) {
		return (T) lastRecords.get(klass);
	}

	/**
	 * Called by the record parsers once a record is complete.
	 */
	public void setLastRecord(final LogRecord record) {
		lastRecords.put(record.getClass(), record);
	}
}
