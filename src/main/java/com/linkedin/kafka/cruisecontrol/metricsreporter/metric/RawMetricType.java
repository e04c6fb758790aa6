package com.linkedin.kafka.cruisecontrol.metricsreporter.metric;

/**
 * The types of raw metrics that brokers report.
 */
public enum RawMetricType {
  BROKER_PRODUCE_MIRROR_CAPACITY, BROKER_CONSUME_CAPACITY, BROKER_DISK_CAPACITY
}
