/*
 * Checks that Cell.utilization() splits the cell's load by broker state, using four expected Load
 * accumulators from UtilizationTestBase. Each replica goes on a new real Broker with a mocked
 * Host. Its metrics are fed to both the cell and the replica, and the same metrics are added to
 * the expected source and destination loads for that broker state. Two tests then move a replica
 * or its leadership and adjust the expected loads to match before comparing.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static com.linkedin.kafka.cruisecontrol.model.Broker.State.ALIVE;
import static com.linkedin.kafka.cruisecontrol.model.Broker.State.DEAD;
import static com.linkedin.kafka.cruisecontrol.model.Broker.State.IGNORE;

/**
 * Unit test for {@link Cell#utilization()}.
 */
@ExtendWith(MockitoExtension.class)
public class CellUtilizationTest extends UtilizationTestBase {
  @Mock
  private Host host;

  private final Cell cell = new Cell("cell-1");

  @Test
  public void testRackUtilization() {
    // Brokers 1, 2 and 3 are ALIVE, IGNORE and DEAD, one partition each, all leaders; the last
    // four arguments are cpu, nwIn, nwOut and disk.
    addReplica(1, ALIVE, 0, true, 22, 1350, 389, 400);
    addReplica(2, IGNORE, 1, true, 37, 283, 908, 23);
    addReplica(3, DEAD, 2, true, 76, 729, 23, 7);

    assertCellUtilization();
  }

  @Test
  public void testRelocateReplica() {
    addReplica(1, ALIVE, 0, true, 22, 1350, 389, 400);
    addReplica(2, IGNORE, 1, true, 37, 283, 908, 23);
    AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(76, 729, 23, 7);
    // The expected loads are given as the ignored ones to match broker 2, the IGNORE broker this
    // replica ends up on.
    Replica replica2 = addReplica(3, DEAD, 2, true, metricValues, ignoredSourceLoad, ignoredDestinationLoad);

    // The replica is removed while it still points at broker 3, then repointed to broker 2 and
    // added again.
    cell.removeReplica(replica2);
    replica2.setBroker(cell.broker(2));
    cell.addReplica(replica2);

    assertCellUtilization();
  }

  @Test
  public void testRelocateLeadership() {
    Replica replica = addReplica(1, ALIVE, 0, true, 22, 1350, 389, 400);
    // makeFollower returns the leader-only metrics, which are taken off the eligible expected
    // loads this ALIVE leader had been counted in.
    AggregatedMetricValues leaderMetrics = replica.makeFollower();
    eligibleSourceLoad.subtractLoad(leaderMetrics);
    eligibleDestinationLoad.subtractLoad(leaderMetrics);

    addReplica(2, IGNORE, 0, false, 37, 283, 908, 23);
    addReplica(3, DEAD, 0, false, 76, 729, 23, 7);

    cell.makeFollower(ALIVE, leaderMetrics);
    // Leadership moves at cell level from ALIVE to DEAD brokers, so the leader metrics go back
    // onto eligibleSourceLoad and onto ignoredDestinationLoad.
    cell.makeLeader(DEAD, leaderMetrics);

    eligibleSourceLoad.addLoad(leaderMetrics);
    ignoredDestinationLoad.addLoad(leaderMetrics);

    assertCellUtilization();
  }

  private void assertCellUtilization() {
    Utilization utilization = cell.utilization();
    Load cellLoad = cell.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, cellLoad, eligibleSourceLoad,
                                                      ignoredSourceLoad,
                                                      eligibleDestinationLoad,
                                                      ignoredDestinationLoad);
  }

  private Replica addReplica(int brokerId,
                             Broker.State state,
                             int partition,
                             boolean isLeader,
                             int cpuUsage,
                             int nwInUsage,
                             int nwOutUsage,
                             int diskUsage) {

    AggregatedMetricValues metricValues = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(cpuUsage, nwInUsage,
                                                                                                    nwOutUsage, diskUsage);
    // sourceLoad and destinationLoad choose the expected accumulators for the broker's state.
    return addReplica(brokerId, state, partition, isLeader, metricValues, sourceLoad(state), destinationLoad(state));
  }

  private Replica addReplica(int brokerId,
                             Broker.State state,
                             int partition,
                             boolean isLeader,
                             AggregatedMetricValues metricValues,
                             Load expectedSourceLoad,
                             Load expectedDestinationLoad) {


    // Each call builds a new Broker that shares the mocked host, this cell and the base
    // capacityInfo.
    Broker broker = new Broker(brokerId, host, cell, capacityInfo, false, state);
    TopicPartition tp = new TopicPartition("test-topic", partition);
    Replica replica = new Replica(tp, broker, isLeader);

    cell.addReplica(replica);
    // The same metrics and WINDOWS go to the cell's broker load, to the replica and to both
    // expected loads, so they all agree.
    cell.setReplicaLoad(broker, metricValues, WINDOWS);
    replica.setMetricValues(metricValues, WINDOWS);
    expectedSourceLoad.addMetricValues(metricValues, WINDOWS);
    expectedDestinationLoad.addMetricValues(metricValues, WINDOWS);
    return replica;
  }

}
