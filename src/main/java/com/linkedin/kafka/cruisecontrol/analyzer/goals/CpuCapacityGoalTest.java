/*
 * Tests that CpuCapacityGoal, when brokers carry the IGNORE strategy, fails if the only fix would
 * move leadership off or onto an ignored broker, and succeeds otherwise. Each test builds a model
 * through the shared helper. The helper places both leaders of topic T1 on broker 0 and both
 * followers on broker 1, so the goal's way out is to move one leadership from broker 0 to broker
 * 1.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.kafka.common.TopicPartition;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class CpuCapacityGoalTest {
    private final BalancingConstraint balancingConstraint =
            new BalancingConstraint(KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig());
    /**
     * A single load window, passed with every replica load the helper sets.
     */
    private final List<Long> windows = Collections.singletonList(1L);

    @Test
    public void testLeadershipMovementFailsMovingDataOutOfIgnoredBrokers() {
        Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
        // Broker 0 holds both T1 leaders, and with it ignored the goal is expected to throw rather
        // than shift leadership away from it.
        brokerStates.put(0, Broker.Strategy.IGNORE);

        ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);
        CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> cpuCapacityGoal.optimize(clusterModel,
                        Collections.emptySet(), new OptimizationOptions.Builder().build()));
    }

    @Test
    public void testLeadershipMovementFailsMovingDataOntoIgnoredBrokers() {
        Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
        // Ignoring brokers 1 and 2 removes the followers' broker and the remaining broker as
        // targets, so the test expects optimize to throw.
        brokerStates.put(1, Broker.Strategy.IGNORE);
        brokerStates.put(2, Broker.Strategy.IGNORE);

        ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);
        CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);
        Assertions.assertThrows(OptimizationFailureException.class,
                () -> cpuCapacityGoal.optimize(clusterModel,
                        Collections.emptySet(), new OptimizationOptions.Builder().build()));
    }

    @Test
    public void testLeadershipMovementSuccessfulAmidstIgnoredBrokers() throws OptimizationFailureException {
        Map<Integer, Broker.Strategy> brokerStates = new HashMap<>();
        // Only broker 2 is ignored, which leaves broker 1, holder of both followers, open to take
        // a leadership.
        brokerStates.put(2, Broker.Strategy.IGNORE);

        ClusterModel clusterModel = createClusterModelForCpuWithoutCells(brokerStates);
        CapacityGoal cpuCapacityGoal = new CpuCapacityGoal(balancingConstraint);

        // Precondition: broker 1 leads no T1 partition before optimizing, so the count of 1
        // afterwards shows exactly one of the two leaderships moved there.
        Assertions.assertEquals(0,
                clusterModel.broker(1).leaderReplicas().stream()
                        .filter(replica -> replica.topicPartition().topic().equals("T1"))
                        .count());

        cpuCapacityGoal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder().build());

        Assertions.assertEquals(1,
                clusterModel.broker(1).leaderReplicas().stream()
                        .filter(replica -> replica.topicPartition().topic().equals("T1"))
                        .count());
    }

    @NotNull
    private ClusterModel createClusterModelForCpuWithoutCells(Map<Integer, Broker.Strategy> preExistingBrokerStatesById) {
        // The given strategies are handed to the homogeneous cluster as its pre-existing broker
        // states.
        ClusterModel clusterModel = DeterministicCluster.getHomogeneousCluster(DeterministicCluster.RACK_BY_BROKER,
                TestConstants.BROKER_CAPACITY, Collections.emptyMap(), preExistingBrokerStatesById);
        // Partitions T1-0 and T1-1 get the same layout: leader on broker 0 and follower on broker
        // 1, each with its own fixed load.
        IntStream.range(0, 2).forEach(i -> {
            TopicPartition tp = new TopicPartition("T1", i);
            clusterModel.createReplica("0", 0, tp, 0, true);
            clusterModel.createReplica("0", 1, tp, 1, false);
            // Leader and follower loads differ, and the flag passed to build matches the leader
            // flag given to createReplica for that replica.
            clusterModel.setReplicaLoad("0", 0, tp,
                    DeterministicCluster.createLoad(new TestConstants.ReplicaLoad.Builder(60, 100, 130, 200)
                            .build(true)), windows);
            clusterModel.setReplicaLoad("0", 1, tp,
                    DeterministicCluster.createLoad(new TestConstants.ReplicaLoad.Builder(5, 100, 0, 125)
                            .build(false)), windows);
        });
        return clusterModel;
    }
}
