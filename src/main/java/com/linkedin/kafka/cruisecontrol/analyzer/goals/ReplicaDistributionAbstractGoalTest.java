/*
 * Tests that initGoalState of the replica and leader distribution goals passes one stats snapshot
 * to an OptimizationMetrics recorder. The cluster is a mocked ClusterModel with three mocked
 * brokers, and each broker reports 500 replicas and 100 leaders. Because the load is even, both
 * the busiest and the least busy broker stats are expected to equal broker 1's. The expected
 * thresholds are computed directly from the same per-broker average, options and balance
 * percentage. The broker mocks are built when the fields are initialized, and setUp runs before
 * each test to rebuild the config and the cluster mock.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.DistributionThresholdUtils.ReplicaThresholds;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.BrokerResourceStats;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ReplicaDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ReplicaDistributionStatsSnapshot.ReplicaResource;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics.OptimizationMetrics;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

public class ReplicaDistributionAbstractGoalTest {

  private ClusterModel clusterModelMock;
  private KafkaCruiseControlConfig config;
  private BalancingConstraint defaultBalancingConstraint;
  /**
   * Built by brokerMock while the fields initialize, so their ids and counts exist before setUp
   * uses them.
   */
  private final Broker b1 = brokerMock(1);
  private final Broker b2 = brokerMock(2);
  private final Broker b3 = brokerMock(3);

  private final List<Broker> brokers = Arrays.asList(b1, b2, b3);
  private final int numBrokers = brokers.size();
  /**
   * Written to the max.replicas property and also expected as the first value of every
   * BrokerResourceStats this test builds.
   */
  private final int maxNumReplicasPerBroker = 1000;
  private final int replicasPerBroker = 500;
  private final int leadersPerBroker = 100;
  /**
   * 500 replicas times 3 brokers gives 1500 replicas in the cluster, and 100 leaders times 3 gives
   * 300 leaders.
   */
  private final int numClusterReplicas = replicasPerBroker * numBrokers;
  private final int numClusterLeaders = leadersPerBroker * numBrokers;
  /**
   * The goals and the expected thresholds share this same options object, so both sides compute
   * their thresholds from identical inputs.
   */
  private final OptimizationOptions optimizationOptions =
      new OptimizationOptions(Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), true);


  @BeforeEach
  public void setUp() {
    Properties props = getKafkaCruiseControlProperties();
    // Sets the threshold multiplier explicitly to its default value.
    props.setProperty("goal.violation.distribution.threshold.multiplier",
        Double.toString(KafkaCruiseControlConfig.DEFAULT_GOAL_VIOLATION_DISTRIBUTION_THRESHOLD_MULTIPLIER));
    props.setProperty("max.replicas", Integer.toString(maxNumReplicasPerBroker));
    config = new KafkaCruiseControlConfig(props);
    defaultBalancingConstraint = new BalancingConstraint(config);
    clusterModelMock = mock(ClusterModel.class);
    // Total counts and counts on eligible source brokers return the same value, so either one
    // divided by three brokers gives 500 replicas or 100 leaders.
    when(clusterModelMock.numReplicas()).thenReturn(numClusterReplicas);
    when(clusterModelMock.numReplicasOnEligibleSourceBrokers()).thenReturn(numClusterReplicas);
    when(clusterModelMock.numLeaderReplicas()).thenReturn(numClusterLeaders);
    when(clusterModelMock.numLeaderReplicasOnEligibleSourceBrokers()).thenReturn(numClusterLeaders);

    // One sorted set is used for both alive brokers and eligible destination brokers.
    SortedSet<Broker> orderedBrokers = new TreeSet<>(Arrays.asList(b1, b2, b3));
    when(clusterModelMock.aliveBrokers()).thenReturn(orderedBrokers);
    when(clusterModelMock.eligibleDestinationBrokers()).thenReturn(orderedBrokers);
  }

  @Test
  public void testReplicaDistributionGoalInitGoalStatePopulatesOptimizationMetrics() {
    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);
    ReplicaDistributionGoal goalToTest = replicaDistributionGoal();

    goalToTest.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);

    ArgumentCaptor<ReplicaDistributionStatsSnapshot> captor = ArgumentCaptor.forClass(ReplicaDistributionStatsSnapshot.class);
    // verify with no count expects exactly one call, and the captor takes the snapshot passed as
    // the second argument.
    verify(metricsMock).recordDistributionBalanceStats(any(), captor.capture());

    ReplicaDistributionStatsSnapshot receivedSnapshot = captor.getValue();
    // Expected stats are a capacity of 1000, a count of 500, broker id 1 and the REPLICA resource.
    BrokerResourceStats b1Stats = new BrokerResourceStats(
        maxNumReplicasPerBroker,
        replicasPerBroker,
        b1.id(),
        ReplicaResource.REPLICA);

    // With every broker equal, the max and min entries are both expected to be broker 1's stats.
    assertEquals(b1Stats, receivedSnapshot.maxBrokerResource());
    assertEquals(b1Stats, receivedSnapshot.minBrokerResource());
    // The comparison relies on ReplicaThresholds equality against a freshly computed value.
    assertEquals(expectedReplicaThresholds(), receivedSnapshot.replicaThresholds());
  }

  @Test
  public void testLeaderDistributionGoalInitGoalStatePopulatesOptimizationMetrics() {
    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);
    LeaderReplicaDistributionGoal goalToTest = leaderReplicaDistributionGoal();

    goalToTest.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);

    ArgumentCaptor<ReplicaDistributionStatsSnapshot> captor = ArgumentCaptor.forClass(ReplicaDistributionStatsSnapshot.class);
    verify(metricsMock).recordDistributionBalanceStats(any(), captor.capture());

    ReplicaDistributionStatsSnapshot receivedSnapshot = captor.getValue();
    // Leader variant: the same capacity of 1000, but a count of 100 and the LEADER resource.
    BrokerResourceStats b1Stats = new BrokerResourceStats(
        maxNumReplicasPerBroker,
        leadersPerBroker,
        b1.id(),
        ReplicaResource.LEADER);

    assertEquals(b1Stats, receivedSnapshot.maxBrokerResource());
    assertEquals(b1Stats, receivedSnapshot.minBrokerResource());
    assertEquals(expectedLeaderThresholds(), receivedSnapshot.replicaThresholds());

  }

  @Test
  public void testInitGoalHandlesEmptyOptional() {
    // There are no assertions, so the test passes as long as initGoalState does not throw when no
    // metrics recorder is given.
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.empty();
    ReplicaDistributionGoal goalToTest = replicaDistributionGoal();

    goalToTest.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);
  }

  private ReplicaDistributionGoal replicaDistributionGoal() {
    return new ReplicaDistributionGoal(defaultBalancingConstraint);
  }

  private ReplicaThresholds expectedLeaderThresholds() {
    // Leader thresholds use the 100-leader average and the leader balance percentage.
    return ReplicaThresholds.compute(optimizationOptions, defaultBalancingConstraint, leadersPerBroker, defaultBalancingConstraint.leaderReplicaBalancePercentage());
  }

  private ReplicaThresholds expectedReplicaThresholds() {
    // Replica thresholds use the 500-replica average and the replica balance percentage.
    return ReplicaThresholds.compute(optimizationOptions, defaultBalancingConstraint, replicasPerBroker, defaultBalancingConstraint.replicaBalancePercentage());
  }

  private LeaderReplicaDistributionGoal leaderReplicaDistributionGoal() {
    return new LeaderReplicaDistributionGoal(defaultBalancingConstraint);
  }

  /**
   * Mocks a broker whose replica and leader sets only answer size(), returning 500 and 100, with
   * the given id.
   */
  private Broker brokerMock(int id) {
    Broker brokerMock = mock(Broker.class);

    // The cast is unchecked because mock(Set.class) yields a raw Set.
    Set<Replica> replicaListMock = (Set<Replica>) mock(Set.class);
    when(replicaListMock.size()).thenReturn(replicasPerBroker);
    when(brokerMock.replicas()).thenReturn(replicaListMock);

    Set<Replica> leaderListMock = (Set<Replica>) mock(Set.class);
    when(leaderListMock.size()).thenReturn(leadersPerBroker);
    when(brokerMock.leaderReplicas()).thenReturn(leaderListMock);

    when(brokerMock.id()).thenReturn(id);

    return brokerMock;
  }
}
