package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps the network capacities that brokers supply over a trailing time window, per broker and
 * resource, and averages them.
 */
public class TrailingFanoutTotalCapacityProcessor {
  private final long windowMs;
  private final Map<Integer, Map<Resource, Deque<Supply>>> suppliesByBroker = new HashMap<>();

  /**
   * @param windowMs the length of the trailing window in ms.
   */
  public TrailingFanoutTotalCapacityProcessor(long windowMs) {
    this.windowMs = windowMs;
  }

  /**
   * Keeps a capacity value of a broker and resource. Values older than the window ending at this
   * timestamp are dropped, so those kept are the ones inside the window ending at the newest one.
   *
   * @throws IllegalArgumentException when the timestamp is older than the newest one already
   * supplied for that broker and resource.
   */
  public void supply(int brokerId, Resource resource, double value, long timestampMs) {
    Deque<Supply> supplies = suppliesByBroker.computeIfAbsent(brokerId, id -> new EnumMap<>(Resource.class))
        .computeIfAbsent(resource, r -> new ArrayDeque<>());
    if (!supplies.isEmpty() && timestampMs < supplies.getLast().timestampMs()) {
      throw new IllegalArgumentException(String.format("%s capacity of broker %d supplied for %d, before the last supply at %d",
          resource, brokerId, timestampMs, supplies.getLast().timestampMs()));
    }
    supplies.addLast(new Supply(timestampMs, value));
    while (supplies.getFirst().timestampMs() < timestampMs - windowMs) {
      supplies.removeFirst();
    }
  }

  /**
   * @return for each listed broker that has values, each resource's average over the values inside
   * the window that ends at the newest timestamp of that broker and resource.
   */
  public Map<Integer, Map<Resource, Double>> capacitiesForBrokers(List<Integer> brokerIds) {
    Map<Integer, Map<Resource, Double>> capacities = new HashMap<>();
    for (Integer brokerId : brokerIds) {
      Map<Resource, Deque<Supply>> supplies = suppliesByBroker.get(brokerId);
      if (supplies != null) {
        Map<Resource, Double> averages = new EnumMap<>(Resource.class);
        supplies.forEach((resource, values) ->
            averages.put(resource, values.stream().mapToDouble(Supply::value).average().orElseThrow()));
        capacities.put(brokerId, averages);
      }
    }
    return capacities;
  }

  /**
   * @return each resource's average over the brokers that have it.
   */
  public static Map<Resource, Double> averageAllResources(Map<Integer, Map<Resource, Double>> capacitiesByBroker) {
    return capacitiesByBroker.values().stream()
        .flatMap(capacities -> capacities.entrySet().stream())
        .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.averagingDouble(Map.Entry::getValue)));
  }

  private record Supply(long timestampMs, double value) {
  }
}
