/*
 * Checks that ReplicaDistributionStatsSnapshot.compute keeps the given replica count thresholds
 * and picks the broker stats with the lowest and highest value from a mixed list. It also checks
 * that compute throws IllegalArgumentException on an empty list.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ReplicaCountThresholds;
import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ReplicaDistributionStatsSnapshotTest {

  private final double testResourceCapacityValue = 1000.0;
  private final Resource resource = Resource.DISK;
  private final int upperBalanceLimitValue = 600;
  private final double balancedValue = 450;
  private final int lowerBalanceLimitValue = 300;

  @Test
  public void testCompute() {
    // The constructor takes the upper limit first and the lower limit second, as the assertions on
    // numReplicasUpperLimit 600 and numReplicasLowerLimit 300 confirm.
    ReplicaCountThresholds replicaThresholds = new ReplicaCountThresholds(upperBalanceLimitValue, lowerBalanceLimitValue);

    // Setup brokerBalancedOnResource.
    List<BrokerResourceStats> brokersWithinBalance = Arrays.asList(
        new BrokerResourceStats(testResourceCapacityValue, balancedValue, 0 , resource, 1),
        new BrokerResourceStats(testResourceCapacityValue, balancedValue, 1 , resource, 1),
        new BrokerResourceStats(testResourceCapacityValue, balancedValue, 3 , resource, 1)
      );

    // Setup brokersOverBalancedOnResource.
    BrokerResourceStats maxBrokerResource = new BrokerResourceStats(testResourceCapacityValue, 602.0, 6, resource, 1);
    // Both 602.0 and 601.0 lie above the upper limit of 600; the test expects the 602.0 entry as
    // the maximum.
    List<BrokerResourceStats> brokersOverUpperValue = Arrays.asList(
        maxBrokerResource,
        new BrokerResourceStats(testResourceCapacityValue, 601.0, 4, resource, 1)
      );

    // Setup brokersUnderBalancedOnResource.
    BrokerResourceStats minBrokerResource = new BrokerResourceStats(testResourceCapacityValue, 290.0, 9, resource, 1);
    // Only the 290.0 entry falls below the lower limit of 300; the others lie between the limits.
    // The minimum sits second in this list, so the result cannot depend on list position.
    List<BrokerResourceStats> brokersUnderLowerValue = Arrays.asList(
        new BrokerResourceStats(testResourceCapacityValue, 599.0, 5, resource, 1),
        minBrokerResource,
        new BrokerResourceStats(testResourceCapacityValue, 597.0, 6, resource, 1),
        new BrokerResourceStats(testResourceCapacityValue, 596.0, 7, resource, 1)
      );

    // The within-limit, above-upper and remaining groups are joined into one list, which is the
    // only input compute receives besides the thresholds.
    List<BrokerResourceStats> allBrokers = Stream.concat(brokersWithinBalance.stream(),
                                                           Stream.concat(brokersOverUpperValue.stream(),
                                                                         brokersUnderLowerValue.stream()))
                                               .collect(Collectors.toList());

    ReplicaDistributionStatsSnapshot statsSnapshot = ReplicaDistributionStatsSnapshot.compute(replicaThresholds, allBrokers);

    assertEquals(lowerBalanceLimitValue, statsSnapshot.replicaThresholds().numReplicasLowerLimit);
    assertEquals(upperBalanceLimitValue, statsSnapshot.replicaThresholds().numReplicasUpperLimit);

    // The expected minimum has the largest third argument, 9, so the min and max are expected by
    // the second constructor argument, not the third.
    assertEquals(minBrokerResource, statsSnapshot.minBrokerResource());
    assertEquals(maxBrokerResource, statsSnapshot.maxBrokerResource());
  }

  @Test
  public void testComputeThrowsIfGivenEmptyList() {
    assertThrows(IllegalArgumentException.class, () ->
        ReplicaDistributionStatsSnapshot.compute(new ReplicaCountThresholds(300, 150), Collections.emptyList()));
  }
}
