/*
 * Unit tests for how the SbcGoalsConfig builder checks its goal lists against a
 * KafkaCruiseControlConfig and turns goal class names into goal objects. Each case sets
 * rebalancing, triggering and sometimes incremental goal lists on the builder, then calls build
 * with either a Mockito mock that answers only the two goal-list keys or a real config made from
 * the shared unit-test properties. The failing cases are grouped by where they fail: the config
 * constructor (ConfigException), builder lists that differ from the config
 * (IllegalArgumentException), or goal sets that build rejects (BalancerMisconfigurationException).
 * The passing cases compare the built goals' class names with the configured lists, in order.
 */
package com.linkedin.kafka.cruisecontrol.config;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.BalancerMisconfigurationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class SbcGoalsConfigTest {

  @Test
  public void testBuildValidation() {
    List<String> rebalancingGoals = Arrays.asList("A", "B", "C");
    // Every triggering goal also appears in the rebalancing list, so in the first two assertions
    // only the extra "DDD" in the mocked config differs from the builder.
    List<String> triggeringGoals = Arrays.asList("A", "B");
    SbcGoalsConfig.SbcGoalsConfigBuilder builder = SbcGoalsConfig.builder().rebalancingGoals(rebalancingGoals)
                                                                 .triggeringGoals(triggeringGoals);
    // The mock reports four rebalancing goals while the builder holds three, so build must compare
    // its lists with the config rather than use either one alone.
    assertThrows(IllegalArgumentException.class, () -> builder.build(configMock(Arrays.asList("A", "B", "C", "DDD"),
                                                                                triggeringGoals)));
    // Same check for triggering goals: the builder holds A,B but the mock reports A,B,C,DDD.
    assertThrows(IllegalArgumentException.class, () -> builder.build(configMock(rebalancingGoals,
                                                                                Arrays.asList("A", "B", "C", "DDD"))));
    // A real config with exactly the builder's lists passes the list comparison, and the
    // constructor is expected to accept it because A and B both appear in the goals list. The
    // BalancerMisconfigurationException must therefore come from later in build.
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.setProperty("goals", String.join(",", rebalancingGoals));
    props.setProperty("anomaly.detection.goals", String.join(",", triggeringGoals));
    assertThrows(BalancerMisconfigurationException.class, () -> builder.build(new KafkaCruiseControlConfig(props)));
  }

  // Only getList for these two keys is stubbed, so any other read that build makes on this mock
  // gets Mockito's default return value.
  private KafkaCruiseControlConfig configMock(List<String> rebalancingGoals, List<String> triggeringGoals) {
    KafkaCruiseControlConfig configMock = mock(KafkaCruiseControlConfig.class);
    when(configMock.getList("goals")).thenReturn(rebalancingGoals);
    when(configMock.getList("anomaly.detection.goals")).thenReturn(triggeringGoals);
    return configMock;
  }

  @ParameterizedTest
  @MethodSource("invalidBalanceAndTriggerGoalsConfigProvider")
  public void invalidGoalsConfigShouldThrowWhenPassedToKafkaCruiseControlConfig(
      List<String> rebalancingGoals,
      List<String> triggeringGoals,
      boolean isIncrementalEnabled,
      List<String> incrementalRebalancingGoals
  ) {
    // cruise control properties
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    // All four settings are written even though each case only varies the triggering list;
    // incremental balancing is passed as the string "false".
    props.setProperty("goals", String.join(",", rebalancingGoals));
    props.setProperty("anomaly.detection.goals", String.join(",", triggeringGoals));
    props.setProperty("incremental.balancing.goals", String.join(",", incrementalRebalancingGoals));
    props.setProperty("incremental.balancing.enabled", String.valueOf(isIncrementalEnabled));

    // ConfigException should be thrown before we get to SbcGoalsConfig#build
    assertThrows(ConfigException.class, () -> new KafkaCruiseControlConfig(props));
  }

  // In every case the triggering list names a goal that is missing from the rebalancing list A,B
  // (C each time). The constructor is expected to reject this before any builder runs.
  private static Stream<Arguments> invalidBalanceAndTriggerGoalsConfigProvider() {
    return Stream.of(
        Arguments.arguments(
            Arrays.asList("A", "B"),
            Arrays.asList("A", "B", "C"),
            false,
            Arrays.asList("A", "B")
        ),
        Arguments.arguments(
            Arrays.asList("A", "B"),
            Arrays.asList("B", "C"),
            false,
            Arrays.asList("A", "B")
        ),
        Arguments.arguments(
            Arrays.asList("A", "B"),
            Collections.singletonList("C"),
            false,
            Arrays.asList("A", "B")
        )
    );
  }

  // One real config is built here and shared by both cases: goals DiskCapacity and
  // DiskUsageDistribution, with DiskCapacity alone for triggering and for incremental balancing.
  // Only the builder's lists change, so each case isolates one mismatch.
  private static Stream<Arguments> mismatchedGoalsConfigProvider() {
    List<String> diskCapacityDiskGoal = Collections.singletonList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskCapacityGoal");
    List<String> diskCapacityDiskUsageDistributionGoals = Arrays.asList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskCapacityGoal",
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal");
    List<String> rackAwareDiskUsageDistributionGoals = Arrays.asList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.RackAwareGoal",
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal");

    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.setProperty("goals", String.join(",", diskCapacityDiskUsageDistributionGoals));
    props.setProperty("anomaly.detection.goals", String.join(",", diskCapacityDiskGoal));
    props.setProperty("incremental.balancing.goals", String.join(",", diskCapacityDiskGoal));
    // The constructor must accept these properties, because DiskCapacity, the only triggering
    // goal, is also in goals. A ConfigException here would fail argument generation, not the test.
    KafkaCruiseControlConfig kafkaCruiseControlConfig = new KafkaCruiseControlConfig(props);

    // The builder's rebalancing goals match the config, but its triggering goals (RackAware,
    // DiskUsageDistribution) differ from the config's DiskCapacity.
    Arguments mismatchedTriggeringGoals = Arguments.arguments(
        diskCapacityDiskUsageDistributionGoals,  // Balance Goals
        rackAwareDiskUsageDistributionGoals,  // Trigger Goals
        false,
        diskCapacityDiskUsageDistributionGoals,
        kafkaCruiseControlConfig);

    // The builder's triggering goal matches the config, but its rebalancing goals start with
    // RackAware instead of DiskCapacity.
    Arguments mismatchedRebalancingGoals = Arguments.arguments(
        rackAwareDiskUsageDistributionGoals, // Balance Goals
        diskCapacityDiskGoal,  // Trigger Goals
        false,
        diskCapacityDiskUsageDistributionGoals,
        kafkaCruiseControlConfig);

    return Stream.of(
        mismatchedTriggeringGoals,
        mismatchedRebalancingGoals);
  }

  @ParameterizedTest
  @MethodSource("mismatchedGoalsConfigProvider")
  public void mismatchingGoalsConfigShouldThrowWhenBuilt(
      List<String> rebalancingGoals,
      List<String> triggeringGoals,
      Boolean incrementalBalancingEnabled,
      List<String> incrementalRebalancingGoals,
      KafkaCruiseControlConfig config
  ) {
    // SbcGoalsConfig.build should throw a specific IllegalArgumentException
    assertThrows(IllegalArgumentException.class, () -> SbcGoalsConfig.builder()
        .rebalancingGoals(rebalancingGoals)
        .triggeringGoals(triggeringGoals)
        .incrementalBalancingGoals(incrementalRebalancingGoals)
        .incrementalBalancingEnabled(incrementalBalancingEnabled)
        .build(config)
    );
  }

  // One Properties object is reused. Each KafkaCruiseControlConfig is constructed before the next
  // group of setProperty calls overwrites the values, so each case is built from its own group. In
  // both cases the builder's lists equal the config's, so the expected failure cannot come from
  // list comparison.
  private static Stream<Arguments> invalidGoalSequencesConfigProvider() {
    List<String> hardSoftHardGoals = Arrays.asList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskCapacityGoal",
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal",
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.RackAwareGoal");
    List<String> softSoftGoals = Arrays.asList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.IncrementalCPUResourceDistributionGoal",
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal");
    List<String> diskCapacityGoal = Collections.singletonList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskCapacityGoal");
    List<String> diskDistributionGoal = Collections.singletonList(
        "com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal");

    // incremental.balancing.enabled is not set in these properties. The cases enable incremental
    // balancing only on the builder, through the true argument.
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    props.setProperty("goals", String.join(",", hardSoftHardGoals));
    props.setProperty("anomaly.detection.goals", String.join(",", diskCapacityGoal));
    props.setProperty("incremental.balancing.goals", String.join(",", hardSoftHardGoals));

    Arguments hardSoftHardSequenceTest = Arguments.arguments(
        hardSoftHardGoals,
        diskCapacityGoal,
        true,
        hardSoftHardGoals,
        new KafkaCruiseControlConfig(props));

    // From here the properties hold the two-goal list for goals and incremental goals, with
    // DiskUsageDistribution as the only triggering goal, which is also in goals.
    props.setProperty("goals", String.join(",", softSoftGoals));
    props.setProperty("anomaly.detection.goals", String.join(",", diskDistributionGoal));
    props.setProperty("incremental.balancing.goals", String.join(",", softSoftGoals));

    Arguments softSoftSequenceTest = Arguments.arguments(
        softSoftGoals,
        diskDistributionGoal,
        true,
        softSoftGoals,
        new KafkaCruiseControlConfig(props));

    return Stream.of(
        hardSoftHardSequenceTest,
        softSoftSequenceTest
    );
  }

  // The builder receives the same lists that the config holds, so only build's own check of the
  // goal sequence is expected to throw, and with a different exception type than the mismatch
  // cases.
  @ParameterizedTest
  @MethodSource("invalidGoalSequencesConfigProvider")
  public void invalidGoalSequencesConfigShouldThrowWhenBuilt(
      List<String> rebalancingGoals,
      List<String> triggeringGoals,
      Boolean incrementalBalancingEnabled,
      List<String> incrementalRebalancingGoals,
      KafkaCruiseControlConfig config
  ) {
    // SbcGoalsConfig.build should throw a specific BalancerMisconfigurationException
    assertThrows(BalancerMisconfigurationException.class, () -> SbcGoalsConfig.builder()
        .rebalancingGoals(rebalancingGoals)
        .triggeringGoals(triggeringGoals)
        .incrementalBalancingGoals(incrementalRebalancingGoals)
        .incrementalBalancingEnabled(incrementalBalancingEnabled)
        .build(config)
    );
  }

  @Test
  public void testBuild() {
    // Uses the default unit-test config, so the builder lists and the config lists are identical
    // and build is expected to succeed.
    KafkaCruiseControlConfig config = KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig();
    List<String> expectedRebalancingGoals = config.getList("goals");
    List<String> expectedTriggeringGoals = config.getList("anomaly.detection.goals");
    SbcGoalsConfig.SbcGoalsConfigBuilder builder =
        SbcGoalsConfig.builder().rebalancingGoals(expectedRebalancingGoals).triggeringGoals(expectedTriggeringGoals);
    SbcGoalsConfig goalsConfig = builder.build(config);
    // Goals are compared by class name, in order, so this also checks that build keeps the
    // configured order.
    assertEquals(expectedRebalancingGoals,
                 goalsConfig.rebalancingGoals().goals().stream().map(g -> g.getClass().getName())
                            .collect(Collectors.toList()));
    // Incremental balancing is never enabled on this builder, so the effective rebalancing goals
    // are expected to be the plain rebalancing goals.
    assertEquals(expectedRebalancingGoals,
                 goalsConfig.effectiveRebalancingGoals().goals().stream().map(g -> g.getClass().getName())
                            .collect(Collectors.toList()));
    assertEquals(expectedTriggeringGoals,
                 goalsConfig.triggeringGoals().goals().stream().map(g -> g.getClass().getName())
                            .collect(Collectors.toList()));
  }

  @Test
  public void testEffectiveRebalancingGoalsForIncrementalBalancingEnabled() {
    Properties kafkaCruiseControlProperties = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    // put stores a Boolean rather than the string that setProperty would store, so the config must
    // accept a typed value for this key.
    kafkaCruiseControlProperties.put("incremental.balancing.enabled", true);
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(kafkaCruiseControlProperties);
    List<String> expectedRebalancingGoals = config.getList("goals");
    List<String> expectedTriggeringGoals = config.getList("anomaly.detection.goals");
    List<String> expectedIncrementalGoals = config.getList("incremental.balancing.goals");
    // Incremental balancing is enabled on the builder and in the config, and the builder gets the
    // same incremental list that the config reports.
    SbcGoalsConfig.SbcGoalsConfigBuilder builder = SbcGoalsConfig.builder()
        .rebalancingGoals(expectedRebalancingGoals)
        .triggeringGoals(expectedTriggeringGoals)
        .incrementalBalancingEnabled(true)
        .incrementalBalancingGoals(expectedIncrementalGoals);
    SbcGoalsConfig goalsConfig = builder.build(config);
    // With incremental balancing enabled, the effective rebalancing goals are expected to be the
    // incremental list, in order, instead of the goals list.
    assertEquals(expectedIncrementalGoals,
                 goalsConfig.effectiveRebalancingGoals().goals().stream().map(g -> g.getClass().getName())
                            .collect(Collectors.toList()));
  }

}
