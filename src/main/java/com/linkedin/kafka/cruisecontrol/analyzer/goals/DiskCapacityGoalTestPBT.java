/*
 * Property-based check that DiskCapacityGoal can repair generated clusters without breaking its
 * own constraint or touching excluded topics. jqwik feeds each run a ClusterModels holding copies
 * of one generated model with resource usage. The disk capacity invariant is measured before
 * optimization but only recorded as a statistic. The goal then optimizes one copy with the
 * generated excluded topics, and the run must succeed. Afterwards the optimized model is validated
 * against the disk capacity invariant and against an excluded-topics invariant built from an
 * untouched copy. The property is marked @Disabled, so it runs only when enabled by hand.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.DiskCapacityConstraintInvariant;
import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.InvariantStatus;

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

@Tag("propertybased")
public class DiskCapacityGoalTestPBT {

  private static final Logger LOG = LoggerFactory.getLogger(DiskCapacityGoalTestPBT.class);

  @Property
  @Disabled
  @StatisticsReport(format = Histogram.class)
  public void testDiskCapacity(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
    // This copy is the one the goal mutates; a second, separate copy is taken at the end as the
    // pre-optimization baseline.
    ClusterModel clusterModel = clusterModels.getFreshCopy();

    // Step1: Test an invariant before optimization
    Map<String, ?> configs = ClusterModelPBTUtils.getConfig();
    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs, false);
    DiskCapacityConstraintInvariant diskCapacityConstraint = new DiskCapacityConstraintInvariant(kccConfig);

    InvariantStatus invariantStatus = diskCapacityConstraint.invariantStatus(clusterModel);
    LOG.info("Before Optimization status: " + invariantStatus);
    // The pre-optimization status is not asserted, only tallied under "ValidClusterModel" for the
    // histogram report, so models that already violate disk capacity are still optimized and must
    // end up valid.
    ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

    // Step2: Optimize cluster
    DiskCapacityGoal goal = new DiskCapacityGoal();
    goal.configure(configs);
    GoalOptimizationResult optimizationResult = goal.optimize(
        clusterModel,
        Collections.emptySet(),
        new OptimizationOptions.Builder()
            .excludedTopics(new HashSet<>(clusterModels.excludedTopics())).build());
    // The result is appended to the message so a failing sample shows why the goal gave up.
    Assertions.assertTrue(optimizationResult.isSuccessful(), "Failed to optimize disk capacity: " + optimizationResult);

    // Step 3: Validate disk capacity and excluded topics constraints
    diskCapacityConstraint.validate(clusterModel);

    // Built from a fresh copy the goal never touched, so it holds the starting placement that the
    // optimized model's excluded topics are checked against.
    ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
    excludedTopicsConstraint.validate(clusterModel);
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    // Two copies are requested because getFreshCopy is called twice per run, once for the model to
    // optimize and once for the baseline.
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .copies(2).build();
  }
}
