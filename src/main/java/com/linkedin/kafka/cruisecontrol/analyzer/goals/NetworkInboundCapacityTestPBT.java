/*
 * Property-based checks run NetworkInboundCapacityGoal on generated cluster models that carry
 * resource usage, with cells enabled in one property and disabled in the other. Both properties
 * hand their generated ClusterModels to one shared helper. The helper evaluates the network
 * inbound invariant before optimizing, but only to record statistics. It then optimizes, asserts
 * that the goal reports success, and validates the result against both the network inbound
 * invariant and the excluded-topics invariant. Each ClusterModels holds two copies: one is
 * optimized and a second becomes the reference for the excluded-topics check.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils.ClusterModelProviderBuilder;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.NetworkInboundInvariant;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("propertybased")
public class NetworkInboundCapacityTestPBT {

  private static final Logger LOG = LoggerFactory.getLogger(NetworkInboundCapacityTestPBT.class);

  /**
   * Differs from the cell variant only in the provider that generates its input.
   */
  @Property
  @StatisticsReport(format = Histogram.class)
  public void testNetworkInboundCapacityWithoutCells(@ForAll("clusterModels") ClusterModels clusterModels)
      throws Exception {
    testNetworkInboundCapacity(clusterModels);
  }

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testNetworkInboundCapacityWithCells(@ForAll("clusterModelsWithCells") ClusterModels clusterModels)
      throws Exception {
    testNetworkInboundCapacity(clusterModels);
  }

  private void testNetworkInboundCapacity(ClusterModels clusterModels) throws Exception {
    ClusterModel clusterModel = clusterModels.getFreshCopy();
    Map<String, Object> configs = ClusterModelPBTUtils.getConfig();
    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs, false);
    NetworkInboundInvariant networkInboundConstraint = new NetworkInboundInvariant(kccConfig);
    // The status before optimizing is not asserted. It only labels each run in the histogram as
    // starting from a valid or invalid model, so generated inputs that already break the
    // constraint still exercise the goal.
    InvariantStatus invariantStatus = networkInboundConstraint.invariantStatus(clusterModel);

    LOG.info("Before Optimization status: " + invariantStatus);
    ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

    NetworkInboundCapacityGoal goal = new NetworkInboundCapacityGoal();
    // The goal is configured with the same map the invariant was built from, so both judge inbound
    // capacity against the same settings.
    goal.configure(configs);
    // The generated model's excluded topics are copied into a new HashSet for the options, and an
    // empty set is passed as the second argument.
    GoalOptimizationResult optimizationResult =
        goal.optimize(clusterModel, Collections.emptySet(),
            new OptimizationOptions.Builder().excludedTopics(new HashSet<>(clusterModels.excludedTopics())).build());
    assertTrue(optimizationResult.isSuccessful(), "Failed to optimize network inbound capacity: " + optimizationResult);
    // Checks the same object that optimize changed in place.
    networkInboundConstraint.validate(clusterModel);

    // A second getFreshCopy supplies the model that the optimized one is compared against for
    // excluded topics.
    ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
    excludedTopicsConstraint.validate(clusterModel);
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    // Two copies are requested because testNetworkInboundCapacity calls getFreshCopy twice.
    return ClusterModelProviderBuilder.builder()
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .copies(2)
        .build();
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModelsWithCells() {
    return ClusterModelProviderBuilder.builder()
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .copies(2)
        .enableCells(true)
        .build();
  }

}
