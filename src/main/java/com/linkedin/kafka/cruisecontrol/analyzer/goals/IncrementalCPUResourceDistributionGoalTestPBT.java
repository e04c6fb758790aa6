/*
 * Property-based test that runs the goal on generated cell-aware cluster models and checks
 * invariants on the result. Before each property, setUp builds the goal from a config that turns
 * on incremental balancing. The provider generates models with cells, resource usage and some
 * IGNORE-state brokers. Each try records invariants against one fresh copy of the model, optimizes
 * a second fresh copy, and validates every invariant on the optimized copy.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.cruisecontrol.analyzer.goals.CellAwareGoal;
import io.confluent.pbt.BrokerPartitionInvariant;
import io.confluent.pbt.BrokerRackInvariant;
import io.confluent.pbt.CellBoundaryInvariant;
import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.Invariant;
import io.confluent.pbt.NoIllegalMovementsForBrokersOfStateInvariant;
import io.confluent.pbt.ResourceUtilizationSkewReducedInvariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jqwik.api.Arbitrary;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.lifecycle.BeforeProperty;

@Tag("propertybased")
public class IncrementalCPUResourceDistributionGoalTestPBT {
  /**
   * Replaced before every property by setUp, so each property run starts with a newly configured
   * instance.
   */
  private IncrementalCPUResourceDistributionGoal goal;

  @BeforeProperty
  void setUp() {
    Map<String, Object> configs = ClusterModelPBTUtils.getConfig();
    configs.put("incremental.balancing.enabled", true);
    configs.put("incremental.balancing.goals", IncrementalCPUResourceDistributionGoal.class.getName());
    // Step ratio 0.2 and lower bound 0.02 are set through the config map, which is how the goal
    // instance receives them.
    configs.put("incremental.balancing.step.ratio", 0.2);
    configs.put("incremental.balancing.lower.bound", 0.02);
    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs);

    // Only one class is listed, so findAny returns that instance. An empty result fails setup with
    // IllegalStateException instead of failing later on a null goal.
    goal = kccConfig.getConfiguredInstances("incremental.balancing.goals", IncrementalCPUResourceDistributionGoal.class)
        .stream().findAny()
        .orElseThrow(() -> new IllegalStateException("Cannot find IncrementalCPUResourceDistributionGoal in cruise control config"));
  }

  @Property
  void successfulRebalanceShouldReduceOverallClusterSkewAndRespectCellBoundary(@ForAll("clusterModels") ClusterModels clusterModels) {
    // Step 1. pre-optimization invariants: obtain a fresh copy of the cluster model for computing deltas, then set invariants
    ClusterModel original = clusterModels.getFreshCopy();
    // The invariants keep the pre-optimization model to compare against, so it must be a separate
    // copy from the one that gets optimized. Otherwise skew or movement deltas would compare the
    // optimized model with itself. The provider is built with copies(2), matching the two
    // getFreshCopy calls.
    List<Invariant> invariants = initializePostOptimizationInvariants(original);

    // Step 2. optimize a fresh copy of the test cluster using the goal
    ClusterModel current = clusterModels.getFreshCopy();
    // A CellAwareGoal is passed as the only member of the optimized-goal set;
    // CellBoundaryInvariant is checked afterwards.
    Set<Goal> optimizedGoals = new HashSet<>(Arrays.asList(new CellAwareGoal()));
    OptimizationOptions.Builder builder = new OptimizationOptions.Builder();
    // The excluded topics come from the generated models, so the goal and ExcludedTopicsInvariant
    // work from the same set.
    OptimizationOptions optimizationOptions = builder.excludedTopics(clusterModels.excludedTopics()).build();
    try {
      goal.optimize(current, optimizedGoals, optimizationOptions);
    } catch (OptimizationFailureException e) {
      // Rethrown unchecked because the property method declares no checked exceptions; jqwik then
      // records the try as failed.
      throw new RuntimeException(e);
    }

    // Step 3. validate post-optimization invariants
    invariants.forEach(invariant -> invariant.validate(current));
  }

  @Provide
  Arbitrary<ClusterModels> clusterModels() {
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
        .copies(2)
        .enableCells(true)
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .specialStates(EnumSet.of(Broker.Strategy.IGNORE))
        .build();
  }

  private List<Invariant> initializePostOptimizationInvariants(ClusterModel original) {
    List<Invariant> invariants = new ArrayList<>();
    // DEAD brokers may not receive replicas, while IGNORE brokers may see no movement in either
    // direction.
    invariants.add(new NoIllegalMovementsForBrokersOfStateInvariant(original, Broker.Strategy.DEAD,
        NoIllegalMovementsForBrokersOfStateInvariant.MovementDirection.TO));
    invariants.add(new NoIllegalMovementsForBrokersOfStateInvariant(original, Broker.Strategy.IGNORE,
        NoIllegalMovementsForBrokersOfStateInvariant.MovementDirection.ANY));
    invariants.add(new BrokerPartitionInvariant());
    invariants.add(new BrokerRackInvariant());
    invariants.add(new ExcludedTopicsInvariant(original));
    // The post-optimization CPU skew must be lower than the skew in the original copy.
    invariants.add(new ResourceUtilizationSkewReducedInvariant(original, Resource.CPU));
    invariants.add(new CellBoundaryInvariant());
    return invariants;
  }
}
