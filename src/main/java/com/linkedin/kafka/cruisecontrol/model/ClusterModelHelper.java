package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.Optional;

/**
 * Helpers to rate the load of a part of the cluster model.
 */
public final class ClusterModelHelper {

  private ClusterModelHelper() {
  }

  /**
   * @return the utilization's total load for the resource over the capacity's eligible destination
   * capacity for it; empty when that capacity is not above zero.
   */
  public static Optional<Double> utilizationRatioForResource(Utilization utilization, Capacity capacity, Resource resource) {
    return utilizationRatioForResource(utilization.totalUtilization().expectedUtilizationFor(resource), capacity, resource);
  }

  /**
   * @return the given usage over the capacity's eligible destination capacity for the resource;
   * empty when that capacity is not above zero.
   */
  public static Optional<Double> utilizationRatioForResource(double resourceUsage, Capacity capacity, Resource resource) {
    double eligibleCapacity = capacity.eligibleDestinationCapacityFor(resource);
    return eligibleCapacity > 0 ? Optional.of(resourceUsage / eligibleCapacity) : Optional.empty();
  }
}
