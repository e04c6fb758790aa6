/*
 * Checks how Utilization spreads a Load across the broker strategies ALIVE, DEAD and IGNORE. Tests
 * built with from(load, strategy) cover the single-entity form, where the given load is expected
 * in fixed slots of assertUtilization. Tests built with from(load) start from empty Optionals and
 * grow through addMetricValues, addLoad and subtractLoad. Each multi-entity expectation is rebuilt
 * by applying the same additions or subtractions to plain Load objects, so the checks compare
 * Utilization with Load arithmetic rather than with fixed numbers. In these tests addLoad throws
 * IllegalStateException unless addMetricValues was first called with the same strategy.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.assertUtilization;
import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues;
import static com.linkedin.kafka.cruisecontrol.model.Broker.Strategy.ALIVE;
import static com.linkedin.kafka.cruisecontrol.model.Broker.Strategy.DEAD;
import static com.linkedin.kafka.cruisecontrol.model.Broker.Strategy.IGNORE;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Optional.empty;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Unit test for {@link Utilization}
 */
@ExtendWith(MockitoExtension.class)
class UtilizationTest {
  /**
   * MockitoExtension injects this mock. It is the argument of every from() call and the first
   * expected value in every assertUtilization. In the single-entity tests it also fills each slot
   * the chosen strategy reaches.
   */
  @Mock
  private Load mockLoad;

  @Test
  public void testSingleEntityTotalUtilization() {
    Utilization utilization = Utilization.from(mockLoad, ALIVE);
    // ALIVE places the load in the second and fourth expected slots and leaves the third and fifth
    // null.
    assertUtilization(utilization, mockLoad, mockLoad, null, mockLoad, null);
  }

  @Test
  public void testSingleEntitySourceUtilization() {
    Utilization utilization = Utilization.from(mockLoad, DEAD);
    // DEAD shares the second slot with ALIVE but uses the fifth instead of the fourth.
    assertUtilization(utilization, mockLoad, mockLoad, null, null, mockLoad);
  }

  @Test
  public void testSingleEntityDestinationUtilization() {
    Utilization utilization = Utilization.from(mockLoad, IGNORE);
    // IGNORE is the only strategy that leaves the second slot null; it fills the third and fifth
    // instead.
    assertUtilization(utilization, mockLoad, null, mockLoad, null, mockLoad);
  }

  @Test
  public void testMultipleEntityUtilization_NoReplica() {
    Utilization utilization = Utilization.from(mockLoad);
    // The one-argument form starts with no recorded load, so each slot after the first is an empty
    // Optional rather than null.
    assertUtilization(utilization, mockLoad, empty(), empty(), empty(), empty());
  }

  @Test
  public void testUninitializedEligibleSource() {
    Utilization utilization = Utilization.from(mockLoad);
    // No addMetricValues call has prepared the ALIVE side yet, so adding to it fails.
    assertThrows(IllegalStateException.class, () -> utilization.addLoad(ALIVE, firstAggregatedMetricValues()));
  }

  @Test
  public void testUninitializedIgnoredSource() {
    Utilization utilization = Utilization.from(mockLoad);
    assertThrows(IllegalStateException.class, () -> utilization.addLoad(IGNORE, firstAggregatedMetricValues()));
  }

  @Test
  public void testUninitializedEligibleDestination() {
    Utilization utilization = Utilization.from(mockLoad);
    utilization.addMetricValues(DEAD, firstAggregatedMetricValues(), emptyList());
    // Recording DEAD values does not prepare the ALIVE side; each strategy needs its own
    // addMetricValues call first.
    assertThrows(IllegalStateException.class, () -> utilization.addLoad(ALIVE, firstAggregatedMetricValues()));
  }

  @Test
  public void testUninitializedIgnoredDestination() {
    Utilization utilization = Utilization.from(mockLoad);
    utilization.addMetricValues(ALIVE, firstAggregatedMetricValues(), emptyList());
    // The reverse case: ALIVE values are recorded, but the DEAD side is still unprepared.
    assertThrows(IllegalStateException.class, () -> utilization.addLoad(DEAD, firstAggregatedMetricValues()));
  }

  @Test
  public void testMultipleEntityUtilization_AliveReplica() {
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load expectedLoad = new Load();
    expectedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    Utilization utilization = Utilization.from(mockLoad);
    utilization.addMetricValues(ALIVE, aggregatedMetricValues, singletonList(1L));
    // A single ALIVE addMetricValues fills the same two slots as from(load, ALIVE). The expected
    // Load is built from identical values and the one 1L window.
    assertUtilization(utilization, mockLoad, expectedLoad, null, expectedLoad, null);
  }

  @Test
  public void testMultipleEntityUtilization_AddMetricValues() {
    Utilization utilization = Utilization.from(mockLoad);
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load load = new Load();
    load.addMetricValues(aggregatedMetricValues, singletonList(1L));
    utilization.addMetricValues(ALIVE, aggregatedMetricValues, singletonList(1L));

    AggregatedMetricValues aggregatedMetricValues2 = secondAggregatedMetricValues();
    Load load2 = new Load();
    load2.addMetricValues(aggregatedMetricValues2, singletonList(1L));
    utilization.addMetricValues(DEAD, aggregatedMetricValues2, singletonList(1L));

    Load combinedLoad = new Load();
    combinedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    combinedLoad.addLoad(load2);
    // ALIVE and DEAD both feed the second slot, so it holds their sum, while the fourth and fifth
    // slots each keep one strategy's own load.
    assertUtilization(utilization, mockLoad, combinedLoad, null, load, load2);
  }

  @Test
  public void testMultipleEntityUtilization_AddLoadWithMetricValues() {
    Utilization utilization = Utilization.from(mockLoad);
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load load = new Load();
    load.addMetricValues(aggregatedMetricValues, singletonList(1L));
    utilization.addMetricValues(ALIVE, aggregatedMetricValues, singletonList(1L));

    AggregatedMetricValues aggregatedMetricValues2 = secondAggregatedMetricValues();
    Load load2 = new Load();
    load2.addMetricValues(aggregatedMetricValues2, singletonList(1L));
    utilization.addLoad(ALIVE, aggregatedMetricValues2);

    Load combinedLoad = new Load();
    combinedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    combinedLoad.addLoad(load2);
    // addLoad with raw metric values stacks onto the ALIVE load recorded above, so both ALIVE
    // slots hold the sum of the two sets.
    assertUtilization(utilization, mockLoad, combinedLoad, null, combinedLoad, null);
  }

  @Test
  public void testMultipleEntityUtilization_AddLoad() {
    Utilization utilization = Utilization.from(mockLoad);
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load load = new Load();
    load.addMetricValues(aggregatedMetricValues, singletonList(1L));
    utilization.addMetricValues(IGNORE, aggregatedMetricValues, singletonList(1L));

    AggregatedMetricValues aggregatedMetricValues2 = secondAggregatedMetricValues();
    Load load2 = new Load();
    load2.addMetricValues(aggregatedMetricValues2, singletonList(1L));
    utilization.addLoad(IGNORE, load2);

    Load combinedLoad = new Load();
    combinedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    combinedLoad.addLoad(load2);
    // IGNORE stays out of the second slot, so only the third and fifth slots change, and both hold
    // the combined load.
    assertUtilization(utilization, mockLoad, null, combinedLoad, null, combinedLoad);
  }

  @Test
  public void testMultipleEntityUtilization_SubtractLoadWithMetricValues() {
    Utilization utilization = Utilization.from(mockLoad);
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load load = new Load();
    load.addMetricValues(aggregatedMetricValues, singletonList(1L));
    utilization.addMetricValues(ALIVE, aggregatedMetricValues, singletonList(1L));

    AggregatedMetricValues aggregatedMetricValues2 = secondAggregatedMetricValues();
    Load load2 = new Load();
    load2.addMetricValues(aggregatedMetricValues2, singletonList(1L));
    // The second set's disk value (4000) is larger than the first's (400), so for disk this
    // subtraction removes more than was added.
    utilization.subtractLoad(ALIVE, aggregatedMetricValues2);

    Load combinedLoad = new Load();
    combinedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    combinedLoad.subtractLoad(load2);
    // The expected load undergoes the same subtraction, so the check does not depend on how Load
    // treats the resulting values.
    assertUtilization(utilization, mockLoad, combinedLoad, null, combinedLoad, null);
  }

  @Test
  public void testMultipleEntityUtilization_SubtractLoad() {
    Utilization utilization = Utilization.from(mockLoad);
    AggregatedMetricValues aggregatedMetricValues = firstAggregatedMetricValues();
    Load load = new Load();
    load.addMetricValues(aggregatedMetricValues, singletonList(1L));
    utilization.addMetricValues(IGNORE, aggregatedMetricValues, singletonList(1L));

    AggregatedMetricValues aggregatedMetricValues2 = secondAggregatedMetricValues();
    Load load2 = new Load();
    load2.addMetricValues(aggregatedMetricValues2, singletonList(1L));
    // This is the Load-typed subtractLoad overload, applied on the IGNORE side after that side was
    // prepared with addMetricValues.
    utilization.subtractLoad(IGNORE, load2);

    Load combinedLoad = new Load();
    combinedLoad.addMetricValues(aggregatedMetricValues, singletonList(1L));
    combinedLoad.subtractLoad(load2);
    assertUtilization(utilization, mockLoad, null, combinedLoad, null, combinedLoad);
  }

  @NotNull
  static AggregatedMetricValues firstAggregatedMetricValues() {
    int cpuUsage = 20;
    int nwInUsage = 135;
    int produceInUsage = 100;
    int nwOutUsage = 175;
    int consumeOutUsage = 100;
    int diskUsage = 400;
    return getAggregatedMetricValues(cpuUsage,
          nwInUsage,
          produceInUsage,
          nwOutUsage,
          consumeOutUsage,
          diskUsage);
  }

  @NotNull
  static AggregatedMetricValues secondAggregatedMetricValues() {
    int cpuUsage = 10;
    int nwInUsage = 25;
    int produceInUsage = 15;
    int nwOutUsage = 15;
    int consumeOutUsage = 10;
    int diskUsage = 4000;
    return getAggregatedMetricValues(cpuUsage,
          nwInUsage,
          produceInUsage,
          nwOutUsage,
          consumeOutUsage,
          diskUsage);
  }
}
