/*
 * Holds one row of deoptimization statistics for a compiler tier: for each deoptimization reason,
 * two counts under the Entr and NonEntr columns, plus an optional end time. The nested Parser is
 * bound to this class and declares no calculated fields, so each value comes straight from a
 * column named in a field annotation. getEventRelativeTimestampEx uses the parsed end time when
 * there is one and otherwise falls back to the inherited timestamp. Every reason appears as a pair
 * of long fields, one per column.
 */
package com.lanmeno.log.parser.impl.onejdk.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_DoubleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.impl.onejdk.OneJDK_LogLineParser;

import java.util.concurrent.TimeUnit;

/**
 * Header lines and data lines carry the different markers given here; the column layout is listed
 * in the named fields description.
 */
@C4_LogDataRecord(  header_marker = "Deoptimization Statistics Header",
                    data_marker = "Deoptimization Statistics" )
@C4_FieldsDescription(file="onejdk/OneJDK_ExtraDeoptstatsRecord")
public final class OneJDK_ExtraDeoptstatsRecord extends C4_LogRecord
{
	/**
	 * Read as text rather than as a count, unlike every other column except the end time.
	 */
	public @C4_GCLogRecordField( header = "Tier" )
	String tier;
 	/**
 	 * Each header key joins a reason name and a column name with '#'. The Java field repeats both
 	 * in lower case joined by '_', so null_assert#Entr maps to null_assert_entr. Keep this pattern
 	 * when adding a reason, so that field and column stay easy to match.
 	 */
 	public @C4_GCLogRecordField( header = "null_assert#Entr", defaultUnits = LogUnits.METHODS )
 	long null_assert_entr;
	public @C4_GCLogRecordField( header = "null_assert#NonEntr", defaultUnits = LogUnits.METHODS )
	long null_assert_nonentr;
	public @C4_GCLogRecordField( header = "class_check#Entr", defaultUnits = LogUnits.METHODS )
	long class_check_entr;
	public @C4_GCLogRecordField( header = "class_check#NonEntr", defaultUnits = LogUnits.METHODS )
	long class_check_nonentr;
	public @C4_GCLogRecordField( header = "array_check#Entr", defaultUnits = LogUnits.METHODS )
	long array_check_entr;
	public @C4_GCLogRecordField( header = "array_check#NonEntr", defaultUnits = LogUnits.METHODS )
	long array_check_nonentr;
	public @C4_GCLogRecordField( header = "intrinsic#Entr", defaultUnits = LogUnits.METHODS )
	long intrinsic_entr;
	public @C4_GCLogRecordField( header = "intrinsic#NonEntr", defaultUnits = LogUnits.METHODS )
	long intrinsic_nonentr;
	public @C4_GCLogRecordField( header = "bimorphic#Entr", defaultUnits = LogUnits.METHODS )
	long bimorphic_entr;
	public @C4_GCLogRecordField( header = "bimorphic#NonEntr", defaultUnits = LogUnits.METHODS )
	long bimorphic_nonentr;
	public @C4_GCLogRecordField( header = "profile_predicate#Entr", defaultUnits = LogUnits.METHODS )
	long profile_predicate_entr;
	public @C4_GCLogRecordField( header = "profile_predicate#NonEntr", defaultUnits = LogUnits.METHODS )
	long profile_predicate_nonentr;
	public @C4_GCLogRecordField( header = "auto_vectorization_check#Entr", defaultUnits = LogUnits.METHODS )
	long auto_vectorization_check_entr;
	public @C4_GCLogRecordField( header = "auto_vectorization_check#NonEntr", defaultUnits = LogUnits.METHODS )
	long auto_vectorization_check_nonentr;
	public @C4_GCLogRecordField( header = "initialized#Entr", defaultUnits = LogUnits.METHODS )
	long initialized_entr;
	public @C4_GCLogRecordField( header = "initialized#NonEntr", defaultUnits = LogUnits.METHODS )
	long initialized_nonentr;
	public @C4_GCLogRecordField( header = "unreached#Entr", defaultUnits = LogUnits.METHODS )
	long unreached_entr;
	public @C4_GCLogRecordField( header = "unreached#NonEntr", defaultUnits = LogUnits.METHODS )
	long unreached_nonentr;
	public @C4_GCLogRecordField( header = "constraint#Entr", defaultUnits = LogUnits.METHODS )
	long constraint_entr;
	public @C4_GCLogRecordField( header = "constraint#NonEntr", defaultUnits = LogUnits.METHODS )
	long constraint_nonentr;
	public @C4_GCLogRecordField( header = "age#Entr", defaultUnits = LogUnits.METHODS )
	long age_entr;
	public @C4_GCLogRecordField( header = "age#NonEntr", defaultUnits = LogUnits.METHODS )
	long age_nonentr;
	/**
	 * The speculative class check, null check and null assert have their own pairs, kept separate
	 * from the plain class_check and null_assert counts above.
	 */
	public @C4_GCLogRecordField( header = "speculate_class_check#Entr", defaultUnits = LogUnits.METHODS )
	long speculate_class_check_entr;
	public @C4_GCLogRecordField( header = "speculate_class_check#NonEntr", defaultUnits = LogUnits.METHODS )
	long speculate_class_check_nonentr;
	public @C4_GCLogRecordField(header = "speculate_null_check#Entr", defaultUnits = LogUnits.METHODS )
	long speculate_null_check_entr;
	public @C4_GCLogRecordField(header = "speculate_null_check#NonEntr", defaultUnits = LogUnits.METHODS )
	long speculate_null_check_nonentr;
	public @C4_GCLogRecordField(header = "speculate_null_assert#Entr", defaultUnits = LogUnits.METHODS )
	long speculate_null_assert_entr;
	public @C4_GCLogRecordField(header = "speculate_null_assert#NonEntr", defaultUnits = LogUnits.METHODS )
	long speculate_null_assert_nonentr;
	public @C4_GCLogRecordField( header = "unstable_if#Entr", defaultUnits = LogUnits.METHODS )
	long unstable_if_entr;
	public @C4_GCLogRecordField( header = "unstable_if#NonEntr", defaultUnits = LogUnits.METHODS )
	long unstable_if_nonentr;
	public @C4_GCLogRecordField( header = "unstable_fused_if#Entr", defaultUnits = LogUnits.METHODS )
	long unstable_fused_if_entr;
	public @C4_GCLogRecordField( header = "unstable_fused_if#NonEntr", defaultUnits = LogUnits.METHODS )
	long unstable_fused_if_nonentr;
	public @C4_GCLogRecordField( header = "receiver_constraint#Entr", defaultUnits = LogUnits.METHODS )
	long receiver_constraint_entr;
	public @C4_GCLogRecordField( header = "receiver_constraint#NonEntr", defaultUnits = LogUnits.METHODS )
	long receiver_constraint_nonentr;
	public @C4_GCLogRecordField(header = "not_compiled_exception_handler#Entr", defaultUnits = LogUnits.METHODS )
	long not_compiled_exception_handler_entr;
	public @C4_GCLogRecordField(header = "not_compiled_exception_handler#NonEntr", defaultUnits = LogUnits.METHODS )
	long not_compiled_exception_handler_nonentr;
	public @C4_GCLogRecordField(header = "short_running_loop#Entr", defaultUnits = LogUnits.METHODS )
	long short_running_loop_entr;
	public @C4_GCLogRecordField(header = "short_running_loop#NonEntr", defaultUnits = LogUnits.METHODS )
	long short_running_loop_nonentr;
	/**
	 * tenured is the last reason pair; the end column below uses the same '#' key form but holds
	 * seconds as a double.
	 */
	public @C4_GCLogRecordField( header = "tenured#Entr", defaultUnits = LogUnits.METHODS )
	long tenured_entr;
	public @C4_GCLogRecordField( header = "tenured#NonEntr", defaultUnits = LogUnits.METHODS )
	long tenured_nonentr;

	/**
	 * Starts at -1 so that an end time that was never filled can be told apart from a parsed one;
	 * a parsed value of exactly -1 is treated as unset too.
	 */
	public @C4_GCLogRecordField( header = "end#end(s)", defaultUnits = LogUnits.SECONDS )
	double end_s = -1;

	/**
	 * Replaces the inherited timestamp only when the end column was parsed.
	 */
	public RelativeTimestamp getEventRelativeTimestampEx()
	{
		// For example, end_s of 12.5 gives a timestamp of 12.5 seconds; if the column was never
		// set, end_s stays -1 and the next line returns the inherited value.
		if( end_s != -1 )   return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
	
		return super.getEventRelativeTimestampEx();
	}
	/**
	 * Unlike the compilation statistics parser, this one does not override
	 * computeCalculatedFields, because no field here is derived from others.
	 */
	public static final class Parser extends C4_DoubleHeaderDataParser<OneJDK_ExtraDeoptstatsRecord> implements OneJDK_LogLineParser
	{
		public Parser()
		{
			// Passes this record class to the base parser; the constructor takes no arguments, so
			// the parser is built the same way each time.
			super( OneJDK_ExtraDeoptstatsRecord.class );
		}
		
	}
}
