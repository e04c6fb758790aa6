package com.linkedin.kafka.cruisecontrol.config;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the capacity of the brokers of a cluster: the capacity configured for every broker, with
 * the values last merged for a broker laid over it, resource by resource.
 */
public class ClusterBrokerCapacityConfigResolver {
  private final BrokerCapacityInfo configuredCapacity;
  private final Map<Broker, Map<Resource, Double>> mergedCapacities = new HashMap<>();

  /**
   * @param configuredCapacity the capacity configured for every broker of the cluster.
   */
  public ClusterBrokerCapacityConfigResolver(BrokerCapacityInfo configuredCapacity) {
    this.configuredCapacity = configuredCapacity;
  }

  /**
   * @return for each given broker, the configured capacity with the values merged for it laid over it.
   */
  public Map<Broker, BrokerCapacityInfo> capacitiesForBrokers(List<Broker> brokers) {
    Map<Broker, BrokerCapacityInfo> capacities = new HashMap<>();
    for (Broker broker : brokers) {
      Map<Resource, Double> capacity = new HashMap<>(configuredCapacity.capacity());
      capacity.putAll(mergedCapacities.getOrDefault(broker, Map.of()));
      capacities.put(broker, new BrokerCapacityInfo(capacity));
    }
    return capacities;
  }

  /**
   * Records capacities per broker. A later merge replaces the resources it names and keeps the others.
   */
  public void mergeCapacitiesForBrokers(Map<Broker, Map<Resource, Double>> capacities) {
    capacities.forEach((broker, capacity) -> mergedCapacities.computeIfAbsent(broker, b -> new HashMap<>()).putAll(capacity));
  }

  /**
   * A broker as the capacity configuration knows it: two are equal when rack, host and id are.
   */
  public record Broker(String rack, String host, int id) {
  }
}
