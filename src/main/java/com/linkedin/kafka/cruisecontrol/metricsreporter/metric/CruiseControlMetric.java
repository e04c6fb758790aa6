/*
 * Holds one reported value, fixed at construction: the metric type, the report time, the reporting
 * broker's id and the value. Only the type and the value have getters, while toString also shows
 * the broker id and the time.
 */
package com.linkedin.kafka.cruisecontrol.metricsreporter.metric;

/**
 * A raw metric value that a broker reported at a time.
 */
public abstract class CruiseControlMetric {
  private final RawMetricType rawMetricType;
  private final long time;
  private final int brokerId;
  private final double value;

  protected CruiseControlMetric(RawMetricType rawMetricType, long time, int brokerId, double value) {
    this.rawMetricType = rawMetricType;
    this.time = time;
    this.brokerId = brokerId;
    this.value = value;
  }

  public RawMetricType rawMetricType() {
    return rawMetricType;
  }

  public double value() {
    return value;
  }

  @Override
  public String toString() {
    return rawMetricType + "[brokerId=" + brokerId + ",time=" + time + ",value=" + value + ']';
  }
}
