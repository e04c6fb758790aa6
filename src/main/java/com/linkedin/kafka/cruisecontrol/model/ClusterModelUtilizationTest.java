package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.Optional;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Expected loads, capacity info and windows come from UtilizationTestBase; each createReplica call
 * adds the replica's metrics to the expected loads chosen for its broker's strategy.
 */
public class ClusterModelUtilizationTest extends UtilizationTestBase {
  private final ModelGeneration modelGeneration = new ModelGeneration(0, 0L);
  private final double monitoredPartitionsRatio = 100.0;
  /**
   * JUnit creates a new test instance per method by default, so each test starts from an empty
   * model.
   */
  private final ClusterModel model = new ClusterModel(modelGeneration, monitoredPartitionsRatio);
  private final String rackId = "rack-1";
  private final String cellId = "cell-1";

  @BeforeEach
  public void setup() {
    // The rack and cell must be in place before createReplica creates brokers in them.
    model.createRackIfAbsent(rackId);
    model.createCellIfAbsent(Optional.of(cellId));
  }

  @Test
  public void testRackUtilization() {
    // Broker 1: Alive, replica is Leader
    createReplica(1, Broker.Strategy.ALIVE, 0, 0, true,
        22, 1350, 389, 400, "host-1");

    // Broker 2: Ignored, replica is Leader
    createReplica(2, Broker.Strategy.IGNORE, 1, 0, true,
        37, 283, 908, 23, "host-2");

    // Broker 3: Dead, replica is Leader
    createReplica(3, Broker.Strategy.DEAD, 2, 0, true,
        76, 729, 23, 7, "host-3");

    // Check the cluster model utilization
    assertClusterModelUtilization();

    // Check resource utilization and load when all replicas are leaders
    assertLeaderUtilization(1, model.broker(1).utilization());
    assertLeaderUtilization(2, model.broker(2).utilization());
    assertLeaderUtilization(3, model.broker(3).utilization());
  }

  @Test
  public void testRelocateReplica() {
    // Broker 1: Alive, replica is Leader
    createReplica(1, Broker.Strategy.ALIVE, 0, 0, true,
        22, 1350, 389, 400, "host-1");

    // Broker 2: Ignored, replica is Leader
    createReplica(2, Broker.Strategy.IGNORE, 1, 0, true,
        37, 283, 908, 23, "host-2");

    // Broker 3: Dead, replica is Leader
    AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(76, 729, 23, 7);
    // Unlike the other replicas, this load is booked into the ignored expectations instead of the
    // strategy-based ones, because the assertions run only after the replica moves to ignored
    // broker 2.
    createReplica(3, Broker.Strategy.DEAD, 2, 0, true,
        metricValues, ignoredSourceLoad, ignoredDestinationLoad, "host-3");

    // Move the replica from broker 3 to broker 2
    model.relocateReplica(new TopicPartition("test-topic", 2), 3, 2);

    // Check the cluster model and leadership utilization after the move
    assertClusterModelUtilization();
    // After the move, each broker's potential leadership utilization is still expected to match
    // its own utilization.
    assertLeaderUtilization(1, model.broker(1).utilization());
    assertLeaderUtilization(2, model.broker(2).utilization());
    assertLeaderUtilization(3, model.broker(3).utilization());
  }

  @Test
  public void testRelocateLeadership() {
    // Broker 1: Alive, replica is Leader
    createReplica(1, Broker.Strategy.ALIVE, 0, 0, true,
        22, 1350, 389, 400, "host-1");

    // Broker 2: Ignored, replica is Follower
    createReplica(2, Broker.Strategy.IGNORE, 0, 1, false,
        37, 283, 908, 23, "host-2");

    // Broker 3: Dead, replica is Follower
    createReplica(3, Broker.Strategy.DEAD, 0, 2, false,
        76, 729, 23, 7, "host-3");

    // The expected leadership utilization of every broker is built from the total load of broker 1 (the leader)
    Load broker1Load = model.broker(1).utilization().totalUtilization();
    // The expected leadership utilization is taken from broker 1 before leadership moves and is
    // reused unchanged afterwards.
    Load leaderLoad = new Load();
    leaderLoad.addMetricValues(broker1Load.loadByWindows(), broker1Load.windows());
    Utilization leaderUtilization = Utilization.from(leaderLoad, Broker.Strategy.ALIVE);
    assertLeaderUtilization(1, leaderUtilization);
    // The same expected load is recast under each broker's strategy, since all three brokers hold
    // replicas of partition 0.
    assertLeaderUtilization(2, Utilization.from(leaderUtilization.totalUtilization(), Broker.Strategy.IGNORE));
    assertLeaderUtilization(3, Utilization.from(leaderUtilization.totalUtilization(), Broker.Strategy.DEAD));

    // Take the leader replica of test-topic-0 on broker 1 and its leader load delta
    TopicPartition tp = new TopicPartition("test-topic", 0);
    Replica replica = model.broker(1).replica(tp);
    AggregatedMetricValues leaderMetrics = replica.leaderLoadDelta(false);

    // Manually modify previously updated expected utilization since replicas change roles:
    // - Removes the leader load delta from the eligible destination
    // - Adds the leader load delta to the ignored destination (since broker 3 is dead)
    eligibleDestinationLoad.subtractLoad(leaderMetrics);

    // Relocate leadership to broker 3 and update the expected ignored destination utilization
    model.relocateLeadership(tp, 1, 3);
    ignoredDestinationLoad.addLoad(leaderMetrics);

    assertClusterModelUtilization();
    // The expected leadership utilization is the same as before the move for every broker.
    assertLeaderUtilization(1, leaderUtilization);
    assertLeaderUtilization(2, Utilization.from(leaderUtilization.totalUtilization(), Broker.Strategy.IGNORE));
    assertLeaderUtilization(3, Utilization.from(leaderUtilization.totalUtilization(), Broker.Strategy.DEAD));
  }

  /**
   * Compares model-wide utilization and load with the four expected loads built up by
   * createReplica and any manual adjustments.
   */
  private void assertClusterModelUtilization() {
    // Check the cluster model utilization
    Utilization utilization = model.utilization();
    Load modelLoad = model.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, modelLoad,
        eligibleSourceLoad, ignoredSourceLoad, eligibleDestinationLoad, ignoredDestinationLoad);
  }

  /**
   * Only the total and the four strategy parts are compared.
   */
  private void assertLeaderUtilization(int brokerId, Utilization expected) {
    // Compare the broker's potential leadership utilization with the expected one.
    Utilization utilization = model.potentialLeadershipUtilizationFor(brokerId);
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, expected.totalUtilization(),
        expected.eligibleSourceUtilization(), expected.ignoredSourceUtilization(),
        expected.eligibleDestinationUtilization(), expected.ignoredDestinationUtilization());
  }

  /**
   * Turns the four usage figures into metric values and books them into the expected loads picked
   * by the strategy.
   */
  private void createReplica(int brokerId, Broker.Strategy strategy,
                             int partition, int replicaIdx, boolean isLeader,
                             int cpuUsage, int nwInUsage, int nwOutUsage, int diskUsage, String hostName) {
    AggregatedMetricValues metricValues =
        KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(cpuUsage, nwInUsage, nwOutUsage, diskUsage);
    createReplica(brokerId, strategy, partition, replicaIdx, isLeader,
        metricValues, sourceLoad(strategy), destinationLoad(strategy), hostName);
  }

  private void createReplica(int brokerId, Broker.Strategy strategy,
                             int partition, int replicaIdx, boolean isLeader, AggregatedMetricValues metricValues,
                             Load expectedSourceLoad, Load expectedDestinationLoad,
                             String hostName) {
    // Every replica gets its own broker here, so each test passes a distinct broker id and host
    // per replica.
    model.createBroker(rackId, cellId, hostName, brokerId, capacityInfo, false, strategy);
    TopicPartition tp = new TopicPartition("test-topic", partition);
    model.createReplica(rackId, brokerId, tp, replicaIdx, isLeader);
    model.setReplicaLoad(rackId, brokerId, tp, metricValues, WINDOWS);
    // The same values go into both the source and the destination expectation for this strategy.
    expectedSourceLoad.addMetricValues(metricValues, WINDOWS);
    expectedDestinationLoad.addMetricValues(metricValues, WINDOWS);
  }
}
