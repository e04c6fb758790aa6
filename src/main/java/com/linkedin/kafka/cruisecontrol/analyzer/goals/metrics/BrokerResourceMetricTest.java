package com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.BrokerResourceStats;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolationDetector;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.Mockito;

class BrokerResourceMetricTest {
  private static final String METRIC_NAME = "max-util-metric";
  private static final String GOAL_NAME = "DistributionGoal";
  private static final Resource RESOURCE = Resource.DISK;
  private final DataBalancerMetricsRegistry metricsRegistryMock = Mockito.mock(DataBalancerMetricsRegistry.class);
  /**
   * b1Resource and b1Resource2 share broker 1 and so map to the same tags. b2Resource is broker 2
   * and gets its own tags.
   */
  private final BrokerResourceStats b1Resource = new BrokerResourceStats(100.0, 50.0, 1, RESOURCE);
  private final BrokerResourceStats b1Resource2 = new BrokerResourceStats(100.0, 30.0, 1, RESOURCE);
  private final BrokerResourceStats b2Resource = new BrokerResourceStats(100.0, 66.0, 2, RESOURCE);
  private final SortedMap<String, String> baseTags = new TreeMap<>();
  private final Class<?> metricClass = GoalViolationDetector.class;
  private BrokerResourceMetric resourceMetric;


  @BeforeEach
  public void setUp() {
    baseTags.put("goal", GOAL_NAME);
    // The built metric's tags are these base tags plus a broker tag, as in expectedTags.
    resourceMetric = new BrokerResourceMetric.Builder(METRIC_NAME, GOAL_NAME, metricsRegistryMock, metricClass).build(baseTags);
  }

  @Test
  // Run through the different operations and verify that metrics are being published properly.
  // We are not mocking the inner maps, we are checking whether or not they contain the proper
  // values as we go through the steps.
  public void testAllInteractions() {
    InOrder inOrder = Mockito.inOrder(metricsRegistryMock);
    // Check the case where the resource is set to null immediately after instantiation
    updateResource(null);

    // Test that b1Resource is published
    updateResource(b1Resource);
    verifyMetricRegistered(inOrder, b1Resource);

    // Now test that we unregister b1Resource and register b2Resource
    updateResource(b1Resource2);
    // The update to b1Resource2 keeps the same tags, so no registry call is expected. Only the
    // move to broker 2 clears a gauge and registers a new one.
    updateResource(b2Resource);
    // InOrder enforces that broker 1's gauge is cleared before broker 2's gauge is registered.
    verifyMetricDeleted(inOrder, b1Resource2);
    verifyMetricRegistered(inOrder, b2Resource);

    // Test that resetting the value to null unregisters the gauge
    updateResource(null);
    verifyMetricDeleted(inOrder, b2Resource);

    // This also proves that the initial null update and the same-broker update made no registry
    // calls.
    Mockito.verifyNoMoreInteractions(metricsRegistryMock);
  }

  /**
   * Checks that if we update a resource to have the same name/tags, then we will not unregister
   * the initial gauge, but instead will change its value.
   */
  @Test
  public void testRegisterSameResourceChangesSupplierValue() {
    InOrder inOrder = Mockito.inOrder(metricsRegistryMock);
    updateResource(b1Resource);
    Supplier<Double> metricSupplier = verifyMetricRegistered(inOrder, b1Resource);
    Assertions.assertEquals(b1Resource.utilizationValue, metricSupplier.get());
    updateResource(b1Resource2);
    // The supplier registered for b1Resource now returns 30.0, so it reads the current resource
    // each time it is called.
    Assertions.assertEquals(b1Resource2.utilizationValue, metricSupplier.get());

    updateResource(b2Resource);
    verifyMetricDeleted(inOrder, b1Resource2);
    verifyMetricRegistered(inOrder, b2Resource);
    // After the move to broker 2 the first supplier reports 66.0. It follows the current resource,
    // not the broker it was registered for.
    Assertions.assertEquals(b2Resource.utilizationValue, metricSupplier.get());
    Mockito.verifyNoMoreInteractions(metricsRegistryMock);
  }

  /**
   * Helper method that updates the resource and then asserts that the "currentResource" property
   * was updated.
   */
  private void updateResource(BrokerResourceStats resource) {
    resourceMetric.updateResource(resource);
    // currentResource is read directly, so the test relies on package-level access to it.
    Assertions.assertEquals(resource, resourceMetric.currentResource);
  }

  /**
   * Helper method that calls verify to ensure that {@link DataBalancerMetricsRegistry#newGauge(Class, String, Supplier, Map)}
   * was called with the given parameters.
   *
   * @param inOrder an instance of InOrder initialized with the mocks to verify
   * @param resource the resource we expect to be registered. This should be the most recent resource
   */
  private Supplier<Double> verifyMetricRegistered(InOrder inOrder, BrokerResourceStats resource) {
    double expectedValue = resource.utilizationValue;
    // Unfortunately, we cannot use ArgumentCaptor directly, because lambdas don't have a concept of equal, so we must rely on matching.
    // The resulting code is only marginally less ugly than ArgumentCaptors though
    ArgumentCaptor<Supplier<Double>> supplierArgumentCaptor = ArgumentCaptor.forClass(Supplier.class);
    ArgumentMatcher<Supplier<Double>> expectedSupplierMatcher =
        argument -> expectedValue == argument.get();
    inOrder.verify(metricsRegistryMock).newGauge(ArgumentMatchers.eq(metricClass), ArgumentMatchers.eq(METRIC_NAME),
        supplierArgumentCaptor.capture(), ArgumentMatchers.eq(expectedTags(resource)));
    Supplier<Double> capturedSupplier = supplierArgumentCaptor.getValue();

    Assertions.assertTrue(expectedSupplierMatcher.matches(capturedSupplier), String.format(
        "Captured supplier did not match expected supplier (captured %f, expected %f)", capturedSupplier.get(), expectedValue));

    return capturedSupplier;
  }

  /**
   * Helper method that verifies that a metric gauge was removed.
   * @param inOrder an instance of InOrder initialized with the mocks to verify
   * @param oldResource the resource corresponding to the gauge that was deleted
   */
  private void verifyMetricDeleted(InOrder inOrder, BrokerResourceStats oldResource) {
    inOrder.verify(metricsRegistryMock).clearShortLivedMetric(ArgumentMatchers.eq(metricClass), ArgumentMatchers.eq(METRIC_NAME),
        ArgumentMatchers.eq(expectedTags(oldResource)));
  }

  /**
   * Creates the set of expected tags we would expect in the maps given the resource.
   *
   * @param resource the resource that the returned map should "represent"
   * @return a SortedMap that can be compared against
   */
  private SortedMap<String, String> expectedTags(BrokerResourceStats resource) {
    SortedMap<String, String> expectedTags = new TreeMap<>();
    expectedTags.put("goal", GOAL_NAME);
    expectedTags.put("broker", Integer.toString(resource.brokerId));
    return expectedTags;
  }
}
