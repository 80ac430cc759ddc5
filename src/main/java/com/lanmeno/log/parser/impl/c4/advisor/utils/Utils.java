/*
 * Static helpers for reading analysis inputs. Some read LogLineInfo values from a string-keyed map
 * and return an empty Optional when the key is absent. Others pull records of a given class out of
 * a LogModel as a stream or list, optionally limited to a time window in seconds. The last compute
 * the rounded average gap between successive event times.
 */
package com.lanmeno.log.parser.impl.c4.advisor.utils;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.advisor.LogLineInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class Utils {
  public static Optional<Integer> getInt(Map<String, LogLineInfo> map, String key) {
    LogLineInfo val = map.get(key);
    // A present value that is not a whole number makes Integer.parseInt throw
    // NumberFormatException instead of returning empty.
    return val == null ? Optional.empty() : Optional.of(Integer.parseInt(val.value));
  }

  public static Optional<String> getString(Map<String, LogLineInfo> map, String key) {
    LogLineInfo val = map.get(key);
    return val == null ? Optional.empty() : Optional.of(val.value);
  }

  public static Optional<List<String>> getStringList(Map<String, LogLineInfo> map, String key) {
    LogLineInfo val = map.get(key);
    // Splits on runs of whitespace after trimming, e.g. " a  b " gives [a, b]. A blank value gives
    // a one-element list holding an empty string.
    return val == null ? Optional.empty() : Optional.of(Arrays.asList(val.value.trim().split("\\s+")));
  }

  public static Optional<List<String>> getAlphaNumericStringList(Map<String, LogLineInfo> map, String key) {
    LogLineInfo val = map.get(key);
    return val == null
      ? Optional.empty()
      : Optional.of(Arrays.stream(val.value.trim().split("\\s+"))
                                                .map(string -> string.replaceAll("[^a-zA-Z0-9]",""))
                                                .collect(Collectors.toList()));
  }

  public static <T extends LogRecord> Stream<T> getLogRecordsAsStream(LogModel logModel, Class<T> klass) {
    // Builds a sequential stream over the records for klass, passing null for the four remaining
    // getRecords arguments.
    return StreamSupport.stream(logModel.getRecordsMap().<T>getRecords(klass, null, null, null, null)
                                        .spliterator(), false);
  }

  public static <T extends LogRecord> Stream<T> getLogRecordsInGivenRangeAsStream(LogModel logModel, Class<T> klass, long rangeStart, long rangeEnd) {
    return getLogRecordsAsStream(logModel, klass).filter(record -> {
                                                   double recordRelativeTimestamp = record.getEventRelativeTimestamp(TimeUnit.SECONDS);
                                                   // Both bounds are inclusive. The fractional
                                                   // timestamp is compared directly, so 10.5 falls
                                                   // outside the range 0 to 10.
                                                   return recordRelativeTimestamp >= rangeStart && recordRelativeTimestamp <= rangeEnd;
                                                 });
  }

  public static List<LogRecord> getLogRecordsAsStdList(LogModel logModel, Class<? extends LogRecord> klass) {
    return getLogRecordsAsStream(logModel, klass).collect(Collectors.toList());
  }

  public static double getLogRecordTimeStampInSeconds(LogRecord logRecord) {
    return logRecord.getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS);
  }

  public static double getAvgEventFrequencyGivenLogRecords(List<? extends LogRecord> logRecords) {
    List<Long> elapsedTimesOfLogRecords = logRecords.stream()
      .map(LogRecord::getEventRelativeTimestamp)
      .map(relativeTimestamp -> relativeTimestamp.getInUnits(TimeUnit.SECONDS))
      .collect(Collectors.toList());

    return getAvgEventFrequencyGivenElapsedTimes(elapsedTimesOfLogRecords);
  }

  // Rounded average gap between successive elapsed times, e.g. {1, 5, 10} gives 5 (gaps 4 and 5)
  public static double getAvgEventFrequencyGivenElapsedTimes(List<Long> elapsedTimeOfSuccessiveEvents) {
    List<Long> gaps = new ArrayList<>();

    for (int i = 1; i < elapsedTimeOfSuccessiveEvents.size(); ++i) {
      // Each gap is an element minus its predecessor, so input that is not in ascending order
      // produces negative gaps.
      gaps.add(elapsedTimeOfSuccessiveEvents.get(i) - elapsedTimeOfSuccessiveEvents.get(i - 1));
    }

    // Fewer than two times leave no gaps, so the average falls back to Double.MAX_VALUE.
    // Math.round turns that into Long.MAX_VALUE, which is returned as a double.
    return Math.round(gaps.stream().mapToDouble(d -> d).average().orElse(Double.MAX_VALUE));
  }
}
