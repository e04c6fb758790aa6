/*
 * Tests a host that holds one broker, with capacity 100 for every resource, under each broker
 * strategy. An alive or ignored broker should give the host its full capacity, while a dead broker
 * should leave it at -1. A further test creates a host for each strategy and checks that the
 * host's destination eligibility matches the strategy's own.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class HostTest {
  /**
   * Every resource type; each capacity check covers all of them.
   */
  private final List<Resource> resources = Resource.cachedValues();

  private final double capacity = 100;
  /**
   * Gives the broker a capacity of 100 for each resource in the list.
   */
  private final BrokerCapacityInfo capacityInfo = ModelTestUtils.brokerCapacityInfo(resources, capacity);
  /**
   * Value every resource of the host should show when its only broker is dead.
   */
  private final double expectedIneligibleHostCapacity = -1.0d;

  private final int broker1 = 1;

  @Test
  public void testAliveBrokerStateAndCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(broker1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.ALIVE);
    assertHostCapacity(host, this.capacity, "Expected the host to have the broker's capacity");
  }

  @Test
  public void testIgnoredBrokerStateAndCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(broker1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.IGNORE);

    // IGNORE still adds the broker's capacity to the host, even though such a broker is not an
    // eligible destination.
    assertHostCapacity(host, this.capacity,
        "Expected the host to have the broker's capacity even though its broker is not eligible");
  }

  @Test
  public void testDeadBrokerStateAndCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(broker1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.DEAD);

    assertHostCapacity(host, this.expectedIneligibleHostCapacity,
        "Expected the host to have no capacity as its broker is dead");
  }

  @Test
  public void testIsEligible() {
    // Loops over every strategy value, so a strategy added to the enum is checked without changing
    // this test.
    for (Broker.Strategy strategy: Broker.Strategy.values()) {
      Host host = new Host("host-1", Mockito.mock(Rack.class));
      host.createBroker(broker1, Mockito.mock(Cell.class), capacityInfo, false, strategy);
      // A fresh host per strategy keeps brokers from earlier rounds out of the check.
      Assertions.assertEquals(host.isEligibleDestination(), strategy.isEligibleDestination());
    }
  }

  /**
   * Passes only if every resource equals the expected value exactly; the failure message lists the
   * actual values in resource order.
   */
  private void assertHostCapacity(Host host, double expectedCapacity, String assertionErrorMessage) {
    Capacity capacity = host.capacity();
    Assertions.assertTrue(resources.stream()
            .allMatch(r -> capacity.totalCapacityFor(r) == expectedCapacity),
        assertionErrorMessage +
            String.format(". Instead they were %s",
                resources.stream().map(capacity::totalCapacityFor).collect(Collectors.toList())));
  }
}
