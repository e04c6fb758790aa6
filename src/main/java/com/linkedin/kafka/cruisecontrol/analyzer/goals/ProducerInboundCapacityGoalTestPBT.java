/*
 * A property-based check runs ProducerInboundCapacityGoal on generated cluster models with
 * resource usage, then asserts that the goal reports success and that the model passes
 * ProducerInboundCapacityConstraintInvariant. The invariant is built from the same config map the
 * goal is configured with. It is evaluated once before optimization, only to feed a statistics
 * histogram, and validated against the same model after optimize changes it.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils.ClusterModelProviderBuilder;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.ProducerInboundCapacityConstraintInvariant;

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
public class ProducerInboundCapacityGoalTestPBT {

  private static final Logger LOG = LoggerFactory.getLogger(ProducerInboundCapacityGoalTestPBT.class);

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testProducerInboundCapacity(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
    ClusterModel clusterModel = clusterModels.getFreshCopy();
    Map<String, ?> configs = ClusterModelPBTUtils.getConfig();
    // The wildcard map is cast to Map<?, ?> so it can be passed to the config constructor, with
    // false as the second argument.
    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig((Map<?, ?>) configs, false);
    ProducerInboundCapacityConstraintInvariant invariant = new ProducerInboundCapacityConstraintInvariant(kccConfig);
    InvariantStatus invariantStatus = invariant.invariantStatus(clusterModel);

    LOG.info("Before Optimization status: " + invariantStatus);
    // Counts runs by whether the generated model already met the constraint. Nothing is asserted
    // here, so models that start out invalid remain valid inputs.
    ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

    ProducerInboundCapacityGoal goal = new ProducerInboundCapacityGoal();
    goal.configure(configs);
    // The generated model's excluded topics go into the options, copied into a new HashSet.
    GoalOptimizationResult optimizationResult =
        goal.optimize(clusterModel, Collections.emptySet(),
            new OptimizationOptions.Builder().excludedTopics(new HashSet<>(clusterModels.excludedTopics())).build());
    assertTrue(optimizationResult.isSuccessful(), "Failed to optimize producer inbound capacity: " + optimizationResult);
    // Runs on the object optimize modified, checking its result in place.
    invariant.validate(clusterModel);
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    // Unlike the cell variant in the network inbound test, enableCells is not called here.
    return ClusterModelProviderBuilder.builder()
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .copies(2)
        .build();
  }

}
