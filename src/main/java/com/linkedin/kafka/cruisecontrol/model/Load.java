package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The expected utilization of each resource.
 */
public class Load {
  private final double[] expectedUtilization = new double[Resource.values().length];

  /**
   * @return the expected utilization of the given resource, 0 until set.
   */
  public double expectedUtilizationFor(Resource resource) {
    return expectedUtilization[resource.ordinal()];
  }

  /**
   * Sets the expected utilization of the given resource.
   */
  public void setExpectedUtilizationFor(Resource resource, double utilization) {
    expectedUtilization[resource.ordinal()] = utilization;
  }

  /**
   * Adds the other load, resource by resource.
   */
  public void addLoad(Load other) {
    for (int i = 0; i < expectedUtilization.length; i++) {
      expectedUtilization[i] += other.expectedUtilization[i];
    }
  }

  /**
   * Subtracts the other load, resource by resource.
   */
  public void subtractLoad(Load other) {
    for (int i = 0; i < expectedUtilization.length; i++) {
      expectedUtilization[i] -= other.expectedUtilization[i];
    }
  }

  @Override
  public String toString() {
    return Arrays.stream(Resource.values()).filter(resource -> expectedUtilizationFor(resource) != 0)
        .map(resource -> resource + "=" + expectedUtilizationFor(resource)).collect(Collectors.joining(", ", "Load{", "}"));
  }
}
