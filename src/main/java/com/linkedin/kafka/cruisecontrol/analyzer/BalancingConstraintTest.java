/*
 * Tests BalancingConstraint against a KafkaCruiseControlConfig built from the shared unit-test
 * properties, with the capacity balancing delta pinned to 0.1 unless a test builds its own config.
 * Tests build a constraint, pass it mocked Capacity objects that report one total for every
 * resource, and compare allowedCapacityForBroker and desiredCapacityForBroker with values derived
 * from the default thresholds. Allowed capacity is expected to be total times the resource's
 * capacity threshold, and for disk it is also capped at total minus the configured minimum free
 * space. Desired capacity is expected to be allowed minus delta times total. The private assert
 * helpers and the ExpectedCapacity callback share one loop over all six resources, so each
 * expectation is computed per resource.
 */
package com.linkedin.kafka.cruisecontrol.analyzer;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Capacity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.mockCapacity;
import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils.gigabytesToMebibytes;
import static com.linkedin.kafka.cruisecontrol.common.Resource.CONSUME_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.CPU;
import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_IN;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.PRODUCE_IN;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_CONSUMER_OUTBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_CPU_BALANCE_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_CPU_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_CPU_LOW_UTILIZATION_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_DISK_BALANCE_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_DISK_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_DISK_LOW_UTILIZATION_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_INBOUND_BALANCE_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_INBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_INBOUND_LOW_UTILIZATION_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_OUTBOUND_BALANCE_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_OUTBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_OUTBOUND_LOW_UTILIZATION_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_PRODUCER_INBOUND_CAPACITY_THRESHOLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Every test builds a fresh BalancingConstraint, so no test depends on state left by another.
 */
public class BalancingConstraintTest {
  /**
   * Shared config used by tests that do not need their own properties. Because of properties(),
   * desired capacity here sits 10% of total capacity below allowed capacity.
   */
  private final KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(properties());
  /**
   * Used both to configure the delta and to compute expected desired capacities in
   * assertDesiredCapacity and testBalancingConstraintSetProps. Changing it changes both sides
   * consistently.
   */
  private static final Double CAPACITY_BALANCING_DELTA_PERCENTAGE = 0.1;

  /**
   * Starts from the common test properties and only overrides the balancing delta. The value is
   * written as a string, the same form setProps is later expected to return.
   */
  private static Properties properties() {
    Properties baseProps = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    baseProps.put("max.capacity.balancing.delta.percentage",
        Double.toString(CAPACITY_BALANCING_DELTA_PERCENTAGE));
    return baseProps;
  }

  @Test
  public void testResources() {
    // Resource names are compared as sets, so the order returned by resources() does not matter.
    BalancingConstraint constraint = new BalancingConstraint(config);
    Set<String> expectedValues = Resource.cachedValues().stream().map(Enum::name).collect(Collectors.toSet());
    Set<String> receivedValues = constraint.resources().stream().map(Enum::name).collect(Collectors.toSet());
    assertEquals(expectedValues, receivedValues);
  }

  /**
   * The copy constructor must carry over the resource list. Only resources() is compared here, not
   * thresholds.
   */
  @Test
  public void testBalancingConstraintConstructor() {
    BalancingConstraint originalConstraint = new BalancingConstraint(config);
    BalancingConstraint newConstraint = new BalancingConstraint(originalConstraint);
    assertEquals(originalConstraint.resources(), newConstraint.resources());
  }

  /**
   * setProps writes into the caller's Properties. Values are compared as strings, so the
   * constraint must serialize doubles with Double.toString to pass.
   */
  @Test
  public void testBalancingConstraintSetProps() {
    BalancingConstraint originalConstraint = new BalancingConstraint(config);
    Properties testProps = new Properties();
    originalConstraint.setProps(testProps);
    assertEquals(Double.toString(DEFAULT_PRODUCER_INBOUND_CAPACITY_THRESHOLD),
                 testProps.get("producer.inbound.capacity.threshold"));
    assertEquals(Double.toString(DEFAULT_CONSUMER_OUTBOUND_CAPACITY_THRESHOLD),
                 testProps.get("consumer.outbound.capacity.threshold"));
    assertEquals(Double.toString(CAPACITY_BALANCING_DELTA_PERCENTAGE),
                 testProps.get("max.capacity.balancing.delta.percentage"));
  }

  /**
   * Uses the default properties with no delta override, which is why assertDefaultDesiredCapacity
   * expects desired capacity to equal allowed capacity for every resource.
   */
  @Test
  public void testDefaultAllowedCapacity() {
    Properties defaultProps = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(defaultProps);
    BalancingConstraint constraint = new BalancingConstraint(config);

    double maxCapacity = 100.0;
    Capacity mockCapacity = KafkaCruiseControlUnitTestUtils.mockCapacity(maxCapacity);
    assertDefaultAllowedCapacity(maxCapacity, constraint, mockCapacity, DEFAULT_DISK_CAPACITY_THRESHOLD);
    // With every resource reporting 100, each allowed value is 100 times that resource's default
    // capacity threshold.
    assertDefaultDesiredCapacity(maxCapacity, constraint, mockCapacity);
  }

  /**
   * The delta is subtracted from allowed capacity and scaled by total capacity. For example, 0.7 ×
   * 100 = 70 allowed, minus 0.8 × 100 = 80, gives −10, which desiredCapacityForBroker must reject
   * with IllegalArgumentException.
   */
  @Test
  public void testThrowsIfBalancingDeltaResultsInLessThanZero() {
    Properties baseProps = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    double capacityDeltaPct = 0.8;
    double allowedCapacityPct = 0.7;
    // Numbers are put as Double objects rather than strings, so the config must accept both forms.
    baseProps.put("max.capacity.balancing.delta.percentage", capacityDeltaPct);
    baseProps.put("disk.max.load", allowedCapacityPct);
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(baseProps);
    BalancingConstraint constraint = new BalancingConstraint(config);

    double maxCapacity = 100.0;
    Capacity mockCapacity = KafkaCruiseControlUnitTestUtils.mockCapacity(maxCapacity);
    assertThrows(IllegalArgumentException.class, () -> constraint.desiredCapacityForBroker(Resource.DISK, mockCapacity));
  }

  /**
   * Checks that disk allowed capacity is the smaller of total × 0.85 and total − 150 GB, and that
   * desired capacity then subtracts 0.1 × total.
   */
  @Test
  public void testMinSpaceCapacityOverrides() {
    // Given:
    Properties properties = properties();
    properties.setProperty("disk.max.load", "0.85");
    // The free space is given in GB, while capacities below are in MiB, so every expected value is
    // converted with gigabytesToMebibytes.
    properties.setProperty("disk.min.free.space.gb", "150");
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(properties);
    BalancingConstraint constraint = new BalancingConstraint(config);

    double diskCapacityMiB = gigabytesToMebibytes(250.0);
    // The same total is reported for every resource, but only DISK is asserted until the 2 TB
    // case.
    Capacity mock250GBCapacity = mockCapacity(diskCapacityMiB);

    // Then:
    double expectedAllowedCapacity = 100;
    // For 250 GB, 0.85 × 250 = 212.5 and 250 − 150 = 100. The smaller value, 100, wins.
    assertEquals(gigabytesToMebibytes(expectedAllowedCapacity),
        constraint.allowedCapacityForBroker(Resource.DISK, mock250GBCapacity),
        0.001,
        "Expected the 150GB free space to apply over the 80% threshold"
    );
    double extraDeltaValue = 25.0; // The delta applies to the *maximum* capacity (250), not the allowed.
    // 100 − 0.1 × 250 = 75 GB.
    assertEquals(gigabytesToMebibytes(expectedAllowedCapacity - extraDeltaValue),
        constraint.desiredCapacityForBroker(Resource.DISK, mock250GBCapacity),
        0.001,
        "Expected 10% of the total 250GB capacity to be subtracted from the allowed capacity"
    );

    double disk500GiBCapacity = gigabytesToMebibytes(500.0);
    Capacity mock500GiBCapacity = mockCapacity(disk500GiBCapacity);
    expectedAllowedCapacity = 350;
    // For 500 GB, 0.85 × 500 = 425 and 500 − 150 = 350. The free-space limit still wins, giving
    // 350.
    assertEquals(gigabytesToMebibytes(expectedAllowedCapacity),
        constraint.allowedCapacityForBroker(Resource.DISK, mock500GiBCapacity),
        0.001,
        "Expected the 150GB free space to apply over the 80% threshold"
    );
    extraDeltaValue = 50.0; // The delta applies to the *maximum* capacity (500), not the allowed.
    // 350 − 0.1 × 500 = 300 GB.
    assertEquals(gigabytesToMebibytes(expectedAllowedCapacity - extraDeltaValue),
        constraint.desiredCapacityForBroker(Resource.DISK, mock500GiBCapacity),
        0.001,
        "Expected 10% of the total 250GB capacity to be subtracted from the allowed capacity"
    );

    // A larger default capacity as the 80% threshold should now apply.
    double default2TBCapacityInMiB = gigabytesToMebibytes(2_000.0);
    Capacity mock2000TBCapacity = mockCapacity(default2TBCapacityInMiB);
    // For 2000 GB, 0.85 × 2000 = 1700 and 2000 − 150 = 1850. The threshold is now the smaller
    // value, so 1700 is expected.
    assertEquals(gigabytesToMebibytes(1_700.0),
        constraint.allowedCapacityForBroker(Resource.DISK, mock2000TBCapacity),
        0.001,
        "Expected the 80% threshold to apply over the minimum 150GB free space."
    );
    // Disk is checked against the 0.85 set here, the other resources against their defaults.
    assertDefaultAllowedCapacity(default2TBCapacityInMiB, constraint, mock2000TBCapacity, 0.85);
    // Desired capacity is expected to be allowed capacity minus 0.1 × 2000 GB for each resource.
    // For disk that is 1700 − 200 = 1500 GB.
    assertDesiredCapacity(default2TBCapacityInMiB, constraint, mock2000TBCapacity);
  }

  /**
   * The minimum free space is set equal to, and then above, the broker capacity.
   */
  @Test
  public void testMinSpaceThrowsIfZeroOrNegative() {
    // Given:
    Properties properties = properties();
    properties.setProperty("disk.min.free.space.gb", "100");
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(properties);
    BalancingConstraint constraint = new BalancingConstraint(config);

    // 100 GB is 100 × 10^9 bytes divided by 2^20 bytes per MiB, which gives exactly this many MiB.
    // When capacity equals the 100 GB minimum free space, allowed disk capacity is expected to be
    // 0.
    double oneHundredGbInMiB = 95_367.431640625;
    Capacity mock100GBCapacity = KafkaCruiseControlUnitTestUtils.mockCapacity(oneHundredGbInMiB);

    // Then:
    assertEquals(0, constraint.allowedCapacityForBroker(Resource.DISK, mock100GBCapacity), 0.1);
    // 90000 MiB is less than 100 GB, so total minus minimum free space would be negative, and
    // allowedCapacityForBroker is expected to throw instead.
    Capacity mock90000MiBCapacity = KafkaCruiseControlUnitTestUtils.mockCapacity(90_000);
    assertThrows(
        IllegalArgumentException.class,
        () -> constraint.allowedCapacityForBroker(Resource.DISK, mock90000MiBCapacity),
        "Expected an exception to be thrown when the minimum free space is higher than the broker capacity."
    );
  }

  /**
   * Checks allowed capacity as total capacity times each resource's default capacity threshold, and
   * times the given threshold for disk.
   */
  private void assertDefaultAllowedCapacity(double expectedMaxCapacity,
                                            BalancingConstraint receivedConstraint,
                                            Capacity capacity,
                                            double diskCapacityThreshold) {
    // Lists every resource explicitly so each threshold constant can be paired with its resource
    // below.
    List<Resource> resourcesToAssert = Arrays.asList(PRODUCE_IN, CPU, NW_IN, NW_OUT, DISK, CONSUME_OUT);
    // If a value is added to Resource, the size check fails, so the new resource cannot go
    // unchecked.
    assertEquals(resourcesToAssert.size(), Resource.cachedValues().size(), "Not all resources are tested");
    for (Resource r : resourcesToAssert) {
      // Guards the fixture itself. A Capacity whose totals differ from expectedMaxCapacity would
      // make the threshold assertions below meaningless.
      assertEquals(expectedMaxCapacity, capacity.totalCapacityFor(r), "Expected the given max capacity to be consistent with the "
                                                                      + "given Capacity object's total capacity");
    }

    // PRODUCE_IN and CONSUME_OUT have their own capacity threshold defaults, unlike their balance
    // and low-utilization thresholds, which reuse the network ones.
    assertEquals(expectedMaxCapacity * DEFAULT_PRODUCER_INBOUND_CAPACITY_THRESHOLD,
                 receivedConstraint.allowedCapacityForBroker(PRODUCE_IN, capacity), 0.001);
    assertEquals(expectedMaxCapacity * DEFAULT_CONSUMER_OUTBOUND_CAPACITY_THRESHOLD,
                 receivedConstraint.allowedCapacityForBroker(CONSUME_OUT, capacity), 0.001);
    assertEquals(expectedMaxCapacity * DEFAULT_CPU_CAPACITY_THRESHOLD, receivedConstraint.allowedCapacityForBroker(CPU, capacity), 0.001);
    assertEquals(expectedMaxCapacity * DEFAULT_NETWORK_INBOUND_CAPACITY_THRESHOLD,
                 receivedConstraint.allowedCapacityForBroker(NW_IN, capacity), 0.001);
    assertEquals(expectedMaxCapacity * DEFAULT_NETWORK_OUTBOUND_CAPACITY_THRESHOLD,
                 receivedConstraint.allowedCapacityForBroker(NW_OUT, capacity), 0.001);
    // Disk takes the caller's threshold, so this helper also fits configs that override
    // disk.max.load. That is only valid when the free-space cap is not the smaller value.
    assertEquals(expectedMaxCapacity * diskCapacityThreshold,
                 receivedConstraint.allowedCapacityForBroker(DISK, capacity), 0.001);
  }

  /**
   * Zero and negative totals are expected to pass through both methods unchanged, with no
   * threshold, free-space cap or delta applied and no exception.
   */
  @Test
  public void testAllowedCapacityAndDesiredCapacityMethodsReturnsSameValueIfZeroOrNegative() {
    // Setting up data 0, -97.3, -194.6, etc. to test 0 capacity, negative capacity, etc.
    double invalidValue = 0.0;
    // Each resource gets a distinct value: 0, −97.3, −194.6 and so on, following the order of
    // Resource.cachedValues().
    Map<Resource, Double> invalidCapacityPerResource = new HashMap<>();
    for (Resource cachedValue : Resource.cachedValues()) {
      invalidCapacityPerResource.put(cachedValue, invalidValue);
      // Distinct values make a mix-up between resources show up as a failed assertion.
      invalidValue -= 97.3; // Negative, non-rounding value for extra safety.
    }

    BalancingConstraint constraint = new BalancingConstraint(config);
    // The map is rebuilt in cachedValues order so that TestCapacity receives an entry for every
    // resource.
    Capacity mockCapacity = new KafkaCruiseControlUnitTestUtils.TestCapacity(
      Resource.cachedValues().stream().collect(Collectors.toMap(Function.identity(), invalidCapacityPerResource::get))
    );

    // then:
    assertEquals(invalidCapacityPerResource.get(PRODUCE_IN), constraint.allowedCapacityForBroker(PRODUCE_IN, mockCapacity));
    // PRODUCE_IN and CONSUME_OUT are compared without a tolerance, so their pass-through must be
    // exact.
    assertEquals(invalidCapacityPerResource.get(CONSUME_OUT), constraint.allowedCapacityForBroker(CONSUME_OUT, mockCapacity));
    assertEquals(invalidCapacityPerResource.get(CPU), constraint.allowedCapacityForBroker(CPU, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(NW_IN), constraint.allowedCapacityForBroker(NW_IN, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(NW_OUT), constraint.allowedCapacityForBroker(NW_OUT, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(DISK), constraint.allowedCapacityForBroker(DISK, mockCapacity), 0.001);

    // Desired capacity must not subtract the 0.1 × total delta when total is zero or negative.
    assertEquals(invalidCapacityPerResource.get(PRODUCE_IN), constraint.desiredCapacityForBroker(PRODUCE_IN, mockCapacity));
    assertEquals(invalidCapacityPerResource.get(CONSUME_OUT), constraint.desiredCapacityForBroker(CONSUME_OUT, mockCapacity));
    assertEquals(invalidCapacityPerResource.get(CPU), constraint.desiredCapacityForBroker(CPU, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(NW_IN), constraint.desiredCapacityForBroker(NW_IN, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(NW_OUT), constraint.desiredCapacityForBroker(NW_OUT, mockCapacity), 0.001);
    assertEquals(invalidCapacityPerResource.get(DISK), constraint.desiredCapacityForBroker(DISK, mockCapacity), 0.001);
  }

  /**
   * The balance percentages come from the shared config. PRODUCE_IN reuses the network inbound
   * default and CONSUME_OUT reuses the network outbound default.
   */
  @Test
  public void testDefaultBalanceThreshold() {
    BalancingConstraint constraint = new BalancingConstraint(config);
    assertEquals(DEFAULT_NETWORK_INBOUND_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(PRODUCE_IN));
    assertEquals(DEFAULT_NETWORK_OUTBOUND_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(CONSUME_OUT));
    assertEquals(DEFAULT_CPU_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(CPU));
    assertEquals(DEFAULT_NETWORK_INBOUND_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(NW_IN));
    assertEquals(DEFAULT_NETWORK_OUTBOUND_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(NW_OUT));
    assertEquals(DEFAULT_DISK_BALANCE_THRESHOLD, constraint.resourceBalancePercentage(DISK));
  }

  /**
   * Low-utilization ratios follow the same pairing: PRODUCE_IN with network inbound and
   * CONSUME_OUT with network outbound.
   */
  @Test
  public void testDefaultLowUtilizationThreshold() {
    // The ratio is looked up with options marked as triggered by goal violation. These tests only
    // check that, in that case, the ratios equal the defaults.
    OptimizationOptions options = new OptimizationOptions.Builder().triggeredByGoalViolation(true).build();

    BalancingConstraint constraint = new BalancingConstraint(config);
    assertEquals(DEFAULT_NETWORK_INBOUND_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(PRODUCE_IN, options));
    assertEquals(DEFAULT_NETWORK_OUTBOUND_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(CONSUME_OUT, options));
    assertEquals(DEFAULT_CPU_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(CPU, options));
    assertEquals(DEFAULT_NETWORK_INBOUND_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(NW_IN, options));
    assertEquals(DEFAULT_NETWORK_OUTBOUND_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(NW_OUT, options));
    assertEquals(DEFAULT_DISK_LOW_UTILIZATION_THRESHOLD, constraint.lowUtilizationRatio(DISK, options));
  }

  /**
   * Expects desired capacity to equal allowed capacity. This holds only for a config whose
   * balancing delta leaves allowed capacity unchanged, such as the default properties in
   * testDefaultAllowedCapacity.
   */
  private void assertDefaultDesiredCapacity(double expectedMaxCapacity,
                                            BalancingConstraint receivedConstraint,
                                            Capacity capacity) {
    // The callback ignores its Capacity and max-capacity arguments and uses the captured capacity,
    // which is the same object the loop passes.
    assertExpectedDesiredCapacity(expectedMaxCapacity,
                                  receivedConstraint,
                                  capacity,
                                  (resource, ignoredCapacity, ignoredExpectedMaxCapacity) ->
                                      receivedConstraint.allowedCapacityForBroker(resource, capacity));
  }

  /**
   * Used with the shared 0.1 delta. It expects allowed capacity minus 0.1 × total for every
   * resource.
   */
  private void assertDesiredCapacity(double expectedMaxCapacity,
                                     BalancingConstraint receivedConstraint,
                                     Capacity capacity) {
    assertExpectedDesiredCapacity(expectedMaxCapacity,
        receivedConstraint,
        capacity, (resource, brokerCapacity, maxCapacity) -> {
          double allowedCapacity = receivedConstraint.allowedCapacityForBroker(resource, brokerCapacity);
          // The delta is scaled by total capacity, not by allowed capacity. For 2000 GB that
          // subtracts 200 GB.
          double expectedDesiredCapacity = allowedCapacity - (maxCapacity * CAPACITY_BALANCING_DELTA_PERCENTAGE);
          return expectedDesiredCapacity;
        });
  }

  /**
   * Runs the given expectation for every resource and compares it with desiredCapacityForBroker
   * within 0.001, the same tolerance used for allowed capacity.
   */
  private void assertExpectedDesiredCapacity(double expectedMaxCapacity,
                                     BalancingConstraint receivedConstraint,
                                     Capacity capacity,
                                     ExpectedCapacity expectedCapacity) {
    List<Resource> resourcesToAssert = Arrays.asList(PRODUCE_IN, CPU, NW_IN, NW_OUT, DISK, CONSUME_OUT);
    // Same size guard as in assertDefaultAllowedCapacity, so a new Resource value breaks the
    // desired-capacity checks too.
    assertEquals(resourcesToAssert.size(), Resource.cachedValues().size(), "Not all resources are tested");
    for (Resource r : resourcesToAssert) {
      assertEquals(expectedCapacity.expectedCapacity(r, capacity, expectedMaxCapacity),
                   receivedConstraint.desiredCapacityForBroker(r, capacity), 0.001);
    }
  }

  /**
   * Callback that gives the expected desired capacity for one resource. It receives the Capacity
   * under test and the total that every resource is expected to report.
   */
  interface ExpectedCapacity {
    double expectedCapacity(Resource resource, Capacity capacity, double expectedMaxCapacity);
  }

}
