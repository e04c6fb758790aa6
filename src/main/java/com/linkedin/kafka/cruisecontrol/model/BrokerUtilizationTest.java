/*
 * Checks that a Broker's utilization, and its leadership utilization for network resources, place
 * the broker's own load in the slots assertUtilization expects for each state. createBroker builds
 * a broker in the given state with a single replica of test_topic-0, either leader or follower as
 * the parameter says. It sets that replica's load from one window of
 * UtilizationTest.firstAggregatedMetricValues(). Each test runs twice, once per leadership flag,
 * and MockitoExtension injects fresh Host and Cell mocks each time.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.Collections;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.assertUtilization;

@ExtendWith(MockitoExtension.class)
public class BrokerUtilizationTest {
  @Mock
  private Host host;

  @Mock
  private Cell cell;

  private final TopicPartition tp = new TopicPartition("test_topic", 0);
  private final double capacity = 100;
  private final BrokerCapacityInfo capacityInfo = ModelTestUtils.brokerCapacityInfo(Resource.cachedValues(), capacity);

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testTotalUtilization(boolean isLeader) {
    Broker broker = createBroker(Broker.State.ALIVE, isLeader);
    Utilization utilization = broker.utilization();

    Load brokerLoad = broker.load();
    // For ALIVE the load fills the first, second and fourth slots after the utilization; null
    // marks a slot that must stay empty.
    assertUtilization(utilization, brokerLoad, brokerLoad, null, brokerLoad, null);

    Utilization leaderUtilization = broker.leadershipUtilizationForNwResources();

    Load leadershipLoad = broker.leadershipLoadForNwResources();
    // Leadership utilization must follow the same slot pattern as the full utilization, whichever
    // way isLeader is set.
    assertUtilization(leaderUtilization, leadershipLoad, leadershipLoad, null, leadershipLoad, null);
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testSourceUtilization(boolean isLeader) {
    Broker broker = createBroker(Broker.State.DEAD, isLeader);
    Utilization utilization = broker.utilization();

    Load brokerLoad = broker.load();
    // Compared with ALIVE, a DEAD broker moves its load from the fourth slot to the fifth.
    assertUtilization(utilization, brokerLoad, brokerLoad, null, null, brokerLoad);

    Utilization leaderUtilization = broker.leadershipUtilizationForNwResources();
    Load leadershipLoad = broker.leadershipLoadForNwResources();
    assertUtilization(leaderUtilization, leadershipLoad, leadershipLoad, null, null, leadershipLoad);
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testDestinationUtilization(boolean isLeader) {
    Broker broker = createBroker(Broker.State.IGNORE, isLeader);
    Utilization utilization = broker.utilization();

    Load brokerLoad = broker.load();
    // An IGNORE broker also moves the load out of the second slot into the third, so only the
    // first, third and fifth slots are filled.
    assertUtilization(utilization, brokerLoad, null, brokerLoad, null, brokerLoad);

    Utilization leaderUtilization = broker.leadershipUtilizationForNwResources();
    Load leadershipLoad = broker.leadershipLoadForNwResources();
    assertUtilization(leaderUtilization, leadershipLoad, null, leadershipLoad, null, leadershipLoad);
  }

  private Broker createBroker(Broker.State state, boolean isLeader) {
    int brokerId = 1;
    Broker broker = new Broker(brokerId, host, cell, capacityInfo, false, state);
    Replica replica = new Replica(tp, broker, isLeader);
    broker.addReplica(replica);
    // The window list holds one timestamp, 1, matching a single window of metric values.
    broker.setReplicaLoad(tp, UtilizationTest.firstAggregatedMetricValues(), Collections.singletonList(1L));
    return broker;
  }
}
