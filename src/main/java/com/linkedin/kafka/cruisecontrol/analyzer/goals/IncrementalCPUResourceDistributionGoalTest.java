/*
 * Unit tests for the goal's configuration and fixed properties. One test builds the goal through
 * the incremental.balancing.goals class list and reads back the step ratio and lower bound set in
 * the properties. The others use a default-constructed goal to check its name, that its resource
 * is CPU, and that it does not validate percentages.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Unit test for the CPU resource distribution goal.
 */
public class IncrementalCPUResourceDistributionGoalTest {

  @Test
  public void testConfiguredIncrementalGoalGetsIncrementalRelatedConfiguration() {
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    // The goal reads these values from the config that instantiates it, so checking them
    // afterwards shows they travel through getConfiguredInstances rather than through a
    // constructor argument.
    props.setProperty("incremental.balancing.step.ratio", "0.3");
    props.setProperty("incremental.balancing.lower.bound", "0.03");
    props.setProperty("incremental.balancing.goals", IncrementalCPUResourceDistributionGoal.class.getName());
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    List<IncrementalCPUResourceDistributionGoal> goal = config.getConfiguredInstances("incremental.balancing.goals", IncrementalCPUResourceDistributionGoal.class);
    // Exactly one instance is expected because the class list names one class.
    assertEquals(1, goal.size());
    IncrementalCPUResourceDistributionGoal incrementalCPUResourceDistributionGoal = goal.get(0);
    assertEquals(0.3, incrementalCPUResourceDistributionGoal.incrementalStepRatio());
    assertEquals(0.03, incrementalCPUResourceDistributionGoal.incrementalLowerBound());
  }

  @Test
  public void testNameIsSimpleClassName() {
    // Name, resource and percentage validation are checked on a goal built without any config, so
    // they cannot depend on configuration.
    IncrementalCPUResourceDistributionGoal goal = new IncrementalCPUResourceDistributionGoal();
    assertEquals("IncrementalCPUResourceDistributionGoal", goal.name());
  }

  @Test
  public void testResourceIsCpu() {
    IncrementalCPUResourceDistributionGoal goal = new IncrementalCPUResourceDistributionGoal();
    assertEquals(Resource.CPU, goal.resource());
  }

  @Test
  public void testGoalDoesNotValidatePercentages() {
    IncrementalCPUResourceDistributionGoal goal = new IncrementalCPUResourceDistributionGoal();
    assertFalse(goal.validatePercentages());
  }
}
