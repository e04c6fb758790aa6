package com.linkedin.kafka.cruisecontrol.metricsreporter.metric;

/**
 * A metric of a broker as a whole.
 */
public class BrokerMetric extends CruiseControlMetric {

  public BrokerMetric(RawMetricType rawMetricType, long time, int brokerId, double value) {
    super(rawMetricType, time, brokerId, value);
  }
}
