/*
 * Exercises the resource distribution goals in two ways. Mocked ClusterModel, Load and Broker
 * objects are stubbed only for DISK by setClusterModelMock and brokerMock. They feed
 * initGoalState, so tests can capture the ResourceDistributionStatsSnapshot it records in
 * OptimizationMetrics, or check that nothing is recorded. Small hand-built cluster models, wrapped
 * in Mockito spies, are then passed to single rebalance steps or a full optimize run of spied
 * DiskUsageDistributionGoal and NetworkOutboundUsageDistributionGoal instances.
 * verifyIgnoredBrokerInvariants then checks that no replica or leadership moved from or to an
 * ignored broker. Each single rebalance step is called only after initGoalState has run on the
 * same cluster.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.DistributionThresholdUtils.ResourcePercentageThresholds;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.BrokerResourceStats;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ResourceDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics.OptimizationMetrics;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Tests for resource distribution goals.
 */
public class ResourceDistributionGoalTest {
  /**
   * Every stub in this class is keyed on this resource, so calls for any other resource fall back
   * to Mockito's default of 0.0; GoalToTest reports this same resource so the goal and the stubs
   * line up.
   */
  private static final Resource RESOURCE = Resource.DISK;
  private static final String TOPIC_A = "A";
  private static final String TOPIC_B = "B";
  // Mocks
  private ClusterModel clusterModelMock;
  /**
   * Shared by all mocked brokers: every broker built by brokerMock returns this one Load, so all
   * brokers report the same utilization. It is declared above the broker fields because instance
   * fields initialize in textual order and brokerMock reads it while b1 to b3 are built.
   */
  private final Load clusterLoadMock = mock(Load.class);
  private final Load brokerLoadMock = mock(Load.class);
  //Configs
  private KafkaCruiseControlConfig config;
  private BalancingConstraint defaultBalancingConstraint;
  // Brokers
  private final Broker b1 = brokerMock(1);
  private final Broker b2 = brokerMock(2);
  private final Broker b3 = brokerMock(3);
  private final List<Broker> brokers = Arrays.asList(b1, b2, b3);
  // Cluster and broker default settings
  private final int numBrokers = brokers.size();
  private final double brokerCapacity = 1000;
  /**
   * 3 brokers × 1000 = 3000; the cluster mock returns this as both total capacity and eligible
   * destination capacity.
   */
  private final double clusterCapacity = brokerCapacity * numBrokers;
  private final double brokerUtilization = 500;
  /**
   * 3 × 500 = 1500, so each broker and the cluster as a whole sit at 50% of capacity by default.
   */
  private final double clusterUtilization = brokerUtilization * numBrokers;
  // Goal settings
  OptimizationOptions opt =
      new OptimizationOptions(Collections.emptySet());
  /**
   * Raw properties used to configure the spied goals in setUp and testRebalanceSuccess; unlike the
   * local props in setUp, the multiplier is not set on them explicitly.
   */
  Properties defaultProps = getKafkaCruiseControlProperties();
  /**
   * Spies around real goals, so tests can run them for real and also verify calls they make on
   * themselves, such as rebalanceForBroker or tryToComputeResourceDistributionStatsSnapshot.
   */
  DiskUsageDistributionGoal diskGoal;
  ResourceDistributionGoal networkOutGoal;
  // Optimization Metrics
  OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
  Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);

  /**
   * Minimal concrete goal over DISK that keeps the inherited percentage validation, so
   * initGoalState rejects a model whose utilization exceeds its capacity, as
   * testInitGoalThrowsWhenUtilizationAboveCapacity expects.
   */
  public class GoalToTest extends ResourceDistributionGoal {
    public GoalToTest(BalancingConstraint constraint) {
      super(constraint);
    }

    @Override
    protected Resource resource() {
      return RESOURCE;
    }

    @Override
    public String name() {
      return "TestGoal";
    }
  }

  /**
   * Same as GoalToTest except that validatePercentages returns false, so initGoalState can run on
   * an over-capacity model and still record a snapshot.
   */
  public class GoalToTestNoPercentageValidation extends ResourceDistributionGoal {
    public GoalToTestNoPercentageValidation(BalancingConstraint constraint) {
      super(constraint);
    }

    @Override
    protected Resource resource() {
      return RESOURCE;
    }

    @Override
    public String name() {
      return "TestGoal";
    }

    @Override
    protected boolean validatePercentages() {
      return false;
    }
  }

  /**
   * Runs before each test. It builds a constraint with the default violation threshold multiplier
   * and stubs the cluster mock at 500 of 1000 per broker. It then configures fresh spied disk and
   * network-out goals, so no goal state or invocation history leaks between tests.
   */
  @BeforeEach
  public void setUp() {
    // Set up balancing constraint attributes
    Properties props = getKafkaCruiseControlProperties();
    // Set explicitly to the config default, so this constraint uses the default multiplier
    // whatever the shared test properties hold.
    props.setProperty("goal.violation.distribution.threshold.multiplier",
        Double.toString(KafkaCruiseControlConfig.DEFAULT_GOAL_VIOLATION_DISTRIBUTION_THRESHOLD_MULTIPLIER));
    config = new KafkaCruiseControlConfig(props);
    defaultBalancingConstraint = new BalancingConstraint(config);

    //Prepare cluster and broker models.
    clusterModelMock = mock(ClusterModel.class);
    setClusterModelMock(brokerUtilization, clusterUtilization, clusterCapacity);
    // configure runs right after construction, with a fresh config built on defaultProps, before
    // any test calls initGoalState on the spy.
    diskGoal = spy(new DiskUsageDistributionGoal());
    diskGoal.configure(new KafkaCruiseControlConfig(defaultProps).mergedConfigValues());
    networkOutGoal = spy(new NetworkOutboundUsageDistributionGoal());
    networkOutGoal.configure(new KafkaCruiseControlConfig(defaultProps).mergedConfigValues());
  }

  /**
   * Stubs the DISK view of the cluster. brokerUtil goes to the shared broker load, clusterUtil to
   * the cluster load and to eligible source utilization, and clusterCapacity to both total and
   * eligible destination capacity. Calling it again re-stubs the same calls, and the later stub
   * wins; the init tests rely on this to replace the setUp values.
   */
  private void setClusterModelMock(double brokerUtil, double clusterUtil, double clusterCapacity) {
    when(brokerLoadMock.expectedUtilizationFor(RESOURCE)).thenReturn(brokerUtil);
    when(clusterLoadMock.expectedUtilizationFor(RESOURCE)).thenReturn(clusterUtil);
    when(clusterModelMock.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE)).thenReturn(clusterUtil);
    when(clusterModelMock.load()).thenReturn(clusterLoadMock);
    when(clusterModelMock.capacityFor(RESOURCE)).thenReturn(clusterCapacity);
    when(clusterModelMock.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(clusterCapacity);
    // All four broker-set queries return this same set instance, so the alive, source, destination
    // and combined views never disagree in these tests.
    SortedSet<Broker> orderedBrokers = new TreeSet<>(Arrays.asList(b1, b2, b3));
    when(clusterModelMock.aliveBrokers()).thenReturn(orderedBrokers);
    when(clusterModelMock.eligibleSourceBrokers()).thenReturn(orderedBrokers);
    when(clusterModelMock.eligibleDestinationBrokers()).thenReturn(orderedBrokers);
    when(clusterModelMock.eligibleSourceOrDestinationBrokers()).thenReturn(orderedBrokers);
  }

  @Test
  public void testInitGoalThrowsWhenUtilizationAboveCapacity() {
    // Clears the stubs setUp put on the two Load mocks before they are stubbed again; the cluster
    // mock itself is not reset, only overridden stub by stub.
    Mockito.reset(brokerLoadMock, clusterLoadMock);
    double brokerUtil = 1000;
    // Utilization of 1000 per broker gives 3 × 1000 = 3000 for the cluster against a cluster
    // capacity of 400, so cluster utilization is 7.5 times capacity.
    setClusterModelMock(brokerUtil, brokerUtil * numBrokers, 400);

    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);

    GoalToTest goal = new GoalToTest(defaultBalancingConstraint);
    OptimizationOptions optimizationOptions =
        new OptimizationOptions(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), true);
    // GoalToTest keeps percentage validation, so initialization is expected to fail with
    // IllegalArgumentException for this over-capacity model.
    assertThrows(IllegalArgumentException.class, () -> goal.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt));
  }

  @Test
  public void testInitGoalDoesNotThrowWhenUtilizationAboveCapacityAndGoalDoesntValidatePercentages() {
    Mockito.reset(brokerLoadMock, clusterLoadMock);
    double brokerUtil = 1000;
    // Passed to compute below so that the expected thresholds are built with the same flag that
    // the goal's override returns.
    boolean validatePercentages = false;
    setClusterModelMock(brokerUtil, brokerUtil * numBrokers, 400);

    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);

    // Compute the expected thresholds for this model without percentage validation.
    GoalToTestNoPercentageValidation goal = new GoalToTestNoPercentageValidation(defaultBalancingConstraint);
    OptimizationOptions optimizationOptions =
        new OptimizationOptions(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), true);
    // Computed from the same model, options, constraint and flag, so the test checks how the goal
    // turns percentages into values in the snapshot, not the percentage math itself.
    ResourcePercentageThresholds expectedThresholds = ResourcePercentageThresholds.compute(clusterModelMock,
        optimizationOptions, defaultBalancingConstraint, RESOURCE, validatePercentages);
    goal.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);
    ArgumentCaptor<ResourceDistributionStatsSnapshot> captor = ArgumentCaptor.forClass(ResourceDistributionStatsSnapshot.class);
    // verify without a count means exactly one call; the captor then holds the snapshot passed in
    // that call.
    verify(metricsMock).recordDistributionBalanceStats(any(ResourceDistributionGoal.class), captor.capture());
    ResourceDistributionStatsSnapshot receivedSnapshot = captor.getValue();
    // Percentages are scaled by 1000 here; in this test each broker's utilization and its mocked
    // capacity are both 1000, so scaling by either gives the same value.
    ResourceDistributionStatsSnapshot.ResourceValueThresholds expectedValueThresholds = new ResourceDistributionStatsSnapshot.ResourceValueThresholds(expectedThresholds.balanceUpperPercent() * brokerUtil,
        expectedThresholds.balanceLowerPercent() * brokerUtil, expectedThresholds.lowUtilizationPercent() * brokerUtil, RESOURCE);
    assertEquals(expectedValueThresholds, receivedSnapshot.resourceValueThresholds());
  }

  @Test
  public void testInitGoalStatePopulatesOptimizationMetrics() {
    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);

    // Compute the expected thresholds for this model with percentage validation.
    GoalToTest goal = new GoalToTest(defaultBalancingConstraint);
    OptimizationOptions optimizationOptions =
        new OptimizationOptions(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), true);
    ResourcePercentageThresholds expectedThresholds = ResourcePercentageThresholds.compute(clusterModelMock,
        optimizationOptions, defaultBalancingConstraint, RESOURCE, true);
    goal.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);
    ArgumentCaptor<ResourceDistributionStatsSnapshot> captor = ArgumentCaptor.forClass(ResourceDistributionStatsSnapshot.class);
    verify(metricsMock).recordDistributionBalanceStats(any(ResourceDistributionGoal.class), captor.capture());
    ResourceDistributionStatsSnapshot receivedSnapshot = captor.getValue();
    // Each percentage times the per-broker capacity of 1000 gives the absolute threshold in the
    // snapshot; for example, a percentage of 0.5 would become 500.
    ResourceDistributionStatsSnapshot.ResourceValueThresholds expectedValueThresholds = new ResourceDistributionStatsSnapshot.ResourceValueThresholds(expectedThresholds.balanceUpperPercent() * brokerCapacity,
        expectedThresholds.balanceLowerPercent() * brokerCapacity, expectedThresholds.lowUtilizationPercent() * brokerCapacity, RESOURCE);

    // Expected stats for broker 1: capacity 1000, utilization 500, id 1, resource DISK.
    BrokerResourceStats b1Stats = new BrokerResourceStats(brokerCapacity, brokerUtilization, b1.id(), RESOURCE);
    // All brokers have equal utilization and capacity, so the first broker is expected as both max and min.
    assertEquals(b1Stats, receivedSnapshot.maxBrokerResource());
    assertEquals(b1Stats, receivedSnapshot.minBrokerResource());
    // Every broker sits at 500 of 1000, and the test expects none of them to count as under the
    // low-utilization threshold.
    assertEquals(0, receivedSnapshot.numBrokersUnderLowUtilizationThreshold());
    assertEquals(expectedValueThresholds, receivedSnapshot.resourceValueThresholds());
  }

  @Test
  public void testInitGoalStateDoesNotPopulateOptimizationMetricsIfCapacitiesVastlyDifferent() {
    // Capacities 750, 1000 and 1250 still sum to 3000, matching the cluster capacity stub. Each
    // broker keeps the shared utilization of 500, so they run at about 67%, 50% and 40% of
    // capacity.
    List<Broker> brokersWithDiffCapacity = Arrays.asList(brokerMock(1, 750), brokerMock(2, 1000),
        brokerMock(3, 1250));
    SortedSet<Broker> brokersWithDiffCapacitySet = new TreeSet<>(brokersWithDiffCapacity);
    // Only the broker sets are re-stubbed; the cluster-level utilization and capacity stubs from
    // setUp stay in place.
    when(clusterModelMock.aliveBrokers()).thenReturn(brokersWithDiffCapacitySet);
    when(clusterModelMock.eligibleSourceBrokers()).thenReturn(brokersWithDiffCapacitySet);
    when(clusterModelMock.eligibleDestinationBrokers()).thenReturn(brokersWithDiffCapacitySet);
    when(clusterModelMock.eligibleSourceOrDestinationBrokers()).thenReturn(brokersWithDiffCapacitySet);

    OptimizationMetrics metricsMock = mock(OptimizationMetrics.class);
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.of(metricsMock);

    GoalToTest goal = new GoalToTest(defaultBalancingConstraint);
    OptimizationOptions optimizationOptions =
        new OptimizationOptions(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), true);
    goal.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);
    // The test expects no snapshot at all for brokers this unequal in capacity, so any recording
    // call fails it.
    verify(metricsMock, never()).recordDistributionBalanceStats(any(ResourceDistributionGoal.class), any(ResourceDistributionStatsSnapshot.class));
  }

  @Test
  public void testInitGoalHandlesEmptyOptional() {
    // With no metrics sink, the test passes as long as initGoalState completes without throwing.
    Optional<OptimizationMetrics> optimizationMetricsOpt = Optional.empty();

    GoalToTest goal = new GoalToTest(defaultBalancingConstraint);
    OptimizationOptions optimizationOptions =
        new OptimizationOptions(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), true);
    goal.initGoalState(clusterModelMock, optimizationOptions, optimizationMetricsOpt);
  }

  /**
   * Uses the default broker capacity of 1000.
   */
  private Broker brokerMock(int id) {
    return brokerMock(id, brokerCapacity);
  }

  /**
   * Only load, DISK capacity and id are stubbed; any other call on the mock returns Mockito's
   * default. Every broker shares brokerLoadMock, so utilization can only be changed for all
   * brokers at once.
   */
  private Broker brokerMock(int id, double capacity) {
    Broker brokerMock = mock(Broker.class);

    when(brokerMock.load()).thenReturn(brokerLoadMock);
    when(brokerMock.capacityFor(RESOURCE)).thenReturn(capacity);
    when(brokerMock.id()).thenReturn(id);
    return brokerMock;
  }

  @Test
  public void testRebalanceByMovingReplicasInWontMoveFromIgnoredBroker() throws OptimizationFailureException {
    // The model's ignored broker holds about 183.33 of disk load; moving load into broker 1 must
    // not draw any of it.
    ClusterModel cluster = clusterModelForTestingReplicasIn();
    // initGoalState has to see this exact cluster before the rebalance step; no metrics sink is
    // supplied.
    diskGoal.initGoalState(cluster, opt, Optional.empty());

    assertTrue(diskGoal.rebalanceByMovingLoadIn(cluster.broker(1), cluster, Collections.emptySet(),
        ActionType.INTER_BROKER_REPLICA_MOVEMENT, opt, false));
    // Checks through the spied goal and spied model that nothing touched the model's ignored
    // brokers.
    verifyIgnoredBrokerInvariants(diskGoal, cluster);
  }

  @Test
  public void testRebalanceByMovingLeadershipInWontMoveFromIgnoredBroker() throws OptimizationFailureException {
    // Here the ignored broker holds the leaders of B-0 and B-1, whose followers sit on broker 1,
    // so those leaderships must not be moved into broker 1.
    ClusterModel cluster = clusterModelForTestingLeadershipIn();
    networkOutGoal.initGoalState(cluster, opt, Optional.empty());

    assertTrue(networkOutGoal.rebalanceByMovingLoadIn(cluster.broker(1), cluster, Collections.emptySet(),
        ActionType.LEADERSHIP_MOVEMENT, opt, false));
    verifyIgnoredBrokerInvariants(networkOutGoal, cluster);
  }

  @Test
  public void testRebalanceBySwappingLoadInWontMoveFromIgnoredBroker() throws OptimizationFailureException {
    // Ignored broker id 0: the swap starts from broker 1 and must not trade replicas with broker
    // 0, which holds about 183.33 of disk load.
    ClusterModel cluster = clusterModelForTestingSwapping(0);
    diskGoal.initGoalState(cluster, opt, Optional.empty());

    assertTrue(diskGoal.rebalanceBySwappingLoadOut(cluster.broker(1), cluster, Collections.emptySet(), opt, false));
    verifyIgnoredBrokerInvariants(diskGoal, cluster);
  }

  @Test
  public void testRebalanceBySwappingLoadOutWontMoveToIgnoredBroker() throws OptimizationFailureException {
    // Ignored broker id 1 this time. The swap starts from broker 0 at about 183.33, so broker 1 at
    // 150 must not be used as the swap partner.
    ClusterModel cluster = clusterModelForTestingSwapping(1);
    diskGoal.initGoalState(cluster, opt, Optional.empty());

    assertTrue(diskGoal.rebalanceBySwappingLoadOut(cluster.broker(0), cluster, Collections.emptySet(), opt, false));
    verifyIgnoredBrokerInvariants(diskGoal, cluster);
  }

  @Test
  public void testRebalanceByMovingReplicasOutWontMoveToIgnoredBroker() throws OptimizationFailureException {
    // Broker 1 carries 70 of disk load against 30 on the ignored broker 0; load moved out of
    // broker 1 must not land there.
    ClusterModel cluster = clusterModelForTestingReplicasOut();

    diskGoal.initGoalState(cluster, opt, Optional.empty());
    assertTrue(diskGoal.rebalanceByMovingLoadOut(cluster.broker(1), cluster, Collections.emptySet(),
        ActionType.INTER_BROKER_REPLICA_MOVEMENT, opt));
    verifyIgnoredBrokerInvariants(diskGoal, cluster);
  }

  // This cluster has 2 alive brokers and 1 dead broker. Moving load out of broker 1 must only consider the
  // eligible destination brokers, so no replica ends up on the dead broker.
  @Test
  public void testRebalanceByMovingReplicasOutWontMoveReplicasToDeadBrokers() {
    // Set up a cluster where broker 0 is dead.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokers(0, Broker.State.DEAD);
    // A single window keyed 1 is enough for every replica load in this model.
    List<Long> windows = Collections.singletonList(1L);
    double load = 100;
    // Two partitions with the leader on broker 1 and a follower on broker 2.
    List<TopicPartition> partitionsOnB1AndB2 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB1AndB2.add(new TopicPartition(TOPIC_A, partitionId)));
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 1, partition, 0, true));
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 2, partition, 1, false));
    // Per partition, broker 1's leader carries 100 / 3 ≈ 33.33 and broker 2's follower 100 / 6 ≈
    // 16.67, so broker 1 holds about 66.67 and broker 2 about 33.33.
    partitionsOnB1AndB2.forEach(tp -> cluster.setReplicaLoad("0", 1, tp, customDiskLoad(load / 3), windows));
    partitionsOnB1AndB2.forEach(tp -> cluster.setReplicaLoad("0", 2, tp, customDiskLoad(load / 6), windows));
    // Spied so brokersUnderThreshold calls can be verified; the goal is initialized on the spy, so
    // its state refers to the same object that is checked.
    ClusterModel clusterMock = spy(cluster);
    diskGoal.initGoalState(clusterMock, opt, Optional.empty());
    // Moving load out of broker 1 should succeed without using the dead broker as a destination.
    assertTrue(diskGoal.rebalanceByMovingLoadOut(clusterMock.broker(1), clusterMock,
        Collections.emptySet(), ActionType.INTER_BROKER_REPLICA_MOVEMENT, opt));
    // Read from the spy after the move; it is matched by equality against the set argument the
    // goal passed.
    SortedSet<Broker> eligibleDestinationBrokers = clusterMock.eligibleDestinationBrokers();
    // Exactly one call is expected, and its candidate set must equal the eligible destination
    // brokers; the other two arguments are not checked.
    verify(clusterMock, times(1)).brokersUnderThreshold(eq(eligibleDestinationBrokers), any(), anyDouble());
    // The dead broker should not have received any replicas.
    assertTrue(clusterMock.broker(0).replicas().isEmpty());
  }

  @Test
  public void testRebalanceByMovingLeadershipOutWontMoveToIgnoredBrokers() throws OptimizationFailureException {
    // have their only other replica on broker 0, so shifting their leadership off
    // broker 1 would require the ignored broker.
    ClusterModel cluster = clusterModelForTestingLeadershipOut();

    networkOutGoal.initGoalState(cluster, opt, Optional.empty());
    assertTrue(networkOutGoal.rebalanceByMovingLoadOut(cluster.broker(1), cluster, Collections.emptySet(),
        ActionType.LEADERSHIP_MOVEMENT, opt));
    verifyIgnoredBrokerInvariants(networkOutGoal, cluster);
  }

  /**
   * Runs a full optimize on every model, each time on a new spied and configured goal, so
   * invocation history and goal state from the previous model never reach the next model's checks.
   */
  @Test
  public void testRebalanceSuccess() throws OptimizationFailureException {
    List<ClusterModel> diskModels = new ArrayList<>();
    diskModels.add(clusterModelForTestingReplicasIn());
    diskModels.add(clusterModelForTestingSwapping(0));
    diskModels.add(clusterModelForTestingSwapping(1));
    diskModels.add(clusterModelForTestingReplicasOut());

    List<ClusterModel> networkOutModels = new ArrayList<>();
    networkOutModels.add(clusterModelForTestingLeadershipIn());
    networkOutModels.add(clusterModelForTestingLeadershipOut());

    for (ClusterModel model : diskModels) {
      diskGoal = spy(new DiskUsageDistributionGoal());
      diskGoal.configure(new KafkaCruiseControlConfig(defaultProps).mergedConfigValues());
      diskGoal.optimize(model, Collections.emptySet(), opt);
      verifyIgnoredBrokerInvariants(diskGoal, model);
    }
    for (ClusterModel model : networkOutModels) {
      networkOutGoal = spy(new NetworkOutboundUsageDistributionGoal());
      networkOutGoal.configure(new KafkaCruiseControlConfig(defaultProps).mergedConfigValues());
      networkOutGoal.optimize(model, Collections.emptySet(), opt);
      verifyIgnoredBrokerInvariants(networkOutGoal, model);
    }
  }

  @Test
  public void testRebalanceBySwappingLoadOutOnlySwapsWithEligibleSourceAndDestinationBrokers() {
    // Two brokers on one rack: broker 0 holds 600 of disk load and broker 1 about 33.33.
    ClusterModel cluster = clusterModelForRebalanceBySwappingLoadOnlySwapsWithEligibleSourceAndDestinationBrokers();
    // The original cluster stays unspied as the control; only the spy gets the narrowed broker
    // set.
    ClusterModel clusterMock = spy(cluster);
    // Only broker 0 is an eligible source and destination broker in the spied cluster.
    SortedSet<Broker> eligibleSourceAndDest = new TreeSet<>();
    eligibleSourceAndDest.add(clusterMock.broker(0));
    // On a spy, when(...) calls the real method once while stubbing; from then on the spy reports
    // only broker 0.
    when(clusterMock.eligibleSourceAndDestinationBrokers()).thenReturn(eligibleSourceAndDest);

    // Swapping load out of broker 0 in the spied cluster should succeed.
    diskGoal.initGoalState(clusterMock, opt, Optional.empty());
    // The spied and control runs differ only in this stub, so the true and false results tie the
    // swap-out search to eligibleSourceAndDestinationBrokers.
    assertTrue(diskGoal.rebalanceBySwappingLoadOut(clusterMock.broker(0), clusterMock, Collections.emptySet(), opt, false));

    // Set up the control cluster.
    diskGoal.initGoalState(cluster, opt, Optional.empty());

    // Swapping load out of broker 0 in the control cluster should fail.
    assertFalse(diskGoal.rebalanceBySwappingLoadOut(cluster.broker(0), cluster, Collections.emptySet(), opt, false));
  }

  @Test
  public void testRebalanceBySwappingLoadInOnlySwapsWithEligibleSourceAndDestinationBrokers() {
    // Same layout as the swap-out test, but here broker 1, the lightly loaded one, is the only
    // broker in the stubbed set.
    ClusterModel cluster = clusterModelForRebalanceBySwappingLoadOnlySwapsWithEligibleSourceAndDestinationBrokers();
    ClusterModel clusterMock = spy(cluster);
    // Only broker 1 is an eligible source and destination broker in the spied cluster.
    SortedSet<Broker> eligibleSourceAndDest = new TreeSet<>();
    eligibleSourceAndDest.add(clusterMock.broker(1));
    when(clusterMock.eligibleSourceAndDestinationBrokers()).thenReturn(eligibleSourceAndDest);
    // A spy of the configured disk goal, so remainingPerBrokerSwapTimeMs can be stubbed while
    // every other method keeps its real behavior.
    DiskUsageDistributionGoal diskGoalMock = spy(diskGoal);
    // Always report a remaining per-broker swap time of 1 ms.
    when(diskGoalMock.remainingPerBrokerSwapTimeMs(anyLong())).thenReturn(1L);

    // Swapping load into broker 1 in the spied cluster should succeed.
    diskGoalMock.initGoalState(clusterMock, opt, Optional.empty());
    // Whatever argument is passed, the goal sees 1 ms remaining, so the spied and control runs
    // differ only in the eligible-broker stub.
    assertTrue(diskGoalMock.rebalanceBySwappingLoadIn(clusterMock.broker(1), clusterMock, Collections.emptySet(), opt, false));

    // Set up the control cluster.
    diskGoalMock.initGoalState(cluster, opt, Optional.empty());

    // Swapping load into broker 1 in the control cluster should fail.
    assertFalse(diskGoalMock.rebalanceBySwappingLoadIn(cluster.broker(1), cluster, Collections.emptySet(), opt, false));
  }

  @Test
  public void testInitGoalStateCallsTryComputeWithEligibleDestinationResources() {
    // A model built by DeterministicCluster.deadBroker with TestConstants.BROKER_CAPACITY per
    // broker; initialization runs with the metrics mock present.
    ClusterModel clusterModel = DeterministicCluster.deadBroker(TestConstants.BROKER_CAPACITY);
    diskGoal.initGoalState(clusterModel, opt, optimizationMetricsOpt);
    // Expected list: one BrokerResourceStats per eligible destination broker, in that set's
    // iteration order, built from its DISK capacity and expected DISK utilization.
    List<BrokerResourceStats> resources = clusterModel.eligibleDestinationBrokers()
        .stream()
        .map(b -> new BrokerResourceStats(b.capacityFor(Resource.DISK), b.load().expectedUtilizationFor(Resource.DISK), b.id(), Resource.DISK)).collect(Collectors.toList());

    // List equality is order-sensitive, so the goal must pass stats in the same order as
    // eligibleDestinationBrokers iterates, and it must call the method exactly once.
    verify(diskGoal, times(1)).tryToComputeResourceDistributionStatsSnapshot(resources);
  }

  // Broker0:
  // Topic A-0 Broker 0: leadership
  // Topic A-0 Broker 1: follower
  //
  // Topic A-1 Broker 0: leadership
  //
  // Broker 1:
  // Topic A-2 Broker 1: leadership
  //
  // Note that both are disk hungry and A-2 is low on utilization.
  private ClusterModel clusterModelForRebalanceBySwappingLoadOnlySwapsWithEligibleSourceAndDestinationBrokers() {
    // Two brokers, ids 0 and 1, both on rack 0.
    Map<Integer, Integer> rackByBroker = new HashMap<>();
    IntStream.range(0, 2).forEach(brokerId -> rackByBroker.put(brokerId, 0));
    ClusterModel cluster = DeterministicCluster.getHomogeneousCluster(rackByBroker, TestConstants.BROKER_CAPACITY,
        Collections.emptyMap(), Collections.emptyMap());

    List<Long> windows = Collections.singletonList(1L);
    // With 100, oneSixthDiskLoad is 100 × 1/6 ≈ 16.67 and oneThirdDiskLoad is 100 × 3 = 300.
    // Broker 0 holds 300 + 300 = 600 and broker 1 holds 16.67 + 16.67 ≈ 33.33.
    double diskLoadOnB1AndB2 = 100;
    AggregatedMetricValues oneSixthDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * (1.0 / 6));
    AggregatedMetricValues oneThirdDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * 3);

    // 1. Leader Replica on broker 0 and follower replica on broker 1.
    TopicPartition partitionOnB0AndB1 = new TopicPartition(TOPIC_A, 0);
    cluster.createReplica("0", 0, partitionOnB0AndB1, 0, true);
    cluster.createReplica("0", 1, partitionOnB0AndB1, 1, false);
    cluster.setReplicaLoad("0", 0, partitionOnB0AndB1, oneThirdDiskLoad, windows);
    cluster.setReplicaLoad("0", 1, partitionOnB0AndB1, oneSixthDiskLoad, windows);

    // 2. Leader replica on broker 0.
    TopicPartition partitionOnB0 = new TopicPartition(TOPIC_A, 1);
    cluster.createReplica("0", 0, partitionOnB0, 0, true);
    cluster.setReplicaLoad("0", 0, partitionOnB0, oneThirdDiskLoad, windows);

    // 3. Leader replica on broker 1.
    TopicPartition partitionOnB1 = new TopicPartition(TOPIC_A, 2);
    cluster.createReplica("0", 1, partitionOnB1, 0, true);
    cluster.setReplicaLoad("0", 1, partitionOnB1, oneSixthDiskLoad, windows);
    // Returned unspied; the swap tests wrap it in a spy themselves when they need to stub it.
    return cluster;
  }

  // Broker0 (ignored):
  // Topic A-0 Broker 0: leadership
  // Topic A-1 Broker 0: leadership
  //
  // Broker 1:
  // Topic tB-0 Broker 1: leadership
  // Topic tB-1 Broker 1: leadership
  //
  // Broker2:
  // Topic tB-0 Broker 2: follower
  // Topic tB-1 Broker 2: follower
  private ClusterModel clusterModelForTestingReplicasIn() {
    // Create cluster model.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(0);

    List<Long> windows = Collections.singletonList(1L);
    // With 50, oneSixthDiskLoad ≈ 8.33 and oneThirdDiskLoad = 150. Broker 0 holds 150 + 33.33 (50
    // × 4/6) ≈ 183.33, broker 1 has two leaders of 8.33 ≈ 16.67, and broker 2 has two followers of
    // 150 = 300.
    double diskLoadOnB1AndB2 = 50;
    AggregatedMetricValues oneSixthDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * (1.0 / 6));
    AggregatedMetricValues oneThirdDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * 3);

    // 1. Two leader replicas on broker 0.
    List<TopicPartition> partitionsOnB0 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB0.add(new TopicPartition(TOPIC_A, partitionId)));
    partitionsOnB0.forEach(partition -> cluster.createReplica("0", 0, partition, 0, true));
    cluster.setReplicaLoad("0", 0, partitionsOnB0.get(0), oneThirdDiskLoad, windows);
    cluster.setReplicaLoad("0", 0, partitionsOnB0.get(1), customDiskLoad(diskLoadOnB1AndB2 * (4.0 / 6)), windows);

    // 2. Two partitions with leaders on broker 1 and followers on broker 2.
    for (TopicPartition partition : Arrays.asList(new TopicPartition("tB", 0), new TopicPartition("tB", 1))) {
      // These partitions use the literal topic name tB, not TOPIC_B.
      cluster.createReplica("0", 1, partition, 0, true);
      cluster.createReplica("0", 2, partition, 1, false);
      cluster.setReplicaLoad("0", 1, partition, oneSixthDiskLoad, windows);
      cluster.setReplicaLoad("0", 2, partition, oneThirdDiskLoad, windows);
    }

    // Spied so verifyIgnoredBrokerInvariants can check relocateReplica and relocateLeadership
    // calls on it.
    return spy(cluster);
  }

  // Broker0:
  // Topic A-0 Broker 0: leadership
  // Topic A-1 Broker 0: leadership
  //
  // Broker 1:
  // Topic B-0 Broker 1: follower
  // Topic B-1 Broker 1: follower
  //
  // Broker2 (ignored):
  // Topic B-0 Broker 2: leadership
  // Topic B-1 Broker 2: leadership
  //
  private ClusterModel clusterModelForTestingLeadershipIn() {
    // Broker id 2 is passed as the ignored broker here.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(2);

    List<Long> windows = Collections.singletonList(1L);
    // With 50: one third ≈ 16.67, one sixth ≈ 8.33 and four sixths ≈ 33.33 of network-out. Broker
    // 0's leaders total about 33.33, broker 1's followers about 16.67, and broker 2's leaders
    // 16.67 + 33.33 = 50.
    double networkOutLoadOnB1AndB2 = 50;
    AggregatedMetricValues oneThirdNetworkOutLoad = customNetworkOutLoad(networkOutLoadOnB1AndB2 / 3);
    AggregatedMetricValues oneSixthNetworkOutLoad = customNetworkOutLoad(networkOutLoadOnB1AndB2 / 6);
    AggregatedMetricValues fourSixthsNetworkOutLoad = customNetworkOutLoad(networkOutLoadOnB1AndB2 * 4 / 6);

    // 1. Two leader replicas on broker 0.
    List<TopicPartition> partitionsOnB0 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB0.add(new TopicPartition(TOPIC_A, partitionId)));
    partitionsOnB0.forEach(partition -> cluster.createReplica("0", 0, partition, 0, true));
    partitionsOnB0.forEach(partition -> cluster.setReplicaLoad("0", 0, partition, oneThirdNetworkOutLoad, windows));

    // 2. Two partitions with followers on broker 1 and leaders on broker 2.
    List<TopicPartition> partitionsOnB1AndB2 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB1AndB2.add(new TopicPartition(TOPIC_B, partitionId)));
    // B-0 and B-1 have followers on broker 1 and leaders on broker 2, so leadership moving into
    // broker 1 for them could only come from broker 2.
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 1, partition, 0, false));
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 2, partition, 1, true));
    partitionsOnB1AndB2.forEach(partition -> cluster.setReplicaLoad("0", 1, partition, oneSixthNetworkOutLoad, windows));
    cluster.setReplicaLoad("0", 2, partitionsOnB1AndB2.get(0), oneThirdNetworkOutLoad, windows);
    cluster.setReplicaLoad("0", 2, partitionsOnB1AndB2.get(1), fourSixthsNetworkOutLoad, windows);
    return spy(cluster);
  }

  // Broker0:
  // Topic A-0 Broker 0: leadership
  // Topic A-1 Broker 0: leadership
  //
  // Broker 1:
  // Topic B-0 Broker 1: leadership
  //
  // Broker2:
  // Topic B-0 Broker 2: follower
  //
  private ClusterModel clusterModelForTestingSwapping(int ignoredBrokerId) {
    // The ignored broker id is a parameter, so the same layout serves both swap directions.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(ignoredBrokerId);

    List<Long> windows = Collections.singletonList(1L);
    // With 50, twoThirdsDiskLoad is 50 × 4/6 ≈ 33.33 and oneThirdDiskLoad is 50 × 3 = 150. Broker
    // 0 holds about 183.33, broker 1 holds 150, and broker 2 holds about 33.33.
    double diskLoadOnB1AndB2 = 50;
    AggregatedMetricValues twoThirdsDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * (4.0 / 6));
    AggregatedMetricValues oneThirdDiskLoad = customDiskLoad(diskLoadOnB1AndB2 * 3);

    // 1. Two leader replicas on broker 0.
    List<TopicPartition> partitionsOnB0 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB0.add(new TopicPartition(TOPIC_A, partitionId)));
    partitionsOnB0.forEach(partition -> cluster.createReplica("0", 0, partition, 0, true));
    cluster.setReplicaLoad("0", 0, partitionsOnB0.get(0), oneThirdDiskLoad, windows);
    cluster.setReplicaLoad("0", 0, partitionsOnB0.get(1), twoThirdsDiskLoad, windows);

    // 2. Leader replica on broker 1 and follower replica on broker 2.
    TopicPartition partitionOnB1AndB2 = new TopicPartition(TOPIC_B, 0);
    cluster.createReplica("0", 1, partitionOnB1AndB2, 0, true);
    cluster.createReplica("0", 2, partitionOnB1AndB2, 1, false);
    cluster.setReplicaLoad("0", 1, partitionOnB1AndB2, oneThirdDiskLoad, windows);
    cluster.setReplicaLoad("0", 2, partitionOnB1AndB2, twoThirdsDiskLoad, windows);
    return spy(cluster);
  }

  // Broker0 (ignored):
  // Topic A-0 Broker 0: leadership
  //
  // Broker 1:
  // Topic B-0 Broker 1: leadership
  // Topic B-1 Broker 1: leadership
  //
  // Broker2:
  // Topic B-0 Broker 2: follower
  // Topic B-1 Broker 2: follower
  //
  private ClusterModel clusterModelForTestingReplicasOut() {
    // Broker id 0 is passed as the ignored broker.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(0);

    List<Long> windows = Collections.singletonList(1L);
    // Broker 0 gets 50 − 20 = 30, broker 1's two leaders 50 + 20 = 70, and broker 2's two
    // followers 25 + 25 = 50.
    double loadOnB2 = 50;
    double loadX = 20;

    // 1. One leader replica on broker 0
    TopicPartition partitionOnB0 = new TopicPartition(TOPIC_A, 0);
    cluster.createReplica("0", 0, partitionOnB0, 0, true);
    cluster.setReplicaLoad("0", 0, partitionOnB0, customDiskLoad(loadOnB2 - loadX), windows);

    // 2. Two leader replicas on broker 1 with followers on broker 2.
    List<TopicPartition> partitionsOnB1AndB2 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB1AndB2.add(new TopicPartition(TOPIC_B, partitionId)));
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 1, partition, 0, true));
    partitionsOnB1AndB2.forEach(partition -> cluster.createReplica("0", 2, partition, 1, false));
    cluster.setReplicaLoad("0", 1, partitionsOnB1AndB2.get(0), customDiskLoad(loadOnB2), windows);
    cluster.setReplicaLoad("0", 1, partitionsOnB1AndB2.get(1), customDiskLoad(loadX), windows);

    // 3. Follower replica load on broker 2.
    partitionsOnB1AndB2.forEach(tp -> cluster.setReplicaLoad("0", 2, tp, customDiskLoad(loadOnB2 / 2), windows));
    return spy(cluster);
  }

  // Broker0:
  // Topic A-0 Broker 0: Replica
  // Topic A-1 Broker 0: Replica
  //
  // Broker 1:
  // Topic A-0 Broker 1: Leadership
  // Topic A-1 Broker 1: Leadership
  //
  // Broker2:
  // Topic B-0 Broker 2: Leadership
  //
  private ClusterModel clusterModelForTestingLeadershipOut() {
    // Broker id 0 is passed as the ignored broker.
    ClusterModel cluster = DeterministicCluster.clusterModelWithThreeBrokersOneIgnored(0);

    List<Long> windows = Collections.singletonList(1L);
    // Each leader carries 50 of network-out: broker 1 has two of them for 100, broker 2 has one
    // for 50, and broker 0's followers carry 0.
    double networkOutLoad = 50;
    AggregatedMetricValues networkOutLoadPresent = customNetworkOutLoad(networkOutLoad);

    // 1. Two follower replicas on broker 0.
    List<TopicPartition> partitionsOnB0AndB1 = new ArrayList<>();
    IntStream.range(0, 2).forEach(partitionId -> partitionsOnB0AndB1.add(new TopicPartition(TOPIC_A, partitionId)));
    partitionsOnB0AndB1.forEach(tp -> cluster.createReplica("0", 0, tp, 0, false));
    // have their only other replica on broker 0, so any leadership move off broker 1
    // for them would target broker 0.
    partitionsOnB0AndB1.forEach(tp -> cluster.createReplica("0", 1, tp, 1, true));
    partitionsOnB0AndB1.forEach(tp -> cluster.setReplicaLoad("0", 0, tp, customNetworkOutLoad(0), windows));
    partitionsOnB0AndB1.forEach(tp -> cluster.setReplicaLoad("0", 1, tp, networkOutLoadPresent, windows));

    // 2. One leader replica on broker 2.
    TopicPartition partitionOnB2 = new TopicPartition(TOPIC_B, 0);
    cluster.createReplica("0", 2, partitionOnB2, 0, true);
    cluster.setReplicaLoad("0", 2, partitionOnB2, networkOutLoadPresent, windows);

    return spy(cluster);
  }

  /**
   * Create a replica load with the given disk load.
   *
   * @param customDiskLoad the disk load for the replica to create.
   * @return A replica load with the given disk load.
   */
  private static AggregatedMetricValues customDiskLoad(double customDiskLoad) {
    // Only the last argument varies; the other three stay at 5.0, 4.0 and 10, so replicas differ
    // from each other in disk load alone.
    return DeterministicCluster.createLoad(5.0, 4.0, 10, customDiskLoad);
  }

  /**
   * Create a replica load with the given Network out load.
   *
   * @param customNetworkOut the Network out load for the replica to create.
   * @return A replica load with the given Network out load.
   */
  private static AggregatedMetricValues customNetworkOutLoad(double customNetworkOut) {
    // Mirrors customDiskLoad, except that the third argument varies and the last stays fixed at 4.
    return DeterministicCluster.createLoad(5.0, 4.0, customNetworkOut, 4);
  }

  /**
   * Both goal and model must be Mockito mocks or spies, or verify rejects them. For every ignored
   * broker, it checks that rebalanceForBroker was never called for it and that no replica or
   * leadership was relocated involving its id; with no ignored brokers, the loop passes vacuously.
   */
  private void verifyIgnoredBrokerInvariants(AbstractGoal goal, ClusterModel model)
      throws OptimizationFailureException {
    for (Broker ignoredBroker : model.ignoredBrokers()) {
      verify(goal, Mockito.never()).rebalanceForBroker(eq(ignoredBroker), any(), any(), any());
      // The ignored id is matched in each id position in turn, so moves in both directions are
      // covered; the same pattern repeats for leadership below.
      verify(model, Mockito.never()).relocateReplica(any(), eq(ignoredBroker.id()), anyInt());
      verify(model, Mockito.never()).relocateReplica(any(), anyInt(), eq(ignoredBroker.id()));
      verify(model, Mockito.never()).relocateLeadership(any(), eq(ignoredBroker.id()), anyInt());
      verify(model, Mockito.never()).relocateLeadership(any(), anyInt(), eq(ignoredBroker.id()));
    }
  }
}
