/*
 * Property-based tests that run the rack-aware goal on randomly generated cluster models, both
 * with and without cells. Both properties share testRackAware. It takes a fresh spied copy of the
 * generated model, records whether that copy already met the even rack distribution invariant,
 * then optimizes it. Afterwards it checks the rack invariant again, and checks excluded topics
 * against a second, untouched copy. The two providers differ only in whether cells are enabled.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.RackEvenReplicaDistributionInvariant;

import java.util.Collections;
import java.util.HashSet;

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

@Tag("propertybased")
class RackAwareGoalTestPBT {
    private static final Logger LOG = LoggerFactory.getLogger(RackAwareGoalTestPBT.class);

    @Property
    @StatisticsReport(format =  Histogram.class)
    public void testRackAwareWithoutCells(
        @ForAll("clusterModels") ClusterModels clusterModels
    ) throws Exception {
        testRackAware(clusterModels);
    }

    @Property
    @StatisticsReport(format =  Histogram.class)
    public void testRackAwareWithCells(
        @ForAll("clusterModelsWithCells") ClusterModels clusterModels
    ) throws Exception {
        testRackAware(clusterModels);
    }

    private void testRackAware(ClusterModels clusterModels) throws OptimizationFailureException {
        ClusterModel clusterModel = clusterModels.getFreshCopyAsSpy();
        // The spy keeps the real model behaviour but forces inter-cell balancing to be skipped, so
        // the cells variant is checked for rack evenness alone.
        Mockito.when(clusterModel.skipInterCellBalancing()).thenReturn(true);
        RackEvenReplicaDistributionInvariant rackDistribution = new RackEvenReplicaDistributionInvariant();
        // This status is taken before optimizing, so it describes the generated input rather than
        // the goal's output.
        InvariantStatus invariantStatus = rackDistribution.invariantStatus(clusterModel);
        LOG.info("Before Optimization status: " + invariantStatus);
        // Tallies how many generated models were already valid, which feeds the histogram
        // statistics report.
        ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

        RackAwareGoal goal = new RackAwareGoal();
        goal.configure(ClusterModelPBTUtils.getConfig());

        // An empty set means no earlier goals are passed in. The generated excluded topics are
        // copied into a mutable set for the options.
        GoalOptimizationResult optimizationResult = goal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions(new HashSet<>(clusterModels.excludedTopics())));
        Assertions.assertTrue(optimizationResult.isSuccesful(), "Failed to optimize rack awareness: " + optimizationResult);
        rackDistribution.validate(clusterModel);

        // The reference is built from a new, unoptimized copy, so it holds the excluded topics'
        // original placement to compare against the optimized model.
        ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
        excludedTopicsConstraint.validate(clusterModel);
    }


    @Provide
    public Arbitrary<ClusterModels> clusterModels() {
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder().copies(2).build();
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModelsWithCells() {
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
            .copies(2)
            .enableCells(true)
            .build();
    }

}
