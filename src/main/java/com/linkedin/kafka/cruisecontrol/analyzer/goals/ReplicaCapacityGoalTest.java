/*
 * Tests ReplicaCapacityGoal built from a BalancingConstraint whose config sets max.replicas to 4.
 * Two tests ask partitionActionAcceptance to judge a PartitionBalancingAction, a map from each
 * replica to its destination broker, on the small deterministic cluster from setUp. The remaining
 * tests build their own cluster, with two cells or without cells, in which brokers 0 and 1 each
 * hold one replica of five T1 partitions, one over the limit. They call optimize with some brokers
 * in IGNORE state and expect either a specific placement or OptimizationFailureException.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PartitionBalancingAction;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ReplicaCapacityGoalTest {
    /**
     * Recreated before each test; the optimize tests declare a local clusterModel that shadows it,
     * so only the acceptance tests use this field.
     */
    ClusterModel clusterModel;
    ReplicaCapacityGoal replicaCapacityGoal;
    @BeforeEach
    public void setUp() {
         clusterModel = DeterministicCluster.smallClusterModel(TestConstants.BROKER_CAPACITY);
        // Provide the KafkaCruiseControlConfig with max.replicas property that is expected to be consumed by the ReplicaCapacityGoal.
        Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
        // The goal reads this limit through the BalancingConstraint rather than through configure:
        // at most four replicas per broker.
        props.setProperty("max.replicas", Long.toString(4L));
        BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
        replicaCapacityGoal = new ReplicaCapacityGoal(balancingConstraint);
    }

    @Test
    public void testSuccessfulPartitionActionAcceptance() {
        Map<Replica, Broker> replicaMoves = new HashMap<>();
        Collection<Replica> broker0Replicas = clusterModel.broker(0).replicasOfTopicInBroker("T1");
        // findAny().get() throws NoSuchElementException if broker 0 has no replica of T1 partition
        // 1, so this test depends on the small cluster's layout.
        replicaMoves.put(broker0Replicas.stream()
                .filter(replica -> replica.topicPartition().partition() == 1)
                .findAny()
                .get(), clusterModel.broker(1));

        Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T1");
        // The two entries chain: broker 1 receives partition T1-1's replica from broker 0 while
        // its own replica of that partition moves on to broker 2.
        replicaMoves.put(broker1Replicas.stream()
                .filter(replica -> replica.topicPartition().partition() == 1)
                .findAny()
                .get(), clusterModel.broker(2));
        // Broker 1 gains one replica and loses one, a net change of zero, and the goal answers
        // ACCEPT.
        Assertions.assertEquals(replicaCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves), clusterModel),
                ActionAcceptance.ACCEPT);
    }

    @Test
    public void testFailedPartitionActionAcceptance() {
        Map<Replica, Broker> replicaMoves = new HashMap<>();
        Collection<Replica> broker1Replicas = clusterModel.broker(1).replicasOfTopicInBroker("T2");
        replicaMoves.put(broker1Replicas.stream()
                .filter(replica -> replica.topicPartition().partition() == 0)
                .findAny()
                .get(), clusterModel.broker(0));

        Collection<Replica> broker2Replicas = clusterModel.broker(2).replicasOfTopicInBroker("T2");
        // The same chained shape for T2-0 in the other direction: broker 0 gains one replica,
        // broker 1 nets zero and broker 2 loses one.
        replicaMoves.put(broker2Replicas.stream()
                .filter(replica -> replica.topicPartition().partition() == 0)
                .findAny()
                .get(), clusterModel.broker(1));
        // BROKER_REJECT is expected here rather than ACCEPT; the only broker with a net gain is
        // broker 0.
        Assertions.assertEquals(replicaCapacityGoal.partitionActionAcceptance(new PartitionBalancingAction(replicaMoves), clusterModel),
                ActionAcceptance.BROKER_REJECT);
    }

    @Test
    public void testPartitionMoveRespectsPartitionIneligibleBrokers() throws OptimizationFailureException {
        ClusterModel clusterModel = createClusterModelWithCells(Collections.emptyMap());
        // Brokers 0 and 1 start with five T1 replicas each against a limit of four, so one
        // partition has to leave; it lands on brokers 2 and 3, one replica each.
        replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
        Assertions.assertEquals(clusterModel.broker(2).replicasOfTopicInBroker("T1").size(), 1);
        Assertions.assertEquals(clusterModel.broker(3).replicasOfTopicInBroker("T1").size(), 1);

        // partitionMoved was moved by the optimization
        Partition partitionMoved = clusterModel.getPartitionsByTopic().get("T1").stream()
                .filter(p -> p.partitionBrokers().contains(clusterModel.broker(2)))
                .findFirst()
                .get();
        // Moving that partition back restores five replicas on brokers 0 and 1, undoing the first
        // optimize.
        clusterModel.relocateReplica(partitionMoved.topicPartition(), 2, 0);
        clusterModel.relocateReplica(partitionMoved.topicPartition(), 3, 1);

        // Mark broker 2 as a bad disk broker for every partition of T1.
        clusterModel.getPartitionsByTopic().get("T1").forEach(p -> p.addBadDiskBroker(clusterModel.broker(2)));

        // With broker 2 barred for every T1 partition, no partition can move whole to brokers 2
        // and 3, so the second optimize must fail.
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    @Test
    public void testReplicaCapacityGoalWithExclusionsWithCells_DestinationIgnored() {
        ClusterModel clusterModel = createClusterModelWithCells(Collections.singletonMap(3, Broker.State.IGNORE));
        // Ignoring broker 3 removes one of the two brokers that took the moved partition in the
        // passing case, and optimize fails.
        Assertions.assertThrows(OptimizationFailureException.class, () -> replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    @Test
    public void testReplicaCapacityGoalWithExclusionsWithCells_SourceIgnored() {
        ClusterModel clusterModel = createClusterModelWithCells(Collections.singletonMap(1, Broker.State.IGNORE));
        // Ignoring broker 1, which holds all five T1 followers, also makes optimize fail.
        Assertions.assertThrows(OptimizationFailureException.class, () -> replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    @Test
    public void testReplicaCapacityGoalWithExclusionsWithCells_Success() throws OptimizationFailureException {
        ClusterModel clusterModel = createClusterModelWithCells(Collections.emptyMap());
        // The same layout with no ignored broker passes as long as no exception is thrown.
        replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));
    }

    @Test
    public void testReplicaCapacityGoalWithExclusionsWithCells_SuccessWithIgnored() throws OptimizationFailureException {
        ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(TestConstants.BROKER_CAPACITY, Collections.singletonMap(3, Broker.State.IGNORE));

        // Broker 0 holds 4 replicas of T1 plus the T2 replica, one over the limit of 4; with broker 3 ignored,
        // the T2 replica is expected to end up on broker 2.
        IntStream.range(0, 4).forEach(i -> {
            TopicPartition tp = new TopicPartition("T1", i);
            clusterModel.createReplica("0", 0, tp, 0, true);
            clusterModel.createReplica("0", 1, tp, 1, false);
        });
        TopicPartition tp = new TopicPartition("T2", 0);
        clusterModel.createReplica("0", 0, tp, 0, true);

        // T2-0 has a single replica, so it needs only one destination broker; broker 2 suffices
        // even though broker 3 is ignored, unlike the two-replica T1 partitions.
        replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

        Assertions.assertEquals(4, clusterModel.broker(0).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(4, clusterModel.broker(1).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(0, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(1, clusterModel.broker(2).replicasOfTopicInBroker("T2").size());
        Assertions.assertEquals(0, clusterModel.broker(3).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(0, clusterModel.broker(3).replicasOfTopicInBroker("T2").size());
    }

    @Test
    public void testReplicaCapacityWithExclusionsWithoutCells_FollowerIgnored() {
        ClusterModel clusterModel = createClusterModelWithoutCells(Collections.singletonMap(2, Broker.State.IGNORE));
        // Broker 2 is the broker that receives the displaced replicas in the passing case below,
        // and ignoring it makes optimize fail.
        Assertions.assertThrows(OptimizationFailureException.class, () -> replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    @Test
    public void testReplicaCapacityWithExclusionsWithoutCells_LeaderIgnored() {
        ClusterModel clusterModel = createClusterModelWithoutCells(Collections.singletonMap(0, Broker.State.IGNORE));
        // Ignoring broker 0, the leader of all five T1 partitions, also makes optimize fail.
        Assertions.assertThrows(OptimizationFailureException.class, () -> replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet())));
    }

    @Test
    public void testReplicaCapacityWithExclusionsWithoutCells_Success() throws OptimizationFailureException {
        ClusterModel clusterModel = createClusterModelWithoutCells(Collections.emptyMap());
        replicaCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(Collections.emptySet()));

        // The ten T1 replicas end as 4 + 4 + 2: without cells, single replicas move, one from
        // broker 0 and one from broker 1, taken from different partitions because broker 2 can
        // hold only one replica of each partition.
        Assertions.assertEquals(4, clusterModel.broker(0).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(4, clusterModel.broker(1).replicasOfTopicInBroker("T1").size());
        Assertions.assertEquals(2, clusterModel.broker(2).replicasOfTopicInBroker("T1").size());
    }

    @NotNull
    private ClusterModel createClusterModelWithCells(Map<Integer, Broker.State> preExistingBrokerStatesById) {
        // Five T1 partitions, each led on broker 0 with a follower on broker 1, give both brokers
        // five replicas against the limit of four.
        ClusterModel clusterModel = DeterministicCluster.twoRackTwoCellFourBrokerClusterModel(TestConstants.BROKER_CAPACITY, preExistingBrokerStatesById);
        IntStream.range(0, 5).forEach(i -> {
            TopicPartition tp = new TopicPartition("T1", i);
            clusterModel.createReplica("0", 0, tp, 0, true);
            clusterModel.createReplica("0", 1, tp, 1, false);
        });
        return clusterModel;
    }

    @NotNull
    private ClusterModel createClusterModelWithoutCells(Map<Integer, Broker.State> preExistingBrokerStatesById) {
        // Same layout as the cell helper, but on a homogeneous cluster placed by RACK_BY_BROKER,
        // with no cells.
        ClusterModel clusterModel = DeterministicCluster.getHomogeneousCluster(DeterministicCluster.RACK_BY_BROKER, TestConstants.BROKER_CAPACITY, Collections.emptyMap(), preExistingBrokerStatesById);
        IntStream.range(0, 5).forEach(i -> {
            TopicPartition tp = new TopicPartition("T1", i);
            clusterModel.createReplica("0", 0, tp, 0, true);
            clusterModel.createReplica("0", 1, tp, 1, false);
        });
        return clusterModel;
    }
}
