/*
 * Exercises the disk and CPU capacity goals on small hand-built cluster models, checking either
 * where replicas or leaders end up or that optimization throws OptimizationFailureException. Each
 * test gets a model from a private helper, which places replicas of topic T1 on brokers 0 and 1,
 * attaches fixed loads over a single window, and can first mark chosen brokers IGNORE or DEAD.
 * setUp builds a fresh DiskCapacityGoal and a default small model before every test. Tests needing
 * another layout build a local model, except the hot-partition test, which replaces the shared
 * clusterModel field. Assertions read per-broker replica counts, leader counts, the acceptance of
 * a combined partition move, or the hot-partition map returned by initClusterModel.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class CapacityGoalTest {
  private final String rack = "rack";
  /**
   * Single sample window shared by the setReplicaLoad calls in the helpers, so each replica's load
   * is one data point.
   */
  private final List<Long> windows = Collections.singletonList(1L);
  /**
   * These six partitions are used only by the hot-partition test, where each one's broker and disk
   * usage decide whether it appears in the expected map.
   */
  private final TopicPartition t1p0 = new TopicPartition("topic1", 0);
  private final TopicPartition t1p1 = new TopicPartition("topic1", 1);
  private final TopicPartition t1p2 = new TopicPartition("topic1", 2);
  private final TopicPartition t2p0 = new TopicPartition("topic2", 0);
  private final TopicPartition t2p1 = new TopicPartition("topic2", 1);
  private final TopicPartition t2p2 = new TopicPartition("topic2", 2);

  private final double brokerCapacityValue = 100.0;
  /**
   * Maps every Resource to the same 100.0, because defaultCapacity returns brokerCapacityValue
   * whatever resource it is given. These are the capacities of the three brokers built for the
   * hot-partition test.
   */
  private final BrokerCapacityInfo capacityInfo = new BrokerCapacityInfo(Arrays.stream(Resource.values()).collect(
      Collectors.toMap(k -> k, this::defaultCapacity)));
  /**
   * With every capacity at 100.0, 0.2 of capacity is 20 units. The expected hot-partition map in
   * createClusterModelWithHotPartitions lists exactly the replicas whose disk usage is above 20.
   */
  private final double hotPartitionPercentage = 0.2;
  private final double minHotPartitionUsage = 20.0;

  /**
   * An instance field, so under JUnit's default per-method lifecycle each test starts with a fresh
   * copy. testAnalyzeHotPartitions adds a key to it, and the CPU tests build their config from it.
   */
  private final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();

  /**
   * Reassigned by setUp before each test and again by createClusterModelWithHotPartitions. Tests
   * that need another layout declare a local variable of the same name, which shadows this field.
   */
  private ClusterModel clusterModel;
  /**
   * Built once per test in setUp from default settings. Tests hand it their own models through
   * optimize, so the same goal instance can be run on any of them.
   */
  private CapacityGoal diskCapacityGoal;

  @BeforeEach
  public void setUp() {
    // Copied so that the disk override below leaves the shared TestConstants.BROKER_CAPACITY map
    // unchanged.
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 329.0);

    clusterModel = DeterministicCluster.smallClusterModel(brokerCapacity);
    // This local props shadows the field, so the goal is always built from unmodified defaults,
    // even in the test that later writes a threshold into the field.
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    diskCapacityGoal = new DiskCapacityGoal(balancingConstraint);
  }


  @Test
  public void testUnsuccessfulPartitionMove() {
    // Both entries go into one PartitionBalancingAction, so the goal judges the two moves
    // together: T2 partition 0 leaves broker 1 for broker 0, and leaves broker 2 for broker 1.
    Map<Replica, Broker> replicaMoves = new HashMap<>();
    Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T2");
    // findAny().get() throws NoSuchElementException if the broker holds no such replica, which
    // errors the test instead of failing the assertion.
    replicaMoves.put(broker1Replicas.stream().filter(replica -> replica.topicPartition().partition() == 0).findAny().get(),
        clusterModel.broker(0));

    Collection<Replica> broker2Replicas = clusterModel.broker(2).replicasOfTopicInBroker("T2");
    replicaMoves.put(broker2Replicas.stream().filter(replica -> replica.topicPartition().partition() == 0).findAny().get(),
        clusterModel.broker(1));

    // The combined move is expected to be refused with REPLICA_REJECT rather than accepted.
    assertEquals(ActionAcceptance.REPLICA_REJECT, diskCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves),
        clusterModel));
  }

  @Test
  public void testSuccessfulPartitionMove() {
    Map<Replica, Broker> replicaMoves = new HashMap<>();
    // Shifts T1 partition 1 up by one broker, from broker 0 to 1 and from broker 1 to 2. The test
    // expects this pair to be accepted.
    Collection<Replica> broker0Replicas = clusterModel.broker(0).replicasOfTopicInBroker("T1");
    replicaMoves.put(broker0Replicas.stream().filter(replica -> replica.topicPartition().partition() == 1).findAny().get(),
        clusterModel.broker(1));

    Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T1");
    replicaMoves.put(broker1Replicas.stream().filter(replica -> replica.topicPartition().partition() == 1).findAny().get(),
        clusterModel.broker(2));
    assertEquals(ActionAcceptance.ACCEPT, diskCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves),
        clusterModel));
  }

  @Test
  public void testAnalyzeHotPartitions() {
    // Set before the config is built. The assertion on the next lines confirms that
    // BalancingConstraint reads the value back unchanged.
    props.put("hot.partition.capacity.utilization.threshold", Double.toString(hotPartitionPercentage));
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    BalancingConstraint balancingConstraint = new BalancingConstraint(config);
    assertEquals(hotPartitionPercentage, balancingConstraint.hotPartitionUtilizationThreshold());

    // Create cluster model with hot partitions.
    Map<Integer, List<TopicPartition>> expectedHotPartitionsByBroker = createClusterModelWithHotPartitions();
    // A new goal is needed here because diskCapacityGoal was built in setUp, before the threshold
    // was written into props.
    DiskCapacityGoal goal = new DiskCapacityGoal(balancingConstraint);
    // Runs on the clusterModel field, which createClusterModelWithHotPartitions has just replaced.
    // The result maps broker id to that broker's hot partitions, and map equality compares each
    // list in order.
    Map<Integer, List<TopicPartition>> receivedHotPartitionsByBroker =
        goal.initClusterModel(clusterModel, new OptimizationOptions(Collections.emptySet()));
    assertEquals(expectedHotPartitionsByBroker, receivedHotPartitionsByBroker);
  }

  @Test
  public void testInitGoalStateFailsWhenIgnoredBrokersOverCapacityExist() {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    brokerStates.put(0, Broker.State.IGNORE);
    // A local model with cells, with broker 0 marked IGNORE before any replica is added. Capacity
    // is the unmodified TestConstants.BROKER_CAPACITY, with no disk override.
    ClusterModel clusterModel = createClusterModelWithCells(TestConstants.BROKER_CAPACITY, brokerStates);

    TopicPartition pInfoT0 = new TopicPartition("TP0", 0);
    TopicPartition pInfoT1 = new TopicPartition("TP1", 0);
    // Adds two single-replica partitions led by broker 0, on top of the T1 partitions the helper
    // already placed there, so all of this load sits on the ignored broker. optimize is expected
    // to throw.
    clusterModel.createReplica("0", 0, pInfoT0, 0, true);
    clusterModel.createReplica("0", 0, pInfoT1, 0, true);
    clusterModel.setReplicaLoad("0", 0, pInfoT0, DeterministicCluster.createLoad(20.0, 100.0, 130.0, 200000.0), Collections.singletonList(1L));
    clusterModel.setReplicaLoad("0", 0, pInfoT1, DeterministicCluster.createLoad(20.0, 100.0, 130.0, 200000.0), Collections.singletonList(1L));

    assertThrows(OptimizationFailureException.class, () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(),
        new OptimizationOptions(Collections.emptySet())));
  }
  @Test
  public void testPartitionMoveRespectsPartitionIneligibleBrokers() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 329.0); // Broker capacity 329 consistent with this.smallClusterModel for testing.
    // Same replicas and loads as createClusterModelWithCells with no broker states, built inline
    // so that later lines can reach this model.
    ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(brokerCapacity, Collections.emptyMap());

    TopicPartition pInfoT10 = new TopicPartition("T1", 0);
    clusterModel.createReplica("0", 0, pInfoT10, 0, true);
    clusterModel.createReplica("0", 1, pInfoT10, 1, false);

    TopicPartition pInfoT11 = new TopicPartition("T1", 1);
    clusterModel.createReplica("0", 0, pInfoT11, 0, true);
    clusterModel.createReplica("0", 1, pInfoT11, 1, false);

    List<Long> windows = Collections.singletonList(1L);
    clusterModel.setReplicaLoad("0", 0, pInfoT10, DeterministicCluster.createLoad(20.0, 100.0, 130.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 1, pInfoT10, DeterministicCluster.createLoad(5.0, 100.0, 0.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 0, pInfoT11, DeterministicCluster.createLoad(15.0, 90.0, 110.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 1, pInfoT11, DeterministicCluster.createLoad(4.5, 90.0, 0.0, 200.0), windows);

    // Mock data is set up such that this goal would rebalance at least one partition.
    OptimizationOptions options = new OptimizationOptions(Collections.emptySet());
    // The first run is expected to move T1 replicas so that brokers 2 and 3 each hold exactly one.
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), options);
    assertEquals(clusterModel.broker(2).replicasOfTopicInBroker("T1").size(), 1);
    assertEquals(clusterModel.broker(3).replicasOfTopicInBroker("T1").size(), 1);

    // Change eligibility of broker 2.
    Partition partitionMoved = clusterModel.getPartitionsByTopic().get("T1").stream()
        .filter(partition -> partition.partitionBrokers().contains(clusterModel.broker(2)))
        .findFirst().get();
    // Moving the replicas on brokers 2 and 3 back to brokers 0 and 1 restores the starting layout
    // before the second run.
    clusterModel.relocateReplica(partitionMoved.topicPartition(), 2, 0); //simulate revert move
    clusterModel.relocateReplica(partitionMoved.topicPartition(), 3, 1); //simulate revert move
    // Each T1 partition now lists broker 2 as a bad-disk broker. With the same starting layout and
    // the same options, the second optimize is expected to throw.
    clusterModel.getPartitionsByTopic().get("T1").forEach(partition -> partition.addBadDiskBroker(clusterModel.broker(2)));

    assertThrows(OptimizationFailureException.class, () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), options));
  }

  @Test
  public void testPartitionMoveFailsMovingDataOutofIgnoredBrokers()  {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // Broker 0 holds both T1 leaders in createClusterModelWithCells. With it ignored, optimize is
    // expected to throw.
    brokerStates.put(0, Broker.State.IGNORE);

    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 329.0);
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testPartitionFailsMovingDataOntoIgnoredBrokers() {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // Broker 2 is one of the two brokers that receive replicas in testPartitionMoveSuccessful.
    // With it ignored, optimize is expected to throw.
    brokerStates.put(2, Broker.State.IGNORE);

    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 329.0);
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testPartitionMoveSuccessful() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 329.0);
    // No broker states are overridden. After optimizing, brokers 2 and 3 are each expected to hold
    // one T1 replica.
    ClusterModel clusterModel = createClusterModelWithCells(brokerCapacity, Collections.emptyMap());
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
    assertEquals(1, clusterModel.broker(3).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testCapacityGoalFailsMovingDataOntoIgnoredBrokers() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 300.0);

    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // Broker 2 ignored in the model without cells, where brokers 0 and 1 hold every T1 replica.
    // optimize is expected to throw.
    brokerStates.put(2, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testCapacityGoalFailsMovingDataOutOfIgnoredBrokers() {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 300.0);

    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // Broker 0, which holds both T1 leaders, is ignored here, and optimize is expected to throw.
    brokerStates.put(0, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testCapacityGoalSuccessfulInMovingDataAmidstIgnoredBrokers() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 300.0);

    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // Only broker 1, which holds the followers, is ignored. The test expects one of broker 0's two
    // T1 replicas to end up on broker 2.
    brokerStates.put(1, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForDiskWithoutCells(brokerCapacity, brokerStates);
    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
    assertEquals(1, clusterModel.broker(0).replicasOfTopicInBroker("T1").size());
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
  }

  @Test
  public void testLeadershipMovementFailsMovingDataOutOfIgnoredBrokers() throws OptimizationFailureException {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    brokerStates.put(0, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);

    // Built from the props field, which the CPU tests never modify, so it uses default settings.
    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);
    assertThrows(OptimizationFailureException.class,
        () -> cpuCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testLeadershipMovementFailsMovingDataOntoIgnoredBrokers() {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    brokerStates.put(1, Broker.State.IGNORE);
    // Broker 1 holds every T1 follower, and both it and broker 2 are ignored. The CPU goal is
    // expected to fail.
    brokerStates.put(2, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);

    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);
    assertThrows(OptimizationFailureException.class,
        () -> cpuCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  @Test
  public void testLeadershipMovementSuccessfulAmidstIgnoredBrokers() throws OptimizationFailureException {
    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    brokerStates.put(2, Broker.State.IGNORE);

    ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);

    BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);
    // Before optimizing, broker 1 leads no T1 partition, only following both. Afterwards it is
    // expected to lead exactly one.
    assertEquals(0, (int) clusterModel.broker(1).leaderReplicas().stream()
        .filter(replica -> replica.topicPartition().topic().equals("T1")).count());
    cpuCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
    assertEquals(1, (int) clusterModel.broker(1).leaderReplicas().stream()
        .filter(replica -> replica.topicPartition().topic().equals("T1")).count());
  }

  @Test
  public void testEligibleUtilizationUnderEligibleCapacity_optimizationSuccessful() throws OptimizationFailureException {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 300.0);

    // Only broker 1 is DEAD, and the helper puts tp1's only replica there. The test expects broker
    // 2 to end up holding one T1 replica.
    ClusterModel clusterModel = createClusterModelForEligibleUtilWithoutCells(brokerCapacity,
        Collections.singletonMap(1, Broker.State.DEAD));

    diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
    assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());


  }

  @Test
  public void testEligibleUtilizationUnderEligibleCapacity_optimizationFails() {
    Map<Resource, Double> brokerCapacity = new HashMap<>(TestConstants.BROKER_CAPACITY);
    // Override Disk Broker Capacity
    brokerCapacity.put(Resource.DISK, 300.0);

    Map<Integer, Broker.State> brokerStates = new HashMap<>();
    // With both brokers 1 and 2 DEAD, optimize is expected to throw.
    brokerStates.put(1, Broker.State.DEAD);
    brokerStates.put(2, Broker.State.DEAD);

    ClusterModel clusterModel = createClusterModelForEligibleUtilWithoutCells(brokerCapacity, brokerStates);
    assertThrows(OptimizationFailureException.class,
        () -> diskCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
  }

  private Map<Integer, List<TopicPartition>> createClusterModelWithHotPartitions() {
    // Replaces the clusterModel field, because the createReplica helper below writes into that
    // field.
    clusterModel = new ClusterModel(new ModelGeneration(0, 0L), 1.0);
    clusterModel.createRackIfAbsent(rack);
    // A cell with an empty id is created before any broker is added.
    clusterModel.createCellIfAbsent(Optional.empty());

    // Brokers 1 to 3 share the rack field and capacityInfo, which is 100.0 for every resource. No
    // broker 0 exists in this model.
    Broker b1 = clusterModel.createBroker(rack, "1", 1, capacityInfo, false, Broker.State.ALIVE);
    Broker b2 = clusterModel.createBroker(rack, "2", 2, capacityInfo, false, Broker.State.ALIVE);
    Broker b3 = clusterModel.createBroker(rack, "3", 3, capacityInfo, false, Broker.State.ALIVE);

    Map<Integer, List<TopicPartition>> hotPartitionsByBroker = new HashMap<>();

    // Create Partition topic1-2, on broker 2
    createReplica(t1p2, 15.0, b2);

    // Create Partitions topic1-0 and topic1-1, on broker 1
    createReplica(t1p0, 31.0, b1);
    createReplica(t1p1, 9.0, b1);
    // t1p0 at 31 is above the cutoff of 20 and t1p1 at 9 is below it, so only t1p0 is expected for
    // broker 1. Broker 2's only partition, t1p2 at 15, is below the cutoff, so broker 2 gets no
    // entry at all.
    hotPartitionsByBroker.put(b1.id(), Collections.singletonList(t1p0));

    // Create Partitions of topic2, on broker 3
    createReplica(t2p0, 50.0, b3);
    // A usage of -10 is below the cutoff, so t2p1 is not expected.
    createReplica(t2p1, -10.0, b3);
    createReplica(t2p2, 35.0, b3);
    // Listed in creation order, t2p0 (50) then t2p2 (35), because list equality depends on order.
    hotPartitionsByBroker.put(b3.id(), Arrays.asList(t2p0, t2p2));
    return hotPartitionsByBroker;
  }

  /**
   * Adds one leader replica at index 0 on the given broker, in the clusterModel field and on the
   * rack field. Its load is 10 for each of the first three metric values, with diskUsage as the
   * last value, over the shared windows. It must run only after the field has been reassigned and
   * the rack created.
   */
  private void createReplica(TopicPartition tp, double diskUsage, Broker leaderBroker) {
    AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(10.0, 10.0, 10.0, diskUsage);
    clusterModel.createReplica(rack, leaderBroker.id(), tp, 0, true);
    clusterModel.setReplicaLoad(rack, leaderBroker.id(), tp, metricValues, windows);
  }

  @NotNull private ClusterModel createClusterModelWithCells(Map<Resource, Double> brokerCapacity,
                                                            Map<Integer, Broker.State> preExistingBrokerStatesById) {
    // Both T1 partitions are led by broker 0, with a follower on broker 1, all addressed through
    // rack "0".
    ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(brokerCapacity, preExistingBrokerStatesById);
    TopicPartition pInfoT10 = new TopicPartition("T1", 0);
    clusterModel.createReplica("0", 0, pInfoT10, 0, true);
    clusterModel.createReplica("0", 1, pInfoT10, 1, false);

    TopicPartition pInfoT11 = new TopicPartition("T1", 1);
    clusterModel.createReplica("0", 0, pInfoT11, 0, true);
    clusterModel.createReplica("0", 1, pInfoT11, 1, false);

    // This local windows shadows the field with an equal single-window list.
    List<Long> windows = Collections.singletonList(1L);
    // The last load value is 200 for every replica, so brokers 0 and 1 each total 400 in that
    // value across both partitions.
    clusterModel.setReplicaLoad("0", 0, pInfoT10, DeterministicCluster.createLoad(20.0, 100.0, 130.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 1, pInfoT10, DeterministicCluster.createLoad(5.0, 100.0, 0.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 0, pInfoT11, DeterministicCluster.createLoad(15.0, 90.0, 110.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 1, pInfoT11, DeterministicCluster.createLoad(4.5, 90.0, 0.0, 200.0), windows);
    return clusterModel;
  }

  @NotNull private ClusterModel createClusterModelForDiskWithoutCells(Map<Resource, Double> brokerCapacity,
                                                                      Map<Integer, Broker.State> preExistingBrokerStatesById) {
    // The model starts with no replicas, so any broker state passed in is already set when the
    // replicas below are created.
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, preExistingBrokerStatesById);

    // Creates T1-0 and T1-1, each led by broker 0 with a follower on broker 1. In the last load
    // value, leaders carry 200 and followers 125, so broker 0 totals 400 and broker 1 totals 250,
    // against the 300 override its callers pass.
    IntStream.range(0, 2).forEach(i -> {
      TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.createReplica("0", 1, tp, 1, false);
      clusterModel.setReplicaLoad("0", 0, tp, DeterministicCluster.createLoad(20.0, 100.0, 130.0, 200.0), windows);
      clusterModel.setReplicaLoad("0", 1, tp, DeterministicCluster.createLoad(5.0, 100.0, 0.0, 125.0), windows);
    });
    return clusterModel;
  }

  @NotNull private ClusterModel createClusterModelForCpuWithoutCells(Map<Integer, Broker.State> preExistingBrokerStatesById) {
    ClusterModel clusterModel = createClusterModelWithoutCells(TestConstants.BROKER_CAPACITY, preExistingBrokerStatesById);

    // Same layout as the disk helper, but each leader's first load value is 60 instead of 20, so
    // broker 0 totals 120 in that value. Capacity is the unmodified TestConstants.BROKER_CAPACITY.
    IntStream.range(0, 2).forEach(i -> {
      TopicPartition tp = new TopicPartition("T1", i);
      clusterModel.createReplica("0", 0, tp, 0, true);
      clusterModel.createReplica("0", 1, tp, 1, false);
      clusterModel.setReplicaLoad("0", 0, tp, DeterministicCluster.createLoad(60.0, 100.0, 130.0, 200.0), windows);
      clusterModel.setReplicaLoad("0", 1, tp, DeterministicCluster.createLoad(5.0, 100.0, 0.0, 125.0), windows);
    });
    return clusterModel;
  }

  @NotNull private ClusterModel createClusterModelForEligibleUtilWithoutCells(Map<Resource, Double> brokerCapacity,
                                                                      Map<Integer, Broker.State> preExistingBrokerStatesById) {
    ClusterModel clusterModel = createClusterModelWithoutCells(brokerCapacity, preExistingBrokerStatesById);

    TopicPartition tp0 = new TopicPartition("T1", 0);
    TopicPartition tp1 = new TopicPartition("T1", 1);
    // Each partition has a single replica and no follower: tp0 on broker 0 and tp1 on broker 1.
    // Their last load values, 200 and 100, add up to exactly the 300 override both callers pass.
    clusterModel.createReplica("0", 0, tp0, 0, true);
    clusterModel.createReplica("0", 1, tp1, 0, true);
    clusterModel.setReplicaLoad("0", 0, tp0, DeterministicCluster.createLoad(60.0, 100.0, 130.0, 200.0), windows);
    clusterModel.setReplicaLoad("0", 1, tp1, DeterministicCluster.createLoad(50.0, 100.0, 0.0, 100.0), windows);
    return clusterModel;
  }

  @NotNull
  private ClusterModel createClusterModelWithoutCells(Map<Resource, Double> brokerCapacity, Map<Integer, Broker.State> preExistingBrokerStatesById) {
    // Broker states are forwarded to the builder, so they are applied before any caller adds
    // replicas. The third argument is always an empty map here.
    return DeterministicCluster.getHomogeneousCluster(DeterministicCluster.RACK_BY_BROKER, brokerCapacity, Collections.emptyMap(), preExistingBrokerStatesById);
  }

  /**
   * Returns brokerCapacityValue for any resource v, which gives capacityInfo a uniform 100.0.
   */
  private Double defaultCapacity(Resource v) {
    return brokerCapacityValue;
  }
}
