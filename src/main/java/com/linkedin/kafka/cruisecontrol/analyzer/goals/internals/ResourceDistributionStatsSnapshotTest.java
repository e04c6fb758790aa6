package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.GoalUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ResourceUtilizationRatioThresholdsProvider;
import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class ResourceDistributionStatsSnapshotTest {
  /**
   * Every broker in testTryCompute shares this capacity, so each expected value threshold below is
   * simply capacity times a ratio.
   */
  private final double capacity = 1_000.0;
  private final double balanceUpperThreshold = 0.6;
  private final double balancedPercent = 0.45;
  private final double balanceLowerThreshold = 0.3;
  private final double lowUtilizationRatio = 0.20;
  /**
   * 1000 * 0.20 = 200; a broker at 199 is under the low-utilization threshold.
   */
  private final double expectedLowUtilizationValue = capacity * lowUtilizationRatio;
  /**
   * 1000 * 0.3 = 300 and 1000 * 0.6 = 600 bound the balanced band that the min and max brokers are
   * chosen around.
   */
  private final double expectedBalanceLowerValue = capacity * balanceLowerThreshold;
  private final double expectedBalanceUpperValue = capacity * balanceUpperThreshold;
  /**
   * 1000 * 0.45 = 450 sits inside the 300..600 band.
   */
  private final double balancedValue = capacity * balancedPercent;
  private final Resource resource = Resource.DISK;

  @Test
  public void testTryCompute() {
    ResourceUtilizationRatioThresholdsProvider percentageThresholds =
        resourcePercentageThresholdsMock(balanceUpperThreshold, balanceLowerThreshold, lowUtilizationRatio, resource);
    // The last constructor argument groups brokers into cells, which the per-cell assertions below
    // rely on; brokers 0 and 1 go to cell 1 and broker 3 to cell 2, all at 450.
    List<BrokerResourceStats> brokersWithinBalance = Arrays.asList(
        new BrokerResourceStats(capacity, balancedValue, 0, resource, 1),
        new BrokerResourceStats(capacity, balancedValue, 1, resource, 1),
        new BrokerResourceStats(capacity, balancedValue, 3, resource, 2)
    );
    // 199 is one below the 200 low-utilization value, so brokers 4 (cell 1) and 5 (cell 2) each
    // add one to their cell's low-utilization count.
    double underUtilizedValue = expectedLowUtilizationValue - 1.0;
    List<BrokerResourceStats> underUtilizedBrokers = Arrays.asList(
        new BrokerResourceStats(capacity, underUtilizedValue, 4, resource, 1),
        new BrokerResourceStats(capacity, underUtilizedValue, 5, resource, 2)
    );
    // Broker 6 at 602 beats broker 7 at 601, making it the expected cell 1 maximum.
    BrokerResourceStats maxBrokerResource = new BrokerResourceStats(capacity, expectedBalanceUpperValue + 2.0, 6, resource, 1);
    List<BrokerResourceStats> brokersOverUpperValue = Arrays.asList(
        maxBrokerResource,
        new BrokerResourceStats(capacity, expectedBalanceUpperValue + 1.0, 7, resource, 1));
    // Broker 9 at 290 is the lowest of the under-300 brokers in cell 1 (299, 290, 297); broker 11
    // at 296 is the only one in cell 2.
    BrokerResourceStats minBrokerResource = new BrokerResourceStats(capacity, expectedBalanceLowerValue - 10.0, 9, resource, 1);
    List<BrokerResourceStats> brokersUnderLowerValue = Arrays.asList(
        new BrokerResourceStats(capacity, expectedBalanceLowerValue - 1.0, 8, resource, 1),
        minBrokerResource,
        new BrokerResourceStats(capacity, expectedBalanceLowerValue - 3.0, 10, resource, 1),
        new BrokerResourceStats(capacity, expectedBalanceLowerValue - 4.0, 11, resource, 2)
    );

    // Mixing all groups into one list makes tryCompute do the cell split itself instead of being
    // given pre-sorted input.
    List<BrokerResourceStats> allBrokers = Stream.concat(
        Stream.concat(brokersWithinBalance.stream(), underUtilizedBrokers.stream()),
        Stream.concat(brokersOverUpperValue.stream(), brokersUnderLowerValue.stream())
    ).collect(Collectors.toList());
    List<ResourceDistributionStatsSnapshot> statsSnapshots = ResourceDistributionStatsSnapshot.tryCompute(allBrokers, percentageThresholds);

    Assertions.assertFalse(statsSnapshots.isEmpty(), String.format("Expected to successfully compute a resource " +
        "distribution stats snapshot with arguments %s %s", percentageThresholds, allBrokers));

    ResourceDistributionStatsSnapshot cell1StatsSnapshot = statsSnapshots.stream().filter(x -> x.cellId() == 1).findFirst().get();
    assertExpectedThresholdValues(cell1StatsSnapshot);
    // Cell 1 also holds broker 4 at 199, yet the expected minimum is broker 9 at 290, so the
    // expected minimum leaves out the broker counted under the low-utilization threshold.
    Assertions.assertEquals(1, cell1StatsSnapshot.numBrokersUnderLowUtilizationThreshold());
    Assertions.assertEquals(minBrokerResource, cell1StatsSnapshot.minBrokerResource());
    Assertions.assertEquals(maxBrokerResource, cell1StatsSnapshot.maxBrokerResource());

    // Cell 2 holds brokers 3 (450), 5 (199) and 11 (296): broker 5 is the low-utilization one,
    // broker 11 the minimum and broker 3 the maximum.
    ResourceDistributionStatsSnapshot cell2StatsSnapshot = statsSnapshots.stream().filter(x -> x.cellId() == 2).findFirst().get();
    assertExpectedThresholdValues(cell2StatsSnapshot);
    Assertions.assertEquals(1, cell2StatsSnapshot.numBrokersUnderLowUtilizationThreshold());
    Assertions.assertEquals(brokersUnderLowerValue.get(3), cell2StatsSnapshot.minBrokerResource());
    Assertions.assertEquals(brokersWithinBalance.get(2), cell2StatsSnapshot.maxBrokerResource());
  }

  @Test
  public void testTryComputeReturnsEmptyListIfGivenInconsistentBrokerCapacitiesBeyondMaxDeviation() {
    // The capacities below are symmetric around 550 (two low, two at 550, two high), so their mean
    // stays 550 and only the spread changes from one loop pass to the next.
    double averageCapacity = 550.0;
    double totalAllowedDeviationValue = averageCapacity * GoalUtils.MAXIMUM_CAPACITY_DEVIATION_PERCENTAGE;
    double minLowerBoundCapacity = averageCapacity - totalAllowedDeviationValue;
    double maxUpperBoundCapacity = averageCapacity + totalAllowedDeviationValue;
    // Each pass pushes the outer capacities past the allowed bounds by 1, by one full allowed
    // deviation and by two, so the case just past the bound is covered as well as large
    // overshoots.
    for (double deviationIncreaseValue : Arrays.asList(1.0, totalAllowedDeviationValue, totalAllowedDeviationValue * 2.0)) {
      ResourceUtilizationRatioThresholdsProvider resourcePercentageThresholds =
          resourcePercentageThresholdsMock(balanceUpperThreshold, balanceLowerThreshold, lowUtilizationRatio, resource);

      List<BrokerResourceStats> resources = Arrays.asList(
          new BrokerResourceStats(minLowerBoundCapacity - deviationIncreaseValue, 20.0, 1, resource, 1),
          new BrokerResourceStats(minLowerBoundCapacity - deviationIncreaseValue, 20.0, 2, resource, 2),

          new BrokerResourceStats(averageCapacity, 20.0, 3, resource, 3),
          new BrokerResourceStats(averageCapacity, 20.0, 4, resource, 1),

          new BrokerResourceStats(maxUpperBoundCapacity + deviationIncreaseValue, 20.0, 5, resource, 2),
          new BrokerResourceStats(maxUpperBoundCapacity + deviationIncreaseValue, 20.0, 6, resource, 3)
      );
      List<ResourceDistributionStatsSnapshot> receivedSnapshots = ResourceDistributionStatsSnapshot.tryCompute(resources, resourcePercentageThresholds);
      // An empty list, not an exception, is the expected result for capacities that differ too
      // much.
      Assertions.assertTrue(receivedSnapshots.isEmpty(), String.format("Expected to fail to compute a resource distribution stats " +
          "snapshot with arguments %s %s due to vastly different capacities but instead successfully computed %s", resourcePercentageThresholds,
          resources, receivedSnapshots));
    }
  }

  @Test
  public void testTryComputeDoesNotReturnEmptyIfGivenInconsistentBrokerCapacitiesAreWithinMaxDeviation() {
    double averageCapacity = 550.0;
    double totalAllowedDeviationValue = averageCapacity * GoalUtils.MAXIMUM_CAPACITY_DEVIATION_PERCENTAGE;
    double minLowerBoundCapacity = averageCapacity - totalAllowedDeviationValue;
    double maxUpperBoundCapacity = averageCapacity + totalAllowedDeviationValue;
    // A reduction of 0.0 puts the outer capacities exactly on the bounds, so a capacity equal to
    // the bound must still be accepted; 0.3 and 0.7 move them further inside.
    for (double deviationReductionValue : Arrays.asList(0.0, totalAllowedDeviationValue * 0.3, totalAllowedDeviationValue * 0.7)) {
      ResourceUtilizationRatioThresholdsProvider resourcePercentageThresholds =
          resourcePercentageThresholdsMock(balanceUpperThreshold, balanceLowerThreshold, lowUtilizationRatio, resource);

      List<BrokerResourceStats> resources = Arrays.asList(
          new BrokerResourceStats(minLowerBoundCapacity + deviationReductionValue, 20.0, 1, resource, 1),
          new BrokerResourceStats(minLowerBoundCapacity + deviationReductionValue, 20.0, 2, resource, 2),

          new BrokerResourceStats(averageCapacity, 20.0, 3, resource, 3),
          new BrokerResourceStats(averageCapacity, 20.0, 4, resource, 1),

          new BrokerResourceStats(maxUpperBoundCapacity - deviationReductionValue, 20.0, 5, resource, 2),
          new BrokerResourceStats(maxUpperBoundCapacity - deviationReductionValue, 20.0, 6, resource, 3)
      );

      List<ResourceDistributionStatsSnapshot> receivedStatsSnapshots = ResourceDistributionStatsSnapshot.tryCompute(resources, resourcePercentageThresholds);
      Assertions.assertFalse(receivedStatsSnapshots.isEmpty(), String.format("Could not compute a distribution stats snapshot with " +
          "arguments %s %s", resourcePercentageThresholds, resources));

      // With a mean capacity of 550 the expected values are 110, 165 and 330. Cells 1 and 3 each
      // pair an outer broker with a 550 broker, so their own mean capacity differs from 550.
      // Because every snapshot is still checked against these values, the expected thresholds come
      // from the mean over all six brokers.
      double expectedLowUtilizationValue = lowUtilizationRatio * averageCapacity;
      double expectedBalanceLowerValue = balanceLowerThreshold * averageCapacity;
      double expectedBalanceUpperValue = balanceUpperThreshold * averageCapacity;

      receivedStatsSnapshots.forEach(
          receivedStatsSnapshot ->
              assertExpectedThresholdValues(
                  receivedStatsSnapshot, expectedBalanceLowerValue, expectedBalanceUpperValue, expectedLowUtilizationValue));
    }
  }

  @Test
  public void testTryComputeThrowsIfGivenEmptyList() {
    // Unlike the capacity checks, which return an empty list, an empty broker list is expected to
    // raise IllegalArgumentException.
    Assertions.assertThrows(IllegalArgumentException.class, () -> ResourceDistributionStatsSnapshot.tryCompute(Collections.emptyList(),
        resourcePercentageThresholdsMock(balanceUpperThreshold, balanceLowerThreshold, lowUtilizationRatio, resource)));
  }

  /**
   * Uses the fixed-capacity values from the fields (300, 600, 200), matching testTryCompute.
   */
  private void assertExpectedThresholdValues(ResourceDistributionStatsSnapshot receivedStatsSnapshot) {
    assertExpectedThresholdValues(receivedStatsSnapshot, expectedBalanceLowerValue, expectedBalanceUpperValue, expectedLowUtilizationValue);
  }

  private void assertExpectedThresholdValues(ResourceDistributionStatsSnapshot receivedStatsSnapshot, double expectedBalanceLowerValue,
                                             double expectedBalanceUpperValue, double expectedLowUtilizationValue) {
    // These are exact double comparisons, so the expected values must be computed the same way as
    // the snapshot's own thresholds.
    Assertions.assertEquals(expectedBalanceLowerValue, receivedStatsSnapshot.resourceValueThresholds().balanceLowerValueThreshold);
    Assertions.assertEquals(expectedBalanceUpperValue, receivedStatsSnapshot.resourceValueThresholds().balanceUpperValueThreshold);
    Assertions.assertEquals(expectedLowUtilizationValue, receivedStatsSnapshot.resourceValueThresholds().lowUtilizationValueThreshold);
    Assertions.assertEquals(resource, receivedStatsSnapshot.resourceValueThresholds().resource);
  }

  /**
   * The stubbed provider returns the same ratios whatever integer argument is passed, so every
   * cell in a test receives identical thresholds.
   */
  private ResourceUtilizationRatioThresholdsProvider resourcePercentageThresholdsMock(final double balanceUpperThreshold,
                                                                            final double balanceLowerThreshold,
                                                                            final double lowUtilizationRatio,
                                                                            final Resource resource) {
    ResourceUtilizationRatioThresholdsProvider thresholds = Mockito.mock(ResourceUtilizationRatioThresholdsProvider.class);
    Mockito.when(thresholds.resource()).thenReturn(resource);
    // ArgumentMatchers.any(Integer.class) lets each ratio method answer for any integer key, so
    // tryCompute can query it once per cell.
    Mockito.when(thresholds.balanceLowerThreshold(ArgumentMatchers.any(Integer.class))).thenReturn(balanceLowerThreshold);
    Mockito.when(thresholds.balanceUpperThreshold(ArgumentMatchers.any(Integer.class))).thenReturn(balanceUpperThreshold);
    Mockito.when(thresholds.lowUtilizationRatio(ArgumentMatchers.any(Integer.class))).thenReturn(lowUtilizationRatio);
    return thresholds;
  }
}
