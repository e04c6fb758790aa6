/*
 * Checks how a rack's capacity totals depend on the strategies of its two brokers, across the
 * pairings of ALIVE, IGNORE and DEAD. Each test creates a new rack and adds two brokers with
 * different capacity profiles, on separate hosts with mocked cells. It then passes assertCapacity
 * three expectations per resource: the total, the part from ALIVE brokers and the part from IGNORE
 * brokers. In every case a DEAD broker adds to none of the three. The tests ending in 2 swap which
 * broker gets which strategy, so each capacity profile is tried in both roles.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.GoalsTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class RackCapacityTest {
  /**
   * The two brokers use different capacity profiles, so an expectation built from the wrong broker
   * would not match.
   */
  private final BrokerCapacityInfo broker1CapacityInfo = GoalsTestUtils.B1_CAPACITY;
  private final BrokerCapacityInfo broker2CapacityInfo = GoalsTestUtils.B2_CAPACITY;
  private final String rackId = "rack-1";
  private final int broker1Id = 1;
  private final int broker2Id = 2;

  @Test
  public void testAliveBrokersCapacity() {
    Rack rack = new Rack(rackId);
    // The false argument and the mocked cell are the same for every broker, so strategy is the
    // only input that changes between tests.
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    // With both brokers ALIVE, the total and the alive part are the sum of both profiles, and the
    // ignored part is zero.
    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo, broker2CapacityInfo);
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.DEAD);

    // The DEAD broker 2 adds nothing, so the total and the alive capacity both equal broker 1's
    // profile alone.
    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo);
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity2() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.DEAD);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    // Mirror case: broker 1 is DEAD, so only broker 2's profile counts.
    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker2CapacityInfo);
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndIgnoreBrokersCapacity() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedAliveCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo);
    Function<Resource, Double> expectedIgnoredCapacity = GoalsTestUtils.expectedCapacity(broker2CapacityInfo);

    // The total is the per-resource sum of the alive and ignored parts. An IGNORE broker therefore
    // still adds to the rack total while staying out of the alive part.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(),
        r -> expectedAliveCapacity.apply(r) + expectedIgnoredCapacity.apply(r),
        expectedAliveCapacity,
        expectedIgnoredCapacity);
  }
  
  @Test
  public void testAliveAndIgnoreBrokersCapacity2() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    Function<Resource, Double> expectedIgnoredCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo);
    Function<Resource, Double> expectedAliveCapacity = GoalsTestUtils.expectedCapacity(broker2CapacityInfo);

    // Same split with the roles swapped: broker 2 supplies the alive part and broker 1 the ignored
    // part.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(),
        r -> expectedAliveCapacity.apply(r) + expectedIgnoredCapacity.apply(r),
        expectedAliveCapacity,
        expectedIgnoredCapacity);
  }

  @Test
  public void testIgnoredBrokerCapacity() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo, broker2CapacityInfo);
    // With only IGNORE brokers, the total equals the ignored capacity and the alive part is zero.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.DEAD);

    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker1CapacityInfo);
    // The DEAD broker is left out, so broker 1's profile is both the total and the ignored
    // capacity.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity2() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.DEAD);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedCapacity = GoalsTestUtils.expectedCapacity(broker2CapacityInfo);
    // Mirror of the previous case, so broker 2's profile is the one counted.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testDeadBrokerCapacity() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1Id, "host-1", Mockito.mock(Cell.class), broker1CapacityInfo, false, Broker.Strategy.DEAD);
    rack.createBroker(broker2Id, "host-2", Mockito.mock(Cell.class), broker2CapacityInfo, false, Broker.Strategy.DEAD);

    // With both brokers DEAD, every figure is zero for every resource.
    KafkaCruiseControlUnitTestUtils.assertCapacity(rack.capacity(), r -> 0.0, r -> 0.0, r -> 0.0);
  }
}
