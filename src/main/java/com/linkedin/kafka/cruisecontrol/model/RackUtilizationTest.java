/*
 * Checks that a rack's utilization splits its total load into eligible and ignored source and
 * destination loads according to each broker's strategy. Each test adds one broker per strategy,
 * each holding one replica of "test-topic", through addHost, which sets the replica's load on the
 * rack and adds the same values to the inherited expected-load accumulators. Some tests then move
 * a replica or its leadership and adjust those accumulators to match. assertRackUtilization
 * compares rack.utilization() and rack.load() with the accumulators.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class RackUtilizationTest extends UtilizationTestBase {
  /**
   * Shared by every broker created here and never stubbed.
   */
  @Mock
  private Cell cell;

  /**
   * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
   * empty rack.
   */
  private final Rack rack = new Rack("rack-1");

  @Test
  public void testRackUtilization() {
    addHost(1, Broker.Strategy.ALIVE, 0, true, 22, 1350, 389, 400, "host-1");
    addHost(2, Broker.Strategy.IGNORE, 1, true, 37, 283, 908, 23, "host-2");
    addHost(3, Broker.Strategy.DEAD, 2, true, 76, 729, 23, 7, "host-3");
    assertRackUtilization();
  }

  @Test
  public void testRelocateReplica() {
    addHost(1, Broker.Strategy.ALIVE, 0, true, 22, 1350, 389, 400, "host-1");
    addHost(2, Broker.Strategy.IGNORE, 1, true, 37, 283, 908, 23, "host-2");
    AggregatedMetricValues metricValues =
        KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(76, 729, 23, 7);
    // The replica moves to the IGNORE broker below, where ReplicaUtilizationTest shows a replica
    // counts as ignored source and ignored destination, so its load goes straight into those
    // accumulators.
    addHost(3, Broker.Strategy.DEAD, 2, true, metricValues, ignoredSourceLoad, ignoredDestinationLoad, "host-3");
    // Relocate replica
    Replica replicaToRelocate = rack.removeReplica(3, new TopicPartition("test-topic", 2));
    replicaToRelocate.setBroker(rack.broker(2));
    rack.addReplica(replicaToRelocate);

    assertRackUtilization();
  }

  @Test
  public void testRelocateLeadership() {
    addHost(1, Broker.Strategy.ALIVE, 0, true, 22, 1350, 389, 400, "host-1");
    // All three replicas share partition 0, with broker 1 as the only leader.
    addHost(2, Broker.Strategy.IGNORE, 0, false, 37, 283, 908, 23, "host-2");
    addHost(3, Broker.Strategy.DEAD, 0, false, 76, 729, 23, 7, "host-3");

    // Change leadership to 3
    TopicPartition tp = new TopicPartition("test-topic", 0);
    AggregatedMetricValues leaderMetrics = rack.makeFollower(1, tp);
    // Broker 1 is ALIVE and counts toward eligible destination, so the load taken from it comes
    // off there.
    eligibleDestinationLoad.subtractLoad(leaderMetrics);
    rack.makeLeader(3, tp, leaderMetrics);
    // Broker 3 is DEAD, which counts as ignored destination; both ALIVE and DEAD count as eligible
    // source, so the source accumulators need no change.
    ignoredDestinationLoad.addLoad(leaderMetrics);
    assertRackUtilization();
  }

  private void assertRackUtilization() {
    Utilization utilization = rack.utilization();
    Load rackLoad = rack.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, rackLoad,
        eligibleSourceLoad, ignoredSourceLoad, eligibleDestinationLoad, ignoredDestinationLoad);
  }

  /**
   * Picks the accumulators from the strategy through sourceLoad and destinationLoad.
   */
  private void addHost(int brokerId, Broker.Strategy strategy, int partition, boolean isLeader,
                       int cpuUsage, int nwInUsage, int nwOutUsage, int diskUsage, String hostName) {
    AggregatedMetricValues metricValues =
        KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(cpuUsage, nwInUsage, nwOutUsage, diskUsage);
    addHost(brokerId, strategy, partition, isLeader, metricValues, sourceLoad(strategy), destinationLoad(strategy), hostName);
  }

  private void addHost(int brokerId, Broker.Strategy strategy, int partition, boolean isLeader,
                       AggregatedMetricValues metricValues,
                       Load expectedSourceLoad,
                       Load expectedDestinationLoad, String hostName) {
    Broker broker = rack.createBroker(brokerId, hostName, cell, capacityInfo, false, strategy);
    TopicPartition tp = new TopicPartition("test-topic", partition);
    Replica replica = new Replica(tp, broker, isLeader);
    rack.addReplica(replica);
    // setReplicaLoad finds the replica by broker id and partition, so it must follow addReplica.
    rack.setReplicaLoad(brokerId, tp, metricValues, WINDOWS);
    expectedSourceLoad.addMetricValues(metricValues, WINDOWS);
    expectedDestinationLoad.addMetricValues(metricValues, WINDOWS);
  }
}
