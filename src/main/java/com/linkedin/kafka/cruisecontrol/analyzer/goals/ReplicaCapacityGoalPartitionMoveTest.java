/*
 * Exercises ReplicaCapacityGoal with a limit of one replica per broker on a six-broker, three-cell
 * cluster model that each test fills in by hand. setUp builds an empty ClusterModel, shared broker
 * capacities and a goal wired to a spied Random, so a test can stub random choices before calling
 * optimize. Each test either checks per-broker replica counts after optimize and that no partition
 * spans two cells, or expects optimize or initGoalState to throw OptimizationFailureException when
 * the placement cannot be met.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.exception.KafkaCruiseControlException;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.Replica;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class ReplicaCapacityGoalPartitionMoveTest {
    /**
     * Rebuilt empty before every test; each test creates its own brokers and replicas in it.
     */
    private ClusterModel cluster;
    private BrokerCapacityInfo brokerCapacityInfo;
    private ReplicaCapacityGoal goal;
    /**
     * Spied rather than mocked, so unstubbed calls fall through to real randomness; the same
     * instance is handed to the goal in setUp, which is what lets testRevertPartitionMove fix the
     * first nextInt results.
     */
    private final Random rand = Mockito.spy(new Random());

    @BeforeEach
    public void setUp() {
        ModelGeneration modelGeneration = new ModelGeneration(0, 0L);
        cluster = new ClusterModel(modelGeneration, 1.0);
        Map<Resource, Double> capacity = new HashMap<>();
        // 2^30 bytes; the same figure is used for the broker's DISK total and for its only log
        // directory, so the two agree.
        double diskSizeInBytes = 1073741824;
        capacity.put(Resource.DISK, diskSizeInBytes);
        capacity.put(Resource.CPU, 100d);
        capacity.put(Resource.NW_IN, 300000d);
        capacity.put(Resource.NW_OUT, 300000d);
        Map<String, Double> capacityByLogDir = new HashMap<>();
        capacityByLogDir.put("/mnt/data/log", diskSizeInBytes);
        brokerCapacityInfo = new BrokerCapacityInfo(capacity, capacityByLogDir);
        goal = new ReplicaCapacityGoal(rand);
        Map<String, Object> configs = ClusterModelPBTUtils.getConfig();
        // Passed as the string "1": each broker may hold at most one replica, so six brokers give
        // six replica slots in total.
        configs.put("max.replicas", "1");
        goal.configure(configs);
    }

    /**
     * Verifies that all partitions in a cluster only reside within a single cell.
     */
    public void validateAllPartitionsWithinCell() {
        // Carries no @Test annotation, so the move tests call it after optimize; walking leader
        // replicas visits each partition once, and a partition without a leader replica is not
        // checked.
        for (Replica leader : cluster.leaderReplicas()) {
            List<Replica> allReplicas = cluster.partition(leader.topicPartition()).replicas();
            Assertions.assertEquals(1, allReplicas.stream()
                    .map(Replica::broker)
                    .map(Broker::cell)
                    .distinct()
                    .count());
        }
    }

    @Test
    public void testPartitionMove() throws KafkaCruiseControlException {
        for (int i = 0; i < 6; i++) {
            // i % 3 places brokers 0 and 3 in cell 0, brokers 1 and 4 in cell 1, and brokers 2 and
            // 5 in cell 2; the replica layouts below rely on this pairing.
            int cellId = i % 3;
            Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
            String rack = Integer.toString(i / 2);
            cluster.createRackIfAbsent(rack);
            cluster.createBroker("0", cell.id(), Integer.toString(i), i, brokerCapacityInfo, false, Broker.State.ALIVE);
        }

        TopicPartition tp = new TopicPartition("cell1-topic", 0);
        // The partition of cell1-topic sits on brokers 4 and 1, both in cell 1, and already fits
        // the limit.
        cluster.createReplica("0", 4, tp, 0, false);
        cluster.createReplica("0", 1, tp, 1, true);

        tp = new TopicPartition("cell0-topic1", 0);
        // Both cell-0 partitions put replicas on brokers 0 and 3, so each of those brokers holds
        // two against a limit of one; cell 0 has four replicas but only two slots.
        cluster.createReplica("0", 0, tp, 0, true);
        cluster.createReplica("0", 3, tp, 1, false);

        tp = new TopicPartition("cell0-topic2", 0);
        cluster.createReplica("0", 0, tp, 0, true);
        cluster.createReplica("0", 3, tp, 1, false);

        // Six replicas on six brokers: the only layout that meets the limit moves one cell-0
        // partition whole into cell 2, whose brokers 2 and 5 are empty, leaving exactly one
        // replica per broker.
        goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

        for (Broker b : cluster.allBrokers()) {
            Assertions.assertEquals(
                    1,
                    b.replicas().size()
            );
        }
        validateAllPartitionsWithinCell();
    }

    @Test
    public void testRevertPartitionMove() throws KafkaCruiseControlException {
        // The first nextInt call returns 1 and the second returns 0, whatever the bound; later
        // calls use the real generator, so the goal's first two random picks are fixed.
        Mockito.doReturn(1).doReturn(0).doCallRealMethod().when(rand).nextInt(ArgumentMatchers.anyInt());
        for (int i = 0; i < 6; i++) {
            int cellId = i % 3;
            Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
            String rack = Integer.toString(i / 2);
            cluster.createRackIfAbsent(rack);
            cluster.createBroker("0", cell.id(), Integer.toString(i), i, brokerCapacityInfo, false, Broker.State.ALIVE);
        }

        TopicPartition tp = new TopicPartition(String.valueOf(0), 0);
        // This single replica fills broker 4, so cell 1 can still take a one-replica partition on
        // broker 1 but not a two-replica partition.
        cluster.createReplica("0", 4, tp, 0, true);

        // Partitions 2 and 3 each sit on brokers 0 and 3, giving both cell-0 brokers two replicas.
        for (int i = 2; i < 4; i++) {
            tp = new TopicPartition(String.valueOf(i), 0);
            cluster.createReplica("0", 0, tp, 0, true);
            cluster.createReplica("0", 3, tp, 1, false);
        }

        goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

        // Five replicas for six slots: one cell-0 partition must land in cell 2 (brokers 2 and 5),
        // which leaves broker 1 as the single empty broker.
        for (Broker b : cluster.allBrokers()) {
            if (b.id() == 1) {
                Assertions.assertEquals(
                        0, b.replicas().size(), b.toString()
                );
            } else {
                Assertions.assertEquals(
                        1, b.replicas().size(), b.toString()
                );
            }
        }
        validateAllPartitionsWithinCell();
    }

    @Test
    public void testFailedPartitionMoveOverTotalCapacity() {
        for (int i = 0; i < 6; i++) {
            int cellId = i % 3;
            Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
            String rack = Integer.toString(i / 2);
            cluster.createRackIfAbsent(rack);
            cluster.createBroker("0", cell.id(), Integer.toString(i), i, brokerCapacityInfo, false, Broker.State.ALIVE);
        }

        for (int i = 0; i < 2; i++) {
            TopicPartition tp = new TopicPartition(String.valueOf(i), 0);
            cluster.createReplica("0", 0, tp, 0, true);
            cluster.createReplica("0", 3, tp, 1, false);
        }

        TopicPartition tp = new TopicPartition("topic-cell-1", 0);
        cluster.createReplica("0", 4, tp, 0, true);

        // Seven replicas in total (four on brokers 0 and 3, one on broker 4, two on brokers 2 and
        // 5) exceed the six slots that a limit of one allows across six brokers, so initGoalState
        // is expected to fail before any move.
        TopicPartition tp1 = new TopicPartition("topic-cell-2", 0);
        cluster.createReplica("0", 2, tp1, 0, true);
        cluster.createReplica("0", 5, tp1, 1, false);

        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.initGoalState(cluster, new OptimizationOptions(Collections.emptySet()), Optional.empty()));
    }

    @Test
    public void testFailedPartitionMoveOfflineReplica() {
        for (int i = 0; i < 6; i++) {
            int cellId = i % 3;
            Cell cell = cluster.createCellIfAbsent(Optional.of(String.valueOf(cellId)));
            String rack = Integer.toString(i / 2);
            cluster.createRackIfAbsent(rack);
            cluster.createBroker("0", cell.id(), Integer.toString(i), i, brokerCapacityInfo, false, Broker.State.ALIVE);
        }

        TopicPartition tp = new TopicPartition("topic1-cell-0", 0);
        // The leader of topic1-cell-0 is built through the longer createReplica overload with
        // extra flags, unlike every other replica in this test.
        cluster.createReplica("0", 0, tp, 0, true, true, null, false, false);
        cluster.createReplica("0", 3, tp, 1, false);

        tp = new TopicPartition("topic2-cell-0", 0);
        cluster.createReplica("0", 0, tp, 0, true);

        tp = new TopicPartition("topic-cell-1", 0);
        cluster.createReplica("0", 4, tp, 0, true);

        tp = new TopicPartition("topic-cell-2", 0);
        cluster.createReplica("0", 2, tp, 0, true);

        // Only five replicas exist for six slots, so unlike the previous test this failure does
        // not come from total capacity.
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> goal.optimize(cluster, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }
}
