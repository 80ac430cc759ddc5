/*
 * Holds one row of compilation statistics for a compiler tier: bailout and invalidation counts
 * split into normal-method and OSR columns, plus an optional end time. The nested Parser is bound
 * to this class and fills the annotated fields. Its computeCalculatedFields then adds each method
 * and OSR pair into a total. getEventRelativeTimestampEx uses the parsed end time when there is
 * one and otherwise falls back to the inherited timestamp.
 */
package com.lanmeno.log.parser.impl.onejdk.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.impl.onejdk.OneJDK_LogLineParser;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.concurrent.TimeUnit;

@C4_LogDataRecord(header_marker = "Compilation Statistics Header",
                  data_marker = "Compilation Statistics" )
@C4_FieldsDescription(file="onejdk/OneJDK_ExtraCompStatRecord")
public final class OneJDK_ExtraCompStatRecord extends C4_LogRecord
{
	public @C4_GCLogRecordField( header = "Tier" )
	String tier;
 	/**
 	 * Header keys join a group name and a column name with '#', for example CompileCounts and
 	 * MethodBailouts.
 	 */
 	public @C4_GCLogRecordField( header = "CompileCounts#MethodBailouts", defaultUnits = LogUnits.METHODS )
 	long comp_methodBailouts;
	public @C4_GCLogRecordField( header = "CompileCounts#OSRBailouts", defaultUnits = LogUnits.METHODS )
	long     comp_osrBailouts;
	public @C4_GCLogRecordField( header = "CompileCounts#MethodInvalidated", defaultUnits = LogUnits.METHODS )
	long     comp_methodInvalidated;
	public @C4_GCLogRecordField( header = "CompileCounts#OSRInvalidated", defaultUnits = LogUnits.METHODS )
	long     comp_osrInvalidated;
	/**
	 * Starts at -1 so that an end time that was never filled can be told apart from a parsed one;
	 * a parsed value of exactly -1 is treated as unset too.
	 */
	public @C4_GCLogRecordField( header = "end#end(s)", defaultUnits = LogUnits.SECONDS )
	double end_s = -1;
	/**
	 * Not read from the line: deps names its source fields by their Java names, so renaming either
	 * field means changing this list as well.
	 */
	public @LogRecordCalculatedField( deps = {"comp_methodBailouts",
			                                  "comp_osrBailouts"},
			                          defaultUnits = LogUnits.METHODS )
	long methodsBailedOut;
	public @LogRecordCalculatedField( deps = {"comp_methodInvalidated",
			                                  "comp_osrInvalidated"},
			                          defaultUnits = LogUnits.METHODS )
	long methodsInvalidated;

	public RelativeTimestamp getEventRelativeTimestampEx()
	{
		// For example, end_s of 12.5 gives a timestamp of 12.5 seconds.
		if( end_s != -1 )   return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
	
		return super.getEventRelativeTimestampEx();
	}
	public static final class Parser extends C4_DoubleHeaderDataParser<OneJDK_ExtraCompStatRecord> implements OneJDK_LogLineParser
	{
		public Parser()
		{
			super( OneJDK_ExtraCompStatRecord.class );
		}

		@Override
		protected void computeCalculatedFields( OneJDK_ExtraCompStatRecord record ) throws ParserException
		{
			// These sums run on the raw counts, for example 3 method bailouts and 2 OSR bailouts
			// give 5; long addition wraps on overflow with no check.
			record.methodsBailedOut     = record.comp_methodBailouts + record.comp_osrBailouts;
			record.methodsInvalidated   = record.comp_methodInvalidated + record.comp_osrInvalidated;
		}
		
	}
}
