/*
 * Runs ReplicaDistributionGoal on fixed fixture clusters. Both the goal and the cluster are
 * wrapped in Mockito spies, so the real optimization runs while the tests record which brokers the
 * goal tried to rebalance and which relocateReplica calls were made. The exclusion tests then
 * check those calls and the final replica count on particular brokers.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ReplicaDistributionStatsSnapshot.ReplicaResource;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel.NonExistentBrokerException;

import java.util.Collections;
import java.util.Properties;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ReplicaDistributionGoalTest {

  ReplicaDistributionGoal goal;

  @BeforeEach
  public void setUp() {
    // A spy runs the real goal code but records calls the goal makes to its own rebalance methods,
    // which the verifications below depend on.
    goal = spy(new ReplicaDistributionGoal());
    Properties props = getKafkaCruiseControlProperties();
    // The goal must be configured before optimize, here from the default test properties.
    goal.configure(new KafkaCruiseControlConfig(props).mergedConfigValues());
  }

  @Test
  public void testReturnsCorrectResource() {
    assertEquals(ReplicaResource.REPLICA, goal.resource());
  }

  @Test
  public void testExclusionReplicasOut() throws OptimizationFailureException, NonExistentBrokerException {
    ClusterModel clusterModel = spy(DeterministicCluster.replicaDistributionExclusionReplicasOutClusterModel());
    goal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

    // Brokers 0 and 1 must never be passed to rebalanceForBroker, while brokers 2 and 3 must each
    // be passed exactly once.
    IntStream.range(0, 2).forEach(i -> verify(goal, never()).rebalanceForBroker(eq(clusterModel.broker(i)), any(), any(), any()));
    IntStream.range(2, 4).forEach(i -> verify(goal, times(1)).rebalanceForBroker(eq(clusterModel.broker(i)), any(), any(), any()));
    // After optimizing, broker 2 is expected to hold 3 replicas and broker 3 to hold 2.
    assertEquals(3, clusterModel.broker(2).replicas().size());
    assertEquals(2, clusterModel.broker(3).replicas().size());

    verify(goal, times(1)).rebalanceByMovingReplicasOut(eq(clusterModel.broker(2)), any(), any(), any());
    // No relocateReplica call may have broker id 1 as its third argument, and broker 1 keeps its
    // single replica.
    verify(clusterModel, never()).relocateReplica(any(), anyInt(), eq(1));
    assertEquals(1, clusterModel.broker(1).replicas().size());
  }

  @Test
  public void testExclusionReplicasIn() throws OptimizationFailureException, NonExistentBrokerException {
    ClusterModel clusterModel = spy(DeterministicCluster.replicaDistributionExclusionReplicasInClusterModel());
    goal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

    verify(goal, times(1)).rebalanceByMovingReplicasIn(eq(clusterModel.broker(2)), any(), any(), any());
    // No relocateReplica call may have broker 0 as its second argument, so broker 0 is expected to
    // keep its 8 replicas.
    verify(clusterModel, never()).relocateReplica(any(), eq(0), anyInt());
    assertEquals(8, clusterModel.broker(0).replicas().size());
  }
}
