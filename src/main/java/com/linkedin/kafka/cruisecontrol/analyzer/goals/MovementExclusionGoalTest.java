/*
 * Checks that MovementExclusionGoal vetoes replica, leadership and partition actions that touch
 * excluded topics, brokers excluded for leadership, or brokers the mocks mark as ineligible, and
 * accepts the rest. Each test first calls initGoalState with a built OptimizationOptions. It then
 * asks replicaActionAcceptance or partitionActionAcceptance about hand-built actions and compares
 * the ActionAcceptance returned. Brokers, replicas and partitions are all Mockito mocks whose
 * eligibility comes from the ignoredBrokers and deadBrokers sets. Replica actions read their
 * partition from the shared mocked ClusterModel, so an action's stubs must be in place before the
 * goal is asked about it.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PartitionBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.ReplicaBalancingAction;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance.ACCEPT;
import static com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance.BROKER_REJECT;
import static com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance.REPLICA_REJECT;
import static com.linkedin.kafka.cruisecontrol.analyzer.ActionType.INTER_BROKER_REPLICA_MOVEMENT;
import static com.linkedin.kafka.cruisecontrol.analyzer.ActionType.LEADERSHIP_MOVEMENT;
import static java.lang.String.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.when;

public class MovementExclusionGoalTest {
  /**
   * Under JUnit 5's default per-method lifecycle each test gets a fresh instance, so this goal and
   * the cluster model mock below start unconfigured in every test.
   */
  private final MovementExclusionGoal goal = new MovementExclusionGoal();
  private final String topic = "topic";
  private final String excludedTopic = "excluded-topic";
  private final TopicPartition tp0 = new TopicPartition(topic, 0);
  private final TopicPartition excludedTp0 = new TopicPartition(excludedTopic, 0);
  /**
   * Only the topic of excludedTp0 is in this set; tests that pass it to excludedTopics expect
   * actions on tp0 to pass and actions on excludedTp0 to get REPLICA_REJECT.
   */
  private final Set<String> excludedTopics = new HashSet<>(Collections.singletonList(excludedTopic));
  private final int broker0 = 0;
  private final int broker1 = 1;
  private final int broker2 = 2;
  private final int excludedBroker3 = 3;
  private final int excludedBroker4 = 4;
  private final int demotedBroker5 = 5;
  private final int deadBroker6 = 6;
  private final List<Integer> allBrokers = Arrays.asList(broker0, broker1, broker2, excludedBroker3, excludedBroker4, demotedBroker5, deadBroker6);
  /**
   * Brokers 3, 4 and 5 are all mocked the same way: neither an eligible source nor an eligible
   * destination.
   */
  private final Set<Integer> ignoredBrokers = new HashSet<>(Arrays.asList(excludedBroker3, excludedBroker4, demotedBroker5));
  /**
   * Broker 6 is still mocked alive and as an eligible source, but not as an eligible destination.
   */
  private final Set<Integer> deadBrokers = new HashSet<>(Collections.singletonList(deadBroker6));
  /**
   * Filled in setUp with one broker per id; individual tests add or override stubs for broker and
   * partition lookups.
   */
  private final ClusterModel mockClusterModel;

  public MovementExclusionGoalTest() {
    mockClusterModel = mock(ClusterModel.class);
  }

  @BeforeEach
  public void setUp() {
    // Registers brokers 0 through 6 so mockClusterModel.broker(id) returns a mock for any id the
    // tests use; a test that needs a missing broker overrides a single id with null.
    for (int brokerId : allBrokers) {
      mockBrokerInClusterModel(brokerId);
    }
  }

  @Test
  public void testExcludedLeadershipReplicaActionAcceptance() throws OptimizationFailureException {
    // Broker 1 is the only broker excluded for leadership.
    int destinationBrokerId = broker1;
    Set<Integer> brokersExcludedForLeadership = new HashSet<>(Collections.singletonList(destinationBrokerId));
    // The options combine the excluded topic with a leadership exclusion, but tp0 is not excluded,
    // so only the brokers decide the results below.
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder()
            .excludedTopics(excludedTopics)
            .excludedBrokersForLeadership(brokersExcludedForLeadership)
            .build(),
        Optional.empty()
    );

    // Leadership moved onto broker 1 must be rejected at broker level.
    ReplicaBalancingAction leadershipMovement =
        mockReplicaBalancingAction(tp0, broker0, destinationBrokerId, LEADERSHIP_MOVEMENT);
    assertEquals(
        BROKER_REJECT,
        goal.replicaActionAcceptance(leadershipMovement, mockClusterModel)
    );

    // Broker 3 is not an eligible source, so moving leadership off it is also a broker rejection
    // even though broker 0 may take leadership.
    leadershipMovement = mockReplicaBalancingAction(tp0, excludedBroker3, broker0, LEADERSHIP_MOVEMENT);
    assertEquals(
        BROKER_REJECT,
        goal.replicaActionAcceptance(leadershipMovement, mockClusterModel)
    );

    // Neither broker 0 nor broker 2 is excluded for leadership or ineligible, so this move passes.
    leadershipMovement = mockReplicaBalancingAction(tp0, broker0, broker2, LEADERSHIP_MOVEMENT);
    assertEquals(
        ACCEPT,
        goal.replicaActionAcceptance(leadershipMovement, mockClusterModel)
    );
  }

  @Test
  public void testExcludedTopicPartitionActionAcceptance() throws OptimizationFailureException {
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder()
            .excludedTopics(excludedTopics)
            .build(),
        Optional.empty()
    );

    // Both actions put replicas on brokers 0, 1 and 2, all eligible, so only the topic separates
    // the rejected action from the accepted one.
    PartitionBalancingAction validPartitionSwap = new PartitionBalancingAction(
        destinationBrokers(tp0, broker0, broker1, broker2));
    PartitionBalancingAction invalidPartitionSwap = new PartitionBalancingAction(
        destinationBrokers(excludedTp0, broker0, broker1, broker2));

    assertEquals(REPLICA_REJECT, goal.partitionActionAcceptance(invalidPartitionSwap, mockClusterModel),
                 format("Expected action %s to be rejected as the topic is excluded", invalidPartitionSwap));
    assertEquals(ACCEPT, goal.partitionActionAcceptance(validPartitionSwap, mockClusterModel),
                 format("Expected action %s to be accepted as the topic is not excluded", validPartitionSwap));
  }

  @Test
  public void testExcludedTopicReplicaActionAcceptanceBrokerNotFoundRejects() throws OptimizationFailureException {
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder()
            .excludedTopics(excludedTopics)
            .build(),
        Optional.empty()
    );

    int sourceBrokerId = broker0;
    int destinationBrokerId = broker1;
    // Overrides the setUp stub so the source broker lookup yields null, which must come back as a
    // broker rejection rather than an exception.
    when(mockClusterModel.broker(sourceBrokerId)).thenReturn(null);
    assertEquals(BROKER_REJECT, goal.replicaActionAcceptance(new ReplicaBalancingAction(tp0, sourceBrokerId, destinationBrokerId,
                                                                                         ActionType.INTER_BROKER_REPLICA_MOVEMENT, tp0),
                                                             mockClusterModel));

    // Restores a source broker and then nulls the destination, so the other side of the lookup is
    // checked on its own.
    when(mockClusterModel.broker(sourceBrokerId)).thenReturn(mockBroker(sourceBrokerId));
    when(mockClusterModel.broker(destinationBrokerId)).thenReturn(null);
    assertEquals(BROKER_REJECT, goal.replicaActionAcceptance(new ReplicaBalancingAction(tp0, sourceBrokerId, destinationBrokerId,
                                                                                        ActionType.INTER_BROKER_REPLICA_MOVEMENT, tp0),
                                                             mockClusterModel));
  }

  @Test
  public void testExcludedTopicReplicaActionAcceptanceReplicaNotPresentRejectsMovement() throws OptimizationFailureException {
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder()
                .excludedTopics(excludedTopics)
                .build(),
        Optional.empty()
    );

    int sourceBrokerId = broker0;
    int destinationBrokerId = broker1;
    Replica mockSourceReplica = mockReplica(tp0, sourceBrokerId);
    Replica mockDestinationReplica = mockReplica(tp0, destinationBrokerId);
    // No partition stub comes from setUp, so this test wires tp0's replicas itself.
    Partition partition = mock(Partition.class);
    when(mockClusterModel.partition(tp0)).thenReturn(partition);

    // Only the destination's replica is listed, so the action's source replica cannot be found on
    // broker 0 and the move is rejected at replica level.
    when(partition.replicas()).thenReturn(Collections.singletonList(mockDestinationReplica));
    ReplicaBalancingAction balancingAction = new ReplicaBalancingAction(tp0, sourceBrokerId, destinationBrokerId,
                                                                        ActionType.INTER_BROKER_REPLICA_MOVEMENT, tp0);
    assertEquals(REPLICA_REJECT,
                 goal.replicaActionAcceptance(balancingAction, mockClusterModel));
    // reset drops every stub on the partition mock, so the next replicas() stub is the only one in
    // force.
    reset(partition);

    // With the source replica present, the same movement is accepted.
    when(partition.replicas()).thenReturn(Collections.singletonList(mockSourceReplica));
    assertEquals(ACCEPT,
                 goal.replicaActionAcceptance(balancingAction, mockClusterModel));

    // The single-replica setup that lets a movement pass is expected to reject a swap on the same
    // partition at replica level.
    balancingAction = new ReplicaBalancingAction(tp0, sourceBrokerId, destinationBrokerId,
            ActionType.INTER_BROKER_REPLICA_SWAP, tp0);
    assertEquals(REPLICA_REJECT,
            goal.replicaActionAcceptance(balancingAction, mockClusterModel));
  }

  @Test
  public void testExcludedTopicReplicaActionAcceptance() throws OptimizationFailureException {
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder()
            .excludedTopics(excludedTopics)
            .build(),
        Optional.empty()
    );

    // Walks three action types times two partitions, six cases in all: every type on tp0 between
    // brokers 0 and 1 is accepted, and every type on excludedTp0 gets REPLICA_REJECT.
    for (ActionType actionType : Arrays.asList(ActionType.INTER_BROKER_REPLICA_SWAP,
                                               INTER_BROKER_REPLICA_MOVEMENT, LEADERSHIP_MOVEMENT)) {
      for (TopicPartition tp : Arrays.asList(tp0, excludedTp0)) {
        boolean shouldBeValid = tp.topic().equals(topic);
        ActionAcceptance expectedAcceptance = shouldBeValid ? ACCEPT : REPLICA_REJECT;
        // Each call re-stubs mockClusterModel.partition(tp) with a new partition holding leader
        // replicas on brokers 0 and 1.
        ReplicaBalancingAction replicaSwap = mockReplicaBalancingAction(tp, broker0, broker1, actionType);
        assertEquals(
            expectedAcceptance,
            goal.replicaActionAcceptance(replicaSwap, mockClusterModel)
        );
      }
    }
  }

  @Test
  public void testExcludedBrokerPartitionActionAcceptance() throws OptimizationFailureException {
    // Default options exclude no topics and no brokers, so only the mocked eligibility of the
    // brokers can cause a rejection here.
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder().build(),
        Optional.empty()
    );

    // Broker 3 is ineligible, so one bad broker among good ones is enough for a broker rejection;
    // the second case holds only ineligible brokers.
    PartitionBalancingAction
        invalidPartitionSwap = new PartitionBalancingAction(destinationBrokers(broker0, broker1, excludedBroker3));
    PartitionBalancingAction
        invalidPartitionSwap2 = new PartitionBalancingAction(destinationBrokers(excludedBroker4, excludedBroker3));
    PartitionBalancingAction
        validPartitionSwap = new PartitionBalancingAction(destinationBrokers(broker0, broker1, broker2));

    assertEquals(BROKER_REJECT, goal.partitionActionAcceptance(invalidPartitionSwap, mockClusterModel),
                 format("Expected action %s to be rejected", invalidPartitionSwap));
    assertEquals(BROKER_REJECT, goal.partitionActionAcceptance(invalidPartitionSwap2, mockClusterModel),
                 format("Expected action %s to be rejected", invalidPartitionSwap2));
    assertEquals(ACCEPT, goal.partitionActionAcceptance(validPartitionSwap, mockClusterModel),
                    format("Expected action %s to be accepted", validPartitionSwap));
  }

  @Test
  public void testExcludedBrokerReplicaActionAcceptance() throws OptimizationFailureException {
    goal.initGoalState(
        mockClusterModel,
        new OptimizationOptions.Builder().build(),
        Optional.empty()
    );

    // Each action is wrapped in a lambda because building it re-stubs
    // mockClusterModel.partition(tp0); creating them all up front would leave every action reading
    // the partition of the last one built, so each is created just before its own check.
    CreateReplicaBalancingAction invalidReplicaSwap = () -> mockReplicaBalancingAction(tp0, broker0, excludedBroker3,
                                                                                       ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap1 = () -> mockReplicaBalancingAction(tp0, excludedBroker3, broker0,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap2 = () -> mockReplicaBalancingAction(tp0, broker0, demotedBroker5,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap3 = () -> mockReplicaBalancingAction(tp0, demotedBroker5, broker0,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    // Broker 6 is mocked as an eligible source, yet swaps with it on either side are expected to
    // be rejected, just like swaps with brokers 3 and 5.
    CreateReplicaBalancingAction invalidReplicaSwap4 = () -> mockReplicaBalancingAction(tp0, deadBroker6, broker0,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap5 = () -> mockReplicaBalancingAction(tp0, broker0, deadBroker6,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap6 = () -> mockReplicaBalancingAction(tp0, excludedBroker3, excludedBroker4,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction invalidReplicaSwap7 = () -> mockReplicaBalancingAction(tp0, excludedBroker3, demotedBroker5,
                                                                                        ActionType.INTER_BROKER_REPLICA_SWAP);
    CreateReplicaBalancingAction validReplicaSwap = () -> mockReplicaBalancingAction(tp0, broker0, broker1,
                                                                                     ActionType.INTER_BROKER_REPLICA_SWAP);

    // Movements are expected to fail when the source is broker 3 or 5 or the destination is broker
    // 4 or 5, each of which is ineligible both ways.
    CreateReplicaBalancingAction invalidReplicaMovement = () -> mockReplicaBalancingAction(tp0, excludedBroker3, broker1,
                                                                                           INTER_BROKER_REPLICA_MOVEMENT);
    CreateReplicaBalancingAction invalidReplicaMovement1 = () -> mockReplicaBalancingAction(tp0, demotedBroker5, broker1,
                                                                                           INTER_BROKER_REPLICA_MOVEMENT);
    CreateReplicaBalancingAction validReplicaMovement = () -> mockReplicaBalancingAction(tp0, broker2, broker1,
                                                                                         INTER_BROKER_REPLICA_MOVEMENT);
    CreateReplicaBalancingAction invalidReplicaMovement2 = () -> mockReplicaBalancingAction(tp0, broker2, excludedBroker4,
                                                                                            INTER_BROKER_REPLICA_MOVEMENT);
    CreateReplicaBalancingAction invalidReplicaMovement3 = () -> mockReplicaBalancingAction(tp0, broker2, demotedBroker5,
                                                                                            INTER_BROKER_REPLICA_MOVEMENT);

    // The swap between brokers 0 and 1 and the move from broker 2 to 1 involve only eligible
    // brokers and must be accepted.
    for (CreateReplicaBalancingAction validBalancingAction : Arrays.asList(validReplicaSwap, validReplicaMovement)) {
      assertEquals(
          ACCEPT,
          goal.replicaActionAcceptance(validBalancingAction.create(), mockClusterModel)
      );
    }

    // All twelve actions are expected to be broker rejections, none of them replica rejections,
    // because tp0 is not an excluded topic.
    for (CreateReplicaBalancingAction invalidBalancingAction : Arrays.asList(invalidReplicaMovement,
                                                                             invalidReplicaMovement1,
                                                                             invalidReplicaMovement2,
                                                                             invalidReplicaMovement3,
                                                                             invalidReplicaSwap,
                                                                             invalidReplicaSwap1,
                                                                             invalidReplicaSwap2,
                                                                             invalidReplicaSwap3,
                                                                             invalidReplicaSwap4,
                                                                             invalidReplicaSwap5,
                                                                             invalidReplicaSwap6,
                                                                             invalidReplicaSwap7)) {
      assertEquals(
          BROKER_REJECT,
          goal.replicaActionAcceptance(invalidBalancingAction.create(), mockClusterModel),
          format("Expected action %s to be rejected", invalidBalancingAction)
      );
    }
  }

  /**
   * Builds an action on tp whose partition, as seen through mockClusterModel, holds a leader
   * replica on a fresh source broker mock and another on a fresh destination broker mock, both
   * with eligibility from mockBroker. The partition stub replaces any earlier one for tp, so the
   * last action built for a partition decides what the goal sees. The same tp is passed as both
   * the source and the destination partition of the action.
   */
  private ReplicaBalancingAction mockReplicaBalancingAction(TopicPartition tp,
                                                            Integer sourceBrokerId,
                                                            Integer destinationBrokerId,
                                                            ActionType actionType) {
    /*
     * Mock replicas for the movement action
     */
    Broker sourceBrokerMock = mockBroker(sourceBrokerId);
    Replica mockSourceReplica = mockReplica(tp, sourceBrokerMock);
    Broker destinationBrokerMock = mockBroker(destinationBrokerId);
    Replica mockDestinationReplica = mockReplica(tp, destinationBrokerMock);
    Partition partition = mock(Partition.class);
    when(mockClusterModel.partition(tp)).thenReturn(partition);
    when(partition.replicas()).thenReturn(Arrays.asList(mockSourceReplica, mockDestinationReplica));

    return new ReplicaBalancingAction(tp, sourceBrokerId, destinationBrokerId, actionType, tp);
  }

  /**
   * Shorthand that builds the replica-to-broker map on tp0.
   */
  private Map<Replica, Broker> destinationBrokers(Integer... brokerIds) {
    return destinationBrokers(tp0, brokerIds);
  }

  /**
   * Used where a test wires the partition itself; it makes its own broker mock and leaves isLeader
   * unstubbed, so Mockito returns false for it.
   */
  private Replica mockReplica(TopicPartition partition, int brokerId) {
    Broker mockBroker = mockBroker(brokerId);
    Replica replica = mock(Replica.class);
    when(replica.topicPartition()).thenReturn(partition);
    when(replica.originalBroker()).thenReturn(mockBroker);
    when(replica.broker()).thenReturn(mockBroker);
    return replica;
  }

  /**
   * Reuses the given broker and marks the replica as leader; mockReplicaBalancingAction relies on
   * this variant.
   */
  private Replica mockReplica(TopicPartition partition, Broker broker) {
    Replica replica = mock(Replica.class);
    when(replica.topicPartition()).thenReturn(partition);
    when(replica.originalBroker()).thenReturn(broker);
    when(replica.broker()).thenReturn(broker);
    when(replica.isLeader()).thenReturn(true);
    return replica;
  }

  /**
   * Builds the map a PartitionBalancingAction takes: one new replica of tp per id, keyed to a new
   * broker mock with that id as its destination. Eligibility follows ignoredBrokers alone, and
   * every broker is mocked alive. These brokers are separate mocks from those registered in
   * mockClusterModel.
   */
  private Map<Replica, Broker> destinationBrokers(TopicPartition tp, Integer... brokerIds) {
    Map<Replica, Broker> destinationBrokers = new HashMap<>();
    // Lets the second pass find the broker mock for an id when it picks each replica's original
    // broker.
    Map<Integer, Broker> brokerIdToBroker = new HashMap<>();

    // There are 7 brokers (0 - 6).
    for (int brokerId : brokerIds) {
      // Make the movement acceptance depends only on excluded brokers.
      Broker broker = mock(Broker.class);
      when(broker.isAlive()).thenReturn(true);
      when(broker.id()).thenReturn(brokerId);

      Replica mockReplica = mock(Replica.class);
      when(mockReplica.topicPartition()).thenReturn(tp);
      destinationBrokers.put(mockReplica, broker);
      brokerIdToBroker.put(brokerId, broker);
      if (ignoredBrokers.contains(brokerId)) {
        when(broker.isEligibleSource()).thenReturn(false);
        when(broker.isEligibleDestination()).thenReturn(false);
      } else {
        when(broker.isEligibleSource()).thenReturn(true);
        when(broker.isEligibleDestination()).thenReturn(true);
      }
    }
    // Gives each replica an original broker taken from some other id in the list, so each replica
    // appears to move onto its destination from elsewhere. With ids 4 and 3, the replica bound for
    // 4 starts on 3 and the one bound for 3 starts on 4. With a single id, findAny is empty and
    // originalBroker stays unstubbed; Optional.map is used only for this stubbing side effect.
    destinationBrokers.forEach((replica, dstBroker) -> Arrays.stream(brokerIds)
            .filter(id -> id != dstBroker.id()).findAny()
            .map(id -> when(replica.originalBroker()).thenReturn(brokerIdToBroker.get(id))));
    return destinationBrokers;
  }

  /**
   * Makes mockClusterModel.broker(brokerId) return a fresh broker mock for that id.
   */
  private void mockBrokerInClusterModel(int brokerId) {
    Broker mockBroker = mockBroker(brokerId);
    when(mockClusterModel.broker(brokerId)).thenReturn(mockBroker);
  }

  /**
   * Returns a broker mock that is always alive, with its eligibility taken from the two sets.
   * ignoredBrokers is checked first, so an id in both sets would be ineligible both ways. Dead
   * brokers may give up replicas but may not receive them.
   */
  private Broker mockBroker(int brokerId) {
    Broker mockBroker = mock(Broker.class);
    when(mockBroker.id()).thenReturn(brokerId);
    when(mockBroker.isAlive()).thenReturn(true);
    if (ignoredBrokers.contains(brokerId)) {
      when(mockBroker.isEligibleSource()).thenReturn(false);
      when(mockBroker.isEligibleDestination()).thenReturn(false);
    } else if (deadBrokers.contains(brokerId)) {
      when(mockBroker.isEligibleSource()).thenReturn(true);
      when(mockBroker.isEligibleDestination()).thenReturn(false);
    } else {
      // Healthy brokers without any exclusions
      when(mockBroker.isEligibleSource()).thenReturn(true);
      when(mockBroker.isEligibleDestination()).thenReturn(true);
    }
    return mockBroker;
  }

  /**
   * Defers building an action so that its partition stubs are set just before the goal reads them.
   */
  interface CreateReplicaBalancingAction {
    ReplicaBalancingAction create();
  }
}
