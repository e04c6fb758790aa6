/*
 * Builds a host that holds three brokers, one each of the ALIVE, IGNORE and DEAD strategies, with
 * one replica of a test topic on each. It checks that the host's utilization agrees with its load
 * and with four expected loads inherited from the base class. Each replica's metric values are
 * written into the host and also into an expected source load and an expected destination load.
 * The broker's strategy picks these two loads unless the caller passes them in. The relocation
 * tests move a replica or leadership through the host, then apply the same change to the
 * expectations before asserting.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class HostUtilizationTest extends UtilizationTestBase {
  @Mock
  private Rack mockRack;
  @Mock
  private Cell cell;

  /**
   * JUnit builds a new test instance for each test, so each test starts with a fresh host. Every
   * broker created through this host is kept in it, which lets host.broker(id) find the broker by
   * id later.
   */
  private final Host host = new Host("host-1", mockRack);

  @Test
  public void testHostUtilization() {
    addBrokerAndReplica(1, Broker.Strategy.ALIVE, 0, true, REPLICA_1_LOAD_BUILDER);
    addBrokerAndReplica(2, Broker.Strategy.IGNORE, 1, true, REPLICA_2_LOAD_BUILDER);
    addBrokerAndReplica(3, Broker.Strategy.DEAD, 2, true, REPLICA_3_LOAD_BUILDER);

    assertHostUtilization();
  }

  @Test
  public void testRelocateReplica() {
    addBrokerAndReplica(1, Broker.Strategy.ALIVE, 0, true, REPLICA_1_LOAD_BUILDER);
    addBrokerAndReplica(2, Broker.Strategy.IGNORE, 1, true, REPLICA_2_LOAD_BUILDER);
    // Broker 3's replica ends up on the IGNORE broker 2 below. Its load therefore goes straight
    // into the ignored source and destination expectations, not the ones sourceLoad and
    // destinationLoad would pick for its own DEAD strategy.
    addBrokerAndReplica(3, Broker.Strategy.DEAD, 2, true, REPLICA_3_LOAD_BUILDER, ignoredSourceLoad,
        ignoredDestinationLoad);

    // Removing by broker id and partition returns the replica. It is pointed at broker 2 before
    // addReplica so that the host files it under that broker.
    Replica replicaToRelocate = host.removeReplica(3, new TopicPartition("test-topic", 2));
    replicaToRelocate.setBroker(host.broker(2));
    host.addReplica(replicaToRelocate);

    assertHostUtilization();
  }

  @Test
  public void testRelocateLeadership() {
    addBrokerAndReplica(1, Broker.Strategy.ALIVE, 0, true, REPLICA_1_LOAD_BUILDER);
    addBrokerAndReplica(2, Broker.Strategy.IGNORE, 0, false, REPLICA_2_LOAD_BUILDER);
    addBrokerAndReplica(3, Broker.Strategy.DEAD, 0, false, REPLICA_3_LOAD_BUILDER);
    TopicPartition tp = new TopicPartition("test-topic", 0);
    Replica sourceReplica = host.broker(1).replica(tp);
    Replica destinationReplica = host.broker(3).replica(tp);

    // The delta is the leadership share of the load. It is derived from the leader on broker 1 and
    // the follower on broker 3 of partition 0.
    AggregatedMetricValues leaderMetrics = ModelTestUtils.calculateLeadershipLoadDelta(sourceReplica, destinationReplica);
    // Broker 1 is ALIVE, so the expectations take the delta out of both eligible loads.
    host.makeFollower(1, tp, leaderMetrics);
    eligibleSourceLoad.subtractLoad(leaderMetrics);
    eligibleDestinationLoad.subtractLoad(leaderMetrics);

    // Broker 3 is DEAD, and the test expects its gain to show in the eligible source load and the
    // ignored destination load.
    host.makeLeader(3, tp, leaderMetrics);
    eligibleSourceLoad.addLoad(leaderMetrics);
    ignoredDestinationLoad.addLoad(leaderMetrics);

    assertHostUtilization();
  }

  /**
   * Compares the host's utilization against its raw load and against the four expected loads built
   * up by the helpers and by each test.
   */
  private void assertHostUtilization() {
    Utilization utilization = host.utilization();
    Load hostLoad = host.load();

    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, hostLoad, eligibleSourceLoad, ignoredSourceLoad,
        eligibleDestinationLoad, ignoredDestinationLoad);
  }

  private void addBrokerAndReplica(int brokerId,
                                   Broker.Strategy strategy,
                                   int partition,
                                   boolean isLeader,
                                   TestConstants.ReplicaLoad.Builder replicaLoadBuilder) {
    // Lets the base class choose the expected source and destination load from the broker's
    // strategy.
    addBrokerAndReplica(brokerId, strategy, partition, isLeader, replicaLoadBuilder, sourceLoad(strategy),
        destinationLoad(strategy));
  }

  private void addBrokerAndReplica(int brokerId,
                                   Broker.Strategy strategy,
                                   int partition,
                                   boolean isLeader,
                                   TestConstants.ReplicaLoad.Builder replicaLoadBuilder,
                                   Load expectedSourceLoad,
                                   Load expectedDestinationLoad) {
    AggregatedMetricValues metricValues =
        KafkaCruiseControlUnitTestUtils.replicaAggregatedMetricValues(replicaLoadBuilder.build(isLeader));
    TopicPartition tp = new TopicPartition("test-topic", partition);

    // capacityInfo and WINDOWS come from the base class, and the cell is the mocked field shared
    // by all brokers.
    Broker broker = host.createBroker(brokerId, cell, capacityInfo, false, strategy);
    Replica replica = new Replica(tp, broker, isLeader);

    // setReplicaLoad finds the replica by broker id and partition, so the replica has to be added
    // first.
    host.addReplica(replica);
    host.setReplicaLoad(brokerId, tp, metricValues, WINDOWS);
    // The same metric values go into both expected loads, which keeps them in step with the load
    // that setReplicaLoad gave the host.
    expectedSourceLoad.addMetricValues(metricValues, WINDOWS);
    expectedDestinationLoad.addMetricValues(metricValues, WINDOWS);
  }

}
