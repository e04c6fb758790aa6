package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test builds a small cell and rack topology by hand and runs RackAwareGoal once. It then
 * checks the resulting placement, or expects OptimizationFailureException when no placement can
 * satisfy the goal.
 */
public class RackAwareGoalPartitionMoveTest {
    private ClusterModel cluster;
    private BrokerCapacityInfo brokerCapacityInfo;
    private RackAwareGoal goal;
    private final TopicPartition tp0 = new TopicPartition("test-topic-0", 0);
    private final TopicPartition tp1 = new TopicPartition("test-topic-1", 0);


    /**
     * Runs before every test, so each test starts from an empty cluster model and a freshly
     * configured goal.
     */
    @BeforeEach
    public void setUp() {
        ModelGeneration modelGeneration = new ModelGeneration(0, 0L);
        cluster = new ClusterModel(modelGeneration, 1.0);
        Map<Resource, Double> capacity = new HashMap<>();
        // 1.073741824E09 is 2^30 bytes, one GiB.
        double diskSizeInBytes = 1.073741824E09;
        capacity.put(Resource.DISK, diskSizeInBytes);
        capacity.put(Resource.CPU, 100.0);
        capacity.put(Resource.NW_IN, 300000.0);
        capacity.put(Resource.NW_OUT, 300000.0);
        Map<String, Double> capacityByLogDir = new HashMap<>();
        // The single log directory gets the whole broker disk capacity, so the per-directory and
        // per-broker disk totals agree.
        capacityByLogDir.put("/mnt/data/log", diskSizeInBytes);
        brokerCapacityInfo = new BrokerCapacityInfo(capacity, capacityByLogDir);
        goal = new RackAwareGoal();
        goal.configure(ClusterModelPBTUtils.getConfig());
    }

    /**
     * A null expectedCellId checks rack spread only.
     */
    private void validateRackAwareAndCellAware(TopicPartition tp, String expectedCellId) {
        validateRackAware(tp);
        if (expectedCellId != null) {
            validateCellAware(tp, expectedCellId);
        }
    }

    private void validateCellAware(TopicPartition tp, String expectedCellId) {
        // Check cell awareness
        Assertions.assertTrue(isCellAware(tp, expectedCellId));
    }

    /**
     * True only when every replica of tp sits in expectedCellId. One replica in any other cell
     * gives false.
     */
    private boolean isCellAware(TopicPartition tp, String expectedCellId) {
        Set<String> replicaCells = cluster.partition(tp).replicas().stream()
                .map(replica -> replica.broker().cell().id()).collect(Collectors.toSet());
        return Collections.singleton(expectedCellId).equals(replicaCells);
    }

    /**
     * Passes when per-rack replica counts differ by at most one. For example, 4 replicas on 2
     * racks must split 2 and 2, and 3 replicas 2 and 1.
     */
    private void validateRackAware(TopicPartition tp) {
        Map<String, Integer> replicaCounts = goal.computeReplicaCounts(tp, cluster);
        int maxReplicaCount = replicaCounts.values().stream().mapToInt(x -> x).max().orElse(Integer.MIN_VALUE);
        int minReplicaCount = replicaCounts.values().stream().mapToInt(x -> x).min().orElse(Integer.MAX_VALUE);

        Assertions.assertTrue((maxReplicaCount - minReplicaCount) <= 1,
                "Replica not distributed evenly on racks: " + replicaCounts);
    }

    /**
     * Scenario: all replicas of tp0 sit in cell 1, one on rack 0 and three on rack 1.
     * After optimization tp0 is expected to be rack aware and placed entirely in cell 0.
     */
    @Test
    public void testPartitionMove() throws OptimizationFailureException {
        // Cell 1 has a single rack 0 broker, so it cannot hold a 2 and 2 split of tp0's four
        // replicas. Cell 0 has two brokers on each rack, which makes it the only cell where the
        // goal can be met.
        createMultiRackAndCellTopologyForPartitionMove(Collections.emptyMap());
        // No exception should be thrown here
        goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
        validateRackAwareAndCellAware(tp0, "0");
    }

    /**
     * Scenario similar to {@link #testPartitionMove}, but broker 6, which hosts a replica of tp0, is ignored.
     */
    @Test
    public void testPartitionMoveDoesntFixRackAwarenessIfOneSourceExcluded() {
        // Broker 6 holds one of tp0's rack 1 replicas. The test expects that keeping it there
        // leaves no acceptable placement.
        createMultiRackAndCellTopologyForPartitionMove(Collections.singletonMap(6, Broker.State.IGNORE));
        // Broker state change made it impossible to optimize
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    /**
     * Scenario similar to {@link #testPartitionMove}, but broker 0 of cell 0 is ignored.
     */
    @Test
    public void testPartitionMoveDoesntFixRackAwarenessIfDestinationExcluded() {
        // With broker 0 ignored, cell 0 keeps only one rack 0 broker, so neither cell can take a 2
        // and 2 split.
        createMultiRackAndCellTopologyForPartitionMove(Collections.singletonMap(0, Broker.State.IGNORE));
        // Broker state change made it impossible to optimize
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }


    /**
     * Scenario: tp0 has both replicas on rack 0 of cell 1, and tp1 has all replicas on rack 0 spread over cells 0, 1 and 2.
     * After optimization tp0 is expected to be rack aware within cell 1, and tp1 to be rack aware but not confined to cell 0.
     */
    @Test
    public void testReplicaMove() throws OptimizationFailureException {
        // tp0 can be fixed inside cell 1 by moving one replica to rack 1 broker 5 or 6. tp1 needs
        // a 2 and 1 split, and cell 2 has no rack 1 broker.
        createMultiRackAndCellTopologyForReplicaMove(Collections.emptyMap());
        // No exception should be thrown
        goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
        validateRackAwareAndCellAware(tp0, "1");
        validateRackAware(tp1);
        // Cell 0 could hold a 2 and 1 split of tp1 on brokers 0, 1 and 2. Even so, the test
        // expects at least one replica of tp1 to end up outside cell 0.
        Assertions.assertFalse(isCellAware(tp1, "0"));
    }

    /**
     * Scenario similar to {@link #testReplicaMove}, but brokers 3 and 4 are ignored.
     */
    @Test
    public void testReplicaMoveDoesntFixRackAwarenessOnSourceExcludedBrokers() {

        // The ids are distinct; toMap would throw IllegalStateException on a duplicate key.
        // Brokers 3 and 4 hold both tp0 replicas and one tp1 replica.
        Map<Integer, Broker.State> brokerStatesById = IntStream.of(3, 4).boxed().
                collect(Collectors.toMap(Function.identity(), b -> Broker.State.IGNORE));
        createMultiRackAndCellTopologyForReplicaMove(brokerStatesById);
        // Broker state change made it impossible to optimize
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    /**
     * Scenario similar to {@link #testReplicaMove}, but brokers 0, 1, 5 and 6 are ignored.
     */
    @Test
    public void testReplicaMoveDoesntFixRackAwarenessOnDestinationExcludedBrokers() {
        // Ignoring 0, 1, 5 and 6 leaves broker 2 as the only rack 1 broker. It sits in cell 0,
        // which has no usable rack 0 broker left, so tp0 cannot get one replica per rack inside a
        // single cell.
        Map<Integer, Broker.State> brokerStatesById = IntStream.of(0, 1, 5, 6).boxed().
                collect(Collectors.toMap(Function.identity(), b -> Broker.State.IGNORE));
        createMultiRackAndCellTopologyForReplicaMove(brokerStatesById);
        // Broker state change made it impossible to optimize
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    /**
     * Brokers missing from preExistingBrokerStatesById are created ALIVE, so an empty map gives an
     * all-alive cluster. The first createBroker argument is the rack id and the second the cell
     * id, matching the layout below.
     */
    private void createMultiRackAndCellTopologyForPartitionMove(Map<Integer, Broker.State> preExistingBrokerStatesById) {
        /**
         * broker 0 -> Cell 0, rack 0
         * broker 1 -> Cell 0, rack 0
         * broker 2 -> Cell 0, rack 1
         * broker 3 -> Cell 0, rack 1
         *
         * broker 4 -> Cell 1, rack 0
         * broker 5 -> Cell 1, rack 1
         * broker 6 -> Cell 1, rack 1
         * broker 7 -> Cell 1, rack 1
         */
        IntStream.range(0, 2).forEach(i -> cluster.createCellIfAbsent(Optional.of(String.valueOf(i))));
        IntStream.range(0, 2).forEach(i -> cluster.createRackIfAbsent(String.valueOf(i)));
        cluster.createBroker("0", "0", "0", 0, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(0, Broker.State.ALIVE));
        cluster.createBroker("0", "0", "1", 1, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(1, Broker.State.ALIVE));
        cluster.createBroker("1", "0", "2", 2, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(2, Broker.State.ALIVE));
        cluster.createBroker("1", "0", "3", 3, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(3, Broker.State.ALIVE));

        cluster.createBroker("0", "1", "4", 4, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(4, Broker.State.ALIVE));
        cluster.createBroker("1", "1", "5", 5, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(5, Broker.State.ALIVE));
        cluster.createBroker("1", "1", "6", 6, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(6, Broker.State.ALIVE));
        cluster.createBroker("1", "1", "7", 7, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(7, Broker.State.ALIVE));

        // tp0: one replica on rack 0 and three on rack 1, all in cell 1
        cluster.createReplica("0", 4, tp0, 0, true);
        // Only the first replica, index 0, is created as leader.
        cluster.createReplica("1", 5, tp0, 1, false);
        cluster.createReplica("1", 6, tp0, 2, false);
        cluster.createReplica("1", 7, tp0, 3, false);
    }

    /**
     * Broker states are handled the same way as in the partition-move topology. Cell 2 holds only
     * broker 7, on rack 0.
     */
    private void createMultiRackAndCellTopologyForReplicaMove(Map<Integer, Broker.State> preExistingBrokerStatesById) {
        /**
         * broker 0 -> Cell 0, rack 0
         * broker 1 -> Cell 0, rack 0
         * broker 2 -> Cell 0, rack 1
         * broker 3 -> Cell 1, rack 0
         * broker 4 -> Cell 1, rack 0
         * broker 5 -> Cell 1, rack 1
         * broker 6 -> Cell 1, rack 1
         * broker 7 -> Cell 2, rack 0
         */
        IntStream.range(0, 3).forEach(i -> cluster.createCellIfAbsent(Optional.of(String.valueOf(i))));
        IntStream.range(0, 2).forEach(i -> cluster.createRackIfAbsent(String.valueOf(i)));

        cluster.createBroker("0", "0", "0", 0, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(0, Broker.State.ALIVE));
        cluster.createBroker("0", "0", "1", 1, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(1, Broker.State.ALIVE));
        cluster.createBroker("1", "0", "2", 2, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(2, Broker.State.ALIVE));
        cluster.createBroker("0", "1", "3", 3, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(3, Broker.State.ALIVE));
        cluster.createBroker("0", "1", "4", 4, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(4, Broker.State.ALIVE));
        cluster.createBroker("1", "1", "5", 5, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(5, Broker.State.ALIVE));
        cluster.createBroker("1", "1", "6", 6, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(6, Broker.State.ALIVE));
        cluster.createBroker("0", "2", "7", 7, brokerCapacityInfo, false,
                preExistingBrokerStatesById.getOrDefault(7, Broker.State.ALIVE));

        // tp0: two rack 0 replicas, both in cell 1
        cluster.createReplica("0", 3, tp0, 0, true);
        cluster.createReplica("0", 4, tp0, 1, false);
        // tp1: three rack 0 replicas, in cells 0, 1 and 2
        cluster.createReplica("0", 0, tp1, 0, true);
        cluster.createReplica("0", 3, tp1, 1, false);
        cluster.createReplica("0", 7, tp1, 2, false);
    }

    /**
     * Scenario: tp has one replica on rack 0 and three on rack 1, all in cell 1, while cell 0 has only three brokers.
     * Optimization is expected to fail.
     */
    @Test
    public void testFailedPartitionMove() {
        IntStream.range(0, 2).forEach(i -> cluster.createCellIfAbsent(Optional.of(String.valueOf(i))));
        IntStream.range(0, 2).forEach(i -> cluster.createRackIfAbsent(String.valueOf(i)));
        cluster.createBroker("0", "0", "0", 0, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("0", "0", "1", 1, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("1", "0", "2", 2, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("0", "1", "3", 3, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("1", "1", "4", 4, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("1", "1", "5", 5, brokerCapacityInfo, false, Broker.State.ALIVE);
        cluster.createBroker("1", "1", "6", 6, brokerCapacityInfo, false, Broker.State.ALIVE);

        // tp having one rack 0 replica and three rack 1 replicas.
        TopicPartition tp = new TopicPartition("test-topic", 0);
        // Cell 0 has one rack 1 broker and cell 1 has one rack 0 broker, so neither cell can host
        // two replicas on each rack. This mirrors testPartitionMove without the fourth cell 0
        // broker.
        cluster.createReplica("0", 3, tp, 0, true);
        cluster.createReplica("1", 4, tp, 1, false);
        cluster.createReplica("1", 5, tp, 2, false);
        cluster.createReplica("1", 6, tp, 3, false);
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }
}
