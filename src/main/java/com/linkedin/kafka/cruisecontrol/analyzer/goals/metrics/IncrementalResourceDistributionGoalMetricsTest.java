/*
 * Checks that IncrementalResourceDistributionGoalMetrics registers two goal-tagged gauges when it
 * is built and that update() changes what those gauges report. verifyMetricsRegistered captures
 * the gauge suppliers from the registry mock, with expected start values of 0 and 0.0. After each
 * update, testUpdateUpdatesVariablesAndSuppliers reads those same captured suppliers, so the
 * gauges must read live state rather than a value fixed when they were registered.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.IncrementalResourceDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolationDetector;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class IncrementalResourceDistributionGoalMetricsTest {
  private final DataBalancerMetricsRegistry metricsRegistryMock = Mockito.mock(DataBalancerMetricsRegistry.class);

  private static final String GOAL_NAME = "IncrementalDistributionGoal";
  /**
   * The only tag expected on each gauge is the goal name.
   */
  private static final SortedMap<String, String> EXPECTED_TAGS = new TreeMap<>(
      Collections.singletonMap("goal", GOAL_NAME));
  private final Class<?> metricClass = GoalViolationDetector.class;

  @Test
  public void testConstructorRegistersMetrics() {
    new IncrementalResourceDistributionGoalMetrics(GOAL_NAME, metricsRegistryMock, metricClass);
    verifyMetricsRegistered();
  }

  @Test
  public void testUpdateUpdatesVariablesAndSuppliers() {
    IncrementalResourceDistributionGoalMetrics metrics =
        new IncrementalResourceDistributionGoalMetrics(GOAL_NAME, metricsRegistryMock, metricClass);
    MetricSuppliers suppliers = verifyMetricsRegistered();

    // The values differ from one update to the next, and the last one returns the broker count to
    // 0 after 5, so a supplier stuck on an earlier snapshot or on the start value fails.
    List<IncrementalResourceDistributionStatsSnapshot> statsToUpdate = Arrays.asList(
        snapshotMock(1, 33.2),
        snapshotMock(5, 5.2),
        snapshotMock(0, 100.0)
    );

    for (IncrementalResourceDistributionStatsSnapshot snapshot : statsToUpdate) {
      metrics.update(snapshot);
      suppliers.assertMeanUtilizationThreshold(snapshot.clusterMeanUtilizationPercentage());
      suppliers.assertNumBrokersOverLowerBound(snapshot.numBrokersAboveLowerBoundThreshold());
    }
  }

  private IncrementalResourceDistributionStatsSnapshot snapshotMock(int numBrokersOverLowerBound, double meanUtilization) {
    IncrementalResourceDistributionStatsSnapshot snapshotMock = Mockito.mock(IncrementalResourceDistributionStatsSnapshot.class);
    Mockito.when(snapshotMock.clusterMeanUtilizationPercentage()).thenReturn(meanUtilization);
    Mockito.when(snapshotMock.numBrokersAboveLowerBoundThreshold()).thenReturn(numBrokersOverLowerBound);
    // A fixed cell id is stubbed so that update() reads -1 rather than Mockito's default of 0.
    Mockito.when(snapshotMock.cellId()).thenReturn(-1);
    return snapshotMock;
  }

  private MetricSuppliers verifyMetricsRegistered() {
    MetricSuppliers suppliers = new MetricSuppliers(
        KafkaCruiseControlUnitTestUtils.verifyMetricRegistered(
            metricsRegistryMock, metricClass, EXPECTED_TAGS, 0, "num-brokers-above-lower-bound-threshold"),
        KafkaCruiseControlUnitTestUtils.verifyMetricRegistered(
            metricsRegistryMock, metricClass, EXPECTED_TAGS, 0.0, "desired-mean-utilization")
    );
    // With no other interactions allowed, construction must register exactly these two gauges and
    // touch the registry in no other way.
    Mockito.verifyNoMoreInteractions(metricsRegistryMock);
    return suppliers;
  }

  /**
   * Holds the two suppliers captured at registration so that later assertions read the gauges
   * through the same objects the registry received.
   */
  private static class MetricSuppliers {
    private final Supplier<Integer> numBrokersOverLowerBoundSupplier;
    private final Supplier<Double> meanUtilizationSupplier;

    public MetricSuppliers(Supplier<Integer> numBrokersOverLowerBoundSupplier,
        Supplier<Double> meanUtilizationSupplier) {
      this.numBrokersOverLowerBoundSupplier = numBrokersOverLowerBoundSupplier;
      this.meanUtilizationSupplier = meanUtilizationSupplier;
    }

    public void assertNumBrokersOverLowerBound(int expectedNumBrokersOverLowerBound) {
      Assertions.assertEquals(expectedNumBrokersOverLowerBound, numBrokersOverLowerBoundSupplier.get(),
        "Actual number of brokers over lower bound doesn't match the expected number");
    }

    public void assertMeanUtilizationThreshold(double expectedLowerBalanceThreshold) {
      Assertions.assertEquals(expectedLowerBalanceThreshold, meanUtilizationSupplier.get(),
        "Actual mean utilization threshold doesn't match the expected value");
    }
  }
}
