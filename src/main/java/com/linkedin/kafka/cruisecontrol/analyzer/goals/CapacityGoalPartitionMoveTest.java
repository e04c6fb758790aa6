package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Replica;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs each test once per capacity goal, scaling replica loads to that goal's threshold. Every
 * passing test also checks that no partition ends up split across cells.
 */
public class CapacityGoalPartitionMoveTest {
  ClusterModel cluster;
  Map<Resource, Double> capacity;
  Map<String, Double> capacityByLogDir;
  BrokerCapacityInfo brokerCapacityInfo;

  /**
   * Each test adds brokers, cells and replicas to this model, so it is rebuilt before every test.
   * Rack "0" exists up front because the first tests place all brokers on it.
   */
  @BeforeEach
  public void setUp() {
    ModelGeneration modelGeneration = new ModelGeneration(0, 0L);
    cluster = new ClusterModel(modelGeneration, 1.0);
    cluster.createRackIfAbsent(Integer.toString(0));
    capacity = new HashMap<>();
    // 1073741824 is 2^30 bytes, one GiB, used both as the broker disk capacity and as the single
    // log dir's capacity.
    double diskSizeInBytes = 1073741824;
    capacity.put(Resource.DISK, diskSizeInBytes);
    capacity.put(Resource.CPU, 100.0);
    capacity.put(Resource.NW_IN, 300000.0);
    capacity.put(Resource.NW_OUT, 300000.0);


    capacityByLogDir = new HashMap<>();
    capacityByLogDir.put("/mnt/data/log", diskSizeInBytes);

    brokerCapacityInfo = new BrokerCapacityInfo(capacity, capacityByLogDir);
  }

  /**
   * Each row pairs a goal with the threshold fraction read from the same config the goal is
   * configured with. The tests size loads from that fraction, so they follow config changes.
   */
  private static Collection<Object[]> capacityGoal() {
    Collection<Object[]> goals = new ArrayList<>();

    KafkaCruiseControlConfig kccConfig = ClusterModelPBTUtils.getKafkaCruiseControlConfig();
    double thresholdPercentage = kccConfig.getDouble("disk.max.load");
    CapacityGoal goal = new DiskCapacityGoal();
    Map<String, ?> configs = ClusterModelPBTUtils.getConfig();
    goal.configure(configs);
    goals.add(new Object[] {goal, thresholdPercentage});

    thresholdPercentage = kccConfig.getDouble("network.inbound.capacity.threshold");
    goal = new NetworkInboundCapacityGoal();
    goal.configure(configs);
    goals.add(new Object[] {goal, thresholdPercentage});

    thresholdPercentage = kccConfig.getDouble("network.outbound.capacity.threshold");
    goal = new NetworkOutboundCapacityGoal();
    goal.configure(configs);
    goals.add(new Object[] {goal, thresholdPercentage});

    thresholdPercentage = kccConfig.getDouble("cpu.capacity.threshold");
    goal = new CpuCapacityGoal();
    goal.configure(configs);
    goals.add(new Object[] {goal, thresholdPercentage});

    return goals;
  }

    /**
     * Sets the given amount of load on all {@link Replica}s
     * present on the given {@link Collection<Broker>} for the
     * given {@link Resource}
     * @param brokers
     * @param replicaLoad
     * @param resource
     */
    private void setLoad(Collection<Broker> brokers, double replicaLoad, Resource resource) {
      // Replaces each replica's load with zero for every resource except the given one. A later
      // call on the same broker overwrites the earlier value rather than adding to it.
      brokers.forEach(broker -> {
        for (Replica replica : broker.replicas()) {
          AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(0.0, 0.0, 0.0, 0.0);
          KafkaCruiseControlUnitTestUtils.setValueForResource(metricValues, resource, replicaLoad);

          cluster.setReplicaLoad(broker.rack().id(),
                  broker.id(), replica.topicPartition(), metricValues,
                  Collections.singletonList(1L));
        }
      });
    }

  /**
   * Iterating leaders visits each partition once, since a partition has exactly one leader.
   */
  public void validateAllPartitionsWithinCell() {
    for (Replica replica : cluster.leaderReplicas()) {
      List<Replica> allReplicas = cluster.partition(replica.topicPartition()).replicas();
      // Assert all replicas within a partition within a single cell
      Assertions.assertEquals(1, allReplicas.stream().map(Replica::broker)
          .map(Broker::cell)
          .distinct()
          .count());
    }
  }

  @ParameterizedTest
  @MethodSource("capacityGoal")
  public void testFirstValidCellChosen(CapacityGoal goal, double thresholdPercentage) throws OptimizationFailureException {
    // Brokers in the first cell are over capacity, brokers 1 and 4 in the second cell carry some load
    // and brokers in the third cell are empty.
    // Expecting that the interleaved broker assignment forces all replicas to be chosen across second cell
    // Even though 3rd cell has both brokers within capacity, it shouldn't be chosen

    for (int brokerId = 0; brokerId < 3 * 2; brokerId++) {
      // brokerId % 3 gives cell 0 = {0, 3}, cell 1 = {1, 4}, cell 2 = {2, 5}.
      int cellId = brokerId % 3;
      Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
      cluster.createBroker("0",
          cell.id(),
          Integer.toString(brokerId),
          brokerId, brokerCapacityInfo, false, Broker.State.ALIVE);
    }

    // These are created in the cell1
    TopicPartition tp = new TopicPartition("cell1-topic", 0);
    // Leader on broker 1 and follower on broker 4 keep this partition wholly inside cell 1.
    cluster.createReplica("0", 4, tp, 0, false);
    cluster.createReplica("0", 1, tp, 1, true);

    // These are created in cell0, on brokers 0 and 3
    tp = new TopicPartition("cell0-topic1", 0);
    // Both cell0 partitions sit on the same two brokers, so brokers 0 and 3 each carry two
    // replicas.
    cluster.createReplica("0", 0, tp, 0, true);
    cluster.createReplica("0", 3, tp, 1, false);
    tp = new TopicPartition("cell0-topic2", 0);
    cluster.createReplica("0", 0, tp, 0, true);
    cluster.createReplica("0", 3, tp, 1, false);

    // Per-broker share of the resource times the threshold. For example, if capacityFor returns
    // 600 for CPU across six brokers and the threshold is 0.8, this is 600 / 6 * 0.8 = 80.
    double availableResourcePerBroker = cluster.capacityFor(goal.resource()) / 6 * thresholdPercentage;
    // Two-thirds of the allowance: one such replica fits (2/3) but two do not (4/3), so exactly
    // one cell0 partition must leave.
    double firstCellLoad = availableResourcePerBroker * 2 / 3;
    // Two replicas per broker within cell0, yields 4/3rd load per broker
    setLoad(cluster.cell("0").brokers(), firstCellLoad, goal.resource());

    // One replica on broker 1, with 1/4th of the available load
    setLoad(Collections.singletonList(cluster.broker(1)), availableResourcePerBroker / 4, goal.resource());
    // One replica on broker 4, with 1/5th of the available load. Combined, under threshold, but can only allow one more on top
    setLoad(Collections.singletonList(cluster.broker(4)), availableResourcePerBroker / 5, goal.resource());

    // The empty set means no goals were optimized earlier, so this goal has no prior goals to
    // respect.
    goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

    // Brokers 0 and 3, which originated as over capacity, should each be down to a single replica
    Assertions.assertEquals(1, cluster.broker(0).replicas().size());
    Assertions.assertEquals(1, cluster.broker(3).replicas().size());
    // Collecting to a set counts partitions, not replicas: the two remaining replicas in cell0
    // must belong to one partition.
    Set<TopicPartition> cell0Topics = cluster.cell("0").replicas().stream().map(Replica::topicPartition)
            .collect(Collectors.toSet());
    // Expecting only one partition to remain in cell0
    Assertions.assertEquals(1, cell0Topics.size());

    validateAllPartitionsWithinCell();
  }

  @ParameterizedTest
  @MethodSource("capacityGoal")
  public void testPartitionMove(CapacityGoal goal, double thresholdPercentage) throws OptimizationFailureException {
    // Brokers in cell 0 are over capacity, one partition should be moved over to cell 1 after optimization

    for (int brokerId = 0; brokerId < 2 * 2; brokerId++) {
      // brokerId % 2 gives cell 0 = {0, 2} and cell 1 = {1, 3}.
      int cellId = brokerId % 2;
      Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
      cluster.createBroker("0",
          cell.id(),
          Integer.toString(brokerId),
          brokerId, brokerCapacityInfo, false, Broker.State.ALIVE);
    }

    for (int topicId = 0; topicId < 2; topicId++) {
      TopicPartition tp = new TopicPartition(String.valueOf(topicId), 0);
      // Both partitions start on brokers 0 and 2, all in cell 0.
      cluster.createReplica("0", 0, tp, 0, true);
      cluster.createReplica("0", 2, tp, 1, false);
    }

    // Same sizing as above with four brokers: each broker's two replicas reach 4/3 of the
    // allowance, and a single replica is 2/3.
    double replicaLoad = cluster.capacityFor(goal.resource()) / 4 * thresholdPercentage * 2 / 3;
    setLoad(cluster.allBrokers(), replicaLoad, goal.resource());

    goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

    // One replica per broker means one whole partition moved to brokers 1 and 3.
    for (Broker broker : cluster.allBrokers()) {
      Assertions.assertEquals(1, broker.replicas().size());
    }
    validateAllPartitionsWithinCell();
  }

  @ParameterizedTest
  @MethodSource("capacityGoal")
  public void testFailedPartitionMove(CapacityGoal goal, double thresholdPercentage) {
    // There wouldn't be enough capacity across both cells to allow all replicas, so the
    // optimization fails

    for (int brokerId = 0; brokerId < 3; brokerId++) {
      // Three brokers: cell 0 = {0, 2}, cell 1 = {1} only. Cell 1 has fewer brokers than a
      // partition has replicas.
      int cellId = brokerId % 2;
      Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
      cluster.createBroker("0",
          cell.id(),
          Integer.toString(brokerId),
          brokerId, brokerCapacityInfo, false, Broker.State.ALIVE);
    }

    for (int topicId = 0; topicId < 2; topicId++) {
      TopicPartition tp = new TopicPartition(String.valueOf(topicId), 0);
      cluster.createReplica("0", 0, tp, 0, true);
      cluster.createReplica("0", 2, tp, 1, false);
    }

    // The per-broker share is taken over three brokers here, matching the broker count.
    double brokerCapacity = cluster.capacityFor(goal.resource()) / cluster.allBrokers().size();
    double replicaLoad = brokerCapacity * thresholdPercentage * 2 / 3;

    setLoad(cluster.allBrokers(), replicaLoad, goal.resource());

    Assertions.assertThrows(OptimizationFailureException.class, () -> {
      goal.optimize(cluster, Collections.emptySet(),
          new OptimizationOptions(Collections.emptySet()));
    });
  }

  @ParameterizedTest
  @MethodSource("capacityGoal")
  public void testPartitionMoveWithRack(CapacityGoal goal, double thresholdPercentage) throws OptimizationFailureException {
    // Same as testPartitionMove, just with an addition of racks

    for (int brokerId = 0; brokerId < 2 * 2; brokerId++) {
      int cellId = brokerId % 2;
      // brokerId / 2 gives rack 0 = {0, 1} and rack 1 = {2, 3}, so each cell spans both racks.
      String rackId = Integer.toString(brokerId / 2);
      cluster.createRackIfAbsent(rackId);
      Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
      cluster.createBroker(rackId,
          cell.id(),
          Integer.toString(brokerId),
          brokerId, brokerCapacityInfo, false, Broker.State.ALIVE);
    }

    Broker broker0 = cluster.broker(0);
    Broker broker2 = cluster.broker(2);
    for (int topicId = 0; topicId < 2; topicId++) {
      TopicPartition tp = new TopicPartition(String.valueOf(topicId), 0);
      // createReplica takes the rack id, which must match the rack the broker was created on.
      cluster.createReplica(broker0.rack().id(), broker0.id(), tp, 0, true);
      cluster.createReplica(broker2.rack().id(), broker2.id(), tp, 1, false);
    }

    double replicaLoad = cluster.capacityFor(goal.resource()) / 4 * thresholdPercentage * 2 / 3;
    setLoad(cluster.allBrokers(), replicaLoad, goal.resource());

    goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

    for (Broker broker : cluster.allBrokers()) {
      Assertions.assertEquals(1, broker.replicas().size());
      for (Replica replica : broker.replicas()) {
        // Each moved replica must stay in its original broker's rack: broker 0's replica goes to
        // broker 1 and broker 2's goes to broker 3.
        Assertions.assertEquals(replica.originalBroker().rack().id(), broker.rack().id());
      }
    }
    validateAllPartitionsWithinCell();
  }

  @ParameterizedTest
  @MethodSource("capacityGoal")
  public void testFailedPartitionMoveIneligibleBroker(CapacityGoal goal, double thresholdPercentage) {
    // There wouldn't be enough capacity across both cells to allow all replicas, so the
    // optimization fails

    for (int brokerId = 0; brokerId < 2 * 2; brokerId++) {
      int cellId = brokerId % 2;
      // Same rack and cell layout as testPartitionMoveWithRack.
      String rackId = Integer.toString(brokerId / 2);
      cluster.createRackIfAbsent(rackId);
      Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
      cluster.createBroker(rackId,
          cell.id(),
          Integer.toString(brokerId),
          brokerId, brokerCapacityInfo, false, Broker.State.ALIVE);
    }

    Broker broker0 = cluster.broker(0);
    Broker broker2 = cluster.broker(2);

    for (int topicId = 0; topicId < 2; topicId++) {
      TopicPartition tp = new TopicPartition(String.valueOf(topicId), 0);
      cluster.createReplica(broker0.rack().id(), broker0.id(), tp, 0, true);
      cluster.createReplica(broker2.rack().id(), broker2.id(), tp, 1, false);
    }

    // Mark an eligible broker as bad for all partitions, so it cannot be chosen during the
    // move, making the move infeasible
    Broker broker1 = cluster.broker(1);
    // Broker 1 is one of only two brokers in cell 1. Excluding it leaves broker 3 alone to hold a
    // two-replica partition.
    for(List<Partition> partitions : cluster.getPartitionsByTopic().values()) {
      partitions.forEach(p -> p.addBadDiskBroker(broker1));
    }


    // Four brokers, so each replica's load is two-thirds of one broker's allowance.
    double brokerCapacity = cluster.capacityFor(goal.resource()) / cluster.allBrokers().size();
    double replicaLoad = brokerCapacity * thresholdPercentage * 2 / 3;
    setLoad(cluster.allBrokers(), replicaLoad, goal.resource());

    Assertions.assertThrows(OptimizationFailureException.class, () -> {
      goal.optimize(cluster, Collections.emptySet(),
          new OptimizationOptions(Collections.emptySet()));
    });
  }
}
