package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.LogFieldTypes;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;

/**
 * Types of C4 log header values that are neither numbers nor plain text.
 */
public final class C4_FieldTypes {

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	private C4_FieldTypes() {
	}

	/**
	 * The "ncpus" header value: the counts of hardware threads and cores of the machine, of those
	 * available to the process and of those assigned to it, in that order, e.g. "16 8 16 4 2".
	 * Words and punctuation between the numbers are skipped; missing counts are 0.
	 */
	public static final class CPUInfo implements LogFieldTypes.LogFieldType {
		public int processor_count;
		public int physical_core_count;
		public int active_processor_count;
		public int assigned_logical_core_count;
		public int assigned_physical_core_count;

		public CPUInfo(final String text, final LogUnits units) {
			final Matcher m = NUMBER.matcher(text);
			if (!m.find()) {
				throw new IllegalArgumentException("No CPU counts in " + text);
			}
			processor_count = Integer.parseInt(m.group());
			physical_core_count = m.find() ? Integer.parseInt(m.group()) : 0;
			active_processor_count = m.find() ? Integer.parseInt(m.group()) : 0;
			assigned_logical_core_count = m.find() ? Integer.parseInt(m.group()) : 0;
			assigned_physical_core_count = m.find() ? Integer.parseInt(m.group()) : 0;
		}

		@Override
		public double getDoubleValue(final LogUnits units) throws OperationNotSupportedException {
			throw new OperationNotSupportedException("CPU info has no single numeric value");
		}
	}

	/**
	 * The "tsc" header value, the time stamp counter's description, kept as written.
	 */
	public static final class TSCInfo implements LogFieldTypes.LogFieldType {
		private final String text;

		public TSCInfo(final String text, final LogUnits units) {
			this.text = text.trim();
		}

		@Override
		public double getDoubleValue(final LogUnits units) throws OperationNotSupportedException {
			throw new OperationNotSupportedException("TSC info has no numeric value");
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Where the code or monitor cache lives: "Java Heap" or "C Heap". The header value is matched
	 * ignoring case, blanks and underscores, e.g. "java_heap" or "C heap".
	 */
	public static final class CacheLocation implements LogFieldTypes.LogFieldType {
		private final String location;

		public CacheLocation(final String text, final LogUnits units) {
			switch (text.toLowerCase(Locale.US).replaceAll("[\\s_-]", "")) {
				case "javaheap":
					location = "Java Heap";
					break;
				case "cheap":
					location = "C Heap";
					break;
				default:
					throw new IllegalArgumentException("Unknown cache location " + text);
			}
		}

		@Override
		public double getDoubleValue(final LogUnits units) throws OperationNotSupportedException {
			throw new OperationNotSupportedException("A cache location has no numeric value");
		}

		@Override
		public String toString() {
			return location;
		}
	}
}
