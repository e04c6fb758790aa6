/*
 * Unit tests for ReplicaDistributionGoalMetrics that build it with mocked builders and a mocked
 * metrics registry. They check that construction asks each builder for one metric tagged with the
 * goal name and registers exactly two gauges, both starting at 0.0. They then check that each
 * update passes the snapshot's max and min broker stats, nulls included, to the matching built
 * metric. They also check that the gauges report the latest snapshot's thresholds.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.BrokerResourceStats;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ReplicaDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ReplicaCountThresholds;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolationDetector;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Test for {@link ReplicaDistributionGoalMetrics}.
 */
public class ReplicaDistributionGoalMetricsTest {
  /**
   * Mocked so verifyNoMoreInteractions can prove the two threshold gauges are its only
   * registrations.
   */
  private final DataBalancerMetricsRegistry metricsRegistryMock = Mockito.mock(DataBalancerMetricsRegistry.class);
  /**
   * The max and min builders are separate mocks, so the tests can tell which builder produced
   * which metric.
   */
  private final BrokerResourceMetric.Builder mockMaxResourceBuilder =
      (BrokerResourceMetric.Builder) Mockito.mock(BrokerResourceMetric.Builder.class);
  private final BrokerResourceMetric mockMaxResource = (BrokerResourceMetric) Mockito.mock(BrokerResourceMetric.class);
  private final BrokerResourceMetric.Builder mockMinResourceBuilder =
      (BrokerResourceMetric.Builder) Mockito.mock(BrokerResourceMetric.Builder.class);
  private final BrokerResourceMetric mockMinResource = (BrokerResourceMetric) Mockito.mock(BrokerResourceMetric.class);
  private static final String GOAL_NAME = "DistributionGoal";
  private static final ReplicaDistributionStatsSnapshot.ReplicaResource RESOURCE =
      ReplicaDistributionStatsSnapshot.ReplicaResource.LEADER;
  /**
   * The single "goal" tag every built and registered metric must carry.
   */
  private static final SortedMap<String, String> EXPECTED_TAGS =
      new TreeMap<>(Collections.singletonMap("goal", GOAL_NAME));
  /**
   * Passed to the constructor and expected again at registration, tying the gauges to this class.
   */
  private final Class<?> metricClass = GoalViolationDetector.class;

  @BeforeEach
  public void setUp() {
    // Stubbed with any() so build returns the mock for any tags; the exact tags are checked later
    // in verifyMetricRegistered.
    Mockito.when(mockMaxResourceBuilder.build(ArgumentMatchers.any())).thenReturn(mockMaxResource);
    Mockito.when(mockMinResourceBuilder.build(ArgumentMatchers.any())).thenReturn(mockMinResource);
  }

  @Test
  public void testConstructorRegistersMetrics() {
    new ReplicaDistributionGoalMetrics(mockMaxResourceBuilder, mockMinResourceBuilder, GOAL_NAME, metricsRegistryMock, metricClass);
    verifyMetricsRegistered();
  }

  @Test
  public void testUpdateUpdatesVariablesAndSuppliers() {
    ReplicaDistributionGoalMetrics metrics =
        new ReplicaDistributionGoalMetrics(mockMaxResourceBuilder, mockMinResourceBuilder, GOAL_NAME, metricsRegistryMock, metricClass);
    // Gives access to the registered gauge suppliers, so later asserts read whatever the gauges
    // currently report.
    MetricSuppliers suppliers = verifyMetricsRegistered();
    ReplicaCountThresholds thresholds = new ReplicaCountThresholds(600, 300);
    BrokerResourceStats b1 = new BrokerResourceStats(1000, 450, 1, RESOURCE, 1);
    BrokerResourceStats b2 = new BrokerResourceStats(1000, 550, 2, RESOURCE, 2);

    // Max is null and min is b1, so the verifies below also show that a null side is forwarded
    // rather than skipped.
    ReplicaDistributionStatsSnapshot snapshot1 = snapshotMock(thresholds, null, b1);
    metrics.update(snapshot1);
    suppliers.assertLowerBalanceThreshold(thresholds.numReplicasLowerLimit);
    suppliers.assertUpperBalanceThreshold(thresholds.numReplicasUpperLimit);
    Mockito.verify(mockMinResource).updateResource(b1);
    // The plain verify means exactly one call with this argument, so the later null and b2 calls
    // on the other mock don't interfere.
    Mockito.verify(mockMaxResource).updateResource(null);

    // New limits checked through the same suppliers show that the gauges read the latest snapshot,
    // not the values seen at the first update.
    thresholds = new ReplicaCountThresholds(700, 200);
    ReplicaDistributionStatsSnapshot snapshot2 = snapshotMock(thresholds, b2, null);
    metrics.update(snapshot2);
    suppliers.assertLowerBalanceThreshold(thresholds.numReplicasLowerLimit);
    suppliers.assertUpperBalanceThreshold(thresholds.numReplicasUpperLimit);
    // Matches only the null call; the earlier updateResource(b1) on this mock doesn't count toward
    // it.
    Mockito.verify(mockMinResource).updateResource(null);
    Mockito.verify(mockMaxResource).updateResource(b2);
  }

  /**
   * Shared by both tests; the metrics object must already be built, or the builder verifies fail.
   */
  private MetricSuppliers verifyMetricsRegistered() {
    Mockito.verify(mockMaxResourceBuilder).build(EXPECTED_TAGS);
    Mockito.verify(mockMinResourceBuilder).build(EXPECTED_TAGS);
    MetricSuppliers suppliers = new MetricSuppliers(
        KafkaCruiseControlUnitTestUtils.verifyMetricRegistered(metricsRegistryMock, metricClass, EXPECTED_TAGS, 0.0,
        "lower-balance-threshold"),
        KafkaCruiseControlUnitTestUtils.verifyMetricRegistered(metricsRegistryMock, metricClass, EXPECTED_TAGS, 0.0,
            "upper-balance-threshold"));
    // Fails if the constructor makes any registry call beyond the two gauges checked above.
    Mockito.verifyNoMoreInteractions(metricsRegistryMock);
    return suppliers;
  }

  /**
   * Stubs only the three getters the update path is expected to read; any other getter returns the
   * Mockito default.
   */
  private ReplicaDistributionStatsSnapshot snapshotMock(ReplicaCountThresholds thresholds,
      BrokerResourceStats maxBrokerResource, BrokerResourceStats minBrokerResource) {
    ReplicaDistributionStatsSnapshot stats = Mockito.mock(ReplicaDistributionStatsSnapshot.class);
    Mockito.when(stats.maxBrokerResource()).thenReturn(maxBrokerResource);
    Mockito.when(stats.minBrokerResource()).thenReturn(minBrokerResource);
    Mockito.when(stats.replicaThresholds()).thenReturn(thresholds);

    return stats;
  }

  /**
   * Holds the two gauge suppliers captured at registration, so asserts can be made after each
   * update.
   */
  private static class MetricSuppliers {
    private final Supplier<Double> lowerBalanceThresholdSupplier;
    private final Supplier<Double> upperBalanceThresholdSupplier;

    public MetricSuppliers(Supplier<Double> lowerBalanceThresholdSupplier,
                           Supplier<Double> upperBalanceThresholdSupplier) {
      this.lowerBalanceThresholdSupplier = lowerBalanceThresholdSupplier;
      this.upperBalanceThresholdSupplier = upperBalanceThresholdSupplier;
    }

    public void assertLowerBalanceThreshold(double expectedLowerBalanceThreshold) {
      Assertions.assertEquals(expectedLowerBalanceThreshold, lowerBalanceThresholdSupplier.get());
    }

    public void assertUpperBalanceThreshold(double expectedUpperBalanceThreshold) {
      Assertions.assertEquals(expectedUpperBalanceThreshold, upperBalanceThresholdSupplier.get());
    }
  }
}
