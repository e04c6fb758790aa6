/*
 * Checks that ResourceDistributionGoalMetrics builds its two broker resource metrics with a tag
 * naming the goal and registers four gauges when constructed. It also checks that each update
 * pushes snapshot values into those gauges and into the min and max metric objects. The suppliers
 * passed to the registry are captured once, at registration. They are then read again after every
 * update, so the gauges must read live state rather than values fixed at registration. Snapshots,
 * builders, the registry and the built metrics are all Mockito mocks, so only the calls made on
 * them are observed.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.BrokerResourceStats;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ResourceDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolationDetector;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/**
 * JUnit 5 creates a new test instance for each test method by default, so the mock fields start
 * with no stubs or recorded calls in every test.
 */
public class ResourceDistributionGoalMetricsTest {
  private final DataBalancerMetricsRegistry metricsRegistryMock = mock(DataBalancerMetricsRegistry.class);
  private final BrokerResourceMetric.Builder mockMaxResourceBuilder = mock(BrokerResourceMetric.Builder.class);
  private final BrokerResourceMetric mockMaxResource = mock(BrokerResourceMetric.class);
  private final BrokerResourceMetric.Builder mockMinResourceBuilder = mock(BrokerResourceMetric.Builder.class);
  private final BrokerResourceMetric mockMinResource = mock(BrokerResourceMetric.class);

  private static final String GOAL_NAME = "DistributionGoal";
  private static final Resource RESOURCE = Resource.DISK;
  /**
   * Tags passed to build() and newGauge() are matched by Map equality, so any map holding just
   * this one entry satisfies the eq() checks.
   */
  private static final SortedMap<String, String> EXPECTED_TAGS = new TreeMap<>(Collections.singletonMap("goal", GOAL_NAME));

  /**
   * Passed to the constructor and expected back as the first newGauge argument.
   */
  private final Class<?> metricClass = GoalViolationDetector.class;

  @BeforeEach
  public void setUp() {
    // Just use the same mocks for all BrokerResourceMetrics for simplicity
    when(mockMaxResourceBuilder.build(any())).thenReturn(mockMaxResource);
    // Both builders return their fixed mock whatever tags they receive. The tags themselves are
    // checked separately by the verify calls in verifyMetricsRegistered.
    when(mockMinResourceBuilder.build(any())).thenReturn(mockMinResource);
  }

  @Test
  public void testConstructorRegistersMetrics() {
    new ResourceDistributionGoalMetrics(
        mockMaxResourceBuilder,
        mockMinResourceBuilder,
        GOAL_NAME,
        metricsRegistryMock,
        metricClass);

    // Construction alone must call each builder and register exactly four gauges, each reading
    // zero before any update.
    verifyMetricsRegistered();
  }

  @Test
  public void testUpdateUpdatesVariablesAndSuppliers() {
    ResourceDistributionGoalMetrics metrics = new ResourceDistributionGoalMetrics(
        mockMaxResourceBuilder,
        mockMinResourceBuilder,
        GOAL_NAME,
        metricsRegistryMock,
        metricClass);
    // These are the exact supplier objects the registry received, so reading them later shows what
    // a metrics reporter would see after update().
    MetricSuppliers suppliers = verifyMetricsRegistered();

    // Initial snapshot values
    int numBrokersUnderUtil = 10;
    ResourceDistributionStatsSnapshot.ResourceValueThresholds thresholds =
        new ResourceDistributionStatsSnapshot.ResourceValueThresholds(15.1, 12.1, 3.3, Resource.CPU);
    BrokerResourceStats b1 = new BrokerResourceStats(10.0, 10.0, 1, RESOURCE);
    BrokerResourceStats b2 = new BrokerResourceStats(11.0, 11.0, 2, RESOURCE);

    // snapshotMock takes max before min. Here max is null and min is b1, which is why the
    // verifications below expect b1 on the min metric and null on the max metric.
    ResourceDistributionStatsSnapshot snapshot1 = snapshotMock(numBrokersUnderUtil, thresholds, null, b1);

    metrics.update(snapshot1);

    // The expected values are read from the thresholds object's fields by name, so the test does
    // not depend on the constructor's argument order.
    suppliers.assertLowerBalanceThreshold(thresholds.balanceLowerValueThreshold);
    suppliers.assertUpperBalanceThreshold(thresholds.balanceUpperValueThreshold);
    suppliers.assertLowUtilThreshold(thresholds.lowUtilizationValueThreshold);
    suppliers.assertNumBrokersUnderMinUtil(numBrokersUnderUtil);
    verify(mockMinResource).updateResource(b1);
    // A null max value must still be forwarded to updateResource, not skipped.
    verify(mockMaxResource).updateResource(null);

    // The second round swaps which side is null and changes every number, so a gauge still holding
    // the first round's values would fail.
    numBrokersUnderUtil = 8;
    thresholds = new ResourceDistributionStatsSnapshot.ResourceValueThresholds(28.7, 19.9, 4.4, Resource.CPU);

    ResourceDistributionStatsSnapshot snapshot2 = snapshotMock(numBrokersUnderUtil, thresholds, b2, null);

    metrics.update(snapshot2);

    suppliers.assertLowerBalanceThreshold(thresholds.balanceLowerValueThreshold);
    suppliers.assertUpperBalanceThreshold(thresholds.balanceUpperValueThreshold);
    suppliers.assertLowUtilThreshold(thresholds.lowUtilizationValueThreshold);
    suppliers.assertNumBrokersUnderMinUtil(numBrokersUnderUtil);
    // verify uses times(1) for this exact argument. The earlier updateResource(b1) call does not
    // match, so this passes when null was passed exactly once.
    verify(mockMinResource).updateResource(null);
    verify(mockMaxResource).updateResource(b2);
  }

  private MetricSuppliers verifyMetricsRegistered() {
    // Verify build() calls were made correctly
    verify(mockMaxResourceBuilder).build(EXPECTED_TAGS);
    verify(mockMinResourceBuilder).build(EXPECTED_TAGS);

    // Verify registered suppliers and their initial values.
    MetricSuppliers suppliers = new MetricSuppliers(
        verifyMetricRegistered(0, "num-brokers-under-low-utilization-threshold"),
        verifyMetricRegistered(0.0, "lower-balance-threshold"),
        verifyMetricRegistered(0.0, "upper-balance-threshold"),
        verifyMetricRegistered(0.0, "low-utilization-threshold"));
    // Only the four newGauge calls verified above may have touched the registry. Any extra gauge
    // or other registry call made during construction fails here.
    verifyNoMoreInteractions(metricsRegistryMock);
    return suppliers;
  }

  /**
   * Verifies one integer gauge and returns its supplier. The captured supplier is read inside the
   * matcher, which unboxes its Integer result for the == comparison.
   */
  private Supplier<Integer> verifyMetricRegistered(int expectedValue, String expectedMetricName) {
    ArgumentCaptor<Supplier<Integer>> supplierArgumentCaptor = ArgumentCaptor.forClass(Supplier.class);
    ArgumentMatcher<Supplier<Integer>> expectedSupplierMatcher = supplier -> expectedValue == supplier.get();
    // The default times(1) means a second registration under the same name would fail. The name
    // and tags must match exactly.
    verify(metricsRegistryMock).newGauge(eq(metricClass), eq(expectedMetricName), supplierArgumentCaptor.capture(), eq(EXPECTED_TAGS));
    Supplier<Integer> capturedSupplier = supplierArgumentCaptor.getValue();
    // We have to assert manually so as to provide error information
    assertTrue(expectedSupplierMatcher.matches(capturedSupplier), String.format("Captured supplier did not match " +
        "expected supplier (captured %d, expected %d)", capturedSupplier.get(), expectedValue));
    return capturedSupplier;
  }
  /**
   * Double counterpart of the overload above. The == comparison is exact, which works here because
   * the expected readings are stored values, not computed ones.
   */
  private Supplier<Double> verifyMetricRegistered(double expectedValue, String expectedMetricName) {
    ArgumentCaptor<Supplier<Double>> supplierArgumentCaptor = ArgumentCaptor.forClass(Supplier.class);
    ArgumentMatcher<Supplier<Double>> expectedSupplierMatcher = supplier -> expectedValue == supplier.get();
    verify(metricsRegistryMock).newGauge(eq(metricClass), eq(expectedMetricName), supplierArgumentCaptor.capture(), eq(EXPECTED_TAGS));
    Supplier<Double> capturedSupplier = supplierArgumentCaptor.getValue();
    // We have to assert manually so as to provide error information
    assertTrue(expectedSupplierMatcher.matches(capturedSupplier), String.format("Captured supplier did not match " +
        "expected supplier (captured %f, expected %f)", capturedSupplier.get(), expectedValue));
    return capturedSupplier;
  }

  /**
   * Stubs only the four accessors that update() is expected to read. Any other call on the mock
   * returns Mockito's default: null, zero or false.
   */
  private ResourceDistributionStatsSnapshot snapshotMock(int numBrokersUnderMinUtilization,
                                                         ResourceDistributionStatsSnapshot.ResourceValueThresholds thresholds,
                                                         BrokerResourceStats maxBrokerResource,
                                                         BrokerResourceStats minBrokerResource) {
    ResourceDistributionStatsSnapshot stats = mock(ResourceDistributionStatsSnapshot.class);

    when(stats.maxBrokerResource()).thenReturn(maxBrokerResource);
    when(stats.minBrokerResource()).thenReturn(minBrokerResource);
    when(stats.numBrokersUnderLowUtilizationThreshold()).thenReturn(numBrokersUnderMinUtilization);
    when(stats.resourceValueThresholds()).thenReturn(thresholds);

    return stats;
  }

  /**
   * Holds the four captured gauge suppliers so that a test can check their current readings after
   * each update() call.
   */
  private static class MetricSuppliers {
    private final Supplier<Integer> numBrokersUnderMinUtilSupplier;
    private final Supplier<Double> lowerBalanceThresholdSupplier;
    private final Supplier<Double> upperBalanceThresholdSupplier;
    private final Supplier<Double> lowUtilThresholdSupplier;

    public MetricSuppliers(Supplier<Integer> numBrokersUnderMinUtilSupplier,
                           Supplier<Double> lowerBalanceThresholdSupplier, Supplier<Double> upperBalanceThresholdSupplier,
                           Supplier<Double> lowUtilThresholdSupplier) {
      this.numBrokersUnderMinUtilSupplier = numBrokersUnderMinUtilSupplier;
      this.lowerBalanceThresholdSupplier = lowerBalanceThresholdSupplier;
      this.upperBalanceThresholdSupplier = upperBalanceThresholdSupplier;
      this.lowUtilThresholdSupplier = lowUtilThresholdSupplier;
    }

    public void assertNumBrokersUnderMinUtil(int expectedNumBrokersUnderMinUtil) {
      // Calls the supplier at assert time, so it checks the value the gauge reports now rather
      // than the value it reported at registration.
      assertEquals(expectedNumBrokersUnderMinUtil, numBrokersUnderMinUtilSupplier.get());
    }

    public void assertLowerBalanceThreshold(double expectedLowerBalanceThreshold) {
      // assertEquals on doubles with no delta requires an exact match, which holds because the
      // metric should pass the threshold value through unchanged.
      assertEquals(expectedLowerBalanceThreshold, lowerBalanceThresholdSupplier.get());
    }
    public void assertUpperBalanceThreshold(double expectedUpperBalanceThreshold) {
      assertEquals(expectedUpperBalanceThreshold, upperBalanceThresholdSupplier.get());
    }
    public void assertLowUtilThreshold(double expectedLowUtilThreshold) {
      assertEquals(expectedLowUtilThreshold, lowUtilThresholdSupplier.get());
    }
  }
}
