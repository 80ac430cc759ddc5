/*
 * Summarises a series of doubles: largest and smallest values, count, and whether the series
 * rises, falls or rises sharply. Trends come from the sign of the least-squares slope of the
 * values plotted against their positions 0, 1, 2 and so on. getStats is the only way to build an
 * instance and fills every field in one pass.
 */
package com.lanmeno.log.parser.impl.c4.advisor;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class StatsProvider {
  double min;
  double max;
  double totalCount;
  boolean isShowingUpTrend;
  boolean isShowingDownTrend;
  boolean isShowingSharpRise;

  private StatsProvider() {
  }

  /**
   * max and min must be set before isShowingSharpRise runs, because that check reads them from the
   * instance.
   */
  public static StatsProvider getStats(List<Double> data) {
    StatsProvider stats = new StatsProvider();
    // An empty list yields -1 for both max and min, since Collections.max and Collections.min
    // throw on an empty collection.
    stats.max = data.size() == 0 ? -1 : Collections.max(data);
    stats.min = data.size() == 0 ? -1 : Collections.min(data);
    stats.totalCount = data.size();
    stats.isShowingUpTrend = stats.isShowingUptrend(data);
    stats.isShowingDownTrend = stats.isShowingDowntrend(data);
    stats.isShowingSharpRise = stats.isShowingSharpRise(data);

    return stats;
  }

  private double bestApproximateSlope(List<Double> x, List<Double> y) {
    int n = x.size();
    double sumX = 0.0;
    double sumY = 0.0;
    double sumXY = 0.0;
    double sumX2 = 0.0;

    for (int i = 0; i < n; i ++) {
      sumX += x.get(i);
      sumY += y.get(i);
      sumXY += x.get(i) * y.get(i);
      sumX2 += Math.pow(x.get(i), 2);
    }

    // Least-squares slope, e.g. y {1, 2, 4} at x {0, 1, 2}: (3*10 - 3*7) / (3*5 - 9) = 9/6 = 1.5.
    // With fewer than two points the numerator and denominator are both 0, so the result is NaN
    // and both trend checks return false.
    double m = (n * sumXY - sumX * sumY) / (n * sumX2 - Math.pow(sumX, 2));

    return m;
  }

  private double bestApproximateSlope(List<Double> y) {
    // Positions 0 to size-1 act as x, so the values are treated as evenly spaced.
    List<Double> x = IntStream.range(0, y.size())
                              .mapToDouble(val -> val)
                              .boxed()
                              .collect(Collectors.toList());

    return bestApproximateSlope(x, y);
  }

  private boolean isShowingUptrend(List<Double> x, List<Double> y) {
    // sign of slope will be positive for uptrend
    return bestApproximateSlope(x, y) > 0;
  }

  private boolean isShowingDowntrend(List<Double> x, List<Double> y) {
    // sign of slope will be negative for downtrend
    return bestApproximateSlope(x, y) < 0;
  }

  private boolean isShowingUptrend(List<Double> y) {
    // sign of slope will be positive for uptrend
    return bestApproximateSlope(y) > 0;
  }

  private boolean isShowingDowntrend(List<Double> y) {
    // sign of slope will be negative for downtrend
    return bestApproximateSlope(y) < 0;
  }

  private boolean isShowingSharpRise(List<Double> y) {
    if (!isShowingUptrend(y)) {
      return false;
    }
    // Rising values count as sharp when max exceeds min by more than half, e.g. max 4 and min 1
    // give 4 > 1.5.
    return (max / min) > 1.5;
  }
}
