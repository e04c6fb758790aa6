package com.linkedin.kafka.cruisecontrol.monitor.sampling.holder;

import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.CruiseControlMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The metrics recorded for one broker, kept per metric type.
 */
public class BrokerLoad {
  private final Map<RawMetricType, double[]> sumAndCountByType = new EnumMap<>(RawMetricType.class);

  /**
   * Records the value of a metric under its type.
   */
  public void recordMetric(CruiseControlMetric metric) {
    double[] sumAndCount = sumAndCountByType.computeIfAbsent(metric.rawMetricType(), t -> new double[2]);
    sumAndCount[0] += metric.value();
    sumAndCount[1]++;
  }

  /**
   * @return true once a value of the given type was recorded.
   */
  public boolean brokerMetricAvailable(RawMetricType rawMetricType) {
    return sumAndCountByType.containsKey(rawMetricType);
  }

  /**
   * @return the mean of the values recorded for the given type.
   */
  public double brokerMetric(RawMetricType rawMetricType) {
    double[] sumAndCount = sumAndCountByType.get(rawMetricType);
    return sumAndCount[0] / sumAndCount[1];
  }
}
