/*
 * Checks, over generated cluster models, that running ConsumerOutboundCapacityGoal leaves each
 * model satisfying the consumer outbound capacity invariant. The provider method supplies
 * ClusterModels built with resource usage and two copies. The property takes a fresh copy, records
 * whether the invariant already held, optimizes with the generated excluded topics, and then
 * validates the invariant on the optimized model. There is no assertion, so a try fails only when
 * optimize or validate throws.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.ConsumerOutboundCapacityConstraintInvariant;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property based tests for the hard constraint for the network Outbound capacity of the consumers
 */
@Tag("propertybased")
public class ConsumerOutboundCapacityGoalTestPBT {

  private static final Logger LOG = LoggerFactory.getLogger(ConsumerOutboundCapacityGoalTestPBT.class);

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testConsumerOutboundCapacity(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
    // A fresh copy is taken because optimize changes the model it is given.
    ClusterModel clusterModel = clusterModels.getFreshCopy();
    Map<String, ?> configs = ClusterModelPBTUtils.getConfig();
    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs, false);
    ConsumerOutboundCapacityConstraintInvariant invariant = new ConsumerOutboundCapacityConstraintInvariant(kccConfig);
    InvariantStatus invariantStatus = invariant.invariantStatus(clusterModel);
    LOG.info("Before Optimization status: " + invariantStatus);
    // Labels each try by whether the model was already valid, so the histogram report shows how
    // many inputs actually needed the goal to repair them.
    ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

    ConsumerOutboundCapacityGoal goal = new ConsumerOutboundCapacityGoal();

    goal.configure(configs);
    goal.optimize(clusterModel, Collections.emptySet(), new OptimizationOptions.Builder()
        .excludedTopics(new HashSet<>(clusterModels.excludedTopics()))
        .build()
    );

    invariant.validate(clusterModel);
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
        .generatorFlags(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .copies(2)
        .build();
  }
}
