/*
 * Tests an incremental CPU distribution goal through TestGoal, a nested subclass that fixes the
 * resource to CPU and gets its thresholds from BalancingThresholdsFactory. Before each test, setUp
 * reopens the Mockito mocks and builds the config, a BalancingConstraint and a freshly configured
 * goal from one set of properties; close() releases the mocks afterward. Some tests stub a mocked
 * ClusterModel with brokers, loads, capacities and cells through the helper methods near the end.
 * Others wrap a DeterministicCluster, and sometimes the goal, in Mockito spies so relocation calls
 * can be verified. Many tests call initGoalState before calling rebalanceByMovingLoadIn,
 * rebalanceByMovingLoadOut or optimize.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.GoalOptimizationHistoryOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PartitionBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.ReplicaBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ResourceDistributionStatsSnapshot;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ResourceDistributionStatsSnapshot.ResourceValueThresholds;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics.OptimizationMetrics;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.BalancingThresholdsFactory;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ResourceUtilizationRatioThresholds;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.common.Statistic;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Capacity;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelHelper;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelStats;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import io.confluent.cruisecontrol.analyzer.history.TopicPartitionMovement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.intThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
public class IncrementalResourceDistributionGoalTest {
    /**
     * Every stub, threshold computation and TestGoal resource is keyed on this constant, while a
     * few assertions name Resource.CPU directly; the two agree only while this stays CPU.
     */
    private static final Resource RESOURCE = Resource.CPU;
    /**
     * Expected CPU utilization for broker0, broker1 and broker2 in that order; the array index is
     * the broker id.
     */
    private static final double[] TEST_RESOURCE_UTIL_VALUES = {50.0, 25.0, 75.0};
    /**
     * Ratios returned by cell0, cell1 and cell2, in that order, from
     * utilizationRatioBetweenSourceAndDestinationBrokers.
     */
    private static final double[] TEST_CELL_UTIL_VALUES = {0.5, 0.7, 0.9};
    /**
     * 50 + 25 + 75 = 150; against CLUSTER_RESOURCE_CAPACITY of 300 this gives a cluster
     * utilization ratio of 0.5.
     */
    private static final double CLUSTER_RESOURCE_UTILIZATION =
        Arrays.stream(TEST_RESOURCE_UTIL_VALUES).sum();
    /**
     * Matches three brokers of 100 each as built by setupMockBrokers. Changing one without the
     * other changes the cluster ratio the goal sees.
     */
    private static final double CLUSTER_RESOURCE_CAPACITY = 300.0;
    /**
     * Written to incremental.balancing.step.ratio both in setUp and in the low-utilization test,
     * so both goal instances use the same step ratio.
     */
    private static final double INCREMENTAL_STEP_RATIO = 0.2;
    /**
     * Written to incremental.balancing.lower.bound in the same two places as the step ratio.
     */
    private static final double INCREMENTAL_LOWER_BOUND = 0.02;
    /**
     * Passed as cpu.balance.threshold only in setUp; the goal built inside the low-utilization
     * test keeps whatever the base test properties hold.
     */
    private static final double CPU_BALANCING_THRESHOLD = 1.02;

    /**
     * The three cell mocks are returned, in order, by setupCellWithThresholds and are attached to
     * brokers 0 to 2 by setupMockBrokersWithCapacity.
     */
    @Mock
    private Cell cell0;
    @Mock
    private Cell cell1;
    @Mock
    private Cell cell2;
    /**
     * Broker mocks whose ids, loads, capacities and cells are stubbed by the helpers; several
     * tests also put them in TreeSets to stand in for broker sets.
     */
    @Mock
    private Broker broker0;
    @Mock
    private Broker broker1;
    @Mock
    private Broker broker2;
    /**
     * One load per broker, each stubbed to return that broker's expected CPU utilization.
     */
    @Mock
    private Load b0Load;
    @Mock
    private Load b1Load;
    @Mock
    private Load b2Load;
    /**
     * Mocked cluster for tests that need exact control of utilization, capacity and broker sets;
     * other tests use spied DeterministicCluster instances instead.
     */
    @Mock
    private ClusterModel clusterModel;
    /**
     * Receives distribution stats from initGoalState only when passed inside an Optional; tests
     * verify whether recordDistributionBalanceStats was called.
     */
    @Mock
    private OptimizationMetrics optimizationMetrics;

    /**
     * Built in setUp from the base test properties plus the overrides;
     * testGoalRequiresConfiguredNumbersOfMetricWindow reads a value from it.
     */
    private KafkaCruiseControlConfig config;
    /**
     * The test's own constraint, used to compute expected thresholds and cluster statistics; the
     * goal holds a separate one built during configure.
     */
    private BalancingConstraint balancingConstraint;
    /**
     * Rebuilt in setUp for every test; some tests replace it with a spy or with a goal configured
     * from different properties.
     */
    private TestGoal testGoal;
    /**
     * Default options for tests that don't build their own; several tests declare a local variable
     * of the same name that hides this field.
     */
    private OptimizationOptions testOptimizationOptions;

    /**
     * Captures the snapshot list passed to recordDistributionBalanceStats so its thresholds can be
     * compared with expected ones.
     */
    @Captor
    private ArgumentCaptor<List<ResourceDistributionStatsSnapshot>> resourceDistributionStatsSnapshotArgumentCaptor;

    /**
     * Kept only so close() can release the mocks opened in setUp.
     */
    private AutoCloseable mockitoMocksCloseable;

    /**
     * Runs after each test, pairing with the openMocks call in setUp.
     */
    @AfterEach
    void close() throws Exception {
        mockitoMocksCloseable.close();
    }

    @BeforeEach
    void setUp() {
        // Re-creates the @Mock and @Captor fields for each test; the returned handle is closed in
        // close().
        mockitoMocksCloseable = MockitoAnnotations.openMocks(this);
        // Starts from the shared unit-test properties; only the keys set below differ from them.
        Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
        // The multiplier is set on the properties, so both the config and the goal configured from
        // them get the value 1.1.
        props.setProperty("goal.violation.distribution.threshold.multiplier",
                          Double.toString(1.1));
        props.setProperty("incremental.balancing.step.ratio", Double.toString(INCREMENTAL_STEP_RATIO));
        props.setProperty("incremental.balancing.lower.bound", Double.toString(INCREMENTAL_LOWER_BOUND));
        props.setProperty("cpu.balance.threshold",
                          Double.toString(CPU_BALANCING_THRESHOLD));
        // Built after all overrides, so BalancingConstraint sees the step ratio, lower bound and
        // CPU balance threshold set above.
        config = new KafkaCruiseControlConfig(props);
        // Used for the expected per-cell thresholds and for getClusterStats in the skew test,
        // independent of the goal's internal constraint.
        balancingConstraint = new BalancingConstraint(config);
        // A new goal per test keeps state set by initGoalState or setFixOfflineReplicasOnly from
        // leaking into the next test.
        testGoal = new TestGoal();
        // The goal is configured from the same properties as config, so their settings agree.
        testGoal.configure(KafkaCruiseControlUnitTestUtils.propertiesToMap(props));

        // The mutable set is handed to the builder; it is not changed after build.
        Set<String> excludedTopics = new HashSet<>();
        // Topic "B" is excluded in the default optimization options.
        excludedTopics.add("B");
        // Every test using these defaults runs with topic B excluded.
        testOptimizationOptions = new OptimizationOptions.Builder()
            .excludedTopics(excludedTopics)
            .build();
    }

    /**
     * Only the two cluster-wide values are stubbed here, so the expected exception has to come
     * from the ratio check on those values.
     */
    @Test
    public void testInitGoalThrowsWhenUtilizationAboveCapacity() {
        // Simulate resource utilization of 101 on one broker, which is above its capacity of 100.
        double[] resourceUtilizationValuesAboveCapacity = new double[]{101.0, 100.0, 100.0};
        // 101 + 100 + 100 = 301 against a capacity of 300 gives a utilization ratio of about
        // 1.003. That is outside the allowed 0.0-1.0 range, so initGoalState must throw.
        double clusterResourceUtilization = Arrays.stream(resourceUtilizationValuesAboveCapacity).sum();

        // The stub returns 301, the sum of the three values above.
        Mockito.when(clusterModel.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE)).thenReturn(clusterResourceUtilization);
        // Capacity is 100 per broker times three brokers, giving 300.
        Mockito.when(clusterModel.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(100.0 * resourceUtilizationValuesAboveCapacity.length);

        // No metrics are passed, so nothing is recorded before the exception.
        IllegalArgumentException e = assertThrows(
            IllegalArgumentException.class,
            () -> testGoal.initGoalState(clusterModel, testOptimizationOptions, Optional.empty())
        );
        // Wildcards stand for the rejected value and the name of what was validated; only the
        // message shape and the 0.0-1.0 range are checked.
        Assertions.assertTrue(
            e.getMessage().matches("An invalid value .* was supplied for .*\\. Must be within the range 0\\.0-1\\.0\\.")
        );
    }

    /**
     * With 150 used out of 300, the cluster ratio of 0.5 lies in range, so initGoalState continues
     * and records per-cell stats.
     */
    @Test
    public void testInitGoalCalculatesResourceDistributionStats() throws Exception {
        // Equal capacities of 100 let stats be recorded, in contrast to the test that gives the
        // brokers capacities of 75, 100 and 125.
        List<Broker> testBrokers = setupMockBrokers();
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        // The mocked cluster reports exactly the three mocked brokers as eligible destinations.
        Mockito.when(clusterModel.eligibleDestinationBrokers()).thenReturn(clusterBrokers);
        Mockito.when(clusterModel.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE))
            .thenReturn(CLUSTER_RESOURCE_UTILIZATION);
        Mockito.when(clusterModel.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(CLUSTER_RESOURCE_CAPACITY);
        // The returned list fixes the cell order used to build the expected thresholds below.
        List<Cell> cells = setupCellWithThresholds();

        // Metrics are present this time, so recordDistributionBalanceStats is expected to be
        // called.
        testGoal.initGoalState(clusterModel, testOptimizationOptions, Optional.of(optimizationMetrics));
        // Stats must be recorded exactly once for this goal; the captor keeps the snapshot list.
        verify(optimizationMetrics).recordDistributionBalanceStats(
            eq(testGoal),
            resourceDistributionStatsSnapshotArgumentCaptor.capture()
        );

        // Compute the expected resource value thresholds for each cell.
        List<ResourceDistributionStatsSnapshot> receivedSnapshot = resourceDistributionStatsSnapshotArgumentCaptor.getValue();
        // Expected thresholds come from the same factory the goal uses, one per cell in
        // clusterModel.cells() order. The recorded snapshots must follow that order too.
        List<ResourceValueThresholds> expectedResourceValueThresholds =  cells.stream()
            .map(cell -> {
                // True is passed for needValidation, the same value the goal's own factory calls
                // must use for the results to match.
                ResourceUtilizationRatioThresholds thresholds = BalancingThresholdsFactory.computeAbsoluteThresholdsForCell(
                    cell,
                    testOptimizationOptions,
                    balancingConstraint,
                    RESOURCE,
                    true
                );
                // Ratios are scaled by 100 to match the recorded values; for example, a 0.5 mean
                // ratio becomes 50.
                return new ResourceValueThresholds(
                    100 * thresholds.balanceUpperThreshold(),
                    100 * thresholds.balanceLowerThreshold(),
                    100 * thresholds.lowUtilizationRatio(),
                    100 * thresholds.meanUtilizationRatio(),
                    RESOURCE
                );
            })
            .collect(Collectors.toList());
        // assert that the resource value thresholds recorded are the expected ones.
        Assertions.assertEquals(expectedResourceValueThresholds, receivedSnapshot.stream().map(ResourceDistributionStatsSnapshot::resourceValueThresholds).collect(Collectors.toList()));
    }

    /**
     * Stubs cell i to return TEST_CELL_UTIL_VALUES[i] and makes clusterModel.cells() return the
     * three cells in that order.
     */
    private List<Cell> setupCellWithThresholds() {
        // Arrays.asList gives a fixed-size list of three, so the loop below stubs exactly cell0,
        // cell1 and cell2.
        List<Cell> cells = Arrays.asList(cell0, cell1, cell2);
        for (int i = 0; i < cells.size(); i++) {
            // Cell i returns TEST_CELL_UTIL_VALUES[i]: 0.5, 0.7 and 0.9 for cells 0, 1 and 2.
            Mockito.when(cells.get(i).utilizationRatioBetweenSourceAndDestinationBrokers(RESOURCE))
            .thenReturn(TEST_CELL_UTIL_VALUES[i]);
        }
        // The same list instance is returned, so the goal walks the cells in the order the
        // expected thresholds are built.
        Mockito.when(clusterModel.cells()).thenReturn(cells);
        // Callers that compute expected values use this list; others ignore it.
        return cells;
    }

    /**
     * Capacities of 75, 100 and 125 still sum to 300, so the cluster ratio stays 0.5; the only
     * difference from the stats test is that the broker capacities are unequal.
     */
    @Test
    public void testInitGoalStateDoesNotPopulateOptimizationMetricsIfCapacitiesVastlyDifferent() throws Exception {
        // Given
        double[] capacities = new double[]{75.0, 100.0, 125.0};
        // Broker i gets utilization TEST_RESOURCE_UTIL_VALUES[i] and capacity capacities[i]:
        // 50/75, 25/100 and 75/125, about 67, 25 and 60 percent.
        List<Broker> testBrokers = setupMockBrokersWithCapacity(TEST_RESOURCE_UTIL_VALUES, capacities);
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        // Cells are not stubbed through setupCellWithThresholds here, since no stats are expected
        // to be recorded.
        Mockito.when(clusterModel.eligibleDestinationBrokers()).thenReturn(clusterBrokers);
        Mockito.when(clusterModel.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE))
            .thenReturn(CLUSTER_RESOURCE_UTILIZATION);
        // The stub returns 300, the sum 75 + 100 + 125 of the per-broker capacities.
        Mockito.when(clusterModel.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(CLUSTER_RESOURCE_CAPACITY);

        // When
        testGoal.initGoalState(clusterModel, testOptimizationOptions, Optional.of(optimizationMetrics));

        // Then
        verify(optimizationMetrics, never()).recordDistributionBalanceStats(
            any(ResourceDistributionGoal.class),
            any()
        );
    }

    /**
     * Same cluster stubs as the stats test, but the metrics argument is empty.
     */
    @Test
    public void testInitGoalHandlesEmptyOptional() throws Exception {
        // Three brokers at 100 capacity with 50, 25 and 75 CPU.
        List<Broker> testBrokers = setupMockBrokers();
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        Mockito.when(clusterModel.eligibleDestinationBrokers()).thenReturn(clusterBrokers);
        Mockito.when(clusterModel.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE))
            .thenReturn(CLUSTER_RESOURCE_UTILIZATION);
        // Cluster ratio is again 150 / 300 = 0.5, inside the valid range.
        Mockito.when(clusterModel.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(CLUSTER_RESOURCE_CAPACITY);
        // Shadows the field options: no excluded topics, and triggered by a goal violation.
        OptimizationOptions testOptimizationOptions = new OptimizationOptions.Builder()
                .triggeredByGoalViolation(true)
                .build();
        // Note that optimizationMetrics are not present
        setupCellWithThresholds();

        // Passes as long as initGoalState completes; with no metrics present, nothing can be
        // recorded.
        testGoal.initGoalState(clusterModel, testOptimizationOptions, Optional.empty());
    }

    /**
     * The real cluster from DeterministicCluster is used, with broker 0 passed in the second list;
     * the test reads offline replicas from broker 0.
     */
    @Test
    public void testGoalAcceptsReplicaActionsThatMovesOfflineReplica() {
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.singletonList(0));
        // Broker 0 is the source of both actions below.
        Broker deadBroker = clusterUnderTest.broker(0);
        // findAny picks any offline replica; the test only needs one, and throws if the setup
        // gives none.
        Replica offlineReplica = deadBroker.currentOfflineReplicas().stream().findAny()
                                           .orElseThrow(() -> new IllegalStateException("Dead broker doesn't have any offline replicas."));
        // Broker 0 is dead and holds offline replicas. Moving leadership to broker 1 is rejected,
        // while moving the offline replica itself is accepted, without initGoalState having run.
        ReplicaBalancingAction leadershipMovement = new ReplicaBalancingAction(offlineReplica.topicPartition(), deadBroker.id(), 1,
                                                                               ActionType.LEADERSHIP_MOVEMENT);
        // The two actions differ only in their ActionType, so the different verdicts come from the
        // type alone.
        ReplicaBalancingAction replicaMovement = new ReplicaBalancingAction(offlineReplica.topicPartition(), deadBroker.id(), 1,
                                                                            ActionType.INTER_BROKER_REPLICA_MOVEMENT);

        assertEquals(ActionAcceptance.REPLICA_REJECT, testGoal.replicaActionAcceptance(leadershipMovement, clusterUnderTest));
        assertEquals(ActionAcceptance.ACCEPT, testGoal.replicaActionAcceptance(replicaMovement, clusterUnderTest));
    }

    /**
     * A cluster with no brokers passed in either list, so every broker can take part.
     */
    @Test
    public void testGoalAcceptsReplicaActionsThatReduceClusterSkew() throws Exception {
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                                 Collections.emptyList());
        // No metrics are passed; the call prepares the goal for this cluster before
        // brokersToBalance and the acceptance checks.
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());
        // brokersToBalance is ordered by descending utilization, so first is the most loaded
        // broker and last the least loaded.
        SortedSet<Broker> brokersToBalance = testGoal.brokersToBalance(clusterUnderTest);
        // The first element is the broker with the highest CPU utilization among those returned.
        Broker overloaded = brokersToBalance.first();
        Broker underloaded = brokersToBalance.last();

        // Any replica of the most loaded broker is assumed to reduce skew when moved to the least
        // loaded one.
        Replica replicaOnOverloaded = overloaded.replicas().stream().findAny()
                                                .orElseThrow(() -> new IllegalStateException("There are no replicas on the overloaded broker"));
        // Source is the most loaded broker and destination the least loaded, so load flows toward
        // balance.
        ReplicaBalancingAction validAction = new ReplicaBalancingAction(replicaOnOverloaded.topicPartition(), overloaded.id(), underloaded.id(),
                                                                        ActionType.INTER_BROKER_REPLICA_MOVEMENT);
        assertEquals(ActionAcceptance.ACCEPT, testGoal.replicaActionAcceptance(validAction, clusterUnderTest));

        // The reverse move uses any replica found on the least loaded broker.
        Replica replicaOnUnderloaded = underloaded.replicas().stream().findAny()
                                                  .orElseThrow(() -> new IllegalStateException("There are no replicas on the underloaded broker"));
        // Moving load from the least loaded to the most loaded broker would widen the skew, so the
        // goal must reject it.
        ReplicaBalancingAction invalidAction = new ReplicaBalancingAction(replicaOnUnderloaded.topicPartition(), underloaded.id(), overloaded.id(),
                                                                          ActionType.INTER_BROKER_REPLICA_MOVEMENT);
        assertEquals(ActionAcceptance.REPLICA_REJECT, testGoal.replicaActionAcceptance(invalidAction, clusterUnderTest));
    }

    /**
     * Any partition action, even an unstubbed mock, is expected to get REPLICA_REJECT.
     */
    @Test
    public void testGoalDoesNotAcceptPartitionActions() {
        // The mock's getters return Mockito defaults, since nothing is stubbed.
        PartitionBalancingAction action = mock(PartitionBalancingAction.class);
        assertEquals(ActionAcceptance.REPLICA_REJECT, testGoal.partitionActionAcceptance(action, clusterModel));
    }

    /**
     * The goal was configured from the same properties as config, so the required window count
     * must equal the configured minimum.
     */
    @Test
    public void testGoalRequiresConfiguredNumbersOfMetricWindow() {
        // Given
        int minValidWindows = config.getInt("incremental.balancing.min.valid.windows");

        // When/Them
        assertEquals(minValidWindows, testGoal.clusterModelCompletenessRequirements().minRequiredNumWindows());
    }

    /**
     * A goal that is not hard lets the optimizer continue when this goal cannot be met.
     */
    @Test
    public void testGoalIsNotHardGoal() {
        assertFalse(testGoal.isHardGoal());
    }

    /**
     * Only loads are stubbed here; broker ids and capacities are left at Mockito defaults.
     */
    @Test
    public void testBrokersToBalanceAreSortedByResourceUtilizationInDescendingOrder() {
        List<Broker> testBrokers = Arrays.asList(broker0, broker1, broker2);
        List<Load> testLoads = Arrays.asList(b0Load, b1Load, b2Load);
        // The loop index doubles as the broker id into TEST_RESOURCE_UTIL_VALUES: 50, 25 and 75.
        for (int brokerId = 0; brokerId < testBrokers.size(); brokerId++) {
            Broker broker = testBrokers.get(brokerId);
            Load load = testLoads.get(brokerId);
            Mockito.when(broker.load()).thenReturn(load);
            Mockito.when(load.expectedUtilizationFor(RESOURCE)).thenReturn(TEST_RESOURCE_UTIL_VALUES[brokerId]);
        }
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        // With no new brokers every eligible broker is returned. The expected order is broker2
        // (75), broker0 (50), broker1 (25).
        Mockito.when(clusterModel.newBrokers()).thenReturn(Collections.emptySortedSet());
        // The cluster reports all three mocked brokers as eligible sources or destinations.
        Mockito.when(clusterModel.eligibleSourceOrDestinationBrokers()).thenReturn(clusterBrokers);

        // Returns the goal's sorted view of the brokers it would balance.
        SortedSet<Broker> brokersToBalance = testGoal.brokersToBalance(clusterModel);
        // prev starts null, so the first broker passes the check without a comparison.
        Broker prev = null;
        for (Broker cur : brokersToBalance) {
            // Double.compare(prev, cur) >= 0 allows ties, so equal utilizations pass in any order.
            assertTrue(prev == null
                       || Double.compare(prev.load().expectedUtilizationFor(Resource.CPU),
                                         cur.load().expectedUtilizationFor(Resource.CPU)) >= 0);
            // Each broker is compared only with the one just before it, which checks the whole
            // order pairwise.
            prev = cur;
        }
    }

    /**
     * Existing brokers at 50, 25 and 75 are set up, but only newBrokers is stubbed on the cluster.
     */
    @Test
    public void testBrokersToBalanceOnlyIncludesNewBrokersIfNewBrokersExist() {
        List<Broker> testBrokers = Arrays.asList(broker0, broker1, broker2);
        List<Load> testLoads = Arrays.asList(b0Load, b1Load, b2Load);
        for (int brokerId = 0; brokerId < testBrokers.size(); brokerId++) {
            Broker broker = testBrokers.get(brokerId);
            Load load = testLoads.get(brokerId);
            Mockito.when(broker.load()).thenReturn(load);
            Mockito.when(load.expectedUtilizationFor(RESOURCE)).thenReturn(TEST_RESOURCE_UTIL_VALUES[brokerId]);
        }
        // Only newBrokers is stubbed here. The result must hold the new broker, at 0 utilization,
        // and none of the existing three.
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        // Standalone mocks not tied to the fields, so they cannot be confused with the three
        // existing brokers.
        Broker newBroker = mock(Broker.class);
        Load newLoad = mock(Load.class);
        Mockito.when(newBroker.load()).thenReturn(newLoad);
        // The new broker reports 0 CPU, below every existing broker.
        Mockito.when(newLoad.expectedUtilizationFor(RESOURCE)).thenReturn(0.0);

        // A one-element set holding just the new broker.
        SortedSet<Broker> newBrokers = new TreeSet<>();
        newBrokers.add(newBroker);
        // Non-empty newBrokers is what distinguishes this test from the descending-order test.
        Mockito.when(clusterModel.newBrokers()).thenReturn(newBrokers);

        // The result must include the new broker.
        SortedSet<Broker> brokersToBalance = testGoal.brokersToBalance(clusterModel);
        assertTrue(brokersToBalance.contains(newBroker));
        // None of the three existing brokers may appear in the result.
        for (Broker cur : clusterBrokers) {
            assertFalse(brokersToBalance.contains(cur));
        }
    }

    /**
     * setFixOfflineReplicasOnly puts the goal in the mode where only offline replicas are handled.
     */
    @Test
    public void testReplicaActionIsSelfSatisfiedIfFixingOfflineReplicas() {
        // Given
        testGoal.setFixOfflineReplicasOnly();
        // The replica reports itself as currently offline.
        Replica offlineReplica = mock(Replica.class);
        when(offlineReplica.isCurrentOffline()).thenReturn(true);
        Broker deadBroker = mock(Broker.class);
        // Broker 0 is looked up through clusterModel.broker(0), and tp resolves to the offline
        // replica on it.
        when(clusterModel.broker(0)).thenReturn(deadBroker);
        TopicPartition tp = mock(TopicPartition.class);
        when(deadBroker.replica(tp)).thenReturn(offlineReplica);
        // Both actions use the same partition and brokers 0 to 1; only the type differs.
        ReplicaBalancingAction action1 = new ReplicaBalancingAction(tp, 0, 1, ActionType.INTER_BROKER_REPLICA_MOVEMENT);
        ReplicaBalancingAction action2 = new ReplicaBalancingAction(tp, 0, 1, ActionType.LEADERSHIP_MOVEMENT);

        // When/Then
        assertTrue(testGoal.replicaActionSelfSatisfied(clusterModel, action1));
        // The leadership move of the same offline replica is not expected to count as
        // self-satisfied.
        assertFalse(testGoal.replicaActionSelfSatisfied(clusterModel, action2));
    }

    /**
     * Any partition action, here an unstubbed mock, is expected to be reported as not
     * self-satisfied.
     */
    @Test
    public void testPartitionActionIsNotSelfSatisfied() {
        // Given
        PartitionBalancingAction action = mock(PartitionBalancingAction.class);

        // When/Then
        assertFalse(testGoal.partitionActionSelfSatisfied(clusterModel, action));
    }

    /**
     * Covers the INTER_BROKER_REPLICA_SWAP action type.
     */
    @Test
    public void testGoalDoesNotSupportSwapActions() {
        TopicPartition tp = mock(TopicPartition.class);
        Replica replica = mock(Replica.class);
        // Swaps are unsupported: both the acceptance and the self-satisfaction checks must throw
        // rather than return a verdict.
        ReplicaBalancingAction action = new ReplicaBalancingAction(tp, 0, 1, ActionType.INTER_BROKER_REPLICA_SWAP);
        // The source broker and its replica are stubbed so the goal can look them up from the
        // action.
        when(clusterModel.broker(0)).thenReturn(broker0);
        when(broker0.replica(tp)).thenReturn(replica);
        // The replica is reported live, unlike in the offline-replica tests, so the outcome
        // depends on the swap type.
        when(replica.isCurrentOffline()).thenReturn(false);

        // Both calls must throw UnsupportedOperationException for the swap action.
        assertThrows(UnsupportedOperationException.class, () -> testGoal.replicaActionAcceptance(action, clusterModel));
        assertThrows(UnsupportedOperationException.class, () -> testGoal.replicaActionSelfSatisfied(clusterModel, action));
    }

    /**
     * Broker 5 is passed in the first list, which verifyIgnoredBrokerInvariants later reads back
     * through ignoredBrokers().
     */
    @Test
    public void testRebalanceByMovingReplicaInDoesNotMoveFromIgnoredBroker() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.singletonList(5),
                                                                                            Collections.emptyList());
        // Spies made before the rebalance, so the checks below see the calls it makes.
        clusterUnderTest = spy(clusterUnderTest);
        // Spying the goal lets verifyIgnoredBrokerInvariants check that rebalanceForBroker was
        // never called for an ignored broker.
        testGoal = spy(testGoal);
        // initGoalState runs on the spied cluster, so any relocation it triggers is recorded as
        // well.
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        boolean requireMoreLoad = testGoal.rebalanceByMovingLoadIn(clusterUnderTest.broker(1),
                                                                   clusterUnderTest,
                                                                   Collections.emptySet(),
                                                                   ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                                                   testOptimizationOptions,
                                                                   false);

        // Then
        assertFalse(requireMoreLoad);
        // Checks that broker 5 was neither a source nor a destination of any relocation.
        verifyIgnoredBrokerInvariants(testGoal, clusterUnderTest);
    }

    /**
     * Same checks as the replica-in test, but with broker 4 passed in the first list and
     * leadership moves.
     */
    @Test
    public void rebalanceByMovingLeadershipInDoesNotMoveFromIgnoredBroker() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.singletonList(4),
                                                                                            Collections.emptyList());
        clusterUnderTest = spy(clusterUnderTest);
        testGoal = spy(testGoal);
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        boolean requireMoreLoad = testGoal.rebalanceByMovingLoadIn(clusterUnderTest.broker(1),
                                                                   clusterUnderTest,
                                                                   Collections.emptySet(),
                                                                   ActionType.LEADERSHIP_MOVEMENT,
                                                                   testOptimizationOptions,
                                                                   false);

        // Then
        assertTrue(requireMoreLoad);
        verifyIgnoredBrokerInvariants(testGoal, clusterUnderTest);
    }

    /**
     * Broker 0 is passed in the first list, and load is moved out of broker 5 by replica movement.
     */
    @Test
    public void testRebalanceByMovingReplicaOutDoesNotMoveToIgnoredBroker() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.singletonList(0),
                                                                                            Collections.emptyList());
        clusterUnderTest = spy(clusterUnderTest);
        testGoal = spy(testGoal);
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        boolean requireLessLoad = testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(5),
                                                                    clusterUnderTest,
                                                                    Collections.emptySet(),
                                                                    ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                                                    testOptimizationOptions);

        // Then
        assertFalse(requireLessLoad);
        // Checks that broker 0 never received or gave up a replica or leadership.
        verifyIgnoredBrokerInvariants(testGoal, clusterUnderTest);
    }

    /**
     * Broker 4 is passed in the first list, and leadership is moved out of broker 5.
     */
    @Test
    public void testRebalanceByMovingLeadershipOutDoesNotMoveToIgnoredBroker() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.singletonList(4),
                                                                                            Collections.emptyList());
        clusterUnderTest = spy(clusterUnderTest);
        testGoal = spy(testGoal);
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        boolean requireLessLoad = testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(5),
                                                                    clusterUnderTest,
                                                                    Collections.emptySet(),
                                                                    ActionType.LEADERSHIP_MOVEMENT,
                                                                    testOptimizationOptions);

        // Then
        assertFalse(requireLessLoad);
        // Checks that broker 4 never took part in a relocation.
        verifyIgnoredBrokerInvariants(testGoal, clusterUnderTest);
    }

    /**
     * Broker 0 is passed in the second list, and load is moved out of broker 2.
     */
    @Test
    public void testRebalanceByMovingReplicaOutDoesNotMoveToDeadBroker() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.singletonList(0));
        clusterUnderTest = spy(clusterUnderTest);
        testGoal = spy(testGoal);
        // Goal state is computed with broker 0 present in the second list.
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        boolean requireLessLoad = testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(2),
                                                                    clusterUnderTest,
                                                                    Collections.emptySet(),
                                                                    ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                                                    testOptimizationOptions);

        // Then
        assertTrue(requireLessLoad);
        // No replica may leave broker 2 to any destination, which together with the true result
        // means no move was made.
        verify(clusterUnderTest, never()).relocateReplica(any(), eq(2), anyInt());
        // Also checks that the broker in the second list took no part in any relocation.
        verifyDeadBrokerInvariants(testGoal, clusterUnderTest);
    }

    /**
     * Runs a full optimize on a cluster with no brokers in either list.
     */
    @Test
    public void testSuccessfulRebalanceReducesOverallClusterSkew() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                                  Collections.emptyList());
        // No metrics are passed; the state is prepared for the same cluster that optimize then
        // changes.
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());
        // Stats are computed with the test's own constraint before any move.
        ClusterModelStats statsBeforeOptimization = clusterUnderTest.getClusterStats(balancingConstraint);

        // When
        GoalOptimizationResult goalOptimizationResult = testGoal.optimize(clusterUnderTest,
                                                                          Collections.emptySet(),
                                                                          testOptimizationOptions,
                                                                          Optional.empty());
        // The cluster is changed in place by optimize, so this captures the state after the moves.
        ClusterModelStats statsAfterOptimization = clusterUnderTest.getClusterStats(balancingConstraint);

        // The CPU standard deviation across brokers must strictly drop; an unchanged value fails.
        assertTrue(Double.compare(statsBeforeOptimization.resourceUtilizationStats().get(Statistic.ST_DEV).get(Resource.CPU),
                                  statsAfterOptimization.resourceUtilizationStats().get(Statistic.ST_DEV).get(Resource.CPU)) > 0);
        // Looked up by broker id for each broker in the loop below.
        Map<Integer, GoalOptimizationResult.BrokerResultState> brokerResultStateByBrokerId = goalOptimizationResult.brokerResultStates();
        // Brokers within the balance thresholds or below the low utilization threshold are BALANCED, the rest BALANCING.
        for (Broker broker : clusterUnderTest.allBrokers()) {
            // The goal's thresholds field is read directly, giving per-broker bounds for the same
            // run.
            double balanceLowerThreshold = testGoal.thresholds.balanceLowerThreshold(broker);
            double balanceUpperThreshold = testGoal.thresholds.balanceUpperThreshold(broker);
            double lowUtilizationThreshold = testGoal.thresholds.lowUtilizationRatio(broker);
            // The comparisons below assume that utilizationPercentage and the thresholds use the
            // same scale.
            double brokerResourceUtilization = GoalUtils.utilizationPercentage(broker, Resource.CPU);
            // The low-utilization check comes first, so a broker below that threshold counts as
            // BALANCED even when it lies outside the balance band.
            if (brokerResourceUtilization <= lowUtilizationThreshold
                || (balanceLowerThreshold <= brokerResourceUtilization && brokerResourceUtilization <= balanceUpperThreshold)) {
                // A broker without an entry in the map would return null here and fail the
                // assertion.
                assertEquals(GoalOptimizationResult.BrokerResultState.BALANCED, brokerResultStateByBrokerId.get(broker.id()));
            } else {
                // It's still in the balancing state because it was never able to balance the broker
                assertEquals(GoalOptimizationResult.BrokerResultState.BALANCING, brokerResultStateByBrokerId.get(broker.id()));
            }
        }
    }

    /**
     * Checks that optimize reports the topic partition movements it made.
     */
    @Test
    public void testRecordingTopicPartitionMovements() throws Exception {
        // Given
        int expirationMs = 1000;
        // Hides the field options: no topic is excluded, the run counts as triggered by a goal
        // violation, and history options are set.
        OptimizationOptions testOptimizationOptions = new OptimizationOptions.Builder()
            .triggeredByGoalViolation(true)
            .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, expirationMs, Collections.emptySet()))
            .build();
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.emptyList());
        // State is prepared with the same local options that optimize receives.
        testGoal.initGoalState(clusterUnderTest, testOptimizationOptions, Optional.empty());

        // When
        GoalOptimizationResult result = testGoal.optimize(
            clusterUnderTest,
            Collections.emptySet(),
            testOptimizationOptions,
            Optional.empty()
        );

        // Then
        SortedSet<TopicPartitionMovement> topicPartitionMovements = result.topicPartitionMovements();
        // At least one movement must have been recorded for this cluster.
        assertTrue(topicPartitionMovements.size() > 0);
        // Every recorded movement must carry epoch 0, matching the 0L passed as the first argument
        // to GoalOptimizationHistoryOptions.of above.
        assertTrue(topicPartitionMovements.stream().allMatch(topicPartitionMovement -> topicPartitionMovement.epoch() == 0));
    }

    /**
     * Three brokers at 50, 25 and 75 percent all sit below a low-utilization threshold of 80
     * percent.
     */
    @Test
    public void testRebalanceDoesNotHappenIfAllBrokersAreBelowLowUtilizationThreshold() throws Exception {
        // Given
        Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
        // With capacity 100 per broker the brokers sit at 0.5, 0.25 and 0.75, all below this 0.8
        // threshold. This test configures a fresh goal without the cpu.balance.threshold set in
        // setUp.
        props.setProperty("cpu.low.utilization.threshold", Double.toString(0.8));
        // Step ratio and lower bound match setUp, so only the low-utilization threshold and
        // cpu.balance.threshold differ for this goal.
        props.setProperty("incremental.balancing.step.ratio", Double.toString(INCREMENTAL_STEP_RATIO));
        props.setProperty("incremental.balancing.lower.bound", Double.toString(INCREMENTAL_LOWER_BOUND));
        // Replaces the goal built in setUp with one configured from these properties.
        testGoal = new TestGoal();
        testGoal.configure(KafkaCruiseControlUnitTestUtils.propertiesToMap(props));
        // Brokers at 50, 25 and 75 CPU out of 100 each.
        List<Broker> testBrokers = setupMockBrokers();
        SortedSet<Broker> clusterBrokers = new TreeSet<>(testBrokers);
        Mockito.when(clusterModel.eligibleDestinationBrokers()).thenReturn(clusterBrokers);
        // Stubbed along with eligibleDestinationBrokers so both broker views return the same three
        // brokers.
        Mockito.when(clusterModel.eligibleSourceOrDestinationBrokers()).thenReturn(clusterBrokers);
        Mockito.when(clusterModel.expectedUtilizationInEligibleSourceBrokersFor(RESOURCE))
            .thenReturn(CLUSTER_RESOURCE_UTILIZATION);
        Mockito.when(clusterModel.eligibleDestinationCapacityFor(RESOURCE)).thenReturn(CLUSTER_RESOURCE_CAPACITY);
        // Cell ratios 0.5, 0.7 and 0.9 are stubbed as in the stats test.
        setupCellWithThresholds();

        // When
        try (MockedStatic<ClusterModelHelper> clusterModelHelperMockedStatic = Mockito.mockStatic(ClusterModelHelper.class)) {
            // For any arguments, the helper reports no broker over the threshold during
            // initGoalState.
            clusterModelHelperMockedStatic.when(() -> ClusterModelHelper.brokersWithUtilizationOverThreshold(
                any(),
                any(),
                anyDouble()
            )).thenReturn(Collections.emptySet());
            // Uses the field options, which exclude topic B.
            testGoal.initGoalState(clusterModel, testOptimizationOptions, Optional.empty());
        }

        // rebalanceForBroker is called directly for each of the three brokers rather than through
        // optimize.
        for (Broker broker : testBrokers) {
            testGoal.rebalanceForBroker(
                broker,
                clusterModel,
                Collections.emptySet(),
                testOptimizationOptions
            );
        }

        // Since all brokers are below the low utilization threshold, no rebalance should happen.
        verify(clusterModel, never()).relocateLeadership(
            any(),
            anyInt(),
            anyInt()
        );
        // The same check for replica relocations between any pair of brokers.
        verify(clusterModel, never()).relocateReplica(
            any(),
            anyInt(),
            anyInt()
        );
    }

    /**
     * Broker 0 is passed in the second list and holds replicas that must be moved off it.
     */
    @Test
    public void testRebalanceMovesOfflineReplicasIfTheyExist() throws Exception {
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.singletonList(0));
        // The stream is lazy and can be consumed only once; it is read at the final verification,
        // after optimize has run.
        Stream<TopicPartition> topicPartitionsOnDeadBroker = clusterUnderTest.broker(0).replicas().stream().map(Replica::topicPartition);
        // The spy is made after the stream was built from the unspied cluster.
        ClusterModel spyCluster = spy(clusterUnderTest);

        // optimize is called without a separate initGoalState call.
        testGoal.optimize(spyCluster, Collections.emptySet(), testOptimizationOptions, Optional.empty());
        // IntStream.range(1, 6) covers brokers 1 to 5, and none of these live brokers may give up
        // a replica to another broker. Each partition on dead broker 0 must instead be relocated
        // off broker 0.
        IntStream.range(1, 6).forEach(brokerId -> verify(spyCluster, never()).relocateReplica(
            any(), eq(brokerId), intThat(argument -> argument != brokerId)
        ));
        // verify defaults to exactly one call, so each partition on broker 0 must be moved off it
        // exactly once.
        topicPartitionsOnDeadBroker.forEach(tp -> verify(spyCluster).relocateReplica(eq(tp), eq(0), intThat(argument -> argument != 0)));
    }

    /**
     * No broker is passed in either list, so the cluster has no offline replicas.
     */
    @Test
    public void testRebalanceDoesNotMoveLiveReplicasIfFixingOfflineReplicasOnly() throws Exception {
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.emptyList());
        ClusterModel spyCluster = spy(clusterUnderTest);
        // Goal state is prepared on the spy before the mode switch below.
        testGoal.initGoalState(spyCluster, testOptimizationOptions, Optional.empty());

        // Set after initGoalState. With no dead broker there are no offline replicas, so broker 0
        // must keep all its replicas.
        testGoal.setFixOfflineReplicasOnly();
        // The broker comes from clusterUnderTest while the spy is passed as the cluster, so
        // relocations are recorded on the spy.
        testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(0),
                                          spyCluster,
                                          Collections.emptySet(),
                                          ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                          testOptimizationOptions);
        // No replica may leave broker 0 to any destination.
        verify(spyCluster, never()).relocateReplica(any(), eq(0), anyInt());
    }

    /**
     * Uses only mocks: broker1 is the single new broker, and broker0 is not new.
     */
    @Test
    public void testRebalanceByMovingLoadInOnlyMovesToNewBrokersIfNewBrokersExist() {
        SortedSet<Broker> newBrokers = new TreeSet<>();
        newBrokers.add(broker1);
        // The mocked cluster reports broker1 as its only new broker.
        Mockito.when(clusterModel.newBrokers()).thenReturn(newBrokers);

        // broker0, the target of the move-in, reports itself as not new.
        Mockito.when(broker0.isNew()).thenReturn(false);

        // Move-in of replicas into broker0, with false as the last argument.
        testGoal.rebalanceByMovingLoadIn(broker0,
                                         clusterModel,
                                         Collections.emptySet(),
                                         ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                         testOptimizationOptions,
                                         false);
        // Nothing is verified on clusterModel, so the test expects no unverified interaction with
        // it. With broker1 new and broker0 not, moving load into broker0 must not act on the
        // cluster model.
        verifyNoMoreInteractions(clusterModel);
    }

    /**
     * A-73 is suspended, and broker 5's load is moved out by replica movement.
     */
    @Test
    public void testSuspendedTopicPartitionsAreNotMoved() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.emptyList());
        // All relocations go through the spy so they can be checked afterward.
        ClusterModel spyCluster = spy(clusterUnderTest);
        // A-73 is suspended through the history options, so neither its leadership nor any of its
        // replicas may be relocated.
        TopicPartition suspended = new TopicPartition("A", 73);
        // Hides the field options: no topic is excluded, the run counts as triggered by a goal
        // violation, and A-73 is suspended.
        OptimizationOptions testOptimizationOptions = new OptimizationOptions.Builder()
            .triggeredByGoalViolation(true)
            .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 1000L, Collections.singleton(suspended)))
            .build();
        // Goal state is prepared with the suspension already in the options.
        testGoal.initGoalState(spyCluster, testOptimizationOptions, Optional.empty());

        // When/Then
        testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(5),
                                          spyCluster,
                                          Collections.emptySet(),
                                          ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                          testOptimizationOptions);
        // Neither leadership nor any replica of A-73 may be relocated, whatever the brokers.
        verify(spyCluster, never()).relocateLeadership(eq(suspended), anyInt(), anyInt());
        verify(spyCluster, never()).relocateReplica(eq(suspended), anyInt(), anyInt());
    }

    /**
     * Broker 5 is passed in the second list, and the same partition A-73 is suspended.
     */
    @Test
    public void testOfflineReplicaIsMovedEvenIfItsTopicPartitionIsSuspended() throws Exception {
        // Given
        ClusterModel clusterUnderTest = DeterministicCluster.clusterWithManySmallPartitions(Collections.emptyList(),
                                                                                            Collections.singletonList(5));
        // The spy records relocations made from broker 5.
        ClusterModel spyCluster = spy(clusterUnderTest);
        TopicPartition suspended = new TopicPartition("A", 73);
        // Unlike the previous test, this run is not triggered by a goal violation and broker 5 is
        // dead. The test relies on A-73 having an offline replica on broker 5, which must be moved
        // despite the suspension.
        OptimizationOptions testOptimizationOptions = new OptimizationOptions.Builder()
            .triggeredByGoalViolation(false)
            .goalOptimizationHistoryOptions(GoalOptimizationHistoryOptions.of(0L, 1000L, Collections.singleton(suspended)))
            .build();
        // Goal state is prepared with the suspension in place.
        testGoal.initGoalState(spyCluster, testOptimizationOptions, Optional.empty());

        // When/Them
        testGoal.rebalanceByMovingLoadOut(clusterUnderTest.broker(5),
                                          spyCluster,
                                          Collections.emptySet(),
                                          ActionType.INTER_BROKER_REPLICA_MOVEMENT,
                                          testOptimizationOptions);
        // At least one relocation of A-73 is required; the brokers involved are not checked.
        verify(spyCluster, atLeastOnce()).relocateReplica(eq(suspended), anyInt(), anyInt());
    }

    /**
     * Every broker gets capacity 100, so each utilization value equals its share of capacity in
     * percent. The capacities sum to CLUSTER_RESOURCE_CAPACITY (300).
     */
    private List<Broker> setupMockBrokers() {
        // Uses the shared constant array directly, so its values must not be changed here.
        double[] resourceUtilizationValues = TEST_RESOURCE_UTIL_VALUES;
        // One capacity entry per utilization value.
        double[] capacities = new double[resourceUtilizationValues.length];
        for (int i = 0; i < resourceUtilizationValues.length; i++) {
            // Each broker gets 100, giving 300 in total.
            capacities[i] = 100.0;
        }
        // Delegates all stubbing to the general helper.
        return setupMockBrokersWithCapacity(resourceUtilizationValues, capacities);
    }

    /**
     * Broker i gets id i, load resourceUtilizationValues[i], capacity capacities[i] and cell i
     * with id i. Both arrays need at least three entries, and entries past the third are ignored.
     */
    private List<Broker> setupMockBrokersWithCapacity(double[] resourceUtilizationValues, double[] capacities) {
        // Rejects arrays of unequal length before any stub is made.
        if (resourceUtilizationValues.length != capacities.length) {
            throw new IllegalArgumentException("Resource utilization values and capacities array have different length.");
        }

        // The three broker, load and cell fields are paired by index.
        List<Broker> testBrokers = Arrays.asList(broker0, broker1, broker2);
        List<Load> testLoads = Arrays.asList(b0Load, b1Load, b2Load);
        List<Cell> testCells = Arrays.asList(cell0, cell1, cell2);
        for (int brokerId = 0; brokerId < testBrokers.size(); brokerId++) {
            Broker broker = testBrokers.get(brokerId);
            Load load = testLoads.get(brokerId);

            // Broker i reports id i, matching its index in the value arrays.
            Mockito.when(broker.id()).thenReturn(brokerId);
            Mockito.when(broker.load()).thenReturn(load);
            // Stubbed with RESOURCE only; other resources return the Mockito default.
            Mockito.when(load.expectedUtilizationFor(RESOURCE)).thenReturn(resourceUtilizationValues[brokerId]);

            // A fresh Capacity mock per broker, since each broker may need a different total.
            Capacity capacity = mock(Capacity.class);
            Mockito.when(broker.capacity()).thenReturn(capacity);
            // Broker i reports capacity capacities[i] for RESOURCE.
            Mockito.when(capacity.totalCapacityFor(RESOURCE)).thenReturn(capacities[brokerId]);

            // Broker i sits in cell i, and each cell holds one broker.
            Cell cell = testCells.get(brokerId);
            // Cell i reports id i.
            Mockito.when(cell.id()).thenReturn(brokerId);
            Mockito.when(broker.cell()).thenReturn(cell);
        }
        // Returned in broker-id order 0, 1 and 2.
        return testBrokers;
    }

    /**
     * For each ignored broker: it is never rebalanced and never the source or destination of a
     * replica or leadership move.
     */
    private void verifyIgnoredBrokerInvariants(
            AbstractGoal goal,
            ClusterModel model) throws OptimizationFailureException {
        // goal and model must be Mockito spies or mocks, as every caller passes, for the
        // verifications below to work.
        for (Broker ignoredBroker : model.ignoredBrokers()) {
            // rebalanceForBroker must never have been called for an ignored broker.
            verify(goal, never()).rebalanceForBroker(eq(ignoredBroker), any(), any(), any());
            // No replica may leave an ignored broker.
            verify(model, never()).relocateReplica(
                any(), eq(ignoredBroker.id()), anyInt()
            );
            // No replica may arrive on an ignored broker.
            verify(model, never()).relocateReplica(
                any(), anyInt(), eq(ignoredBroker.id())
            );
            // No leadership may leave an ignored broker.
            verify(model, never()).relocateLeadership(
                any(), eq(ignoredBroker.id()), anyInt()
            );
            // No leadership may arrive on an ignored broker.
            verify(model, never()).relocateLeadership(
                any(), anyInt(), eq(ignoredBroker.id())
            );
        }
    }

    /**
     * The same checks as for ignored brokers, applied to every dead broker.
     */
    private void verifyDeadBrokerInvariants(
            AbstractGoal goal,
            ClusterModel model) throws OptimizationFailureException {
        // The loop variable keeps the name ignoredBroker but walks model.deadBrokers().
        for (Broker ignoredBroker : model.deadBrokers()) {
            // rebalanceForBroker must never have been called for a broker in deadBrokers().
            verify(goal, never()).rebalanceForBroker(eq(ignoredBroker), any(), any(), any());
            // No replica may leave a broker in deadBrokers().
            verify(model, never()).relocateReplica(
                any(), eq(ignoredBroker.id()), anyInt()
            );
            // No replica may arrive on a broker in deadBrokers().
            verify(model, never()).relocateReplica(
                any(), anyInt(), eq(ignoredBroker.id())
            );
            // No leadership may leave a broker in deadBrokers().
            verify(model, never()).relocateLeadership(
                any(), eq(ignoredBroker.id()), anyInt()
            );
            // No leadership may arrive on a broker in deadBrokers().
            verify(model, never()).relocateLeadership(
                any(), anyInt(), eq(ignoredBroker.id())
            );
        }
    }

    /**
     * Fixes the resource to CPU and computes absolute thresholds, for the whole cluster and per
     * cell, from the goal's balancing constraint.
     */
    private static class TestGoal extends IncrementalResourceDistributionGoal {
        /**
         * The name passed to the parent goal is the simple class name.
         */
        @Override
        public String name() {
            // Reports "TestGoal".
            return this.getClass().getSimpleName();
        }

        /**
         * Every resource-specific step of the goal runs on RESOURCE, which is CPU.
         */
        @Override
        protected Resource resource() {
            return RESOURCE;
        }

        /**
         * Cluster-wide absolute thresholds for RESOURCE; needValidation is passed through
         * unchanged.
         */
        protected ResourceUtilizationRatioThresholds balancingThresholds(ClusterModel clusterModel,
                OptimizationOptions optimizationOptions, boolean needValidation) {
            // TestGoal is a static nested class, so this balancingConstraint is the goal's own
            // inherited field, not the test's field built in setUp.
            return BalancingThresholdsFactory.computeAbsoluteThresholds(clusterModel,
                    optimizationOptions, balancingConstraint, resource(), needValidation);
        }

        /**
         * Per-cell absolute thresholds, the same computation the stats test repeats to build its
         * expected values.
         */
        protected ResourceUtilizationRatioThresholds balancingThresholdsForCell(Cell cell,
                OptimizationOptions optimizationOptions, boolean needValidation) {
            return BalancingThresholdsFactory.computeAbsoluteThresholdsForCell(cell,
                    optimizationOptions, balancingConstraint, resource(), needValidation);
        }
    }
}
