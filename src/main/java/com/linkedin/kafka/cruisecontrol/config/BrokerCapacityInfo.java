package com.linkedin.kafka.cruisecontrol.config;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.Map;

/**
 * The capacity of one broker, per resource.
 */
public class BrokerCapacityInfo {
  private final Map<Resource, Double> capacity;

  public BrokerCapacityInfo(Map<Resource, Double> capacity) {
    this.capacity = capacity;
  }

  /**
   * @return the capacity per resource.
   */
  public Map<Resource, Double> capacity() {
    return capacity;
  }

  @Override
  public String toString() {
    return "BrokerCapacityInfo{capacity=" + capacity + '}';
  }
}
