/*
 * A jqwik property test that runs ReplicaPlacementGoal on generated cluster models. Each try must
 * end with a successful result, a model that passes the replica placement invariant, and excluded
 * topics left as they were. Each try takes one fresh copy to optimize and another untouched copy
 * as the baseline for the excluded-topics check. The provider builds two copies, which matches the
 * two getFreshCopy calls per try.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.cruisecontrol.analyzer.goals.ReplicaPlacementGoal;
import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.ReplicaPlacementInvariant;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;

import net.jqwik.api.Arbitrary;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.statistics.Histogram;
import net.jqwik.api.statistics.StatisticsReport;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Disabled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tag lets property-based tests be selected or filtered apart from ordinary unit tests.
 */
@Tag("propertybased")
public class ReplicaPlacementGoalTestPBT {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicaPlacementGoalTestPBT.class);

    @Property()
    @StatisticsReport(format = Histogram.class)
    public void testReplicaPlacementWithoutCells(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
        testReplicaPlacement(clusterModels);
    }

    @Property()
    @Disabled
    @StatisticsReport(format = Histogram.class)
    public void testReplicaPlacementWithCells(@ForAll("clusterModelsWithCells") ClusterModels clusterModels) throws Exception {
        testReplicaPlacement(clusterModels);
    }

    private void testReplicaPlacement(ClusterModels clusterModels) throws OptimizationFailureException {
        // This copy is mutated by optimize, and a later getFreshCopy supplies the unmodified
        // baseline.
        ClusterModel clusterModel = clusterModels.getFreshCopy();
        ReplicaPlacementInvariant replicaPlacementConstraint = new ReplicaPlacementInvariant();
        // The state before optimization is only logged and counted as a statistic, so an invalid
        // starting model does not fail the test.
        InvariantStatus invariantStatus = replicaPlacementConstraint.invariantStatus(clusterModel);
        LOG.info("Before Optimization status: " + invariantStatus);
        // Records true when the generated model already satisfies the invariant, and the counts
        // appear in the histogram report.
        ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());
        Map<String, ?> configs = ClusterModelPBTUtils.getConfig();

        ReplicaPlacementGoal goal = new ReplicaPlacementGoal();
        goal.configure(configs);
        // The topics excluded by the generated model are passed through OptimizationOptions, so
        // the goal must leave them alone.
        GoalOptimizationResult optimizationResult = goal.optimize(clusterModel,
                Collections.emptySet(),
                new OptimizationOptions(new HashSet<>(clusterModels.excludedTopics())));

        // The optimization result must report success, and the failure message includes that
        // result.
        Assertions.assertTrue(optimizationResult.isSuccesful(), "Failed to fix replica placement: " + optimizationResult);
        // Validation runs on the optimized model after the goal has finished.
        replicaPlacementConstraint.validate(clusterModel);
        // The excluded-topics check compares the optimized model against a new unmodified copy.
        ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
        excludedTopicsConstraint.validate(clusterModel);
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModels() {
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
                .generatorFlag(EnumSet.of(
                        ClusterModelGeneratorFlag.REPLICA_PLACEMENT,
                        ClusterModelGeneratorFlag.RESOURCE_USAGE)
                ).copies(2).build();
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModelsWithCells() {
        // Same generator as clusterModels, with cells enabled as well.
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
                .generatorFlag(EnumSet.of(
                        ClusterModelGeneratorFlag.REPLICA_PLACEMENT,
                        ClusterModelGeneratorFlag.RESOURCE_USAGE)
                ).copies(2).enableCells(true).build();
    }
}
