/*
 * Checks that GoalsConfig asks for topic placements in the model only when a ReplicaPlacementGoal
 * is among its goals. Both tests build goals the same way, from the shared test configuration
 * through KafkaCruiseControlConfig, and differ only in whether those goals are filtered. No state
 * is shared between them.
 */
package com.linkedin.kafka.cruisecontrol.config;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.Goal;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.monitor.ModelCompletenessRequirements;

import io.confluent.cruisecontrol.analyzer.goals.ReplicaPlacementGoal;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class GoalsConfigTest {

  @Test
  public void testModelCompletenessRequirementsWithReplicaPlacementGoal() {
    Map<String, Object> config = ClusterModelPBTUtils.getConfig();
    KafkaCruiseControlConfig kccConfig =
        new KafkaCruiseControlConfig(config, false);
    // Creates an instance of each goal class listed under the "goals" key.
    List<Goal> goals = kccConfig.getConfiguredInstances(
        "goals",
        Goal.class);

    ModelCompletenessRequirements requirements = new GoalsConfig(goals).requirements();
    // Relies on the configured goals setting requiresTopicPlacements; the second test shows that
    // removing ReplicaPlacementGoal clears it.
    Assertions.assertTrue(requirements.requiresTopicPlacements(),
        "Expected the model completeness requirements to require topic placements");
  }

  @Test
  public void testModelCompletenessRequirementsWithoutReplicaPlacementGoal() {
    Map<String, Object> config = ClusterModelPBTUtils.getConfig();
    KafkaCruiseControlConfig kccConfig =
        new KafkaCruiseControlConfig(config, false);
    List<Goal> goals = kccConfig.getConfiguredInstances(
        "goals",
        Goal.class);

    // Filter out replica placement goals
    goals = goals.stream().filter(
        goal -> !goal.getClass().equals(ReplicaPlacementGoal.class)
    ).collect(Collectors.toList());

    ModelCompletenessRequirements requirements = new GoalsConfig(goals).requirements();
    // The filter compares exact classes, so any subclass of ReplicaPlacementGoal stays in the list
    // and would make this fail.
    Assertions.assertFalse(requirements.requiresTopicPlacements(),
        "Expected the model completeness requirements to NOT require topic placements");
  }

}
