package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class IncrementalResourceDistributionStatsSnapshotTest {

  static final double ARBITRARY_CLUSTER_MEAN = Double.MAX_VALUE;

  @Test
  public void testSnapshot() {
    double lowerBound = 10.0;
    double stepRatio = 0.3;
    double expectedCellMeanUtil = 33123.1;

    Map<Integer, Double> brokerThresholds = new HashMap<>();
    brokerThresholds.put(1, lowerBound + 1.1);
    brokerThresholds.put(2, lowerBound + 3.2);
    brokerThresholds.put(3, lowerBound + 0.1);
    brokerThresholds.put(4, lowerBound + 0.01);

    // Brokers 1 to 4 are strictly above the bound, even at +0.01.
    int numExpectedBrokersOverLowerBound = 4;

    // Broker 5 sits exactly on the bound and must not be counted, so the comparison is strict.
    brokerThresholds.put(5, lowerBound);
    brokerThresholds.put(6, lowerBound - 0.01);
    brokerThresholds.put(7, lowerBound - 0.4);

    // The cluster and cell means are stored as passed in, not derived from the thresholds.
    IncrementalResourceDistributionStatsSnapshot snapshot = new IncrementalResourceDistributionStatsSnapshot(
        true, 1, brokerThresholds, lowerBound, stepRatio, Double.MAX_VALUE, expectedCellMeanUtil);

    // Assert that the number of brokers over the lower bound is as expected.
    assertEquals(numExpectedBrokersOverLowerBound, snapshot.numBrokersAboveLowerBoundThreshold());

    // Test that the cluster mean utilization is as expected.
    assertEquals(Double.MAX_VALUE, snapshot.clusterMeanUtilizationPercentage());

    // Test that the cell mean utilization is as expected.
    assertEquals(expectedCellMeanUtil, snapshot.cellMeanUtilizationPercentage());

    // Test that the step ratio is as expected.
    assertEquals(stepRatio, snapshot.incrementalStepRatio());
  }
}
