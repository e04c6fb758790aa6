package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.GoalOptimizationHistoryOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PartitionBalancingAction;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Replica;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests DiskCapacityGoal: action acceptance, hot partition detection, and optimize outcomes with
 * ignored, dead or bad-disk brokers, minimum free space and the balancing delta.
 */
public class DiskCapacityGoalTest {
  private final String rack = "rack";
  private final List<Long> windows = Collections.singletonList(1L);

  private final TopicPartition t1p0 = new TopicPartition("topic1", 0);
  private final TopicPartition t1p1 = new TopicPartition("topic1", 1);
  private final TopicPartition t1p2 = new TopicPartition("topic1", 2);
  private final TopicPartition t2p0 = new TopicPartition("topic2", 0);
  private final TopicPartition t2p1 = new TopicPartition("topic2", 1);
  private final TopicPartition t2p2 = new TopicPartition("topic2", 2);
  private final double brokerCapacityValue = 100.0;
  private final BrokerCapacityInfo capacityInfo = BrokerCapacityInfo.builder().capacity(
      Arrays.stream(Resource.values()).collect(Collectors.toMap(k -> k, k -> brokerCapacityValue))).build();
  private final double hotPartitionPercentage = 0.2;
  private final double minHotPartitionUsage = brokerCapacityValue * hotPartitionPercentage;
  // utilization threshold of 20% corresponds to a range of [20, 100]
  private final BalancingConstraint balancingConstraint =
      new BalancingConstraint(KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig());

  private ClusterModel clusterModel;
  private CapacityGoal diskCapacityGoal;

  @BeforeEach
  public void setUp() {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Disk capacity 329 applies only to the setUp model. Its goal uses the default constraint, and
    // tests needing other settings build their own goal.
    brokerCapacity.put(Resource.DISK, 329.0);
    this.clusterModel = DeterministicCluster.smallClusterModel(brokerCapacity);
    this.diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);
  }

  @Test
  public void testUnsuccessfulPartitionMove() {
    Map<Replica, Broker> replicaMoves = new HashMap<>();

    // This failure move should prohibit broker 1 from accepting broker zero's move.
    Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T2");
    // findAny().get() throws NoSuchElementException if the broker holds no such replica, so these
    // tests depend on the fixed layout of smallClusterModel.
    replicaMoves.put(broker1Replicas.stream().filter(replica -> replica.topicPartition().partition() == 0).findAny().get(),
        clusterModel.broker(0));

    // This success move should be accepted by broker 1 because it's already hosting broker 1's topic partition.
    Collection<Replica> broker2Replicas = clusterModel.broker(2).replicasOfTopicInBroker("T2");
    replicaMoves.put(broker2Replicas.stream().filter(replica -> replica.topicPartition().partition() == 0).findAny().get(),
        clusterModel.broker(1));

    // Verify that the partition balancing action is rejected.
    Assertions.assertEquals(ActionAcceptance.REPLICA_REJECT, diskCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves), clusterModel));
  }

  @Test
  public void testSuccessfulPartitionMove() {
    Map<Replica, Broker> replicaMoves = new HashMap<>();

    // This move should be accepted by broker 1, because it's already own broker 0's partition.
    Collection<Replica> broker0Replicas = clusterModel.broker(0).replicasOfTopicInBroker("T1");
    replicaMoves.put(broker0Replicas.stream().filter(replica -> replica.topicPartition().partition() == 1).findAny().get(),
        clusterModel.broker(1));

    // This move should be accepted by broker 2, because it has a sister replica of its partition (after the previous
    // move is applied).
    Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T1");
    // Filling the map does not change the model, so this lookup still reads broker 1's current T1
    // replicas.
    replicaMoves.put(broker1Replicas.stream().filter(replica -> replica.topicPartition().partition() == 1).findAny().get(),
        clusterModel.broker(2));

    // Verify that the partition balancing action is accepted.
    Assertions.assertEquals(ActionAcceptance.ACCEPT, diskCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves), clusterModel));
  }

  @Test
  public void testAnalyzeHotPartitions() {
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    // With every capacity at 100 (capacityInfo), a 0.2 threshold splits at 20: 31, 50 and 35 count
    // as hot, while 15, 9 and -10 do not.
    props.put("hot.partition.capacity.utilization.threshold", Double.toString(hotPartitionPercentage));
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    BalancingConstraint balancingConstraint = new BalancingConstraint(config);
    // Checks that the property reached the constraint, so a later failure points at the goal
    // rather than at config parsing.
    Assertions.assertEquals(hotPartitionPercentage, balancingConstraint.hotPartitionUtilizationThreshold());

    // 1. Populate expected results and cluster model
    // hotPartitions for broker 1 : 31 (T1P0)
    // hotPartitions for broker 3 : 50 (T2P0), 35 (T2P2)
    Map<Integer, List<TopicPartition>> expectedHotPartitionsByBroker = createClusterModelWithHotPartitions();

    // 2. Run goal initialization and get cruise control's hot partition view of the cluster
    DiskCapacityGoal goal = new DiskCapacityGoal(balancingConstraint);
    // This uses the local constraint carrying the 0.2 threshold, not the field of the same name.
    Map<Integer, List<TopicPartition>> receivedHotPartitionsByBroker = goal.initClusterModel(clusterModel).hotPartitionsByBroker();
    // 3. Verify the actual behavior
    Assertions.assertEquals(expectedHotPartitionsByBroker, receivedHotPartitionsByBroker);
  }

  @Test
  public void testInitGoalStateFailsWhenIgnoredBrokersOverCapacityExist() {
    // Create cluster model.
    Map<Integer, Broker.Strategy> brokerStrategies = new HashMap<>();
    // Broker 0 is ignored and carries two 200000 loads on top of the helper's two 200 T1 replicas.
    // The goal may not move them off, so optimize must throw.
    brokerStrategies.put(0, Broker.Strategy.IGNORE);
    ClusterModel clusterModel = createClusterModelWithCells(TestConstants.BROKER_CAPACITY, brokerStrategies);
    // Create partitions
    TopicPartition pInfoT0 = new TopicPartition("TP0", 0);
    TopicPartition pInfoT1 = new TopicPartition("TP1", 0);
    boolean isLeader = true;
    clusterModel.createReplica("0", 0, pInfoT0, 0, isLeader);
    clusterModel.createReplica("0", 0, pInfoT1, 0, isLeader);
    clusterModel.setReplicaLoad("0", 0, pInfoT0, metricValues(200000.0, isLeader), Collections.singletonList(1L));
    clusterModel.setReplicaLoad("0", 0, pInfoT1, metricValues(200000.0, isLeader), Collections.singletonList(1L));
    assertThrows(OptimizationFailureException.class, () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testPartitionMoveRespectsPartitionIneligibleBrokers() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 329.0);
    // Same layout and loads as createClusterModelWithCells, built inline here.
    ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(brokerCapacity, Collections.emptyMap());
    List<Long> windows = Collections.singletonList(1L);

    // Create partitions
    TopicPartition pInfoT10 = new TopicPartition("T1", 0);
    clusterModel.createReplica("0", 0, pInfoT10, 0, true);
    clusterModel.setReplicaLoad("0", 0, pInfoT10, metricValues(200, true), windows);

    clusterModel.createReplica("0", 1, pInfoT10, 1, false);
    clusterModel.setReplicaLoad("0", 1, pInfoT10, metricValues(200, false), windows);

    TopicPartition pInfoT11 = new TopicPartition("T1", 1);
    clusterModel.createReplica("0", 0, pInfoT11, 0, true);
    clusterModel.setReplicaLoad("0", 0, pInfoT11, metricValues(200.0, true), windows);

    clusterModel.createReplica("0", 1, pInfoT11, 1, false);
    clusterModel.setReplicaLoad("0", 1, pInfoT11, metricValues(200, false), windows);

    OptimizationOptions options = new OptimizationOptions.Builder().build();
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), options);

    // Brokers 0 and 1 each start with 2 × 200 = 400 against a disk capacity of 329, so one
    // partition has to leave each of them. The run ends with one T1 replica each on brokers 2 and
    // 3.
    Assertions.assertEquals(clusterModel.broker(2).replicasOfTopicInBroker("T1").size(), 1);
    Assertions.assertEquals(clusterModel.broker(3).replicasOfTopicInBroker("T1").size(), 1);

    // Move the partition back and mark broker 2 as ineligible for the "T1" partitions.
    Partition partitionMoved = clusterModel.getPartitionsByTopic().get("T1").stream()
                                           .filter(partition -> partition.partitionBrokers().contains(clusterModel.broker(2)))
                                           .findFirst().get();
    // These relocations put the two moved replicas back on brokers 0 and 1, restoring the
    // 400-per-broker starting load before the second run.
    clusterModel.relocateReplica(partitionMoved.topicPartition(), 2, 0);
    clusterModel.relocateReplica(partitionMoved.topicPartition(), 3, 1);

    // Marking broker 2 as a bad disk for every T1 partition takes away one of the two brokers that
    // took data in the first run. With the same options, the second optimize must now throw.
    clusterModel.getPartitionsByTopic().get("T1").forEach(partition -> partition.addBadDiskBroker(clusterModel.broker(2)));

    assertThrows(OptimizationFailureException.class, () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), options));

  }

  @Test
  public void testPartitionMoveFailsMovingDataOutofIgnoredBrokers() {
    Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
    brokerStates.put(0, Broker.Strategy.IGNORE);
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 329.0);
    // Broker 0 is ignored yet holds 400 against capacity 329, and the goal may not move its data
    // away, so optimize must throw.
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testPartitionFailsMovingDataOntoIgnoredBrokers() {
    Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
    brokerStates.put(2, Broker.Strategy.IGNORE);
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 329.0);
    // Broker 2 is ignored. The test expects the goal to fail because it cannot place data there,
    // even though broker 3 is still available.
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testPartitionMoveSuccessful() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 329.0);
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, Collections.emptyMap());
    // With no ignored broker, one T1 partition leaves each of brokers 0 and 1.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());
    // Check that the brokers in the second cell have data flowed onto them.
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
    assertEquals(1, clusterModel.broker(3).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testCapacityGoalFailsMovingDataOntoIgnoredBrokers() throws OptimizationFailureException {
    // Set homogenous broker capacity for disk.
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 300.0);
    Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
    brokerStates.put(2, Broker.Strategy.IGNORE);
    // Broker 0 holds 2 × 200 = 400 against capacity 300. Broker 1 holds 2 × 125 = 250, and 250 +
    // 200 = 450 would exceed 300. With broker 2 ignored, no target is left.
    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testCapacityGoalFailsMovingDataOutOfIgnoredBrokers() {
    // Set homogenous broker capacity for disk.
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 300.0);
    Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
    brokerStates.put(0, Broker.Strategy.IGNORE);
    // Ignoring broker 0 leaves its 400 in place against capacity 300, which must fail.
    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testCapacityGoalSuccessfulInMovingDataAmidstIgnoredBrokers() throws OptimizationFailureException {
    // Set homogenous broker capacity for disk.
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 300.0);
    Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
    brokerStates.put(1, Broker.Strategy.IGNORE);
    // With broker 1 ignored, one 200 partition moves from broker 0 to broker 2, leaving 200 on
    // each.
    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());
    // Check that the non-ignored brokers each host one replica.
    assertEquals(1, clusterModel.broker(0).replicasOfTopicInBroker("T1").size());
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testCapacityGoalSuccessfulInMovingDataViaMinimumFreeSpace() throws OptimizationFailureException {
    /*
    There is a three broker cluster; each broker has a disk capacity of 10GB. Ten replicas of 1GB each are placed
    on broker 0. The configured minimum free space is 5GB, so the goal aims at getting every broker's disk usage
    under that limit.

    Since there is no broker placement limitation, the test should expect the first broker to keep 4 replicas
    and the other two brokers to get 3 each.
     */
    int capacityGb = 10;
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Capacity and replica size both pass through gigabytesToMebibytes, so they share a unit.
    brokerCapacity.put(Resource.DISK, KafkaCruiseControlUtils.gigabytesToMebibytes(capacityGb));
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, Collections.emptyMap());
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    int minFreeGb = 5;
    props.put("disk.min.free.space.gb", Integer.toString(minFreeGb));
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    BalancingConstraint balancingConstraint = new BalancingConstraint(config);
    // Replaces the goal from setUp, whose constraint lacks the minimum free space setting.
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);
    double replicaDiskUsageMiB = KafkaCruiseControlUtils.gigabytesToMebibytes(1.0);
    IntStream.range(0, 10).forEach(i -> {
      TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.setReplicaLoad("0", 0, tp, metricValues(replicaDiskUsageMiB, true), windows);
    });
    // Ten 1 GB replicas fill broker 0's 10 GB, leaving none of the 5 GB minimum free. The expected
    // 4/3/3 split keeps every broker within 10 − 5 = 5 GB.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());
    // The first one has 4 and the other two have 3 each
    assertEquals(4, clusterModel.broker(0).replicasOfTopicInBroker("T1").size());
    assertEquals(3, clusterModel.broker(1).replicasOfTopicInBroker("T1").size());
    assertEquals(3, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testCapacityGoalDoesNotTriggerWhenCapacityAboveTheBalancingDelta() throws OptimizationFailureException {
    /*
      There is a three broker cluster; every broker has a disk capacity of 300MB. There are ten topic-partitions
      each with a leader replica on broker 0 and a follower replica on broker 1

      The disk max load is configured to 0.70, which results in a max allowed load of 210.
      The max balancing delta is configured to 25%, which results in a lower bound of 157.50.

      The goal optimization should not happen while the load is in the balancing delta [157.50, 210]
     */

    final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.put("max.capacity.balancing.delta.percentage", "0.25");
    props.put("disk.max.load", "0.70");
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    Map<Resource, Double> brokerCapacity = new HashMap<>(Resource.cachedValues().stream()
        .collect(Collectors.toMap(r -> r, r -> 300.0)));
    clusterModel = createClusterModelWithoutCells(brokerCapacity, Collections.emptyMap());

    // create 10 topic partitions such that the load on broker 0 (200) stays within the balancing delta
    IntStream.range(0, 10).forEach(i -> {
      final TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.createReplica("0", 1, tp, 1, false);
      clusterModel.setReplicaLoad("0", 0, tp, metricValues(20.0, true), windows);
      clusterModel.setReplicaLoad("0", 1, tp, metricValues(10.0, false), windows);
    });

    // rebuild the goal so the balancing constraint is picked up
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);

    final GoalOptimizationResult result = diskCapacityGoal.optimize(
        clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());

    // Ten leaders of 20 put broker 0 at 200, inside [157.5, 210], and broker 1's ten followers of
    // 10 come to 100, so no broker is over 210 and the result must carry no replica change.
    assertFalse(result.hasReplicaChange(), "The goal should not have triggered as no broker is over 210 disk usage");

  }

  @Test
  public void testCapacityGoalBalancesDownToBalancingDelta() throws OptimizationFailureException {
    /*
      There is a three broker cluster; every broker has a disk capacity of 300MB. There are eleven topic-partitions
      each with a leader replica on broker 0 and a follower replica on broker 1

      The disk max load is configured to 0.70, which results in a max allowed load of 210.
      The max balancing delta is configured to 25%, which results in a lower bound of 157.50
     */

    final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.put("max.capacity.balancing.delta.percentage", "0.25");
    props.put("disk.max.load", "0.70");
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    Map<Resource, Double> brokerCapacity = new HashMap<>(Resource.cachedValues().stream()
        .collect(Collectors.toMap(r -> r, r -> 300.0)));
    clusterModel = createClusterModelWithoutCells(brokerCapacity, Collections.emptyMap());

    // create 11 topic partitions on broker 0, which results in a load of 220 on broker 0
    IntStream.range(0, 11).forEach(i -> {
      final TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.createReplica("0", 1, tp, 1, false);
      clusterModel.setReplicaLoad("0", 0, tp, metricValues(20.0, true), windows);
      clusterModel.setReplicaLoad("0", 1, tp, metricValues(10.0, false), windows);
    });

    // rebuild the goal so the balancing constraint is picked up
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);

    final OptimizationOptions optimizationOptions = new OptimizationOptions.Builder()
        .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 100000L, Collections.emptySet()))
        .build();
    final GoalOptimizationResult result = diskCapacityGoal.optimize(
        clusterModel, Collections.emptySet(), optimizationOptions);

    // Eleven leaders of 20 give broker 0 a load of 220, above the 210 limit (0.70 × 300), so moves
    // must happen. Five leaders of 20 then leave broker 0 for broker 2, so broker 0 ends at 120
    // and broker 2 at 100. Broker 1 keeps its eleven followers of 10, i.e. 110.
    assertTrue(result.hasReplicaChange(),
               "The goal should have triggered as the broker is over 210 disk usage");

    // the amount of replicas on broker 0 should end up as 6 with 6*20 = 120 load after Kafka Cruise Control
    // moves 5 off it with 20MB of load each
    assertEquals(6, clusterModel.broker(0).replicasOfTopicInBroker("T1").size(),
        "broker 0 should have just 6 replicas equal to 120 disk usage");

    // broker 1 should have the same amount of replicas as before the optimization
    assertEquals(11, clusterModel.broker(1).replicasOfTopicInBroker("T1").size());

    // broker 2 should have 5 replicas as all of them are moved away from broker 0
    assertEquals(5, clusterModel.broker(2).replicasOfTopicInBroker("T1").size(),
        "broker 2 should have 5 replicas on it, having had all moved away from broker 0");

    // the optimization should have 5 proposals
    assertEquals(5, result.topicPartitionMovements().size());

    // all proposals should be moves from broker 0 as it is the overloaded broker
    assertTrue(result.topicPartitionMovements().stream().allMatch(it -> it.sourceBroker() == 0),
               "All the proposals should have moved stuff off the overloaded broker 0");

  }

  @Test
  public void testCapacityGoalThrowsIfDesiredCapacityIsNegative() throws OptimizationFailureException {
    /*
      There is a three broker cluster; every broker has a disk capacity of 10GB. The minimum free space is set to 5GB.
      The max balancing delta is configured to 51%, which results in a negative desired capacity.
     */
    int capacityGb = 10;
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, KafkaCruiseControlUtils.gigabytesToMebibytes(capacityGb));
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, Collections.emptyMap());
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    int minFreeGb = 5;
    props.put("disk.min.free.space.gb", Integer.toString(minFreeGb));
    props.put("max.capacity.balancing.delta.percentage", "0.51");
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);
    final OptimizationOptions optimizationOptions = new OptimizationOptions.Builder()
        .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 100000L, Collections.emptySet()))
        .build();

    // No replicas exist here, so the IllegalArgumentException can only come from the settings: 10
    // GB capacity, 5 GB minimum free space and a 0.51 delta. Together with the 0.49 case below,
    // this puts the point of rejection between those two deltas.
    assertThrows(IllegalArgumentException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), optimizationOptions)
    );

  }

  @Test
  public void testCapacityGoalBalancesDownToZeroIfDesiredCapacitySuch() throws OptimizationFailureException {
    /*
      There is a three broker cluster; every broker has a disk capacity of 10GB. The minimum free space is set to 5GB.
      The max balancing delta is configured to 49%, which results in a desired capacity just above zero.
      No replicas are created, so the optimization should not do anything.
     */
    int capacityGb = 10;
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, KafkaCruiseControlUtils.gigabytesToMebibytes(capacityGb));
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, Collections.emptyMap());
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    int minFreeGb = 5;
    props.put("disk.min.free.space.gb", Integer.toString(minFreeGb));
    props.put("max.capacity.balancing.delta.percentage", "0.49");
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);
    final OptimizationOptions optimizationOptions = new OptimizationOptions.Builder()
        .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 100000L, Collections.emptySet()))
        .build();
    // The same settings with a 0.49 delta must not throw. With no replicas there is nothing to
    // move.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), optimizationOptions);

    assertEquals(0, clusterModel.broker(0).replicasOfTopicInBroker("T1").size(),
        "broker 0 should have just 0 replicas equal to 0 disk usage");
  }

  @Test
  public void testCapacityGoalFailsIfNotEnoughFreeSpace() {
    // configures a minimum free disk space of 3GB; each broker's disk capacity is only 5% above that
    // (953.674 MiB per GB)
    final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    final Integer minFreeGb = 3;
    props.put("disk.min.free.space.gb", Integer.toString(minFreeGb));
    final KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    final BalancingConstraint balancingConstraint = new BalancingConstraint(config);
    this.diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);

    final Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Worked numbers: 953.674 × (3 + 0.15) ≈ 3004.07 of disk, of which 3 × 953.674 ≈ 2861.02 is
    // held back as free space, leaving about 143 per broker. Three brokers give about 429 of room
    // in all, but the model carries 400 on broker 0 and 250 on broker 1, so no placement fits.
    final Double diskCapacity = 953.674 * (minFreeGb + minFreeGb * 0.05);
    brokerCapacity.put(Resource.DISK, diskCapacity);
    final ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, Collections.emptyMap());
    // expects a Kafka Cruise Control exception as there the minimum free space leads each broker to not have
    // sufficient spare utilisation
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  @Test
  public void testCapacityGoalThrowsIfCapacityLessThanConfiguredMinimumFreeSpace() {
    // configures a minimum free disk space of 250GB.
    final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.put("disk.min.free.space.gb", Integer.toString(250));
    final KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    final BalancingConstraint balancingConstraint = new BalancingConstraint(config);
    this.diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);

    final Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    brokerCapacity.put(Resource.DISK, 300.0);
    // 300 is in the unit that gigabytesToMebibytes yields elsewhere in this class, far below 250
    // GB. The rejection is expected from initGoalState itself, before any optimization pass runs.
    final ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, Collections.emptyMap());
    // expects an IllegalArgumentException as the broker disk capacity is below the configured minimum free space
    assertThrows(IllegalArgumentException.class,
        () -> diskCapacityGoal.initGoalState(
            clusterModel, new OptimizationOptions.Builder().build(), Optional.empty()));
  }

  @Test
  public void testEligibleUtilizationUnderEligibleCapacity_optimizationSuccessful()
      throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    //Set broker capacity for disk to 300
    brokerCapacity.put(Resource.DISK, 300.0);
    ClusterModel clusterModel = createClusterModelForEligibleUtilWithoutCells(brokerCapacity,
       Collections.singletonMap(1, Broker.Strategy.DEAD));
    // Broker 1 is dead and its 100 replica must leave. Adding it to broker 0's 200 would fill that
    // broker's 300 completely, and the test expects it on broker 2 instead.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());
    // Check that broker 2 has one replica
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testSuspendedTopicPartitionDoesNotBlockMovementsFromCapacityGoal()
      throws OptimizationFailureException {
    /* This will create a broker topology like the one below
     * R1   B0       B1(DEAD)       B2
     * T1: 200, | T1: 100 |   T1:0
     */
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    //Set broker capacity for disk to 300.
    brokerCapacity.put(Resource.DISK, 300.0);
    ClusterModel clusterModel = createClusterModelForEligibleUtilWithoutCells(brokerCapacity,
        Collections.singletonMap(1, Broker.Strategy.DEAD));
    // Put some partitions in suspended list
    Set<TopicPartition> suspendedTopicPartitions = new HashSet<>();
    TopicPartition tp0 = new TopicPartition("T1", 0);
    TopicPartition tp1 = new TopicPartition("T1", 1);
    suspendedTopicPartitions.add(tp0);
    suspendedTopicPartitions.add(tp1);
    OptimizationOptions testOptimizationOptions =
        new OptimizationOptions.Builder()
            .triggeredByGoalViolation(false)
            .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 1000L, suspendedTopicPartitions))
            .build();

    // T1-0 and T1-1 are both listed as suspended, yet broker 2 must still end up with the dead
    // broker's replica.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), testOptimizationOptions);

    // Expect that broker 2 ends up with one T1 replica despite the suspended partitions
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
  }


  @Test
  public void testEligibleUtilizationUnderEligibleCapacity_optimizationFails() {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    //Set broker capacity for disk to 300
    brokerCapacity.put(Resource.DISK, 300.0);
    Map<Integer, Broker.Strategy> brokerStategies = new HashMap<>();
    brokerStategies.put(1, Broker.Strategy.DEAD);
    brokerStategies.put(2, Broker.Strategy.DEAD);
    ClusterModel clusterModel = createClusterModelForEligibleUtilWithoutCells(brokerCapacity, brokerStategies);
    // With brokers 1 and 2 dead, broker 0 is the only live target. It would carry 200 + 100 = 300
    // of 300, and the test expects optimize to throw.
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build()));
  }

  private Map<Integer, List<TopicPartition>> createClusterModelWithHotPartitions() {
    // Replaces the model built in setUp. createReplica below writes to this field.
    this.clusterModel = new ClusterModel(new ModelGeneration(0, 0L), 1.0);
    clusterModel.createRackIfAbsent(rack);
    clusterModel.createCellIfAbsent(Optional.empty());
    Broker b1 = clusterModel.createBroker(rack, "1", 1, capacityInfo, false, Broker.Strategy.ALIVE);
    Broker b2 = clusterModel.createBroker(rack, "2", 2, capacityInfo, false, Broker.Strategy.ALIVE);
    Broker b3 = clusterModel.createBroker(rack, "3", 3, capacityInfo, false, Broker.Strategy.ALIVE);

    Map<Integer, List<TopicPartition>> hotPartitionsByBroker = new HashMap<>();

    // Broker 2's only replica is below 20, so it gets no entry in the expected map.
    createReplica(t1p2, 15.0, b2);
    // Broker1 has 2 partitions with T1P0 being a hot partition
    createReplica(t1p0, 31.0, b1);
    createReplica(t1p1, 9.0, b1);
    hotPartitionsByBroker.put(b1.id(), Collections.singletonList(t1p0));

    // Broker3 has 3 partitions with T2P0 and T2P2 being hot partitions
    createReplica(t2p0, 50.0, b3);
    // A negative disk usage must not be reported as hot.
    createReplica(t2p1, -10.0, b3);
    createReplica(t2p2, 35.0, b3);
    hotPartitionsByBroker.put(b3.id(), Arrays.asList(t2p0, t2p2));

    return hotPartitionsByBroker;
  }

  /**
   * Writes into the field clusterModel and the rack field, so it only works after
   * createClusterModelWithHotPartitions has set up the model.
   */
  private void createReplica(TopicPartition tp, double diskUsage, Broker leaderBroker) {
    AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.replicaAggregatedMetricValues(
        new TestConstants.ReplicaLoad.Builder(10, 10, 10, diskUsage).build(true));
    // Every replica here is a leader at position 0, so each partition has a single replica on the
    // given broker.
    clusterModel.createReplica(rack, leaderBroker.id(), tp, 0, true);
    clusterModel.setReplicaLoad(rack, leaderBroker.id(), tp, metricValues, windows);
  }

  /**
   * Create a cluster model with two racks, two cells and four brokers, using the given broker strategies.
   *
   * There are two partitions with two replicas at 200 MB each, with the leader replica on broker 0 and the
   * follower replica on broker 1.
   */
  @NotNull
  private ClusterModel createClusterModelWithCells(Map<Resource, Double> brokerCapacity,
      Map<Integer, Broker.Strategy> preExistingBrokerStrategiesById) {
    // Brokers 0 and 1 each end up with 2 × 200 = 400 of disk load.
    ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(brokerCapacity, preExistingBrokerStrategiesById);
    List<Long> windows = Collections.singletonList(1L);
    // Create partitions
    TopicPartition pInfoT10 = new TopicPartition("T1", 0);
    clusterModel.createReplica("0", 0, pInfoT10, 0, true);
    clusterModel.setReplicaLoad("0", 0, pInfoT10, metricValues(200, true), windows);
    clusterModel.createReplica("0", 1, pInfoT10, 1, false);
    clusterModel.setReplicaLoad("0", 1, pInfoT10, metricValues(200, false), windows);

    TopicPartition pInfoT11 = new TopicPartition("T1", 1);
    clusterModel.createReplica("0", 0, pInfoT11, 0, true);
    clusterModel.setReplicaLoad("0", 0, pInfoT11, metricValues(200.0, true), windows);
    clusterModel.createReplica("0", 1, pInfoT11, 1, false);
    clusterModel.setReplicaLoad("0", 1, pInfoT11, metricValues(200.0, false), windows);
    return clusterModel;
  }

  /**
   * Create a cluster model without cells, using the given broker strategies.
   * The cluster model has two partitions, each with a 200 MB leader replica on broker 0 and a
   * 125 MB follower replica on broker 1.
   */
  @NotNull
  private ClusterModel createClusterModelForDiskWithoutCells(Map<Resource, Double> brokerCapacity, Map<Integer, Broker.Strategy> preExistingBrokerStatesById) {
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, preExistingBrokerStatesById);
    // Each partition puts a 200 leader on broker 0 and a 125 follower on broker 1, giving 400 and
    // 250 in total.
    IntStream.range(0, 2).forEach(i -> {
      final TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.createReplica("0", 1, tp, 1, false);
      clusterModel.setReplicaLoad("0", 0, tp, metricValues(200.0, true),
          windows);
      clusterModel.setReplicaLoad("0", 1, tp, metricValues(125.0, false),
          windows);
    });

    return clusterModel;
  }


  /**
   * Create a cluster model without cells, using the given broker strategies.
   * Partition T1-0 has a single 200 MB replica on broker 0.
   * Partition T1-1 has a single 100 MB replica on broker 1.
   */
  @NotNull
  private ClusterModel createClusterModelForEligibleUtilWithoutCells(Map<Resource, Double> brokerCapacity,
                                                                     Map<Integer, Broker.Strategy> preExistingBrokerStatesById) {
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, preExistingBrokerStatesById);
    TopicPartition tp0 = new TopicPartition("T1", 0);
    TopicPartition tp1 = new TopicPartition("T1", 1);
    boolean isLeader = true;

    clusterModel.createReplica("0", 0, tp0, 0, isLeader);
    // T1-1 sits on broker 1 as its only replica, so brokers 0 and 1 each host one single-replica
    // partition.
    clusterModel.createReplica("0", 1, tp1, 0, isLeader);

    clusterModel.setReplicaLoad("0", 0, tp0, metricValues(200.0, isLeader), windows);
    clusterModel.setReplicaLoad("0", 1, tp1, metricValues(100.0, isLeader), windows);
    return clusterModel;
  }

  @NotNull
  private ClusterModel createClusterModelWithoutCells(Map<Resource, Double> brokerCapacity, Map<Integer, Broker.Strategy> preExistingBrokerStatesById) {
    return DeterministicCluster.getHomogeneousCluster(DeterministicCluster.RACK_BY_BROKER, brokerCapacity, Collections.emptyMap(), preExistingBrokerStatesById);
  }

  /**
   * Only the disk load varies across tests. The other three loads are fixed at 20, 100 and 130.
   */
  private AggregatedMetricValues metricValues(double diskUsage, boolean isLeader) {
    return DeterministicCluster.createLoad(new TestConstants.ReplicaLoad.Builder(20, 100, 130, diskUsage).build(isLeader));
  }
}
