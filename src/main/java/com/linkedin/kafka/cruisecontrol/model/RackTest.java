/*
 * Checks whether a rack counts as an eligible destination for replicas, and what capacity it
 * reports, using two brokers that each have 100.0 on every resource. The tests expect ALIVE+ALIVE
 * and IGNORE+ALIVE racks to be eligible and an IGNORE+DEAD rack not to be. Each test also checks
 * that every resource's total capacity matches the brokers it expects to be counted.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class RackTest {
  private final List<Resource> resources = Resource.cachedValues();
  private final double capacity = 100.0;
  /**
   * One broker's 100.0: of an IGNORE broker and a DEAD broker, only the IGNORE one is expected in
   * the total.
   */
  private final double expectedUneligibleRackCapacity = 100.0;
  /**
   * Every resource gets the same 100.0, so one expected value can be checked against all
   * resources.
   */
  private final BrokerCapacityInfo capacityInfo = ModelTestUtils.brokerCapacityInfo(resources, capacity);
  private final String rackId = "rack-1";
  private final int broker1 = 1;
  private final int broker2 = 2;

  @Test
  public void testIsEligible() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1, "host-1", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.ALIVE);
    rack.createBroker(broker2, "host-2", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.ALIVE);

    assertRackCapacity(rack, 2 * capacity, "Expected all capacities to be the sum of the two brokers");
    Assertions.assertTrue(rack.isEligibleDestination(), "Expected the rack to be eligible for replica placement");
  }

  @Test
  public void testIsEligibleOneIgnored() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1, "host-1", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.IGNORE);
    rack.createBroker(broker2, "host-2", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.ALIVE);

    Assertions.assertTrue(rack.isEligibleDestination(), "Expected the rack to still be eligible for replica placement as " +
        "broker2 is eligible");
    // The IGNORE broker still counts toward the total, giving 2 * 100.0 = 200.0.
    assertRackCapacity(rack, 2 * capacity, "Expected all capacities to be the capacity of both brokers");
  }

  @Test
  public void testIsEligibleAllIgnoredOrDead() {
    Rack rack = new Rack(rackId);
    rack.createBroker(broker1, "host-1", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.IGNORE);
    rack.createBroker(broker2, "host-2", Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.DEAD);

    Assertions.assertFalse(rack.isEligibleDestination(), "Expected the rack to no longer be eligible for replica placement " +
        "as no brokers are eligible");
    assertRackCapacity(rack, expectedUneligibleRackCapacity, "Expected rack capacity to not include the dead " +
        "broker's capacity and only have the ineligible brokers' capacity");
  }

  /**
   * Requires exact equality for every resource. On failure it appends the actual totals, listed in
   * Resource.cachedValues() order.
   */
  private void assertRackCapacity(Rack rack, double expectedCapacity, String assertionErrorMessage) {
    Capacity capacity = rack.capacity();
    Assertions.assertTrue(resources.stream().allMatch(r -> capacity.totalCapacityFor(r) == expectedCapacity),
        assertionErrorMessage + String.format(". Instead they were %s", resources.stream()
            .map(capacity::totalCapacityFor).collect(Collectors.toList())));
  }
}
