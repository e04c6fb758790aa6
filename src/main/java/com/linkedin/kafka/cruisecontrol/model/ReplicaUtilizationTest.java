/*
 * Checks that a single replica's utilization puts its load into the eligible or ignored source and
 * destination buckets that its broker's strategy selects. Each test builds a replica on a mocked
 * broker with fixed metric values and passes null for the buckets that must stay empty. ALIVE
 * gives eligible source and destination, DEAD gives eligible source and ignored destination, and
 * IGNORE gives ignored source and destination.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;

import java.util.Collections;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class ReplicaUtilizationTest {
  private final TopicPartition tp = new TopicPartition("test_topic", 0);

  @Test
  public void testTotalUtilization() {
    Replica replica = createReplica(Broker.Strategy.ALIVE);
    Utilization utilization = replica.utilization();
    Load replicaLoad = replica.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, replicaLoad,
        replicaLoad, null, replicaLoad, null);
  }

  @Test
  public void testSourceUtilization() {
    Replica replica = createReplica(Broker.Strategy.DEAD);
    Utilization utilization = replica.utilization();
    Load replicaLoad = replica.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, replicaLoad,
        replicaLoad, null, null, replicaLoad);
  }

  @Test
  public void testDestinationUtilization() {
    Replica replica = createReplica(Broker.Strategy.IGNORE);
    Utilization utilization = replica.utilization();
    Load replicaLoad = replica.load();
    KafkaCruiseControlUnitTestUtils.assertUtilization(utilization, replicaLoad,
        null, replicaLoad, null, replicaLoad);
  }

  private Replica createReplica(Broker.Strategy strategy) {
    // Only strategy() is stubbed, because the bucket choice depends only on it.
    Broker broker = Mockito.mock(Broker.class);
    Mockito.when(broker.strategy()).thenReturn(strategy);
    Replica replica = new Replica(tp, broker, true);
    // One window, time 1, holds the values from UtilizationTest.firstAggregatedMetricValues().
    replica.setMetricValues(UtilizationTest.firstAggregatedMetricValues(), Collections.singletonList(1L));
    return replica;
  }
}
