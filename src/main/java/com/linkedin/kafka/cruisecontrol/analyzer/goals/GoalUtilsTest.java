/*
 * Unit tests for GoalUtils helpers: pruning candidate broker lists for leadership or replica-move
 * exclusions, filtering a broker's replicas through ChainReplicaFilter predicates, and legitMove
 * for a sync and an observer replica of one partition on the same rack. Brokers and replicas in
 * the filter tests are Mockito mocks with only id, liveness, original broker and leadership
 * stubbed. The two act-and-assert helpers hand GoalUtils a mutable copy of the candidate list and
 * compare the pruned copy, in order, to the expected list.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class GoalUtilsTest {

  @Test
  public void testFilterOutBrokersExcludedForLeadership() {
    Broker broker1 = mockBroker(1, true);
    // Two mocks share id 2 and differ only in liveness; the exclusion set is keyed by id, so both
    // count as excluded, but only the dead one is in the candidate list.
    Broker deadExcludedBroker2 = mockBroker(2, false);
    Broker liveExcludedBroker2 = mockBroker(2, true);
    Broker broker3 = mockBroker(3, true);
    List<Broker> originalBrokers = Arrays.asList(
        broker1,
        deadExcludedBroker2,
        broker3
    );
    List<Broker> expectedBrokersPostFilter = Arrays.asList(
        broker1,
        broker3
    );
    // The excluded set is {2}, taken from the mock's stubbed id.
    Set<Integer> excludedBrokerIds = Collections.singleton(deadExcludedBroker2.id());
    OptimizationOptions optimizationOptions = new OptimizationOptions.Builder()
        .excludedBrokersForLeadership(excludedBrokerIds)
        .build();

    // Leadership transfer gets filtered
    actAndAssertLeadershipFilter(originalBrokers, expectedBrokersPostFilter,
        optimizationOptions, mockReplica(deadExcludedBroker2, true), ActionType.LEADERSHIP_MOVEMENT);
    // Leadership transfer to offline excluded broker gets filtered
    actAndAssertLeadershipFilter(originalBrokers, expectedBrokersPostFilter,
        optimizationOptions, mockReplica(broker3, false), ActionType.LEADERSHIP_MOVEMENT);
    // Inter-broker movement of a follower replica does not get filtered
    actAndAssertLeadershipFilter(originalBrokers, originalBrokers,
        optimizationOptions, mockReplica(liveExcludedBroker2, false), ActionType.INTER_BROKER_REPLICA_MOVEMENT);
  }

  @Test
  public void testFilterOutBrokersExcludedForReplicaMove() {
    Broker broker1 = mockBroker(1, true);
    Broker deadExcludedBroker2 = mockBroker(2, false);
    Broker liveExcludedBroker2 = mockBroker(2, true);
    Broker broker3 = mockBroker(3, true);
    List<Broker> originalBrokers = Arrays.asList(
        broker1,
        deadExcludedBroker2,
        broker3
    );
    List<Broker> expectedBrokersPostFilter = Arrays.asList(
        broker1,
        broker3
    );
    // Same exclusion set {2}, now applied to replica moves instead of leadership.
    Set<Integer> excludedBrokerIds = Collections.singleton(deadExcludedBroker2.id());
    OptimizationOptions optimizationOptions = new OptimizationOptions.Builder()
        .excludedBrokersForReplicaMove(excludedBrokerIds)
        .build();

    // Leadership movement does not get filtered
    actAndAssertReplicaFilter(originalBrokers, originalBrokers,
        optimizationOptions, mockReplica(liveExcludedBroker2), ActionType.LEADERSHIP_MOVEMENT);
    // Replica move from an offline broker does not get filtered
    actAndAssertReplicaFilter(originalBrokers, originalBrokers,
        optimizationOptions, mockReplica(deadExcludedBroker2), ActionType.INTER_BROKER_REPLICA_MOVEMENT);
    // Replica move from an online broker gets filtered
    actAndAssertReplicaFilter(originalBrokers, expectedBrokersPostFilter,
        optimizationOptions, mockReplica(liveExcludedBroker2), ActionType.INTER_BROKER_REPLICA_MOVEMENT);
  }

  @Test
  public void testFilterReplicasWithAdditionalFilters() {
    String topic1 = "topic1";
    String topic2 = "topic2";
    String topic3 = "topic3";
    Broker broker = Mockito.mock(Broker.class);
    // Five distinct replicas on one mocked broker: topic1 partitions 0, 1, 2 (leaders at 1 and 2),
    // topic2-0 follower, topic3-0 leader. Expected counts follow from this: 3 leaders, 3 topic1
    // replicas, 2 topic1 leaders, 1 replica of partition 2.
    Set<Replica> replicas = new HashSet<>(Arrays.asList(
        new Replica(new TopicPartition(topic1, 0), broker, false),
        new Replica(new TopicPartition(topic1, 1), broker, true),
        new Replica(new TopicPartition(topic1, 2), broker, true),
        new Replica(new TopicPartition(topic2, 0), broker, false),
        new Replica(new TopicPartition(topic3, 0), broker, true)
    ));
    Mockito.when(broker.replicas()).thenReturn(replicas);
    Predicate<Replica> onlyLeadersFilter = Replica::isLeader;
    Predicate<Replica> onlyFollowersFilter = replica -> !replica.isLeader();
    Predicate<Replica> onlyTopic1ReplicasFilter = replica -> replica.topicPartition().topic().equals(topic1);
    Predicate<Replica> onlyPartition2ReplicasFilter = replica -> replica.topicPartition().partition() == 2;

    // ReplicaFilter
    Assertions.assertEquals(replicas.size(), GoalUtils.filterReplicas(
        broker, false, false, false, new NoOpReplicaFilter()
    ).size());

    // 1 ReplicaFilter + 1 AdditionalReplicaFilter
    Assertions.assertEquals(3, GoalUtils.filterReplicas(
        broker, false, false, false, new ChainReplicaFilter(onlyLeadersFilter)
    ).size());
    Assertions.assertEquals(3, GoalUtils.filterReplicas(
        broker, false, false, false, new ChainReplicaFilter(onlyTopic1ReplicasFilter)
    ).size());

    // 1 ReplicaFilter + 2 AdditionalReplicaFilter
    Assertions.assertEquals(2, GoalUtils.filterReplicas(
        broker, false, false, false, new ChainReplicaFilter(onlyLeadersFilter, onlyTopic1ReplicasFilter)
    ).size());
    Assertions.assertEquals(1, GoalUtils.filterReplicas(
        broker, false, false, false, new ChainReplicaFilter(onlyPartition2ReplicasFilter)
    ).size());

    // 1 ReplicaFilter + 3 AdditionalReplicaFilter
    Assertions.assertEquals(1, GoalUtils.filterReplicas(
        broker,
        false,
        false,
        false,
        new ChainReplicaFilter(onlyLeadersFilter, onlyTopic1ReplicasFilter, onlyPartition2ReplicasFilter)
    ).size());
    // Partition 2 of topic1 is a leader, so adding the followers-only predicate leaves nothing:
    // the chained predicates must all hold.
    Assertions.assertEquals(0, GoalUtils.filterReplicas(
        broker,
        false,
        false,
        false,
        new ChainReplicaFilter(onlyFollowersFilter, onlyTopic1ReplicasFilter, onlyPartition2ReplicasFilter)
    ).size());

  }

  /**
   * Checks legitMove for a partition whose sync replica and observer replica are placed on the same rack:
   * each may move to the third broker, but neither may move onto the broker of the other.
   */
  @Test
  public void testLegitMoveRackMixing() {
    // Scenario: sync replica of T1-0 on broker 0, observer replica of T1-0 on broker 1, on the same rack
    ClusterModel clusterModel = DeterministicCluster.syncReplicaAndObserverOnSameRackClusterModel(TestConstants.BROKER_CAPACITY, Collections.emptyMap());
    TopicPartition partition0 = new TopicPartition("T1", 0);

    Broker broker0 = clusterModel.broker(0);
    Replica syncReplica = broker0.replica(partition0);

    Broker broker1 = clusterModel.broker(1);
    Replica observerReplica = broker1.replica(partition0);

    // The partition-level check accepts brokers 0, 1 and 2 alike, yet legitMove below still
    // rejects moving either replica onto the broker that holds the other one.
    Assertions.assertTrue(clusterModel.partition(partition0).canAssignReplicaToBroker(clusterModel.broker(0)));
    Assertions.assertTrue(clusterModel.partition(partition0).canAssignReplicaToBroker(clusterModel.broker(1)));
    Assertions.assertTrue(clusterModel.partition(partition0).canAssignReplicaToBroker(clusterModel.broker(2)));

    Assertions.assertNotNull(syncReplica);
    // Confirms the scenario: the replica on broker 0 is the sync one and the replica on broker 1
    // is the observer.
    Assertions.assertFalse(syncReplica.isObserver());
    Assertions.assertTrue(GoalUtils.legitMove(syncReplica, clusterModel.broker(2), clusterModel, ActionType.INTER_BROKER_REPLICA_MOVEMENT));
    Assertions.assertFalse(GoalUtils.legitMove(syncReplica, clusterModel.broker(1), clusterModel, ActionType.INTER_BROKER_REPLICA_MOVEMENT));

    Assertions.assertNotNull(observerReplica);
    Assertions.assertTrue(observerReplica.isObserver());
    Assertions.assertTrue(GoalUtils.legitMove(observerReplica, clusterModel.broker(2), clusterModel, ActionType.INTER_BROKER_REPLICA_MOVEMENT));
    Assertions.assertFalse(GoalUtils.legitMove(observerReplica, clusterModel.broker(0), clusterModel, ActionType.INTER_BROKER_REPLICA_MOVEMENT));
  }

  private void actAndAssertLeadershipFilter(List<Broker> originalBrokers, List<Broker> expectedBrokersPostFilter,
      OptimizationOptions optimizationOptions, Replica replica, ActionType actionType) {
    // The list is copied into an ArrayList because the filter removes brokers in place, and the
    // fixed-size list from Arrays.asList would reject removal.
    List<Broker> brokersCopy = new ArrayList<>(originalBrokers);
    GoalUtils.filterOutBrokersExcludedForLeadership(brokersCopy, optimizationOptions, replica, actionType);
    // List equality is order-sensitive and compares the mocks by identity, so the expected list
    // must keep the original order.
    Assertions.assertEquals(expectedBrokersPostFilter, brokersCopy);
  }

  private void actAndAssertReplicaFilter(List<Broker> originalBrokers, List<Broker> expectedBrokersPostFilter,
      OptimizationOptions optimizationOptions, Replica replica, ActionType actionType) {
    List<Broker> brokersCopy = new ArrayList<>(originalBrokers);
    GoalUtils.filterOutBrokersExcludedForReplicaMove(brokersCopy, optimizationOptions, replica, actionType);
    Assertions.assertEquals(expectedBrokersPostFilter, brokersCopy);
  }

  /**
   * Only id and isAlive are stubbed; any other Broker method returns Mockito's default value.
   */
  private Broker mockBroker(int id, boolean isAlive) {
    Broker mockBroker = Mockito.mock(Broker.class);
    Mockito.when(mockBroker.id()).thenReturn(id);
    Mockito.when(mockBroker.isAlive()).thenReturn(isAlive);
    return mockBroker;
  }

  /**
   * Defaults to a leader replica, which the replica-move test relies on for all three cases.
   */
  private Replica mockReplica(Broker originalBroker) {
    return mockReplica(originalBroker, true);
  }

  private Replica mockReplica(Broker originalBroker, boolean isLeader) {
    Replica replica = Mockito.mock(Replica.class);
    Mockito.when(replica.originalBroker()).thenReturn(originalBroker);
    Mockito.when(replica.isLeader()).thenReturn(isLeader);
    return replica;
  }
}
