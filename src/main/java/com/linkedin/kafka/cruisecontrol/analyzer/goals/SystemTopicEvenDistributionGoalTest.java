package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.ReplicaBalancingAction;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelStats;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Rack;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Test the {@link SystemTopicEvenDistributionGoal}.
 */
class SystemTopicEvenDistributionGoalTest {
  private static final Logger LOG = LoggerFactory.getLogger(SystemTopicEvenDistributionGoalTest.class);
  private static final int BROKER_0 = 0;
  private static final int BROKER_1 = 1;
  private static final int BROKER_2 = 2;
  private static final int BROKER_3 = 3;
  private static final int BROKER_4 = 4;
  private static final int BROKER_5 = 5;

  private static final TopicPartition NON_SYSTEM_TP = new TopicPartition(
      "test-topic",
      0
  );
  private static final TopicPartition CONSUMER_OFFSETS_0 = new TopicPartition(
      "__consumer_offsets",
      0
  );
  private static final TopicPartition CONSUMER_OFFSETS_1 = new TopicPartition(
      "__consumer_offsets",
      1
  );
  private static final TopicPartition TIER_STATE_0 = new TopicPartition(
      "_confluent-tier-state",
      0
  );
  private static final TopicPartition TIER_STATE_3 = new TopicPartition(
      "_confluent-tier-state",
      3
  );
  private static final TopicPartition TIER_STATE_5 = new TopicPartition(
      "_confluent-tier-state",
      5
  );
  private static final TopicPartition TIER_STATE_7 = new TopicPartition(
      "_confluent-tier-state",
      7
  );

  @Mock
  private Broker broker0;
  @Mock
  private Broker broker1;
  @Mock
  private Broker broker2;
  @Mock
  private Broker broker3;
  @Mock
  private Broker broker4;
  @Mock
  private Broker broker5;
  @Mock
  private ClusterModel mockClusterModel;

  private OptimizationOptions testOptimizationOptions;

  private SystemTopicEvenDistributionGoal testGoal;
  private Map<TopicPartition, List<Replica>> initialReplicaAssignments;
  private Map<Integer, Set<Replica>> initialBrokerReplicas;

  private List<Broker> testBrokers;

  /**
   * Initialize the test state, mock the expected calls from underlying classes so we can write focused integration
   * tests without having to use the complicated Kafka Cruise Control classes.  In the cases where we need to use
   * a mocked class from an individual test it's configured individually and documented in that test.
   */
  @BeforeEach
  void setUp() {
    testGoal = new SystemTopicEvenDistributionGoal();

    // The @Mock fields stay null until openMocks runs, so this must come before testBrokers is
    // built and before any stubbing.
    MockitoAnnotations.openMocks(this);

    // Each broker's id equals its index in this list; the broker(id) stub below relies on that.
    testBrokers = Arrays.asList(
        broker0,
        broker1,
        broker2,
        broker3,
        broker4,
        broker5
    );

    /*
     * Parameters of the given TopicPartition are TopicPartition, then list of broker assignments to that topic
     * partition.  The first broker in the list is the leader, and the other brokers are just followers.  Data below
     * was chosen so we can use small numbers for readability, and to test various scenarios for rebalancing on
     * initialization.
     *
     * Test consumer offsets: B2: L0, L1
     *                        B3: F0, F1
     *                        B4: F0, F1
     *
     * Test tier state:       B1: L5, L7
     *                        B2: F5, F7
     *                        B3: L0, L3, F7
     *                        B4: F0, F3
     *                        B5: F0, F3, F5
     */
    initialReplicaAssignments = new HashMap<>();
    // This map also collects the non-system test-topic replicas, so per-broker totals are B0 0, B1
    // 3, B2 5, B3 6, B4 4, B5 3.
    initialBrokerReplicas = new HashMap<>();
    testOptimizationOptions = new OptimizationOptions(Collections.emptySet());

    setupMockBrokers(testBrokers);
    setupMockReplicas(testBrokers);
  }

  /**
   * Create mocks for the brokers, just setting up IDs and that they are alive/eligible.  There is a single rack
   * created and assigned to all mock brokers since excluded entity calls check for rack objects.
   */
  private void setupMockBrokers(List<Broker> brokers) {
    when(broker0.id()).thenReturn(0);
    when(broker1.id()).thenReturn(1);
    when(broker2.id()).thenReturn(2);
    when(broker3.id()).thenReturn(3);
    when(broker4.id()).thenReturn(4);
    when(broker5.id()).thenReturn(5);

    when(broker0.isAlive()).thenReturn(true);
    when(broker0.isEligible()).thenReturn(true);

    when(broker1.isAlive()).thenReturn(true);
    when(broker1.isEligible()).thenReturn(true);

    when(broker2.isAlive()).thenReturn(true);
    when(broker2.isEligible()).thenReturn(true);

    when(broker3.isAlive()).thenReturn(true);
    when(broker3.isEligible()).thenReturn(true);

    when(broker4.isAlive()).thenReturn(true);
    when(broker4.isEligible()).thenReturn(true);

    when(broker5.isAlive()).thenReturn(true);
    when(broker5.isEligible()).thenReturn(true);

    final Rack mockRack = mock(Rack.class);
    when(mockRack.id()).thenReturn("testRack");
    when(broker0.rack()).thenReturn(mockRack);
    when(broker1.rack()).thenReturn(mockRack);
    when(broker2.rack()).thenReturn(mockRack);
    when(broker3.rack()).thenReturn(mockRack);
    when(broker4.rack()).thenReturn(mockRack);
    when(broker5.rack()).thenReturn(mockRack);

    // Lookup is by list index, so only ids 0 to 5 resolve; any other id throws
    // IndexOutOfBoundsException.
    when(mockClusterModel.broker(anyInt())).thenAnswer(invocation -> {
      Integer brokerId = invocation.getArgument(0);
      return testBrokers.get(brokerId);
    });
    // Use all brokers as eligible brokers, then test cases below actually exclude brokers as necessary
    SortedSet<Broker> clusterBrokers = new TreeSet<>(brokers);
    // Source and destination stubs share one set, so tests that exclude a broker restub both.
    // Distinct mock brokers are not merged by the TreeSet, because Mockito's default compareTo
    // returns 0 only for the same instance.
    when(mockClusterModel.eligibleSourceBrokers()).thenReturn(Collections.unmodifiableSortedSet(clusterBrokers));
    when(mockClusterModel.eligibleDestinationBrokers()).thenReturn(
        Collections.unmodifiableSortedSet(clusterBrokers));
  }

  /**
   * Setup initial replica assignments and the mock partitions of the cluster model for them.
   */
  private void setupMockReplicas(List<Broker> brokers) {
    createMockReplicas(brokers, NON_SYSTEM_TP, Arrays.asList(
        BROKER_1, BROKER_2, BROKER_3
    ));
    createMockReplicas(brokers, CONSUMER_OFFSETS_0, Arrays.asList(
        BROKER_2, BROKER_3, BROKER_4  // First listed broker is leader
    ));
    createMockReplicas(brokers, CONSUMER_OFFSETS_1, Arrays.asList(
        BROKER_2, BROKER_3, BROKER_4
    ));
    createMockReplicas(brokers, TIER_STATE_0, Arrays.asList(
        BROKER_3, BROKER_4, BROKER_5
    ));
    createMockReplicas(brokers, TIER_STATE_3, Arrays.asList(
        BROKER_3, BROKER_4, BROKER_5
    ));
    createMockReplicas(brokers, TIER_STATE_5, Arrays.asList(
        BROKER_1, BROKER_2, BROKER_5
    ));
    createMockReplicas(brokers, TIER_STATE_7, Arrays.asList(
        BROKER_1, BROKER_2, BROKER_3
    ));

    // Grouping into a TreeMap makes getPartitionsByTopic iterate topics in name order. Each
    // partition(tp) lookup is stubbed here too.
    SortedMap<String, List<Partition>> mockPartitionAssignments = initialReplicaAssignments.entrySet().stream().collect(
        Collectors.groupingBy(
            e -> e.getKey().topic(),
            TreeMap::new,
            Collectors.mapping(e -> {
              Partition p = mock(Partition.class);
              when(p.topicPartition()).thenReturn(e.getKey());
              when(p.replicas()).thenReturn(e.getValue());
              // Assignment is allowed only when no replica of this partition sits on the broker,
              // compared by instance. The check reads the live replica list, so brokers restubbed
              // by the optimize tests are reflected.
              when(p.canAssignReplicaToBroker(any(Broker.class))).thenAnswer(invocation -> {
                Broker destBroker = invocation.getArgument(0);
                return !e.getValue().stream().anyMatch(r -> r.broker() == destBroker);
              });
              when(mockClusterModel.partition(e.getKey())).thenReturn(p);
              return p;
            }, Collectors.toList())
        )
    );
    when(mockClusterModel.getPartitionsByTopic()).thenReturn(mockPartitionAssignments);
  }

  /**
   * Helper method to setup the initial data in the mock model from the requested parameters.
   *
   * @param clusterBrokers - The mock brokers of the cluster.
   * @param tp             - The topic partition for the initial assignment.
   * @param brokerPlacements  - IDs of the brokers that we should create replicas on, the first one is the leader.
   */
  private void createMockReplicas(List<Broker> clusterBrokers, TopicPartition tp, List<Integer> brokerPlacements) {
    List<Replica> replicaList = new ArrayList<>();
    for (int i = 0; i < brokerPlacements.size(); ++i) {
      int brokerId = brokerPlacements.get(i);
      // Spied so the optimize tests can restub broker() after a relocation. Only index 0 is
      // created as the leader.
      Replica tpReplica = spy(new Replica(tp, clusterBrokers.get(brokerId), i == 0));
      replicaList.add(tpReplica);

      // Create the map entry if it doesn't exist, then add the replica to it
      initialBrokerReplicas.computeIfAbsent(brokerId, HashSet::new);
      initialBrokerReplicas.get(brokerId).add(tpReplica);
    }

    // Store the original topic partition data for later assertions
    initialReplicaAssignments.put(tp, replicaList);
  }

  /**
   * Validate that the test broker assignments and initGoalState work as expected.
   */
  @Test
  public void testInitState() throws OptimizationFailureException {
    testGoal.initGoalState(mockClusterModel, testOptimizationOptions, Optional.empty());
    // A non-system topic gets no balance data. Neither does a topic with no partitions in the
    // model, such as __transaction_state here.
    assertNull(testGoal.leaderCounts(NON_SYSTEM_TP.topic()));
    assertNull(testGoal.followerCounts(NON_SYSTEM_TP.topic()));
    assertNotNull(testGoal.leaderCounts("__consumer_offsets"));
    assertNotNull(testGoal.followerCounts("__consumer_offsets"));
    assertNotNull(testGoal.leaderCounts("_confluent-tier-state"));
    assertNotNull(testGoal.followerCounts("_confluent-tier-state"));
    assertNull(testGoal.leaderCounts("__transaction_state"));
    assertNull(testGoal.followerCounts("__transaction_state"));

    /*
     * Verify results for leaders: broker 2 leads every consumer offsets partition, brokers 1 and 3 lead two
     * tier state partitions each.
     */
    Set<Integer> underloadedConsumerOffsetsBrokers = new HashSet<>(
        Arrays.asList(4, 3, 5, 1, 0)
    );
    Set<Integer> underloadedTierTopicBrokers = new HashSet<>(
        Arrays.asList(2, 4, 5, 0)
    );
    // Consumer offsets has 2 leaders over 6 brokers, a mean of about 0.33, and broker 2 holds
    // both. Tier state has 4 leaders, a mean of about 0.67, and brokers 1 and 3 hold two each.
    Set<Integer> overloadedConsumerOffsetsLeaderBrokers = Collections.singleton(2);
    Set<Integer> overloadedlTierTopicLeaderBrokers = new HashSet<>(
        Arrays.asList(1, 3)
    );
    validateDonorSet(
        testGoal.leaderCounts("__consumer_offsets"),
        overloadedConsumerOffsetsLeaderBrokers
    );
    validateDonorSet(
        testGoal.leaderCounts("_confluent-tier-state"),
        overloadedlTierTopicLeaderBrokers
    );
    assertEquals(
        underloadedConsumerOffsetsBrokers,
        testGoal.leaderCounts("__consumer_offsets").eligibleRecipients()
    );
    assertEquals(
        underloadedTierTopicBrokers,
        testGoal.leaderCounts("_confluent-tier-state").eligibleRecipients()
    );

    /*
     * Verify results for followers
     */
    Set<Integer> overloadedConsumerOffsetsFollowerBrokers = new HashSet<>(
        Arrays.asList(BROKER_3, BROKER_4)
    );
    // Consumer offsets followers total 4: two each on brokers 3 and 4, a mean of about 0.67. Tier
    // state followers total 8: B2 2, B3 1, B4 2, B5 3, a mean of about 1.33. That is why broker 3,
    // with one, is a recipient here.
    Set<Integer> overloadedTierTopicFollowerBrokers = new HashSet<>(
        Arrays.asList(2, 4, 5)
    );
    Set<Integer> underloadedConsumerOffsetsFollowerBrokers = new HashSet<>(
        Arrays.asList(BROKER_0, BROKER_1, BROKER_2, BROKER_5)
    );
    Set<Integer> underloadedTierTopicFollowerBrokers = new HashSet<>(
        Arrays.asList(0, 1, 3)
    );
    validateDonorSet(
        testGoal.followerCounts("__consumer_offsets"),
        overloadedConsumerOffsetsFollowerBrokers
    );
    validateDonorSet(
        testGoal.followerCounts("_confluent-tier-state"),
        overloadedTierTopicFollowerBrokers
    );
    assertEquals(
        underloadedConsumerOffsetsFollowerBrokers,
        testGoal.followerCounts("__consumer_offsets").eligibleRecipients()
    );
    assertEquals(
        underloadedTierTopicFollowerBrokers,
        testGoal.followerCounts("_confluent-tier-state").eligibleRecipients()
    );

    // Verify broker replica counts with no leaders
    for (int brokerId : Arrays.asList(BROKER_5, BROKER_4, BROKER_3, BROKER_1)) {
      assertEquals(
          0,
          testGoal.leaderCounts("__consumer_offsets").brokerReplicaCount(brokerId)
      );
    }

    // Explicitly check our expected tracked topics, this is to make sure we've identified all of our expected topics,
    // if this check is failing make sure the check above for all topics is still valid.
    for (String trackedTopic : testGoal.trackedTopics()) {
      // Both leader and follower data should be present for every tracked topic
      assertNotNull(testGoal.leaderCounts(trackedTopic));
      assertNotNull(testGoal.followerCounts(trackedTopic));
    }
  }

  /**
   * Helper method to check we have the entire expected donor set.
   */
  private void validateDonorSet(SystemTopicEvenDistributionGoal.TopicBalanceData tpd, Set<Integer> expectedMembers) {
    Set<Integer> seenBrokers = new HashSet<>();
    Set<Integer> remainingBrokers = new HashSet<>(expectedMembers);
    // Each pass excludes the returned broker, so the loop runs at most once per expected member.
    // An empty Optional fails through get() instead of looping.
    while (!remainingBrokers.isEmpty()) {
      int brokerId = tpd.mostLikelyDonor(seenBrokers).get();

      // Make sure we have members in our list, then we also make sure the broker can't be considered again
      // by the donor list request.
      assertTrue(remainingBrokers.contains(brokerId));
      seenBrokers.add(brokerId);
      remainingBrokers.remove(brokerId);
    }

    // If we're using our full list; we should not see a member available
    assertFalse(tpd.mostLikelyDonor(seenBrokers).isPresent());
    assertEquals(expectedMembers, seenBrokers);
  }

  /**
   * Helper method to validate donor ordering in a given TopicBalanceData.
   */
  private void validateExpectedDonors(
      SystemTopicEvenDistributionGoal.TopicBalanceData tpd,
      List<Integer> sortedDonors
  ) {
    Set<Integer> donorsToExclude = new HashSet<>();
    for (int expectedBrokerId : sortedDonors) {
      // The donors must come back in exactly this order, not just as a set.
      assertEquals(
          expectedBrokerId,
          tpd.mostLikelyDonor(donorsToExclude).get()
      );

      // Add the last broker as a donor to exclude so we can track through a given list of broker donors
      donorsToExclude.add(expectedBrokerId);
    }
    // If we're using our full list of proposed donors then we should get a false result out
    assertFalse(tpd.mostLikelyDonor(donorsToExclude).isPresent());
  }

  @Test
  public void testReplicaActionAcceptance() {
    // Topics not in the set of topics we care about should always be accepted
    ReplicaBalancingAction nonSystemATopicAction = new ReplicaBalancingAction(
        NON_SYSTEM_TP,
        1,
        5,
        ActionType.INTER_BROKER_REPLICA_MOVEMENT
    );
    assertEquals(
        ActionAcceptance.ACCEPT,
        testGoal.actionAcceptance(
            nonSystemATopicAction,
            mockClusterModel
        )
    );
    // Move to non-replica broker in system topic should be rejected
    ReplicaBalancingAction consumerOffsetsMoveAction = new ReplicaBalancingAction(
        CONSUMER_OFFSETS_0,
        BROKER_2,
        BROKER_1,  // BROKER_1 is empty for consumer offsets
        ActionType.INTER_BROKER_REPLICA_MOVEMENT
    );
    assertEquals(
        ActionAcceptance.BROKER_REJECT,
        testGoal.actionAcceptance(
            consumerOffsetsMoveAction,
            mockClusterModel
        )
    );
    // Swaps involving a system topic should be rejected
    ReplicaBalancingAction consumerOffsetsSwapAction = new ReplicaBalancingAction(
        NON_SYSTEM_TP,
        1,
        4,
        ActionType.INTER_BROKER_REPLICA_SWAP,
        CONSUMER_OFFSETS_1
    );
    // The swap's primary partition is non-system; the system topic appears only as the swap
    // partner, and that alone causes the rejection.
    assertEquals(
        ActionAcceptance.REPLICA_REJECT,
        testGoal.actionAcceptance(
            consumerOffsetsSwapAction,
            mockClusterModel
        )
    );
  }

  /**
   * If we have too many replicas on a broker, then it should be moved from our broker to other (underloaded) brokers.
   * In this test broker 3 (as per the test setup data) should have leaders/followers moved elsewhere since
   * it is over-allocated.  Additionally, the destination assignments of the leader/follower should be tracked
   * for the destination broker.
   */
  @Test
  public void testRebalanceForBrokerOnOverloadedBroker() throws OptimizationFailureException {
    // Broker 3 holds consumer offsets followers 0 and 1 and tier state leaders 0 and 3, each pair
    // above its mean of about 0.67. Its single tier state follower is below that type's mean of
    // about 1.33.
    ArgumentCaptor<TopicPartition> relocatedTpCaptor = ArgumentCaptor.forClass(TopicPartition.class);
    ArgumentCaptor<Integer> sourceBrokerCaptor = ArgumentCaptor.forClass(Integer.class);
    ArgumentCaptor<Integer> destBrokerCaptor = ArgumentCaptor.forClass(Integer.class);

    testGoal.initGoalState(mockClusterModel, testOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(3), mockClusterModel, Collections.emptySet(), testOptimizationOptions);

    // The captors record every relocation in call order, so index i of each list belongs to the
    // same call.
    verify(mockClusterModel, atLeast(1)).relocateReplica(
        relocatedTpCaptor.capture(),
        sourceBrokerCaptor.capture(),
        destBrokerCaptor.capture()
    );
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(3)
    );

    List<TopicPartition> relocatedTps = relocatedTpCaptor.getAllValues();
    List<Integer> sourceBrokers = sourceBrokerCaptor.getAllValues();
    List<Integer> destBrokers = destBrokerCaptor.getAllValues();

    // Check all called data to make sure sources/destination are correct.
    BiFunction<TopicPartition, Set<Replica>, Boolean> brokerReplicasContains = (tp, rs) -> rs.stream().anyMatch(
        r -> r.topicPartition().equals(tp)
    );

    for (int i = 0; i < relocatedTps.size(); ++i) {
      TopicPartition relocatedReplica = relocatedTps.get(i);
      Integer sourceBroker = sourceBrokers.get(i);
      Integer destBroker = destBrokers.get(i);

      // Source broker should have the replica
      assertTrue(brokerReplicasContains.apply(
          relocatedReplica,
          initialBrokerReplicas.get(sourceBroker)
      ));

      // Source is the overloaded broker
      assertEquals(3, sourceBroker);

      // Destination now tracks the moved leader/follower replica
      if (initialReplicaAssignments.get(relocatedReplica).get(0).broker().id() == sourceBroker) {
        assertTrue(brokerReplicasContains.apply(
            relocatedReplica,
            testGoal.leaderCounts(relocatedReplica.topic()).replicasForBroker(destBroker)
        ));
      } else {
        assertTrue(brokerReplicasContains.apply(
            relocatedReplica,
            testGoal.followerCounts(relocatedReplica.topic()).replicasForBroker(destBroker)
        ));
      }
    }
  }

  /**
   * Rebalancing on behalf of an underloaded broker should move replicas onto it.
   */
  @Test
  public void testRebalanceForBrokerOnUnderloadedBroker() throws OptimizationFailureException {
    // Broker 0 holds no replica of any topic, so it is below every mean and must receive at least
    // one replica.
    testGoal.initGoalState(mockClusterModel, testOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(0), mockClusterModel, Collections.emptySet(), testOptimizationOptions);

    verify(mockClusterModel, atLeast(1)).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(0)
    );
  }

  /**
   * Verify that dead brokers have all their replicas for the system topics relocated to another broker.  Test below
   * used the setup data and then marked broker 2 and 5 as dead.  Released replica data should never go to a
   * dead broker.
   */
  @Test
  public void testRebalanceForBrokerOnDeadBroker() throws OptimizationFailureException {
    // Mark brokers 2 and 5 as dead
    Set<Broker> liveBrokers = testBrokers.stream().filter(b -> b.id() != 2).filter(b -> b.id() != 5).collect(Collectors.toSet());
    // Both aliveBrokers() and each broker's isAlive() are stubbed, so the two views of liveness
    // agree. Brokers 2 and 5 stay in the eligible source and destination sets.
    when(mockClusterModel.aliveBrokers()).thenReturn(liveBrokers);
    when(broker2.isAlive()).thenReturn(false);
    when(broker5.isAlive()).thenReturn(false);

    testGoal.initGoalState(mockClusterModel, testOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(2), mockClusterModel, Collections.emptySet(), testOptimizationOptions);

    // Broker 2 should have 2 leaders and 2 followers released
    verify(mockClusterModel, times(4)).relocateReplica(
        any(TopicPartition.class),
        eq(BROKER_2),
        anyInt()
    );
    // No moves should go to the dead broker 5
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(BROKER_5)
    );
    // No moves should be initiated to our dead broker
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(BROKER_2)
    );

    // Our brokers should be released
    for (String trackedTopic : testGoal.trackedTopics()) {
      assertEquals(0, testGoal.leaderCounts(trackedTopic).brokerReplicaCount(BROKER_2));
      assertEquals(0, testGoal.followerCounts(trackedTopic).brokerReplicaCount(BROKER_2));
    }
  }

  /**
   * Update calls to exclude certain tier topic state, this should get reflected in the goal detected imbalance.
   */
  @Test
  public void testRebalanceForBrokerWithExcludedTopics() throws OptimizationFailureException {
    OptimizationOptions excludeOptimizationOptions = new OptimizationOptions(
        Collections.singleton("_confluent-tier-state")
    );

    // Broker 1 only holds tier state system replicas, so with that topic excluded no moves should touch it
    testGoal.initGoalState(mockClusterModel, excludeOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(1), mockClusterModel, Collections.emptySet(), excludeOptimizationOptions);

    // Broker 1's only other replica belongs to the non-system test topic, so with tier state
    // excluded nothing on it is in play in either direction.
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        eq(BROKER_1),
        anyInt()
    );
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(BROKER_1)
    );
  }

  /**
   * Opposite of above test case, verify that non-excluded topic are still properly balanced.  Overloaded broker 3
   * should have one consumer offsets replica moved off of it.
   */
  @Test
  public void testRebalanceForBrokerWithExclusionsAndImbalanceNonExcludedTopics() throws OptimizationFailureException {
    ArgumentCaptor<TopicPartition> relocatedTpCaptor = ArgumentCaptor.forClass(TopicPartition.class);
    OptimizationOptions excludeOptimizationOptions = new OptimizationOptions(
        Collections.singleton("_confluent-tier-state")
    );

    // With tier state excluded, only consumer offsets counts. Broker 3 holds 2 of its 4 followers
    // against an upper bound of 1 (4 / 6 rounded up, as in testTopicBalanceDataHappyPath) and
    // leads none of its partitions, hence exactly one move.
    testGoal.initGoalState(mockClusterModel, excludeOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(3), mockClusterModel, Collections.emptySet(), excludeOptimizationOptions);

    // Exactly one replica is expected to move off broker 3
    verify(mockClusterModel).relocateReplica(
        relocatedTpCaptor.capture(),
        eq(3),
        anyInt()
    );

    // No moves go to broker 3 and no excluded topic partition moves
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(3)
    );
    relocatedTpCaptor.getAllValues().forEach(
        tp -> assertNotEquals("_confluent-tier-state", tp.topic())
    );
  }

  /**
   * Validate that we also release and don't ignore replicas on dead brokers.
   */
  @Test
  public void testRebalanceForBrokerOnDeadBrokerWithExcludedTopics() throws OptimizationFailureException {
    // Mark broker1 as dead, broker1 holds two tier state leaders
    Set<Broker> liveBrokers = testBrokers.stream().filter(b -> b.id() != 1).collect(Collectors.toSet());
    when(mockClusterModel.aliveBrokers()).thenReturn(liveBrokers);
    when(broker1.isAlive()).thenReturn(false);

    OptimizationOptions excludeOptimizationOptions = new OptimizationOptions(
        Collections.singleton("_confluent-tier-state")
    );
    // Tier state is excluded, yet broker 1's two tier leaders (partitions 5 and 7) must still
    // leave because broker 1 is dead. Its test-topic replica is not a system replica and is not
    // moved.
    testGoal.initGoalState(mockClusterModel, excludeOptimizationOptions, Optional.empty());
    testGoal.rebalanceForBroker(testBrokers.get(1), mockClusterModel, Collections.emptySet(), excludeOptimizationOptions);

    verify(mockClusterModel, times(2)).relocateReplica(
        any(TopicPartition.class),
        eq(BROKER_1),
        anyInt()
    );
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(BROKER_1)
    );

    // Verify broker 1 has no replicas of either type
    for (String trackedTopic : testGoal.trackedTopics()) {
      assertEquals(0, testGoal.leaderCounts(trackedTopic).brokerReplicaCount(BROKER_1));
      assertEquals(0, testGoal.followerCounts(trackedTopic).brokerReplicaCount(BROKER_1));
    }
  }

  /**
   * Verify our optimization runs successfully and produces replica changes for the imbalanced setup state.
   */
  @Test
  public void testOptimize() throws OptimizationFailureException {
    // Any getClusterStats call gets a mock instead of Mockito's default null.
    when(mockClusterModel.getClusterStats(any(BalancingConstraint.class))).thenReturn(
        mock(ClusterModelStats.class)
    );
    // The answer mirrors each relocation onto the spied replica. Later canAssignReplicaToBroker
    // checks read the same list, so they see the new placement. A second move of a replica from a
    // broker it already left finds no match, and findFirst().get() throws, failing the test.
    doAnswer(invocation -> {
      TopicPartition tp = invocation.getArgument(0);
      int sourceBroker = invocation.getArgument(1);
      int destBroker = invocation.getArgument(2);

      LOG.info(
          "Processing move of {} from source {} to {}",
          tp, sourceBroker, destBroker
      );

      List<Replica> currentAssignment = initialReplicaAssignments.get(tp);
      assertNotNull(currentAssignment);

      // Get the replica for the given source and set the broker assignment to the target (so we can look for logic
      // that e.g. moves a broker twice).
      Replica assigningReplica = currentAssignment.stream().filter(
          r -> r.broker().id() == sourceBroker
      ).findFirst().get();
      when(assigningReplica.broker()).thenReturn(testBrokers.get(destBroker));
      return null;
    }).when(mockClusterModel).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        anyInt()
    );

    // Report no broken brokers
    SortedSet<Broker> brokenBrokers = new TreeSet<>();
    // An empty broken-broker set means no broker is treated as broken.
    when(mockClusterModel.brokenBrokers()).thenReturn(brokenBrokers);

    GoalOptimizationResult result = testGoal.optimize(
        mockClusterModel,
        Collections.emptySet(),
        testOptimizationOptions
    );

    assertTrue(result.isSuccesful());
    // Expect changes since the setup data is imbalanced
    assertTrue(result.hasReplicaChange());
  }

  // Rebuild a testOptimize-like scenario if we have an excluded broker:
  //
  // Exclude broker 3 from our sourceBrokers and destinationBrokers values, each on the given mockClusterModel.
  // No replica should then be moved to or from broker 3.
  //
  // We don't mock every possible call so this emulates a simpler (and isolated) scenario vs. the reality
  // of what using KafkaCruiseControl.rebalance with an excluded broker would actually do.
  @Test
  public void testOptimizeWithExcludedBrokers() throws OptimizationFailureException {
    // Broker 3 is not eligible
    when(broker3.isEligible()).thenReturn(false);

    // Exclude broker 3 from our source/destination brokers
    SortedSet<Broker> testEligibleSourceBrokers = testBrokers.stream().filter(
        b -> !b.equals(broker3)
    ).collect(Collectors.toCollection(TreeSet::new));
    // Broker 3 is marked ineligible and also removed from both sets, so both views of eligibility
    // agree.
    when(mockClusterModel.eligibleSourceBrokers()).thenReturn(
        Collections.unmodifiableSortedSet(testEligibleSourceBrokers)
    );
    when(mockClusterModel.eligibleDestinationBrokers()).thenReturn(
        Collections.unmodifiableSortedSet(testEligibleSourceBrokers)
    );

    when(mockClusterModel.getClusterStats(any(BalancingConstraint.class))).thenReturn(
        mock(ClusterModelStats.class)
    );
    doAnswer(invocation -> {
      TopicPartition tp = invocation.getArgument(0);
      int sourceBroker = invocation.getArgument(1);
      int destBroker = invocation.getArgument(2);

      LOG.info(
          "Processing move of {} from source {} to {}",
          tp, sourceBroker, destBroker
      );

      List<Replica> currentAssignment = initialReplicaAssignments.get(tp);
      assertNotNull(currentAssignment);

      // Get the replica for the given source and set the broker assignment to the target (so we can look for logic
      // that e.g. moves a broker twice).
      Replica assigningReplica = currentAssignment.stream().filter(
          r -> r.broker().id() == sourceBroker
      ).findFirst().get();
      when(assigningReplica.broker()).thenReturn(testBrokers.get(destBroker));

      return null;
    }).when(mockClusterModel).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        anyInt()
    );

    // Report no broken brokers
    SortedSet<Broker> brokenBrokers = new TreeSet<>();
    when(mockClusterModel.brokenBrokers()).thenReturn(brokenBrokers);

    GoalOptimizationResult result = testGoal.optimize(
        mockClusterModel,
        Collections.emptySet(),
        testOptimizationOptions
    );

    assertTrue(result.isSuccesful());
    // Expect changes since the setup data is imbalanced
    assertTrue(result.hasReplicaChange());

    // Never move to our excluded broker or from our excluded broker
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(3)
    );
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        eq(3),
        anyInt()
    );
  }


  // Rebuild a testOptimize-like scenario if we have an excluded broker AND a dead broker:
  //
  // This test case builds on testOptimizeWithExcludedBrokers() by also marking broker 2 as dead and removing it
  // from the eligible destinations.
  //
  // Broker 3 remains as excluded, so no replica should be moved to or from it.
  //
  // We don't mock every possible call so this emulates a simpler (and isolated) scenario vs. the reality
  // of what using KafkaCruiseControl.rebalance with an excluded broker would actually do.
  @Test
  public void testOptimizeWithExcludedAndDeadBrokers() throws OptimizationFailureException {
    // Broker 3 is not eligible
    when(broker3.isEligible()).thenReturn(false);

    // Broker 2 is dead and can't receive any data
    when(broker2.isAlive()).thenReturn(false);

    // Exclude broker 3 from our source/destination brokers, and broker 2 from our destination brokers
    SortedSet<Broker> testEligibleSourceBrokers = testBrokers.stream().filter(
        b -> !b.equals(broker3)
    ).collect(Collectors.toCollection(TreeSet::new));
    SortedSet<Broker> testEligibleDestinations = testEligibleSourceBrokers.stream().filter(
        b -> !b.equals(broker2)
    ).collect(Collectors.toCollection(TreeSet::new));
    // Dead broker 2 stays an eligible source but is removed from the destinations, so it can give
    // replicas but never receive them.
    when(mockClusterModel.eligibleSourceBrokers()).thenReturn(testEligibleSourceBrokers);
    when(mockClusterModel.eligibleDestinationBrokers()).thenReturn(testEligibleDestinations);

    when(mockClusterModel.getClusterStats(any(BalancingConstraint.class))).thenReturn(
        mock(ClusterModelStats.class)
    );
    doAnswer(invocation -> {
      TopicPartition tp = invocation.getArgument(0);
      int sourceBroker = invocation.getArgument(1);
      int destBroker = invocation.getArgument(2);

      LOG.info(
          "Processing move of {} from source {} to {}",
          tp, sourceBroker, destBroker
      );

      List<Replica> currentAssignment = initialReplicaAssignments.get(tp);
      assertNotNull(currentAssignment);

      // Get the replica for the given source and set the broker assignment to the target (so we can look for logic
      // that e.g. moves a broker twice).
      Replica assigningReplica = currentAssignment.stream().filter(
          r -> r.broker().id() == sourceBroker
      ).findFirst().get();
      when(assigningReplica.broker()).thenReturn(testBrokers.get(destBroker));

      return null;
    }).when(mockClusterModel).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        anyInt()
    );

    // Report no broken brokers
    SortedSet<Broker> brokenBrokers = new TreeSet<>();
    when(mockClusterModel.brokenBrokers()).thenReturn(brokenBrokers);

    GoalOptimizationResult result = testGoal.optimize(
        mockClusterModel,
        Collections.emptySet(),
        testOptimizationOptions
    );

    assertTrue(result.isSuccesful());
    // Expect changes since the setup data is imbalanced
    assertTrue(result.hasReplicaChange());

    // Never move to our excluded broker or from our excluded broker
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        anyInt(),
        eq(3)
    );
    verify(mockClusterModel, never()).relocateReplica(
        any(TopicPartition.class),
        eq(3),
        anyInt()
    );
  }

  @Test
  public void testBalanceMapsHappyPath() {
    SystemTopicEvenDistributionGoal.BalanceMaps testBalanceMaps = SystemTopicEvenDistributionGoal.BalanceMaps.fromClusterModel(
        mockClusterModel,
        Collections.emptySet()
    );
    LOG.info("Balance maps: {}", testBalanceMaps);
    assertNotNull(testBalanceMaps.leaderMaps("__consumer_offsets"));
    assertNull(testBalanceMaps.leaderMaps("__transaction_state"));
    assertNull(testBalanceMaps.followerMaps("__transaction_state"));
    assertNotNull(testBalanceMaps.leaderMaps("_confluent-tier-state"));
    assertNotNull(testBalanceMaps.followerMaps("_confluent-tier-state"));
  }

  @Test
  public void testBalanceMapsWithExcludedTopics() {
    SystemTopicEvenDistributionGoal.BalanceMaps testBalanceMaps = SystemTopicEvenDistributionGoal.BalanceMaps.fromClusterModel(
        mockClusterModel,
        Collections.emptySet()
    );
    SystemTopicEvenDistributionGoal.BalanceMaps testExcludedTopicBalanceMaps = SystemTopicEvenDistributionGoal.BalanceMaps.fromClusterModel(
        mockClusterModel,
        Collections.singleton("_confluent-tier-state")
    );
    LOG.info("Balance maps: {}", testExcludedTopicBalanceMaps);

    assertNotNull(testExcludedTopicBalanceMaps.leaderMaps("__consumer_offsets"));
    // An excluded topic still gets leader and follower maps; exclusion does not drop it from
    // tracking.
    assertNotNull(testExcludedTopicBalanceMaps.leaderMaps("_confluent-tier-state"));
    assertNotNull(testExcludedTopicBalanceMaps.followerMaps("_confluent-tier-state"));

    // Excluding a topic doesn't change the tracked leader balance data
    assertEquals(
        testBalanceMaps.leaderMaps("_confluent-tier-state"),
        testExcludedTopicBalanceMaps.leaderMaps("_confluent-tier-state")
    );
    assertEquals(
        testBalanceMaps.leaderMaps("__consumer_offsets"),
        testExcludedTopicBalanceMaps.leaderMaps("__consumer_offsets")
    );
  }

  @Test
  public void testBalanceMapsWithExcludedBrokers() {
    // Pre-run the method before we make calls onto mockClusterModel to alter brokerData
    SystemTopicEvenDistributionGoal.BalanceMaps.fromClusterModel(
        mockClusterModel,
        Collections.emptySet()
    );

    // Ensure if a broker is excluded, regardless of amount of topic data it manages, it never ends up in our
    // balance maps (since we only want to balance in terms of available brokers)
    when(broker3.isEligible()).thenReturn(false);

    // TreeSet ordering is important here, makes some assertions stable
    SortedSet<Broker> clusterEligibleWithoutBroker3 = testBrokers.stream().filter(
        b -> !b.equals(broker3)
    ).collect(Collectors.toCollection(TreeSet::new));
    when(mockClusterModel.eligibleSourceBrokers()).thenReturn(Collections.unmodifiableSortedSet(clusterEligibleWithoutBroker3));
    when(mockClusterModel.eligibleDestinationBrokers()).thenReturn(Collections.unmodifiableSortedSet(clusterEligibleWithoutBroker3));

    // Update our tracked data based on the mock changes
    SystemTopicEvenDistributionGoal.BalanceMaps testExcludedBrokerBalanceMaps = SystemTopicEvenDistributionGoal.BalanceMaps.fromClusterModel(
        mockClusterModel,
        Collections.emptySet()
    );
    LOG.info("Balance maps: {}", testExcludedBrokerBalanceMaps);

    assertNotNull(testExcludedBrokerBalanceMaps.leaderMaps("__consumer_offsets"));
    assertNotNull(testExcludedBrokerBalanceMaps.leaderMaps("_confluent-tier-state"));
    assertNotNull(testExcludedBrokerBalanceMaps.followerMaps("_confluent-tier-state"));

    assertFalse(testExcludedBrokerBalanceMaps.leaderMaps("__consumer_offsets")
        .trackedBrokers()
        .contains(3),
        String.format(
            "Expected broker %d to be absent from balance data for %s: %s (balance map %s)",
            3,
            "__consumer_offsets",
            testExcludedBrokerBalanceMaps.leaderMaps("__consumer_offsets"),
            testExcludedBrokerBalanceMaps.toRangeInfoString()
        )
    );
  }

  @Test
  public void testTopicBalanceDataHappyPath() {
    // No excluded brokers
    Set<Integer> brokers = testBrokers.stream().map(Broker::id).collect(Collectors.toSet());
    SystemTopicEvenDistributionGoal.TopicBalanceData tpd = new SystemTopicEvenDistributionGoal.TopicBalanceData(
        initialBrokerReplicas,
        brokers,
        brokers
    );

    // Verify replica counts and the allowed replica range
    assertEquals(0, tpd.brokerReplicaCount(0));
    // These counts include the test-topic replicas held in initialBrokerReplicas, giving B0 0, B1
    // 3, B2 5, B3 6, B4 4, B5 3, 21 in all. Over 6 brokers the mean is 3.5, so the allowed range
    // is 3 to 4, the mean rounded down and up.
    assertEquals(3, tpd.brokerReplicaCount(1));
    assertEquals(5, tpd.brokerReplicaCount(2));
    assertEquals(3, tpd.minAllowedReplicas());
    assertEquals(4, tpd.maxAllowedReplicas());

    // Recipients are the brokers below the 3.5 mean. Broker 4 holds 4, which is above the mean, so
    // it is a donor even though it sits at the upper bound.
    Set<Integer> belowMeanBrokers = new HashSet<>(
        Arrays.asList(
            BROKER_0,
            BROKER_1,
            BROKER_5
        )
    );
    assertEquals(belowMeanBrokers, tpd.eligibleRecipients());
    // Recipients iterate in replica-count order, so broker 0, which holds nothing, comes first.
    assertEquals(BROKER_0, (int) tpd.eligibleRecipients().iterator().next());

    validateExpectedDonors(
        tpd,
        /*
         * BROKER_3 holds the most replicas, then BROKER_2, then BROKER_4.
         */
        Arrays.asList(
            BROKER_3,
            BROKER_2,
            BROKER_4
        )
    );

    // Test basic move logic
    tpd.moveReplica(initialReplicaAssignments.get(CONSUMER_OFFSETS_0).get(0), BROKER_2, BROKER_0);
    assertEquals(1, tpd.brokerReplicaCount(0));
    assertEquals(4, tpd.brokerReplicaCount(2));
  }

  @Test
  public void testTopicBalanceDonorBroker() {
    // No excluded brokers
    Set<Integer> brokers = testBrokers.stream().map(Broker::id).collect(Collectors.toSet());
    SystemTopicEvenDistributionGoal.TopicBalanceData tpd = new SystemTopicEvenDistributionGoal.TopicBalanceData(
        initialBrokerReplicas,
        brokers,
        brokers
    );
    // Verify we can go through all of and exhaust all eligible brokers based on our given data.
    Set<Integer> donorsToExclude = new HashSet<>();

    // Broker 3 holds the most replicas
    assertEquals(BROKER_3, (int) tpd.mostLikelyDonor(donorsToExclude).get());

    // After donating 3 replicas broker 2 is the most likely donor.
    List<Replica> replicasToMove = tpd.replicasForBroker(BROKER_3).stream().limit(3).collect(Collectors.toList());
    // Moving three of broker 3's six replicas to broker 0 leaves both at 3, below the 3.5 mean.
    // Broker 3 then stops being a donor, leaving broker 2 (5) and then broker 4 (4).
    for (Replica replicaToMove : replicasToMove) {
      tpd.moveReplica(replicaToMove, BROKER_3, BROKER_0);
    }
    assertEquals(BROKER_2, (int) tpd.mostLikelyDonor(donorsToExclude).get());
    donorsToExclude.add(BROKER_2);
    assertEquals(BROKER_4, (int) tpd.mostLikelyDonor(donorsToExclude).get());
    donorsToExclude.add(BROKER_4);
    assertFalse(tpd.mostLikelyDonor(donorsToExclude).isPresent());
  }

  @Test
  public void testTopicBalanceDonorDeadBrokers() {
    Set<Integer> liveBrokers = testBrokers.stream().filter(
        b -> b.id() != 5
    ).map(Broker::id).collect(Collectors.toSet());
    Set<Integer> brokers = testBrokers.stream().map(Broker::id).collect(Collectors.toSet());
    // Broker 5 is eligible but left out of the live set, so it is treated as dead.
    SystemTopicEvenDistributionGoal.TopicBalanceData tpd = new SystemTopicEvenDistributionGoal.TopicBalanceData(
        initialBrokerReplicas,
        brokers,
        liveBrokers
    );

    int expectedMoveCount = tpd.brokerReplicaCount(BROKER_5);
    // Broker 5 holds 3 replicas (followers of tier state 0, 3 and 5). That is below the live mean
    // of 21 / 5 = 4.2, yet it must stay the top donor until it is empty because it is dead.
    for (int i = 0; i < expectedMoveCount; ++i) {
      assertTrue(tpd.brokerReplicaCount(BROKER_5) > 0);
      assertEquals(BROKER_5, (int) tpd.mostLikelyDonor(Collections.emptySet()).get());

      Optional<Replica> replicaToMove = tpd.replicasForBroker(BROKER_5).stream().findFirst();
      assertTrue(replicaToMove.isPresent());
      tpd.moveReplica(replicaToMove.get(), BROKER_5, BROKER_0);
    }

    // All replicas of dead broker 5 should be moved off now, the next donor is broker 3
    assertEquals(0, tpd.brokerReplicaCount(BROKER_5));
    // After the three moves broker 0 holds 3, and broker 3 still holds the highest count, 6.
    assertEquals(BROKER_3, (int) tpd.mostLikelyDonor(Collections.emptySet()).get());
  }

  @Test
  public void testTopicBalanceDataHandleDeadBrokers() {
    // Dead broker 3, broker 5
    Set<Integer> eligibleBrokers = testBrokers.stream().map(Broker::id).collect(Collectors.toSet());
    Set<Integer> liveEligibleBrokers = eligibleBrokers.stream().filter(
        b -> !b.equals(BROKER_3)
    ).filter(
        b -> !b.equals(BROKER_5)
    ).collect(Collectors.toSet());
    // The second argument is the eligible set and the third the live set; brokers 3 and 5 appear
    // only in the first.
    SystemTopicEvenDistributionGoal.TopicBalanceData tpd = new SystemTopicEvenDistributionGoal.TopicBalanceData(
        initialBrokerReplicas,
        eligibleBrokers,
        liveEligibleBrokers
    );

    // Verify replica counts and the allowed replica range
    assertEquals(0, tpd.brokerReplicaCount(0));
    assertEquals(3, tpd.brokerReplicaCount(1));
    assertEquals(6, tpd.brokerReplicaCount(3));
    assertEquals(3, tpd.brokerReplicaCount(5));
    // Brokers 3 and 5 are dead, so the 21 replicas are averaged over the 4 live brokers: 21 / 4 =
    // 5.25, giving 5 and 6. The dead brokers still report their own counts of 6 and 3.
    assertEquals(5, tpd.minAllowedReplicas());
    assertEquals(6, tpd.maxAllowedReplicas());

    // Live brokers below the allowed replica range
    Set<Integer> belowMeanLiveBrokers = new HashSet<>(
        Arrays.asList(
            BROKER_0,
            BROKER_1,
            BROKER_2,
            BROKER_4
        )
    );
    // Broker 2 holds 5, which is below 5.25, so it is still a recipient even though it equals the
    // lower bound. Dead brokers are never recipients.
    Set<Integer> eligibleRecipients = tpd.eligibleRecipients();
    assertEquals(belowMeanLiveBrokers, eligibleRecipients);
    // Recipients are ordered by their replica count
    assertEquals(
        Arrays.asList(
            BROKER_0,
            BROKER_1,
            BROKER_4,
            BROKER_2
        ),
        eligibleRecipients.stream().collect(Collectors.toList())
    );


    // Dead broker 3 is the first donor, followed by dead broker 5
    validateExpectedDonors(
        tpd,
        Arrays.asList(BROKER_3, BROKER_5)
    );

    // Ensure we can't make illegal moves if the only destination is "dead", we don't want to move data from
    // any broker onto a dead broker
    Assertions.assertThrows(IllegalArgumentException.class, () ->
        tpd.moveReplica(initialReplicaAssignments.get(TIER_STATE_0).get(1), BROKER_4, BROKER_5)
    );

    // Move from broker 3 to broker 1 should be legal
    tpd.moveReplica(initialReplicaAssignments.get(CONSUMER_OFFSETS_0).get(1), BROKER_3, BROKER_1);
    // Broker 3 drops from 6 to 5. The destination broker 1 is live, unlike broker 5 in the
    // rejected move above.
    assertEquals(5, tpd.brokerReplicaCount(3));
  }

  @Test
  public void testTopicBalanceDataExceptions() {
    Set<Integer> brokers = testBrokers.stream().map(Broker::id).collect(Collectors.toSet());
    SystemTopicEvenDistributionGoal.TopicBalanceData tpd = new SystemTopicEvenDistributionGoal.TopicBalanceData(
        initialBrokerReplicas,
        brokers,
        brokers
    );

    // Make sure we can't move a partition from Broker 4 to an unknown broker.
    Assertions.assertThrows(IllegalArgumentException.class, () ->
        tpd.moveReplica(initialReplicaAssignments.get(TIER_STATE_0).get(1), BROKER_4, BROKER_5 + 1)
    );
    // The failed move must leave broker 4's count at 4, so a rejected move changes nothing.
    assertEquals(4, tpd.brokerReplicaCount(BROKER_4));

    // Make sure we cannot move from an unknown broker when the replica is actually on broker 4
    Assertions.assertThrows(IllegalArgumentException.class, () ->
        tpd.moveReplica(initialReplicaAssignments.get(TIER_STATE_0).get(1), BROKER_5 + 1, BROKER_0)
    );
    assertEquals(4, tpd.brokerReplicaCount(BROKER_4));

    // Make sure we cannot move a replica from a broker that doesn't hold it
    Assertions.assertThrows(IllegalArgumentException.class, () ->
        tpd.moveReplica(initialReplicaAssignments.get(TIER_STATE_0).get(0), BROKER_4, BROKER_0)
    );
    assertEquals(4, tpd.brokerReplicaCount(BROKER_4));

    // A broker id outside the known set throws rather than reading as a count of 0.
    Assertions.assertThrows(IllegalArgumentException.class, () ->
        tpd.brokerReplicaCount(BROKER_5 + 1)
    );
  }

  @Test
  public void testAllLeadersOfTopicOnIgnoredBrokers() throws OptimizationFailureException {
    ensureAllFollowersOrAllLeadersOfTopicOnIgnoredBrokersCausesNoIssue(true);
  }

  @Test
  public void testAllFollowersOfTopicOnIgnoredBrokers() throws OptimizationFailureException {
    ensureAllFollowersOrAllLeadersOfTopicOnIgnoredBrokersCausesNoIssue(false);
  }

  public void ensureAllFollowersOrAllLeadersOfTopicOnIgnoredBrokersCausesNoIssue(
      boolean allLeadersInIgnoredBrokers
  ) throws OptimizationFailureException {
    // The assertions below treat broker 2 as the ignored broker.
    final ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(2);
    List<TopicPartition> partitions = new ArrayList<>();
    partitions.add(CONSUMER_OFFSETS_0);
    partitions.add(CONSUMER_OFFSETS_1);

    // Brokers 1 and 2 get replica index 0 and 1 of both partitions. The flag puts leadership on
    // broker 2 when true and on broker 1 otherwise, and broker 0 starts empty.
    partitions.forEach(
        partition -> cluster.createReplica("0", 1, partition, 0, !allLeadersInIgnoredBrokers)
    );
    partitions.forEach(
        partition -> cluster.createReplica("0", 2, partition, 1, allLeadersInIgnoredBrokers)
    );
    // range(1, 3) covers brokers 1 and 2, the only ones holding replicas.
    partitions.forEach(
        tp -> IntStream.range(1, 3).forEach(
            brokerId -> cluster.setReplicaLoad(
                "0",
                brokerId,
                tp,
                DeterministicCluster.defaultLoad(),
                Collections.singletonList(1L)
            )
        )
    );

    // This test runs against a real ClusterModel, so the goal is configured from the unit-test
    // properties first.
    testGoal.configure(new KafkaCruiseControlConfig(
        KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties()).mergedConfigValues()
    );
    testGoal.initGoalState(cluster, testOptimizationOptions, Optional.empty());
    testGoal.optimize(cluster, Collections.emptySet(), testOptimizationOptions);

    // No replica on the ignored broker changes, no replica on non ignored brokers moves to the ignored broker
    Assertions.assertEquals(
        1,
        cluster.broker(0).replicas().size()
    );
    // Broker 1 starts with both non-ignored replicas and broker 0 with none. One each afterwards
    // means exactly one replica moved from broker 1 to broker 0.
    Assertions.assertEquals(
        1,
        cluster.broker(1).replicas().size()
    );
    partitions.forEach(
        tp -> Assertions.assertNotNull(cluster.broker(2).replica(tp))
    );
    // Leadership on the ignored broker must be unchanged in both variants.
    if (allLeadersInIgnoredBrokers) {
      partitions.forEach(
          tp -> Assertions.assertTrue(cluster.broker(2).replica(tp).isLeader())
      );
    } else {
      partitions.forEach(
          tp -> Assertions.assertFalse(cluster.broker(2).replica(tp).isLeader())
      );

    }
  }
}
