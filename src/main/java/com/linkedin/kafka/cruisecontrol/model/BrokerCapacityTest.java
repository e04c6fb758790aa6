/*
 * Checks the capacity a single Broker reports in each of its three states, using
 * KafkaCruiseControlUnitTestUtils.assertCapacity, which takes the broker's capacity and three
 * per-resource expectation functions. setup builds one static map of four resource capacities, and
 * the ALIVE and IGNORE cases share it. The DEAD case uses a Mockito mock instead. An ALIVE broker
 * puts its capacity in the first two expectations and 0 in the third, while an IGNORE broker swaps
 * the last two.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.mock;

public class BrokerCapacityTest {
  private static final double DISK_SIZE = 10;
  private static final double CPU_CAPACITY = 100;
  private static final double NW_IN_CAPACITY = 1000;
  private static final double NW_OUT_CAPACITY = 1000;

  private static BrokerCapacityInfo capacityInfo;

  @BeforeAll
  public static void setup() {
    Map<Resource, Double> capacityMap = new HashMap<>();
    capacityMap.put(Resource.DISK, DISK_SIZE);
    capacityMap.put(Resource.CPU, CPU_CAPACITY);
    capacityMap.put(Resource.NW_IN, NW_IN_CAPACITY);
    capacityMap.put(Resource.NW_OUT, NW_OUT_CAPACITY);
    capacityInfo = new BrokerCapacityInfo(capacityMap);
  }

  @Test
  public void testDeadCapacity() {
    // The capacity info here is a bare mock, so the -1 expected for every resource cannot come
    // from configured values: a dead broker reports -1 whatever its capacity info holds.
    Broker broker = new Broker(1, mock(Host.class), mock(Cell.class), mock(BrokerCapacityInfo.class), false, Broker.State.DEAD);
    KafkaCruiseControlUnitTestUtils.assertCapacity(broker.capacity(), resource -> -1., resource -> -1., resource -> -1.);
  }

  @Test
  public void testIgnoredCapacity() {
    Broker broker = new Broker(1, mock(Host.class), mock(Cell.class), capacityInfo, false, Broker.State.IGNORE);
    // An ignored broker keeps its configured capacity in the first and third expectations, e.g. 10
    // for DISK and 100 for CPU, but gives 0 to the second.
    KafkaCruiseControlUnitTestUtils.assertCapacity(broker.capacity(), resource -> capacityInfo.capacity().get(resource),
                                                   resource -> 0.0, resource -> capacityInfo.capacity().get(resource));
  }

  @Test
  public void testAliveCapacity() {
    Broker broker = new Broker(1, mock(Host.class), mock(Cell.class), capacityInfo, false, Broker.State.ALIVE);
    KafkaCruiseControlUnitTestUtils.assertCapacity(broker.capacity(), resource -> capacityInfo.capacity().get(resource),
                                                   resource -> capacityInfo.capacity().get(resource), resource -> 0.0);
  }
}
