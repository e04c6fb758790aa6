package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

/**
 * A broker of a cell: its id, state and configured capacity.
 */
public record Broker(int id, State state, BrokerCapacityInfo capacityInfo) {

  /**
   * The state of a broker. Only ALIVE brokers take replicas.
   */
  public enum State {
    ALIVE, DEAD, IGNORE
  }
}
