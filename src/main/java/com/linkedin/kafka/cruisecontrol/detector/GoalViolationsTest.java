/*
 * Tests GoalViolations against a mocked KafkaCruiseControl. It checks what fix() returns, whether
 * canViolationBeFixed() holds afterwards, which goal names are passed to the rebalance, and what
 * reaches the self-healing state tracker. Both nested groups share the outer mocks, the goal-list
 * captor and expectedViolatedGoals. Each group's setUp stubs rebalanceForEvenClusterLoad for one
 * exact flag pattern, builds a fresh GoalViolations and registers fixable violations with
 * addViolation. The one-shot group leaves optimizerResult null unless a test overrides it. The
 * incremental group always returns a populated optimizer result, so per-goal optimization states
 * reach the tracker.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.cruisecontrol.detector.AnomalyFixStatus;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControl;
import com.linkedin.kafka.cruisecontrol.RebalanceResult;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizerResult;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskCapacityGoal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.DiskUsageDistributionGoal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.GoalOptimizationResult.GoalOptimizationResultState;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.IncrementalCPUResourceDistributionGoal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.LeaderReplicaDistributionGoal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.RackAwareGoal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.ReplicaDistributionGoal;
import com.linkedin.kafka.cruisecontrol.async.progress.OperationProgress;
import com.linkedin.kafka.cruisecontrol.config.GoalsConfig;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolations.GoalResult;
import com.linkedin.kafka.cruisecontrol.detector.notifier.AnomalyNotificationResult;
import com.linkedin.kafka.cruisecontrol.detector.notifier.AnomalyNotifier;
import com.linkedin.kafka.cruisecontrol.detector.notifier.AnomalyType;
import com.linkedin.kafka.cruisecontrol.detector.notifier.SelfHealingNotifier;
import com.linkedin.kafka.cruisecontrol.exception.KafkaCruiseControlException;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.monitor.BrokerStats;

import io.confluent.databalancer.operation.SelfHealingStateTracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;

import static com.linkedin.kafka.cruisecontrol.detector.notifier.AnomalyType.GOAL_VIOLATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.quality.Strictness.LENIENT;

/**
 * Lenient strictness is needed because each setUp stubs calls that only some tests reach; under
 * strict stubs the unused ones would fail the test.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = LENIENT)
public class GoalViolationsTest {

  @Mock
  KafkaCruiseControl mockCruiseControl;

  @Mock
  SelfHealingStateTracker mockSelfHealingStateTracker;

  @Mock
  RebalanceResult mockRebalanceResult;
  @Mock
  OptimizerResult mockRebalanceOptimizerResult;

  /**
   * Collects the goal-name collection passed as the ninth argument of each matching
   * rebalanceForEvenClusterLoad call, for verifyRebalanceCalls to compare.
   */
  @Captor
  private ArgumentCaptor<Collection<String>> improvementGoalsCaptor;

  /**
   * Written by each nested setUp and read back when verifying which goals a rebalance was asked to
   * improve.
   */
  private Collection<String> expectedViolatedGoals;

  @Nested
  class OneShotBalancingTest {
    private GoalViolations testViolation;
    private List<String> detectionGoals;
    private AnomalyNotifier mockSelfHealingNotifier;
    @BeforeEach
    public void setUp() throws Exception {
      // Used only as the expected goals in the test that expects zero rebalance calls, so its
      // contents are never actually compared.
      detectionGoals = Arrays.asList(RackAwareGoal.class.getSimpleName(),
          DiskCapacityGoal.class.getSimpleName(),
          ReplicaDistributionGoal.class.getSimpleName(),
          DiskUsageDistributionGoal.class.getSimpleName());

      // by default any rebalance, including dryrun, goes through without a problem
      when(mockCruiseControl.rebalanceForEvenClusterLoad(
          any(GoalsConfig.class), eq(false), isNull(), any(OperationProgress.class), eq(true),
          anyString(), eq(true), eq(false), anyList(), eq(false)))
          .thenReturn(mockRebalanceResult);

      // Most tests here keep this null; only the did-not-execute test replaces it with the
      // optimizer-result mock.
      when(mockRebalanceResult.optimizerResult()).thenReturn(null);

      // Initially, any goal specified has a violation before rebalance
      when(mockRebalanceOptimizerResult.violatedGoalsBeforeOptimization()).thenReturn(Collections.singleton(DiskUsageDistributionGoal.class.getSimpleName()));

      // Built after the stubs are in place; violations are added to it below, not passed in.
      testViolation = new GoalViolations(mockCruiseControl, mockSelfHealingStateTracker, true, true, mock(GoalsConfig.class));
      // A mock, so selfHealingEnabled() and onGoalViolation() return only what each test stubs.
      mockSelfHealingNotifier = mock(SelfHealingNotifier.class);

      // Order matters: verifyRebalanceCalls compares this list with each captured goal collection
      // using assertEquals.
      expectedViolatedGoals = Arrays.asList(DiskUsageDistributionGoal.class.getSimpleName(),
                                            LeaderReplicaDistributionGoal.class.getSimpleName());
      // Both goals are registered as fixable. LeaderReplicaDistributionGoal is not in
      // detectionGoals, but it is still expected in every rebalance request.
      expectedViolatedGoals.forEach(goalName -> testViolation.addViolation(goalName, true));
    }

    /**
     * Stubs the notifier, runs notifyAnomalyInProgress and checks two things: the result is
     * exactly what onGoalViolation returned, and the fixability afterwards. Across the four
     * callers, fixability turns false only when GOAL_VIOLATION self-healing is enabled and an
     * unfixable goal was added.
     */
    private void testNotifyAnomalyInProgress(Map<AnomalyType, Boolean> selfHealingEnabledEntries, boolean expectedCanViolationBeFixed) {
      when(mockSelfHealingNotifier.selfHealingEnabled()).thenReturn(selfHealingEnabledEntries);
      AnomalyNotificationResult mockOnGoalViolationResult = mock(AnomalyNotificationResult.class);
      // Stubbed for this exact instance, so the returned result matches only if the violation
      // passes itself to onGoalViolation; otherwise the mock returns null and the check below
      // fails.
      when(mockSelfHealingNotifier.onGoalViolation(testViolation)).thenReturn(mockOnGoalViolationResult);
      AnomalyNotificationResult notificationResult = testViolation.notifyAnomalyInProgress(mockSelfHealingNotifier);

      assertEquals(mockOnGoalViolationResult, notificationResult);
      assertEquals(expectedCanViolationBeFixed, testViolation.canViolationBeFixed());
    }

    @Test
    public void test_notifyAnomalyInProgress_selfHealingDisabled_hasUnfixableGoals() {
      Exception exception = new OptimizationFailureException("Optimization failed!");
      // The three-argument overload with false registers the goal as unfixable, together with the
      // failure that made it so.
      testViolation.addViolation(DiskCapacityGoal.class.getSimpleName(), false, exception);
      // Self-healing is off, so the unfixable goal is expected to leave canViolationBeFixed()
      // true.
      testNotifyAnomalyInProgress(Collections.singletonMap(GOAL_VIOLATION, false), true);
    }

    @Test
    public void test_notifyAnomalyInProgress_selfHealingEnabled_hasUnfixableGoals() {
      Exception exception = new OptimizationFailureException("Optimization failed!");
      testViolation.addViolation(DiskCapacityGoal.class.getSimpleName(), false, exception);
      // The only case where notification is expected to turn canViolationBeFixed() false.
      testNotifyAnomalyInProgress(Collections.singletonMap(GOAL_VIOLATION, true), false);
    }

    @Test
    public void test_notifyAnomalyInProgress_selfHealingDisabled_noUnfixableGoals() {
      testNotifyAnomalyInProgress(Collections.singletonMap(GOAL_VIOLATION, false), true);
    }

    @Test
    public void test_notifyAnomalyInProgress_selfHealingEnabled_noUnfixableGoals() {
      testNotifyAnomalyInProgress(Collections.singletonMap(GOAL_VIOLATION, true), true);
    }

    @Test
    public void test_fixAllGoalsSatisified_ShouldSucceed() throws KafkaCruiseControlException {
      when(mockRebalanceOptimizerResult.violatedGoalsAfterOptimization()).thenReturn(Collections.emptySet());
      when(mockRebalanceResult.wasExecuted()).thenReturn(true);
      assertEquals(AnomalyFixStatus.START_SUCCESSFULLY, testViolation.fix());
      assertTrue(testViolation.canViolationBeFixed());

      verifyRebalanceCalls(1, expectedViolatedGoals);
    }

    @Test
    public void test_fixRebalanceDoesntExecute_ShouldNotStart() throws KafkaCruiseControlException {
      Set<String> violatedDryRunGoals = Collections.singleton(DiskUsageDistributionGoal.class.getSimpleName());
      when(mockRebalanceResult.wasExecuted()).thenReturn(false);
      when(mockRebalanceResult.optimizerResult()).thenReturn(mockRebalanceOptimizerResult);
      when(mockRebalanceOptimizerResult.violatedGoalsAfterOptimization()).thenReturn(violatedDryRunGoals);
      assertEquals(AnomalyFixStatus.DID_NOT_START, testViolation.fix());
      assertFalse(testViolation.canViolationBeFixed());

      verifyRebalanceCalls(1, expectedViolatedGoals);
    }

    @Test
    public void test_fixSomeViolatedDetectionGoalsFixed_ShouldSucceed() throws KafkaCruiseControlException {
      // DiskUsageDistributionGoal won't be fixed during dryrun, but the remaining goals don't matter
      Set<String> violatedDryRunGoals = Collections.singleton(DiskUsageDistributionGoal.class.getSimpleName());
      // Leaving a detected goal violated after optimization still counts as success here, because
      // the rebalance reports it was executed.
      when(mockRebalanceOptimizerResult.violatedGoalsAfterOptimization()).thenReturn(violatedDryRunGoals);
      when(mockRebalanceOptimizerResult.getProposalSummary()).thenReturn("");
      when(mockRebalanceResult.wasExecuted()).thenReturn(true);
      assertEquals(AnomalyFixStatus.START_SUCCESSFULLY, testViolation.fix());
      assertTrue(testViolation.canViolationBeFixed());

      verifyRebalanceCalls(1, expectedViolatedGoals);
    }

    @Test
    public void test_fixUnfixableGoals_ShouldFail() throws KafkaCruiseControlException {
      Exception exception = new OptimizationFailureException("Optimization failed!");
      testViolation.addViolation(DiskCapacityGoal.class.getSimpleName(), false, exception);
      assertEquals(AnomalyFixStatus.START_FAILED, testViolation.fix());
      assertFalse(testViolation.canViolationBeFixed());

      // With zero calls the captor holds no values, so the expected collection is never compared
      // and the count check is 0 == 0.
      verifyRebalanceCalls(0, detectionGoals);

      // Results are grouped by fixability. The false key holds only the DiskCapacityGoal entry,
      // because the two goals from setUp were added as fixable.
      Map<Boolean, List<GoalResult>> goals = testViolation.violatedGoalsByFixability();
      assertTrue(goals.containsKey(false), "Expected to have the goal result populated");

      assertEquals(1, goals.get(false).size());
      GoalResult result = goals.get(false).get(0);
      // The same exception instance must survive into the GoalResult; Exception does not override
      // equals, so this is an identity check.
      assertEquals(exception, result.exception);
    }

    @Test
    public void testGoalResultToString() {
      GoalResult goalResult = new GoalResult(DiskCapacityGoal.class.getName(),
          new ExecutionException("execution!", new TimeoutException("timeout!")));
      String normalString = goalResult.toString();
      assertTrue(normalString.contains(ExecutionException.class.getName()),
          String.format("Expected normal toString to contain the top-level exception but got %s",
              normalString));
      assertFalse(normalString.contains(TimeoutException.class.getName()),
          String.format("Expected normal toString to NOT contain the underlying exception but got %s",
              normalString));
      assertTrue(normalString.contains(DiskCapacityGoal.class.getName()),
          String.format("Expected normal toString to contain the violating goal but got %s",
              normalString));
    }

    /**
     * verify with times(n) captures the goal list from every call matching the fixed flag pattern.
     * A call made with different flags does not match and makes the count check fail.
     */
    private void verifyRebalanceCalls(int expectedExecutionInvocations, Collection<String> expectedGoalsToImprove) throws KafkaCruiseControlException {
      verify(mockCruiseControl, times(expectedExecutionInvocations))
          .rebalanceForEvenClusterLoad(any(GoalsConfig.class), eq(false), isNull(),
              any(OperationProgress.class), eq(true), anyString(), eq(true), eq(false),
              improvementGoalsCaptor.capture(), eq(false));

      // every captured invocation must have been asked to improve the expected goals
      long numMatches = improvementGoalsCaptor.getAllValues()
          .stream().filter(goalsCaptured -> {
            // Throws at the first captured collection that differs; the filter otherwise keeps
            // everything, so count() is just the number of captured values.
            assertEquals(expectedGoalsToImprove, goalsCaptured);
            return true;
          }).count();
      // Ties the number of captured values to the expected call count, for example exactly one
      // captured list when one rebalance is expected.
      assertEquals(expectedExecutionInvocations, numMatches);
    }
  }

  @Nested
  class IncrementalBalancingTest {
    private GoalViolations testViolation;
    @BeforeEach
    public void setUp() throws Exception {
      // by default any rebalance, including dryrun, goes through without a problem
      when(mockCruiseControl.rebalanceForEvenClusterLoad(
          any(GoalsConfig.class), eq(false), isNull(), any(OperationProgress.class), eq(true),
          anyString(), eq(true), eq(false), anyList(), eq(false)))
          .thenReturn(mockRebalanceResult);

      // regardless of dryrun or not, optimizerresult is populated like normal
      when(mockRebalanceResult.optimizerResult()).thenReturn(mockRebalanceOptimizerResult);

      // Initially, any goal specified has a violation before rebalance
      when(mockRebalanceOptimizerResult.violatedGoalsBeforeOptimization())
          .thenReturn(Collections.singleton(IncrementalCPUResourceDistributionGoal.class.getSimpleName()));

      // Always return non-null objects
      when(mockRebalanceOptimizerResult.brokerStatsBeforeOptimization())
          .thenReturn(mock(BrokerStats.class));
      when(mockRebalanceOptimizerResult.brokerStatsAfterOptimization())
          .thenReturn(mock(BrokerStats.class));
      when(mockRebalanceOptimizerResult.goalProposals())
          .thenReturn(Collections.emptySet());

      // Built the same way as in the one-shot group, but with only the incremental CPU goal
      // registered below.
      testViolation = new GoalViolations(mockCruiseControl, mockSelfHealingStateTracker, true, true, mock(GoalsConfig.class));

      // Reassigns the shared outer field, replacing whatever the other group stored.
      expectedViolatedGoals = Collections.singletonList(IncrementalCPUResourceDistributionGoal.class.getSimpleName());
      expectedViolatedGoals.forEach(goalName -> testViolation.addViolation(goalName, true));
    }

    @Test
    public void testAddIterationsForInProgressSelfHealing() throws KafkaCruiseControlException {
      when(mockRebalanceOptimizerResult.violatedGoalsAfterOptimization()).thenReturn(Collections.emptySet());
      when(mockRebalanceResult.wasExecuted()).thenReturn(true);

      // The rebalance indicates the result is still in progress, so we don't mark it as done
      Map<String, GoalOptimizationResultState> goalOptimizationResultStateByGoalName = new HashMap<>();
      goalOptimizationResultStateByGoalName.put(IncrementalCPUResourceDistributionGoal.class.getSimpleName(), GoalOptimizationResultState.IN_PROGRESS);
      when(mockRebalanceOptimizerResult.goalOptimizationResultStateByGoalName()).thenReturn(goalOptimizationResultStateByGoalName);
      assertEquals(AnomalyFixStatus.START_SUCCESSFULLY, testViolation.fix());
      assertTrue(testViolation.canViolationBeFixed());

      verify(mockSelfHealingStateTracker).recordIteration(IncrementalCPUResourceDistributionGoal.class.getSimpleName());
    }

    @Test
    public void testMarkSuccessfulSelfHealingGoalAsSuccessful() throws KafkaCruiseControlException {
      when(mockRebalanceOptimizerResult.violatedGoalsAfterOptimization()).thenReturn(Collections.emptySet());
      when(mockRebalanceResult.wasExecuted()).thenReturn(true);

      // The rebalance indicates the result succeeded, so we mark the goal as done
      Map<String, GoalOptimizationResultState> goalOptimizationResultStateByGoalName = new HashMap<>();
      goalOptimizationResultStateByGoalName.put(IncrementalCPUResourceDistributionGoal.class.getSimpleName(), GoalOptimizationResultState.SUCCEEDED);
      when(mockRebalanceOptimizerResult.goalOptimizationResultStateByGoalName()).thenReturn(goalOptimizationResultStateByGoalName);
      assertEquals(AnomalyFixStatus.START_SUCCESSFULLY, testViolation.fix());
      assertTrue(testViolation.canViolationBeFixed());

      verify(mockSelfHealingStateTracker).markGoalAsSuccessful(IncrementalCPUResourceDistributionGoal.class.getSimpleName());
    }
  }
}
