package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.ReplicaCapacityConstraintInvariant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.statistics.Histogram;
import net.jqwik.api.statistics.StatisticsReport;

import org.junit.jupiter.api.Assertions;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property Based Testing from jqwik for ReplicaCapacityGoal ensures that
 * set of brokers have no more than #max.replicas number of replicas by checking ReplicaCapacityConstraintInvariant.
 *
 * And it also verifies that various cluster model conditions are held, e.g. Excluded topics don't move.
 *
 * A to Z Procedure:
 * 1. Generate ClusterModels.
 * 2. Create a fresh copy of ClusterModel corresponding to each ClusterModel generated using `getFreshCopyAsSpy()`, see docs for more details.
 * 3. Record whether each ClusterModel generated already holds the ReplicaCapacityGoal invariant.
 * 4. Optimize the ClusterModel to make them adhere to the invariants.
 * 5. Validate that each ClusterModel's invariant for ReplicaCapacityGoal and the excluded topics invariant hold.
 */
@Tag("propertybased")
class ReplicaCapacityGoalTestPBT {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicaCapacityGoalTestPBT.class);
    @Property
    @StatisticsReport(format = Histogram.class)
    public void testReplicaCapacityWithoutCells(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
        testReplicaCapacity(clusterModels);
    }

    @Property
    @StatisticsReport(format = Histogram.class)
    public void testReplicaCapacityWithCells(@ForAll("clusterModelsWithCells") ClusterModels clusterModels) throws Exception {
        testReplicaCapacity(clusterModels);
    }

    private void testReplicaCapacity(ClusterModels clusterModels) throws OptimizationFailureException {
        // A spy is needed so that skipInterCellBalancing can be stubbed on the next line.
        ClusterModel clusterModel = clusterModels.getFreshCopyAsSpy();
        // Skip inter-cell balancing.
        Mockito.when(clusterModel.skipInterCellBalancing()).thenReturn(true);
        Set<Broker> brokers = clusterModel.allBrokers();
        // Assumes brokers are split evenly across cells. Integer division drops any remainder.
        int numBrokersPerCell = brokers.size() / clusterModels.cells().size();

        // The smallest number of replica limit per broker which will accommodate
        // the biggest Cell in the cluster model. The +2 for a buffer margin of 2 replicas per broker.
        int maxNumReplicasInCell = 0;
        for (Cell cell : clusterModel.cells()) {
            int replicasInCell = cell.brokers().stream().mapToInt(b -> b.replicas().size()).sum();
            maxNumReplicasInCell = Math.max(maxNumReplicasInCell, replicasInCell);
        }
        // Example: a largest cell of 23 replicas over 4 brokers gives 23 / 4 = 5, plus 2 = 7. The
        // limit is based on cell totals, so a single broker may already exceed it before
        // optimization.
        Long perBrokerReplicaLimit = (maxNumReplicasInCell / numBrokersPerCell) + 2L;

        Map<String, Object> configs = ClusterModelPBTUtils.getConfig();
        configs.put("max.replicas", perBrokerReplicaLimit);
        KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs, false);
        ReplicaCapacityConstraintInvariant replicaCapacityInvariant = new ReplicaCapacityConstraintInvariant(kccConfig);
        // Checked before optimizing only to record how many generated models start valid. A
        // violation here does not fail the property.
        InvariantStatus invariantStatus = replicaCapacityInvariant.invariantStatus(clusterModel);
        LOG.info("Before Optimization status: " + invariantStatus);
        ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());
        // The Random comes from jqwik, so the goal's random choices vary between tries.
        ReplicaCapacityGoal goal = new ReplicaCapacityGoal(Arbitraries.randoms().sample());
        // The goal and the invariant read the same configs map, so both enforce the same
        // perBrokerReplicaLimit.
        goal.configure(configs);
        GoalOptimizationResult optimizationResult = goal.optimize(clusterModel, Collections.emptySet(),
                new OptimizationOptions(new HashSet<>(clusterModels.excludedTopics())));

        // Make sure optimization was successful
        Assertions.assertTrue(optimizationResult.isSuccesful(), "Failed to optimize replica capacity: " + optimizationResult);
        replicaCapacityInvariant.validate(clusterModel);
        // Built from a separate fresh copy, so the check compares against the placement as it was
        // before optimize changed clusterModel.
        ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
        excludedTopicsConstraint.validate(clusterModel);
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModels() {
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
                .copies(2)
                .build();
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModelsWithCells() {
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
                .copies(2)
                .enableCells(true)
                .build();
    }
}
