package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.EnumMap;
import java.util.Map;

/**
 * The capacity of a broker or a group of brokers that can take replicas, per resource.
 */
public class Capacity {
  private final Map<Resource, Double> eligibleDestinationCapacity = new EnumMap<>(Resource.class);

  Capacity() {
  }

  /**
   * @return the broker's capacity: the configured one when it is ALIVE; DEAD and IGNORE brokers
   * take no replicas and have none.
   */
  public static Capacity from(Broker broker, BrokerCapacityInfo capacityInfo) {
    Capacity capacity = new Capacity();
    if (broker.state() == Broker.State.ALIVE) {
      capacity.eligibleDestinationCapacity.putAll(capacityInfo.capacity());
    }
    return capacity;
  }

  /**
   * Adds the other capacity to this one, resource by resource.
   */
  public void addCapacity(Capacity other) {
    other.eligibleDestinationCapacity.forEach((resource, value) -> eligibleDestinationCapacity.merge(resource, value, Double::sum));
  }

  /**
   * @return the capacity of the brokers that can take replicas for the given resource, 0 where none.
   */
  public double eligibleDestinationCapacityFor(Resource resource) {
    return eligibleDestinationCapacity.getOrDefault(resource, 0.0);
  }

  /**
   * @return an independent copy.
   */
  public Capacity newInstance() {
    Capacity copy = new Capacity();
    copy.addCapacity(this);
    return copy;
  }

  @Override
  public String toString() {
    return "Capacity{eligibleDestination=" + eligibleDestinationCapacity + '}';
  }
}
