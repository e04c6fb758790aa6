/*
 * Checks how the producer-inbound and consumer-outbound capacity goals treat a saturated replica,
 * one whose own produce and consume load is already above the allowed per-broker capacity, so it
 * fits on no broker. Each test builds a small deterministic cluster model and runs both goals from
 * the shared set in turn. The calls go in a fixed order: configure in setUp, then initGoalState,
 * then optimize or replicaActionAcceptance. The tests then check placements, acceptance results or
 * thrown failures. They show these two goals tolerating a saturated replica that is the only
 * problem, while the disk and network capacity goals fail on the same kind of load. The last two
 * tests read the hot-partition summary from initClusterModel and the saturated-replica move count
 * left after a disk goal has moved replicas.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.ReplicaBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.util.HotPartitionsInfo;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster.TestBrokerPlacementInfo;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster.TestPartitionInfo;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster.TestReplicaInfo;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster.TestReplicaLoad;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig;
import static com.linkedin.kafka.cruisecontrol.common.Resource.CONSUME_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_IN;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.PRODUCE_IN;
import static com.linkedin.kafka.cruisecontrol.common.TestConstants.BROKER_CAPACITY;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_CONSUMER_OUTBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_DISK_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_INBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_NETWORK_OUTBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.DEFAULT_PRODUCER_INBOUND_CAPACITY_THRESHOLD;
import static com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig.HOT_PARTITION_CAPACITY_UTILIZATION_THRESHOLD_DEFAULT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Replica loads are given as multiples of the allowed and hot capacities derived below, so each
 * scenario is defined relative to the thresholds rather than by absolute numbers.
 */
public class SaturatedProduceConsumeReplicasTest {
  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so every test
   * starts with freshly constructed goals, which setUp configures again.
   */
  private final ProducerInboundCapacityGoal produceGoal = new ProducerInboundCapacityGoal();
  private final ConsumerOutboundCapacityGoal consumeGoal = new ConsumerOutboundCapacityGoal();
  /**
   * Every test that loops over this set runs both goals. HashSet iteration order is unspecified,
   * so no test may depend on which goal runs first.
   */
  private final Set<CapacityGoal> skipSaturatedGoals =
      new HashSet<>(Arrays.asList(produceGoal, consumeGoal));

  /**
   * The allowed capacity is the default threshold fraction times the test broker capacity for that
   * resource. A replica whose load alone is above it is what these tests call saturated.
   */
  private static final double ALLOWED_PRODUCE_CAPACITY = DEFAULT_PRODUCER_INBOUND_CAPACITY_THRESHOLD * BROKER_CAPACITY.get(PRODUCE_IN);
  private static final double ALLOWED_CONSUME_CAPACITY = DEFAULT_CONSUMER_OUTBOUND_CAPACITY_THRESHOLD * BROKER_CAPACITY.get(CONSUME_OUT);
  /**
   * A replica above this fraction of broker capacity counts as hot. The hot-partition tests place
   * replicas one or two units above it.
   */
  private static final double HOT_PRODUCE_PARTITION_THRESHOLD =
          HOT_PARTITION_CAPACITY_UTILIZATION_THRESHOLD_DEFAULT * BROKER_CAPACITY.get(PRODUCE_IN);
  private static final double HOT_CONSUME_PARTITION_THRESHOLD =
          HOT_PARTITION_CAPACITY_UTILIZATION_THRESHOLD_DEFAULT * BROKER_CAPACITY.get(CONSUME_OUT);
  /**
   * The disk scenarios use this value. A load of 0.6 of it per replica lets one replica fit on a
   * broker but not two, and 10 above it fits nowhere.
   */
  private static final double ALLOWED_DISK_CAPACITY = DEFAULT_DISK_CAPACITY_THRESHOLD * BROKER_CAPACITY.get(DISK);
  /**
   * These options are built with no builder settings, and every goal call in the tests shares
   * them.
   */
  OptimizationOptions defaultOptions = new OptimizationOptions.Builder().build();

  /**
   * This leader sits on broker 0 with produce and consume load 10 above the allowed capacity, so
   * moving it to any broker would breach the limit there.
   */
  private static final TestReplicaInfo SATURATED_LEADER_INFO =
      new TestReplicaInfo(0, new TestReplicaLoad(0, ALLOWED_PRODUCE_CAPACITY + 10, ALLOWED_CONSUME_CAPACITY + 10, 0));
  private static final TestPartitionInfo SATURATED_PARTITION_INFO_T0_B0 =
      new TestPartitionInfo("saturatedTopic0Broker0", 0, SATURATED_LEADER_INFO);

  /**
   * At 0.6 of the allowed capacity, one regular replica fits on a broker, but two together reach
   * 1.2 and overload it.
   */
  private static final TestReplicaInfo REGULAR_LEADER_INFO_0 =
      new TestReplicaInfo(0, new TestReplicaLoad(0, ALLOWED_PRODUCE_CAPACITY * 0.6, ALLOWED_CONSUME_CAPACITY * 0.6, 0));
  private static final TestPartitionInfo REGULAR_PARTITION_INFO_TO_B0 =
      new TestPartitionInfo("regularTopic0Broker0", 0, REGULAR_LEADER_INFO_0);

  /**
   * This spec gives the same 0.6 load on broker 1. The two partitions built from it put broker 1
   * at 1.2 of allowed whenever both are in one model.
   */
  private static final TestReplicaInfo REGULAR_LEADER_INFO_1 =
      new TestReplicaInfo(1, new TestReplicaLoad(0, ALLOWED_PRODUCE_CAPACITY * 0.6, ALLOWED_CONSUME_CAPACITY * 0.6, 0));
  private static final TestPartitionInfo REGULAR_PARTITION_INFO_T0_B1 =
      new TestPartitionInfo("regularTopic0Broker1", 0, REGULAR_LEADER_INFO_1);
  private static final TestPartitionInfo REGULAR_PARTITION_INFO_T1_B1 =
      new TestPartitionInfo("regularTopic1Broker1", 0, REGULAR_LEADER_INFO_1);

  /**
   * This spec gives a 0.6 load on broker 2, so broker 2 has room for no further regular replica.
   */
  private static final TestReplicaInfo REGULAR_LEADER_INFO_2 =
      new TestReplicaInfo(2, new TestReplicaLoad(0, ALLOWED_PRODUCE_CAPACITY * 0.6, ALLOWED_CONSUME_CAPACITY * 0.6, 0));
  private static final TestPartitionInfo REGULAR_PARTITION_INFO_T0_B2 =
      new TestPartitionInfo("regularTopic0Broker2", 0, REGULAR_LEADER_INFO_2);

  @BeforeEach
  public void setUp() {
    // Configuration has to happen before any initGoalState or optimize call that the tests make on
    // these goals.
    for (CapacityGoal goal: skipSaturatedGoals) {
      goal.configure(kafkaCruiseControlConfig().mergedConfigValues());
    }
  }

  /**
   * Broker 0 hosts a saturated replica and a regular replica. Optimization should succeed, keeping the
   * saturated replica on broker 0 while the regular replica ends up on broker 2.
   */
  @Test
  public void testDoNotFailIfSaturatedReplicaIsOnlyIssue() throws OptimizationFailureException {
    // Each goal gets its own freshly generated model, because optimize moves replicas inside the
    // model it is given.
    for (CapacityGoal goal: skipSaturatedGoals) {
      // Broker 0 holds the saturated leader and a regular leader at 0.6, broker 1 holds a regular
      // leader at 0.6, and broker 2 starts empty.
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
          Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
          Arrays.asList(
              SATURATED_PARTITION_INFO_T0_B0,
              REGULAR_PARTITION_INFO_T0_B1,
              REGULAR_PARTITION_INFO_TO_B0
          )
      );

      // The goal state is initialised from this exact model before optimize runs on it.
      goal.initGoalState(clusterModel, defaultOptions, Optional.empty());
      goal.optimize(clusterModel, Collections.emptySet(), defaultOptions);

      // The saturated replica stays on broker 0 because every destination would exceed the limit,
      // yet optimize does not throw.
      assertEquals(1, clusterModel.broker(0).numReplicasOfTopicInBroker("saturatedTopic0Broker0"));
      assertEquals(1, clusterModel.broker(1).numReplicasOfTopicInBroker("regularTopic0Broker1"));
      // The regular replica leaves broker 0 for broker 2. Moving it to broker 1 would give 0.6 +
      // 0.6 = 1.2 of allowed there, while the empty broker 2 ends at 0.6.
      assertEquals(1, clusterModel.broker(2).numReplicasOfTopicInBroker("regularTopic0Broker0"));
    }
  }

  /**
   * Broker 0 hosts a saturated replica, and broker 1 is overloaded by two regular replicas.
   * Optimization is expected to fail.
   */
  @Test
  public void testFailIfSaturatedReplicaIsNotOnlyIssue() throws OptimizationFailureException {
    for (CapacityGoal goal : skipSaturatedGoals) {
      // Broker 1 is at 1.2 of allowed and broker 2 already at 0.6. Moving a broker 1 replica to
      // broker 2 only shifts the 1.2 overload there, and broker 0 cannot receive because it hosts
      // the saturated replica.
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
          Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
          Arrays.asList(
              SATURATED_PARTITION_INFO_T0_B0,
              REGULAR_PARTITION_INFO_T0_B1,
              REGULAR_PARTITION_INFO_T1_B1,
              REGULAR_PARTITION_INFO_T0_B2
          )
      );

      goal.initGoalState(clusterModel, defaultOptions, Optional.empty());

      // The failure comes from the overload on regular brokers, not from the saturated replica,
      // which is what sets this case apart from the previous test.
      assertThrows(OptimizationFailureException.class,
                   () -> goal.optimize(clusterModel, Collections.emptySet(), defaultOptions));
    }
  }

  /**
   * Broker 0 hosts a saturated replica but is passed to the cluster model as an ignored broker.
   * Optimization should not fail.
   */
  @Test
  public void testDoNotFailIfIgnoredBrokerIsSaturated() throws OptimizationFailureException {
    for (CapacityGoal goal: skipSaturatedGoals) {
      // The second argument lists broker 0 as ignored. Broker 1 still starts at 1.2 of allowed,
      // but moving one replica to the empty broker 2 leaves both at 0.6, so optimize is expected
      // to finish without throwing.
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
              Collections.singletonList(0),
              Arrays.asList(
                      SATURATED_PARTITION_INFO_T0_B0,
                      REGULAR_PARTITION_INFO_T0_B1,
                      REGULAR_PARTITION_INFO_T1_B1
              )
      );
      goal.initGoalState(clusterModel, defaultOptions, Optional.empty());
      goal.optimize(clusterModel, Collections.emptySet(), defaultOptions);
    }
  }

  /**
   * Moving a saturated replica, moving a replica to a saturated broker and swapping with a saturated broker
   * are rejected, while moves of regular replicas between regular brokers are accepted.
   */
  @Test
  public void testRejectMovesIncludingSaturatedReplicasAndSaturatedBrokers() throws OptimizationFailureException {
    for (CapacityGoal goal: skipSaturatedGoals) {
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
              Arrays.asList(
                      SATURATED_PARTITION_INFO_T0_B0,
                      REGULAR_PARTITION_INFO_T0_B1
              )
      );
      // Only initGoalState runs here. The test then queries replicaActionAcceptance for single
      // candidate actions and never optimizes.
      goal.initGoalState(clusterModel, defaultOptions, Optional.empty());

      /* Cannot move a saturated replica */
      ReplicaBalancingAction moveSaturatedReplica = new ReplicaBalancingAction(
              clusterModel.getPartitionsByTopic().get("saturatedTopic0Broker0").get(0).topicPartition(),
              0, 2, ActionType.INTER_BROKER_REPLICA_MOVEMENT);
      // Moving the saturated replica from broker 0 to the empty broker 2 is rejected at replica
      // level, even though the destination has room.
      assertEquals(ActionAcceptance.REPLICA_REJECT,
              goal.replicaActionAcceptance(moveSaturatedReplica, clusterModel));

      /* Can still move a regular replica */
      ReplicaBalancingAction moveRegularReplica = new ReplicaBalancingAction(
              clusterModel.getPartitionsByTopic().get("regularTopic0Broker1").get(0).topicPartition(),
              1, 2, ActionType.INTER_BROKER_REPLICA_MOVEMENT);
      // The same move for a regular replica, broker 1 to broker 2, is accepted, so the rejection
      // above is caused by the replica and not by broker 2.
      assertEquals(ActionAcceptance.ACCEPT,
              goal.replicaActionAcceptance(moveRegularReplica, clusterModel));

      /* Cannot move to a saturated broker */
      clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
              Arrays.asList(
                      SATURATED_PARTITION_INFO_T0_B0,
                      REGULAR_PARTITION_INFO_T0_B1,
                      REGULAR_PARTITION_INFO_T1_B1
              )
      );
      // Broker 1 now holds two regular replicas. Moving one of them to broker 0 is rejected
      // because broker 0 hosts the saturated replica.
      ReplicaBalancingAction moveToSaturatedBroker = new ReplicaBalancingAction(
              clusterModel.getPartitionsByTopic().get("regularTopic0Broker1").get(0).topicPartition(),
              1, 0, ActionType.INTER_BROKER_REPLICA_MOVEMENT);
      assertEquals(ActionAcceptance.REPLICA_REJECT,
              goal.replicaActionAcceptance(moveToSaturatedBroker, clusterModel));

      /* Can still move to a regular broker */
      ReplicaBalancingAction moveToRegularBroker = new ReplicaBalancingAction(
              clusterModel.getPartitionsByTopic().get("regularTopic0Broker1").get(0).topicPartition(),
              1, 2, ActionType.INTER_BROKER_REPLICA_MOVEMENT);
      // The same replica may go to broker 2, where it would end at 0.6 of allowed.
      assertEquals(ActionAcceptance.ACCEPT,
              goal.replicaActionAcceptance(moveToRegularBroker, clusterModel));

      /* Cannot swap with a saturated broker */
      clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
              Arrays.asList(
                      SATURATED_PARTITION_INFO_T0_B0,
                      REGULAR_PARTITION_INFO_TO_B0,
                      REGULAR_PARTITION_INFO_T0_B1
              )
      );
      // This swap exchanges the regular replica on broker 0 with the regular one on broker 1. It
      // is rejected because one side is the broker hosting the saturated replica, even though
      // neither swapped replica is saturated.
      ReplicaBalancingAction swapWithSaturatedBroker = new ReplicaBalancingAction(
              clusterModel.getPartitionsByTopic().get("regularTopic0Broker0").get(0).topicPartition(),
              0, 1, ActionType.INTER_BROKER_REPLICA_SWAP,
              clusterModel.getPartitionsByTopic().get("regularTopic0Broker1").get(0).topicPartition());
      assertEquals(ActionAcceptance.REPLICA_REJECT,
              goal.replicaActionAcceptance(swapWithSaturatedBroker, clusterModel));
    }
  }

  /**
   * Disk, network inbound and network outbound capacity goals should fail optimization when a single replica
   * exceeds the allowed capacity on their resource.
   */
  @Test
  public void testOtherGoalsFailUtilizationCheckWithSaturatedReplicas() throws OptimizationFailureException {
    // The network limits are derived the same way as the produce and consume limits: default
    // threshold times test broker capacity.
    double allowedNwInCapacity = DEFAULT_NETWORK_INBOUND_CAPACITY_THRESHOLD * BROKER_CAPACITY.get(NW_IN);
    double allowedNwOutCapacity = DEFAULT_NETWORK_OUTBOUND_CAPACITY_THRESHOLD * BROKER_CAPACITY.get(NW_OUT);
    // One leader on broker 0 exceeds the allowed network inbound, network outbound and disk
    // capacity, each by 10, so it fits nowhere for any of those resources.
    TestReplicaInfo saturatedLeaderInfo = new TestReplicaInfo(
            0, new TestReplicaLoad(0.0, allowedNwInCapacity + 10, allowedNwOutCapacity + 10,
            ALLOWED_DISK_CAPACITY + 10));
    TestPartitionInfo saturatedPartitionInfo = new TestPartitionInfo("saturatedTopic0Broker0", 0, saturatedLeaderInfo);

    // This model has a single partition, and the same model instance is handed to all three goals
    // below.
    ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
            Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 2)),
            Collections.singletonList(saturatedPartitionInfo));
    // Unlike the produce and consume goals, each of these goals must throw on a replica that by
    // itself exceeds its limit.
    setUpGoalAndAssertOptimizationFails(new DiskCapacityGoal(), clusterModel);
    setUpGoalAndAssertOptimizationFails(new NetworkInboundCapacityGoal(), clusterModel);
    setUpGoalAndAssertOptimizationFails(new NetworkOutboundCapacityGoal(), clusterModel);
  }

  /**
   * The helper runs configure, initGoalState and optimize on the given goal and expects optimize
   * itself to throw. A throw from configure or initGoalState would leave the test as an error
   * instead of satisfying assertThrows.
   */
  private void setUpGoalAndAssertOptimizationFails(AbstractGoal goal, ClusterModel clusterModel) throws OptimizationFailureException {
    goal.configure(kafkaCruiseControlConfig().mergedConfigValues());
    goal.initGoalState(clusterModel, defaultOptions, Optional.empty());
    assertThrows(OptimizationFailureException.class,
            () -> goal.optimize(clusterModel, Collections.emptySet(), defaultOptions));
  }

  /**
   * Hot and saturated partitions should be tracked per broker in HotPartitionsInfo, together with the
   * saturated replicas and the maximum replica load.
   */
  @Test
  public void testHotPartitionInfo() {
    for (CapacityGoal goal: skipSaturatedGoals) {
      // Both values are 11 above the allowed capacity, one more than the shared saturated leader's
      // 10, so this replica is strictly the heaviest in the model whichever resource the goal
      // measures.
      double maxLoad = Math.max(ALLOWED_PRODUCE_CAPACITY + 11, ALLOWED_CONSUME_CAPACITY + 11);

      // This replica is 1 above the hot threshold, and the test expects it to count as hot but not
      // as saturated.
      TestReplicaInfo hotLeaderInfo0 = new TestReplicaInfo(0, new TestReplicaLoad(
              0.0, HOT_PRODUCE_PARTITION_THRESHOLD + 1, HOT_CONSUME_PARTITION_THRESHOLD + 1, 0.0));
      TestPartitionInfo hotPartitionInfoT0B0 = new TestPartitionInfo("hotTopic0Broker0", 0, hotLeaderInfo0);

      // This leader is placed on broker 1, where it is the only replica.
      TestReplicaInfo extraSaturatedLeaderInfo = new TestReplicaInfo(
              1, new TestReplicaLoad(0.0, maxLoad, maxLoad, 0.0));
      TestPartitionInfo extraSaturatedPartitionInfoT0B0 = new TestPartitionInfo("extraSaturatedTopic0Broker1", 0,
                                                                                extraSaturatedLeaderInfo);

      /* Another hot partition, placed on broker 2 */
      TestReplicaInfo hotLeaderInfo1 = new TestReplicaInfo(2, new TestReplicaLoad(
              0.0, HOT_PRODUCE_PARTITION_THRESHOLD + 2, HOT_CONSUME_PARTITION_THRESHOLD + 2, 0.0));
      TestPartitionInfo hotPartitionInfoT0B1 = new TestPartitionInfo("hotTopic0Broker2", 0, hotLeaderInfo1);

      // The model holds four single-replica partitions. Broker 0 gets a hot partition and the
      // shared saturated one, broker 1 gets the heavier saturated one, and broker 2 gets a second
      // hot one.
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 3)),
              Arrays.asList(hotPartitionInfoT0B0, SATURATED_PARTITION_INFO_T0_B0,
                      extraSaturatedPartitionInfoT0B0, hotPartitionInfoT0B1));
      // initClusterModel alone produces the summary read below, and no optimization runs in this
      // test.
      HotPartitionsInfo hotPartitionsInfo = goal.initClusterModel(clusterModel);

      // The keys are broker ids. Each value lists the partitions reported as hot for that broker.
      Map<Integer, List<TopicPartition>> hotPartitionsByBroker = hotPartitionsInfo.hotPartitionsByBroker();

      // Broker 0 is hot and is hosting the hotTopic0 partition and the saturated partition
      assertTrue(hotPartitionsByBroker.containsKey(0));
      List<TopicPartition> hotPartitionsOnBroker0 = hotPartitionsByBroker.get(0);
      // Broker 0 has two entries, the hot partition and the saturated one, which shows that a
      // saturated partition is reported as hot too.
      assertEquals(2, hotPartitionsOnBroker0.size());
      assertTrue(hotPartitionsOnBroker0.contains(clusterModel.getPartitionsByTopic()
              .get("hotTopic0Broker0").get(0).topicPartition()), "TODO");
      TopicPartition saturatedTopicPartition = clusterModel.getPartitionsByTopic().get("saturatedTopic0Broker0").get(0).topicPartition();
      assertTrue(hotPartitionsOnBroker0.contains(saturatedTopicPartition), "TODO");

      // Broker 1 is saturated and is hosting the extraSaturated partition
      assertTrue(hotPartitionsByBroker.containsKey(1), "TODO");
      List<TopicPartition> hotPartitionsOnBroker1 = hotPartitionsByBroker.get(1);
      // Only the heavier saturated replica lives on broker 1.
      assertEquals(1, hotPartitionsOnBroker1.size());
      TopicPartition extraSaturatedTopicPartition =
          clusterModel.getPartitionsByTopic().get("extraSaturatedTopic0Broker1").get(0).topicPartition();
      assertTrue(hotPartitionsOnBroker1.contains(extraSaturatedTopicPartition), "TODO");

      // Broker 2 is hot and is hosting the hotTopic0Broker2 partition
      assertTrue(hotPartitionsByBroker.containsKey(2), "TODO");
      // Broker 2's single hot partition brings the total to 2 + 1 + 1 = 4. Only the two replicas
      // above the allowed capacity are expected among the saturated replicas.
      List<TopicPartition> hotPartitionsOnBroker2 = hotPartitionsByBroker.get(2);
      assertEquals(1, hotPartitionsOnBroker2.size());
      assertTrue(hotPartitionsOnBroker2.contains(clusterModel.getPartitionsByTopic()
              .get("hotTopic0Broker2").get(0).topicPartition()), "TODO");

      // There are four hot partitions in total
      assertEquals(4, hotPartitionsInfo.totalNumHotPartitions());

      // There are two saturated replicas in the cluster
      assertEquals(new HashSet<Replica>(Arrays.asList(clusterModel.broker(0).replica(saturatedTopicPartition),
              clusterModel.broker(1).replica(extraSaturatedTopicPartition))), hotPartitionsInfo.saturatedReplicas());

      // The max load in the cluster is either on the produce- or consume-heavy saturated replica
      assertEquals(maxLoad, hotPartitionsInfo.maxReplicaLoad());
    }
  }

  /**
   * After DiskCapacityGoal has optimized the cluster, the saturated replica move counts of the two partitions
   * should add up to one.
   */
  @Test
  public void testSaturatedReplicaMoveCount() throws OptimizationFailureException {
    for (CapacityGoal goal: skipSaturatedGoals) {
      // Both partitions share this leader spec, so broker 0 holds two saturated leaders, each
      // using 0.6 of allowed disk, for 1.2 in total.
      TestReplicaInfo saturatedLeaderInfo = new TestReplicaInfo(
              0, new TestReplicaLoad(0.0, ALLOWED_PRODUCE_CAPACITY + 10, ALLOWED_CONSUME_CAPACITY + 10,
              ALLOWED_DISK_CAPACITY * 0.6));
      // The follower is above the hot threshold for produce and consume but saturated for
      // neither.
      TestReplicaInfo hotFollowerInfo1 = new TestReplicaInfo(
              1, new TestReplicaLoad(0.0, HOT_PRODUCE_PARTITION_THRESHOLD + 1,
              HOT_CONSUME_PARTITION_THRESHOLD + 1, ALLOWED_DISK_CAPACITY * 0.6));

      // Each partition also has a follower on broker 1 built from the same spec, so broker 1
      // likewise carries 1.2 of allowed disk.
      TestPartitionInfo partitionInfo1 = new TestPartitionInfo(
              "topic1", 0, saturatedLeaderInfo,
              Collections.singletonList(hotFollowerInfo1));

      TestPartitionInfo partitionInfo2 = new TestPartitionInfo(
              "topic2", 0, saturatedLeaderInfo,
              Collections.singletonList(hotFollowerInfo1));

      // Only brokers 0 and 1 receive replicas, and both start above the allowed disk capacity.
      ClusterModel clusterModel = DeterministicCluster.generateClusterModel(
              Collections.singletonList(new TestBrokerPlacementInfo(0, 0, 4)),
              Arrays.asList(partitionInfo1, partitionInfo2));

      /* Run DiskCapacityGoal first so that replicas are moved */
      DiskCapacityGoal diskCapacityGoal = new DiskCapacityGoal();
      // The disk goal must bring brokers 0 and 1 from 1.2 down to the allowed disk capacity.
      // Moving one 0.6 replica off each broker is enough.
      diskCapacityGoal.configure(kafkaCruiseControlConfig().mergedConfigValues());
      diskCapacityGoal.initGoalState(clusterModel, defaultOptions, Optional.empty());
      diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), defaultOptions);

      // The produce or consume goal is initialised only after the disk moves, so its state
      // reflects where the disk goal put the replicas.
      goal.initGoalState(clusterModel, defaultOptions, Optional.empty());

      // Broker 0 can shed disk load only by moving one of its two saturated leaders. The assertion
      // expects exactly one saturated move recorded across both partitions for this goal's
      // resource.
      assertEquals(1.0, clusterModel.getPartitionsByTopic().get("topic1").get(0)
              .saturatedReplicaMoveCount(goal.resource()) + clusterModel.getPartitionsByTopic()
              .get("topic2").get(0).saturatedReplicaMoveCount(goal.resource()));
    }
  }
}
