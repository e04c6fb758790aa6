/*
 * Checks how a Cell adds up its brokers' capacity depending on each broker's state. Each test
 * makes a new cell and two brokers built with it. The Broker objects are thrown away, so
 * construction alone must register them with the cell, as the expected sums require. Broker 1 gets
 * broker1CapacityInfo and broker 2 gets broker2CapacityInfo, both built once in setup.
 * assertCapacity then receives three per-resource expectations: the total, the part from ALIVE
 * brokers and the part from IGNORE brokers, as the mixed cases show.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.mock;

public class CellCapacityTest {

  private static final double B1_DISK_SIZE = 10;
  private static final double B1_CPU_CAPACITY = 100;
  private static final double B1_NW_IN_CAPACITY = 1000;
  private static final double B1_NW_OUT_CAPACITY = 1000;
  /**
   * Core count passed in with broker 2's capacities. The expectations multiply only its CPU value
   * by it, so its 100 CPU counts as 200 in the cell.
   */
  private static final short B2_CORE_COUNT = 2;

  private static BrokerCapacityInfo broker1CapacityInfo;
  private static final double B2_DISK_SIZE = 5;
  private static final double B2_CPU_CAPACITY = 100;
  private static final double B2_NW_IN_CAPACITY = 500;
  private static final double B2_NW_OUT_CAPACITY = 500;

  private static BrokerCapacityInfo broker2CapacityInfo;

  private final int broker1Id = 1;
  private final int broker2Id = 2;

  @BeforeAll
  public static void setup() {
    Map<Resource, Double> capacityMap = new HashMap<>();
    capacityMap.put(Resource.DISK, B1_DISK_SIZE);
    capacityMap.put(Resource.CPU, B1_CPU_CAPACITY);
    capacityMap.put(Resource.NW_IN, B1_NW_IN_CAPACITY);
    capacityMap.put(Resource.NW_OUT, B1_NW_OUT_CAPACITY);
    broker1CapacityInfo = new BrokerCapacityInfo(capacityMap);

    capacityMap = new HashMap<>();
    capacityMap.put(Resource.DISK, B2_DISK_SIZE);
    capacityMap.put(Resource.CPU, B2_CPU_CAPACITY);
    capacityMap.put(Resource.NW_IN, B2_NW_IN_CAPACITY);
    capacityMap.put(Resource.NW_OUT, B2_NW_OUT_CAPACITY);
    // Only broker 2 gets an explicit core count; broker 1's single-argument form is expected to
    // add its CPU capacity unscaled.
    broker2CapacityInfo = new BrokerCapacityInfo(capacityMap, B2_CORE_COUNT);
  }

  @Test
  public void testAliveBrokersCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.ALIVE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.ALIVE);

    // With both brokers alive: CPU 100 + 100 * 2 = 300, DISK 10 + 5 = 15, NW_IN 1000 + 500 = 1500.
    // All of it counts as alive and none as ignored.
    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource)
                                                              + broker2CapacityInfo.capacity().get(resource)
                                                                * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, expectedCapacity, r -> 0.);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.ALIVE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.DEAD);

    // Dead broker 2 adds nothing, so the cell matches broker 1 alone, e.g. DISK 10 and CPU 100.
    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, expectedCapacity, r -> 0.);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity2() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.DEAD);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.ALIVE);

    // Mirror of the previous case: the core-count scaling must still apply when broker 2 is the
    // only live broker, giving CPU 200 and DISK 5.
    Function<Resource, Double> expectedCapacity = resource -> broker2CapacityInfo.capacity().get(resource)
                                                              * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, expectedCapacity, r -> 0.);
  }

  @Test
  public void testAliveAndIgnoreBrokersCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.ALIVE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.IGNORE);

    Function<Resource, Double> expectedAliveCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    Function<Resource, Double> expectedIgnoredCapacity = resource -> broker2CapacityInfo.capacity().get(resource)
                                                                     * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    // The total is the alive and ignored parts added together, e.g. CPU 100 + 200 = 300, with
    // broker 1 counted as alive and broker 2 as ignored.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(),
                                                   r -> expectedAliveCapacity.apply(r) + expectedIgnoredCapacity.apply(r),
                                                   expectedAliveCapacity, expectedIgnoredCapacity);
  }

  @Test
  public void testAliveAndIgnoreBrokersCapacity2() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.IGNORE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.ALIVE);

    Function<Resource, Double> expectedIgnoredCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    Function<Resource, Double> expectedAliveCapacity = resource -> broker2CapacityInfo.capacity().get(resource)
                                                                   * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    // Roles swapped: broker 1's 10 DISK is now ignored and broker 2's 5 is alive, for a total of
    // 15.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(),
                                                   r -> expectedAliveCapacity.apply(r) + expectedIgnoredCapacity.apply(r),
                                                   expectedAliveCapacity, expectedIgnoredCapacity);
  }

  @Test
  public void testIgnoredBrokerCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.IGNORE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.IGNORE);

    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource)
                                                              + broker2CapacityInfo.capacity().get(resource)
                                                                * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    // With both brokers ignored, the whole total (e.g. CPU 300) sits in the ignored part, and the
    // alive part is 0.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, r -> 0., expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.IGNORE);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.DEAD);

    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    // Dead broker 2 is dropped, which leaves broker 1's capacity entirely in the ignored part.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, r -> 0., expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity2() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.DEAD);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.IGNORE);

    Function<Resource, Double> expectedCapacity = resource -> broker2CapacityInfo.capacity().get(resource)
                                                              * (resource.equals(Resource.CPU) ? B2_CORE_COUNT : 1);
    // Here the ignored part is broker 2's scaled capacity, e.g. CPU 200 and NW_OUT 500.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), expectedCapacity, r -> 0., expectedCapacity);
  }

  @Test
  public void testDeadBrokerCapacity() {
    Cell cell = new Cell("1");

    new Broker(broker1Id, mock(Host.class), cell, broker1CapacityInfo, false, Broker.State.DEAD);
    new Broker(broker2Id, mock(Host.class), cell, broker2CapacityInfo, false, Broker.State.DEAD);

    // Two dead brokers give 0 in every part, not -2, so the -1 each dead broker reports on its own
    // is not added to the cell.
    KafkaCruiseControlUnitTestUtils.assertCapacity(cell.capacity(), r -> 0., r -> 0., r -> 0.);
  }
}
