/*
 * Exercises Broker state handling: replica membership, how the IGNORE and DEAD states change
 * reported capacity, which replicas count as offline, the placement flags, and whether eligibility
 * follows Broker.State. Each broker is built with capacityInfo, which gives every resource in
 * Resource.cachedValues() a capacity of 100. Replicas are Mockito mocks from mockReplica, and each
 * one points back at its broker.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.common.TestConstants.BROKER_CAPACITY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class BrokerTest {
  private final List<Resource> resources = Resource.cachedValues();
  private final double capacity = 100.0;
  /**
   * Every resource on a DEAD broker must report this value in place of the configured 100.
   */
  private final double expectedDeadBrokerCapacity = -1;
  private final BrokerCapacityInfo capacityInfo = ModelTestUtils.brokerCapacityInfo(resources, capacity);

  @Test
  public void testBrokerHasReplicaOfPartition() {
    ClusterModel clusterModel = DeterministicCluster.smallClusterModel(BROKER_CAPACITY);
    // Collects the partitions of topic T1 from the small deterministic cluster. findFirst().get()
    // below throws if partition 0 or 1 is absent, which fails the test.
    List<TopicPartition> topicPartitions = clusterModel.getPartitionsByTopic().get("T1").stream()
        .map(Partition::topicPartition).collect(Collectors.toList());

    // Broker 1 must host a replica of T1 partition 1 but none of partition 0.
    assertTrue(clusterModel.broker(1).hasReplicaOfPartition(
        topicPartitions.stream().filter(tp -> tp.partition() == 1).findFirst().get()));
    assertFalse(clusterModel.broker(1).hasReplicaOfPartition(
        topicPartitions.stream().filter(tp -> tp.partition() == 0).findFirst().get()));
  }

  @Test
  public void testExcludedState() {
    Broker b = new Broker(1, mock(Host.class), mock(Cell.class), capacityInfo, false, Broker.State.IGNORE);
    Replica r1 = mockReplica(b);
    Replica r2 = mockReplica(b);

    b.addReplica(r1);
    b.addReplica(r2);

    // We need to still report the correct capacity for the ignored broker
    assertTrue(resources.stream().allMatch(resource -> b.capacityFor(resource) == capacity),
               "Broker capacities were not as expected");
    // Even with two replicas added, an ignored broker marks none of them offline, keeps capacity
    // 100 per resource and is excluded from placement.
    assertEquals(0, b.currentOfflineReplicas().size());
    assertEquals(Broker.State.IGNORE, b.state());
    assertTrue(b.isExcludedForReplicaPlacement(), "Expected the broker to be excluded for replica placement");
    assertFalse(b.isEligibleDestination(), "Expected the broker to not be eligible");
  }

  @Test
  public void testDeadState() {
    Broker b = new Broker(1, mock(Host.class), mock(Cell.class), capacityInfo, false, Broker.State.DEAD);
    Replica r1 = mockReplica(b);
    Replica r2 = mockReplica(b);

    b.addReplica(r1);
    b.addReplica(r2);

    assertTrue(resources.stream().allMatch(resource -> b.capacityFor(resource) == expectedDeadBrokerCapacity),
               "Broker capacities were not as expected");
    // Both mocks report isOriginalOffline as true because the broker is not alive, and both must
    // appear in the offline set. They are distinct mock objects, so the set keeps two entries even
    // though they share partition t-0.
    assertEquals(2, b.currentOfflineReplicas().size());
    assertEquals(new HashSet<>(Arrays.asList(r1, r2)), b.currentOfflineReplicas());
    assertEquals(Broker.State.DEAD, b.state());
    // Unlike IGNORE, a dead broker is not excluded for replica placement, yet it is still not an
    // eligible destination.
    assertFalse(b.isExcludedForReplicaPlacement(), "Expected the broker to not be excluded for replica placement");
    assertFalse(b.isAlive(), "Expected the broker to be dead");
    assertFalse(b.isEligibleDestination(), "Expected the broker to not be eligible");
  }

  @Test
  public void testIsEligible() {
    // Iterates every Broker.State, so any state added to the enum is checked too; the broker's
    // source and destination eligibility must mirror the state's own flags.
    for (Broker.State state : Broker.State.values()) {
      Broker b = new Broker(1, mock(Host.class), mock(Cell.class), capacityInfo, false, state);
      assertEquals(state.isEligibleDestination(), b.isEligibleDestination());
      assertEquals(state.isEligibleSource(), b.isEligibleSource());
    }
  }

  /**
   * Builds a replica mock whose original broker is b. isOriginalOffline is taken from b.isAlive()
   * when the mock is built, so b's state must already be final, which the constructor guarantees.
   */
  private Replica mockReplica(Broker b) {
    Replica r = mock(Replica.class);
    when(r.originalBroker()).thenReturn(b);
    when(r.topicPartition()).thenReturn(new TopicPartition("t", 0));
    when(r.isOriginalOffline()).thenReturn(!b.isAlive());

    Load loadMock = mock(Load.class);
    // Mockito returns null from unstubbed object-returning methods, so loadByWindows is stubbed to
    // hand back an empty AggregatedMetricValues whenever the mock's load is read.
    when(loadMock.loadByWindows()).thenReturn(new AggregatedMetricValues());

    when(r.load()).thenReturn(loadMock);

    return r;
  }
}
