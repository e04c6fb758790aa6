/*
 * Checks a one-broker host's capacity under three broker strategies using the B1 test capacity.
 * ALIVE expects the broker's capacity in the first two measures that assertCapacity checks and
 * zero in the third. IGNORE expects it in the first and third with zero in the second. DEAD
 * expects -1 in all three.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.GoalsTestUtils;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class HostCapacityTest {
  /**
   * Shared capacity source, used both to create the broker and to build the expected values.
   */
  private final BrokerCapacityInfo capacityInfo = GoalsTestUtils.B1_CAPACITY;

  @Test
  public void testAliveBrokerCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.ALIVE);

    KafkaCruiseControlUnitTestUtils.assertCapacity(
        host.capacity(),
        GoalsTestUtils.expectedCapacity(capacityInfo),
        GoalsTestUtils.expectedCapacity(capacityInfo),
        r -> 0.0);
  }

  @Test
  public void testIgnoredBrokerCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.IGNORE);

    KafkaCruiseControlUnitTestUtils.assertCapacity(host.capacity(),
        GoalsTestUtils.expectedCapacity(capacityInfo),
        r -> 0.0,
        GoalsTestUtils.expectedCapacity(capacityInfo));
  }

  @Test
  public void testDeadBrokerCapacity() {
    Host host = new Host("host-1", Mockito.mock(Rack.class));
    host.createBroker(1, Mockito.mock(Cell.class), capacityInfo, false, Broker.Strategy.DEAD);

    // A dead broker leaves the host at -1 in every measure, not at zero.
    KafkaCruiseControlUnitTestUtils.assertCapacity(host.capacity(),
        r -> -1.0,
        r -> -1.0,
        r -> -1.0);
  }
}
