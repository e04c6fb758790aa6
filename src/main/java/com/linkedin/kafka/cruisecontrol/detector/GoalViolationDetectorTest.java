/*
 * Unit tests for GoalViolationDetector: each test builds a detector over mocked LoadMonitor,
 * KafkaCruiseControl and its context, and a spied config whose anomaly detection goals are one of
 * four mocked goals with fixed optimize outcomes. Shared setup stubs a quiet cluster (no
 * execution, executor free, no offline replicas, completeness met). Tests then advance MockTime,
 * call run() and the broker notification methods in a set order, and check whether optimize was
 * called and what GoalViolations anomaly lands in the result queue. The private assert helpers
 * read GoalViolations.violatedGoalsByFixability(), a map from fixability (true or false) to goal
 * results.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.cruisecontrol.detector.Anomaly;
import com.linkedin.cruisecontrol.exception.NotEnoughValidWindowsException;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControl;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlContext;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.Goal;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.GoalOptimizationResult;
import com.linkedin.kafka.cruisecontrol.async.progress.OperationProgress;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.exception.KafkaCruiseControlException;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.executor.ExecutorState;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.monitor.LoadMonitor;
import com.linkedin.kafka.cruisecontrol.monitor.ModelCompletenessRequirements;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anySet;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class GoalViolationDetectorTest  {
  /**
   * Set to the config default delay, so one sleep of this length moves MockTime exactly to the end
   * of the wait that the tests expect after construction or after a new broker is reported.
   */
  private final long SLEEP_AFTER_NEW_BROKER = KafkaCruiseControlConfig.GOAL_VIOLATION_DELAY_ON_NEW_BROKERS_MS_DEFAULT;

  @Mock
  private LoadMonitor mockLoadMonitor;
  @Mock
  private KafkaCruiseControl mockCruiseControl;
  @Mock
  private KafkaCruiseControlContext mockCruiseControlContext;
  @Mock
  private Goal unaffectedGoal;
  /**
   * Each goal name is what the assert helpers match on inside GoalViolations, so the four names
   * must stay distinct.
   */
  public static final String UNAFFECTED_GOAL_NAME = "happy goal";
  @Mock
  private Goal fullyFixableGoal;
  public static final String FULLY_FIXABLE_GOAL_NAME = "fixable goal";
  @Mock
  private Goal violatedGoal;
  public static final String VIOLATED_GOAL_NAME = "violated goal";
  @Mock
  private Goal unfixableGoal;
  public static final String UNFIXABLE_GOAL_NAME = "unfixable goal";
  @Mock
  private ClusterModel mockModel;
  /**
   * One shared instance thrown by the unfixable goal; assertGoalInUnfixedGoalList uses
   * assertEquals on the recorded exception, which for Throwable is an identity check, so the
   * detector must pass this same object through.
   */
  private OptimizationFailureException optimizationFailureException = new OptimizationFailureException("test optimization failure");
  private Time mockTime;
  private KafkaCruiseControlConfig testConfig;
  /**
   * Collects anomalies the detector reports; tests inspect it with isEmpty, peek and remove.
   */
  private Queue<Anomaly> testResultQueue;



  /**
   * Five nodes are defined, but only the first three are put into testCluster.
   */
  private final List<Node> testNodes = Arrays.asList(new Node(0, "test0", -1),
                                                   new Node(1, "test1", -1),
                                                   new Node(2, "test2", -1),
                                                   new Node(3, "test3", -1),
                                                   new Node(4, "test4", -1));

  private Cluster testCluster;


  /**
   * Runs before every test, so each test starts with fresh mocks, a fresh MockTime at its start
   * value and an empty queue.
   */
  @Before
  public void setUp() throws Exception {
    mockTime = new MockTime();
    testResultQueue = new LinkedBlockingDeque<>();
    // Must run before setUpMocks, since the @Mock fields are null until Mockito opens them and
    // when() on them would fail.
    MockitoAnnotations.openMocks(this);

    // Built before setUpMocks because the kafkaCluster() stub captures the reference held at
    // stubbing time; a null here would be returned for the whole test.
    testCluster = new Cluster("test", Arrays.asList(testNodes.get(0), testNodes.get(1), testNodes.get(2)),
                              Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

    setUpMocks(getTestConfigWithTestGoals(Collections.singletonList(unaffectedGoal)));
  }

  /**
   * Returns a spy over a real config so every other setting keeps its real value and only the list
   * of anomaly detection goals is swapped for the given mocks.
   */
  private KafkaCruiseControlConfig getTestConfigWithTestGoals(List<Goal> testGoals) {
    Properties testProperties = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();

    KafkaCruiseControlConfig spyConfig = spy(new KafkaCruiseControlConfig(testProperties));
    when(spyConfig.getConfiguredInstances("anomaly.detection.goals", Goal.class))
        .thenReturn(testGoals);
    return spyConfig;
  }

  /**
   * Installs the baseline state the detector sees in every test; individual tests override single
   * stubs afterwards, and a later when() on the same call replaces the earlier answer.
   */
  private void setUpMocks(KafkaCruiseControlConfig testConfig) throws NotEnoughValidWindowsException,
      KafkaCruiseControlException {
    when(mockCruiseControl.executionState()).thenReturn(ExecutorState.State.NO_TASK_IN_PROGRESS);
    when(mockCruiseControl.executorIsReserved()).thenReturn(false);
    when(mockCruiseControl.getContext()).thenReturn(mockCruiseControlContext);
    // ON_FAILOVER is the default mode; in this mode the tests expect the first run() to do no
    // detection work (see testSkipOnFirstRun).
    when(mockCruiseControlContext.getStartupMode()).thenReturn(KafkaCruiseControl.CcStartupMode.ON_FAILOVER);

    when(mockCruiseControl.recentlyDemotedBrokers()).thenReturn(Collections.emptySet());
    when(mockCruiseControl.recentlyRemovedBrokers()).thenReturn(Collections.emptySet());

    // The load monitor reports completeness met and returns mockModel for any arguments, so
    // detection never stalls on missing metrics.
    when(mockLoadMonitor.clusterModelGeneration()).thenReturn(new ModelGeneration(1, 1));
    when(mockLoadMonitor.brokersWithOfflineReplicas(anyInt())).thenReturn(Collections.emptySet());
    when(mockLoadMonitor.meetCompletenessRequirements(any(ModelCompletenessRequirements.class))).thenReturn(true);
    when(mockLoadMonitor.createClusterModel(anyLong(), any(ModelCompletenessRequirements.class), any(OperationProgress.class)))
        .thenReturn(mockModel);

    when(mockLoadMonitor.kafkaCluster()).thenReturn(testCluster);
    when(mockModel.topics()).thenReturn(Collections.singleton("topic0"));

    // Stored config is later replaced by each test through setupConfigHandling, after these
    // baseline stubs are in place.
    setupConfigHandling(testConfig);

    // An empty builder yields a result with no changes, which the tests treat as a goal that is
    // not violated.
    GoalOptimizationResult.Builder happyGoalResult = new GoalOptimizationResult.Builder();
    setupMockGoal(unaffectedGoal, UNAFFECTED_GOAL_NAME, happyGoalResult.build(), false);
    // The unfixable goal gets no result at all; its optimize throws the shared exception instead.
    setupMockGoal(unfixableGoal, UNFIXABLE_GOAL_NAME, null, true);

    GoalOptimizationResult.Builder fixableGoalResult = new GoalOptimizationResult.Builder();
    // Recording a replica change with no failure makes this goal end up in the fixable (true)
    // list.
    fixableGoalResult.recordReplicaChange();
    setupMockGoal(fullyFixableGoal, FULLY_FIXABLE_GOAL_NAME, fixableGoalResult.build(), false);

    GoalOptimizationResult.Builder violatedGoalResult = new GoalOptimizationResult.Builder();
    // A change plus an unsuccessful optimization; testViolatedGoal still expects this goal in the
    // fixable (true) list, not the unfixable one.
    violatedGoalResult.recordReplicaChange().markUnsuccessfulOptimization();
    setupMockGoal(violatedGoal, VIOLATED_GOAL_NAME, violatedGoalResult.build(), false);

  }

  /**
   * Tests call this again to swap in their own goal list; the context stub is re-registered so
   * getConfig() returns the new object.
   */
  private void setupConfigHandling(KafkaCruiseControlConfig configToTestWith) {
    testConfig = configToTestWith;
    when(mockCruiseControlContext.getConfig()).thenReturn(testConfig);
  }

  /**
   * Stubs optimize for any model, any set and any options, so the detector's exact arguments do
   * not matter; shouldThrowDuringOptimization chooses between throwing the shared exception and
   * returning optimizationResult.
   */
  private void setupMockGoal(Goal mockGoal, String goalName, GoalOptimizationResult optimizationResult,
                             boolean shouldThrowDuringOptimization) throws KafkaCruiseControlException {

    when(mockGoal.name()).thenReturn(goalName);
    // Each goal gets its own mock requirements object, which only has to satisfy the
    // any(ModelCompletenessRequirements) matcher on the load monitor.
    when(mockGoal.clusterModelCompletenessRequirements()).thenReturn(mock(ModelCompletenessRequirements.class));
    when(mockGoal.canChangeReplicationFactor()).thenReturn(false);
    if (shouldThrowDuringOptimization) {
      when(mockGoal.optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class)))
          .thenThrow(optimizationFailureException);
    } else {
      when(mockGoal.optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class)))
          .thenReturn(optimizationResult);
    }
  }

  /**
   * Calls shouldSkipGoalViolationDetection directly and changes one condition at a time; stubs are
   * not reset between steps, so each later step runs with the earlier ones still in force.
   */
  @Test
  public void testShouldSkipGoalViolationDetection() throws KafkaCruiseControlException {
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    // Right after construction no time has passed, so the check reports skip.
    assertTrue(gvd.shouldSkipGoalViolationDetection());

    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    // if time has passed, don't skip
    assertFalse(gvd.shouldSkipGoalViolationDetection());

    when(mockLoadMonitor.brokersWithOfflineReplicas(anyInt())).thenReturn(Collections.singleton(1));
    // if a broker went offline, skip
    assertTrue(gvd.shouldSkipGoalViolationDetection());

    when(mockCruiseControl.executionState()).thenReturn(ExecutorState.State.INTER_BROKER_REPLICA_MOVEMENT_TASK_IN_PROGRESS);
    // if there is an ongoing execution, skip
    assertTrue(gvd.shouldSkipGoalViolationDetection());

    when(mockCruiseControl.executionState()).thenReturn(ExecutorState.State.NO_TASK_IN_PROGRESS);
    when(mockCruiseControl.executorIsReserved()).thenReturn(true);
    // if executor is reserved, skip
    assertTrue(gvd.shouldSkipGoalViolationDetection());
  }

  /**
   * Only one run with default ON_FAILOVER startup: no completeness check and no optimize call,
   * while brokersWithOfflineReplicas is still consulted.
   */
  @Test
  public void testSkipOnFirstRun() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();

    // these should not be called. Note that we always call brokersWithOfflineReplicas, namely shouldSkipGoalViolationDetection()
    verify(mockLoadMonitor, never()).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal, never()).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    // queue is empty
    assertTrue(testResultQueue.isEmpty());
  }

  /**
   * Same as testSkipOnFirstRun but with ON_ENABLE, where the first run is expected to evaluate
   * goals at once and report the unfixable goal.
   */
  @Test
  public void testOptimizeOnFirstRunAfterExplicitEnable() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    when(mockCruiseControlContext.getStartupMode()).thenReturn(KafkaCruiseControl.CcStartupMode.ON_ENABLE);
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();

    // these should be called on the first run after an explicit enable
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    // queue is filled
    assertFalse(testResultQueue.isEmpty());
  }

  /**
   * First run is skipped, second runs after the delay; plain verify means times(1), so exactly one
   * evaluation happened across both runs.
   */
  @Test
  public void testNoFailedGoals() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unaffectedGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();
    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    gvd.run();
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unaffectedGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));

    // no violations, so the queue stays empty
    assertTrue(testResultQueue.isEmpty());
  }

  /**
   * The throwing goal must appear in the unfixable (false) list with the shared exception, and the
   * fixable key must be absent altogether.
   */
  @Test
  public void testUnfixableGoal() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();
    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    gvd.run();
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));

    // optimization failed, so the queue is filled
    assertFalse(testResultQueue.isEmpty());
    // peek leaves the anomaly queued; the cast expects the detector to put a GoalViolations here.
    GoalViolations g = (GoalViolations) testResultQueue.peek();
    assertGoalInUnfixedGoalList(g, UNFIXABLE_GOAL_NAME);
    assertNoFixableGoals(g);

    // fixable goal not run -> not in queue!
    assertGoalNotInUnfixedGoalList(g, FULLY_FIXABLE_GOAL_NAME);
  }

  /**
   * A goal that records a change and succeeds is expected in the fixable list, and the unfixable
   * key must be missing from the map.
   */
  @Test
  public void testFixableGoal() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(fullyFixableGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();
    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    gvd.run();
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(fullyFixableGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));

    // goal was violated, so the queue is filled
    assertFalse(testResultQueue.isEmpty());
    GoalViolations g = (GoalViolations) testResultQueue.peek();
    assertGoalInFixedGoalList(g, FULLY_FIXABLE_GOAL_NAME);
    assertNoUnfixableGoals(g);

    // unfixable goal not run -> not in queue!
    assertGoalNotInFixedGoalList(g, UNFIXABLE_GOAL_NAME);
  }

  /**
   * A goal that records a change but is marked unsuccessful is still expected only in the fixable
   * list.
   */
  @Test
  public void testViolatedGoal() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(violatedGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();
    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    gvd.run();
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(violatedGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));

    // goal was violated, so the queue is filled
    assertFalse(testResultQueue.isEmpty());
    GoalViolations g = (GoalViolations) testResultQueue.peek();
    assertGoalInFixedGoalList(g, VIOLATED_GOAL_NAME);
    assertNoUnfixableGoals(g);

    // unfixable goal not run -> not in queue!
    assertGoalNotInFixedGoalList(g, UNFIXABLE_GOAL_NAME);
  }

    /**
     * Key true selects the fixable goal results in violatedGoalsByFixability().
     */
    void assertGoalInFixedGoalList(GoalViolations g, String goalName) {
      assertGoalInGoalList(g, true, goalName);
    }

    void assertGoalNotInFixedGoalList(GoalViolations g, String goalName) {
      assertGoalNotInGoalList(g, true, goalName);
    }

    /**
     * Beyond presence by name, also checks that the first match with this name carries
     * optimizationFailureException.
     */
    void assertGoalInUnfixedGoalList(GoalViolations g, String goalName) {
      assertGoalInGoalList(g, false, goalName);
      Optional<GoalViolations.GoalResult> goalResult = g.violatedGoalsByFixability().get(false).stream()
          .filter(f -> f.name.equals(goalName))
          .findFirst();

      assertTrue(String.format("Expected to find unfixed goal %s", goalName), goalResult.isPresent());
      assertEquals(optimizationFailureException, goalResult.get().exception);
    }

    void assertGoalNotInUnfixedGoalList(GoalViolations g, String goalName) {
      assertGoalNotInGoalList(g, false, goalName);
    }

    /**
     * Precondition: the map must hold a list for isGoalFixable, otherwise get returns null and
     * stream() throws instead of failing the assertion; the message says fixed goals even when
     * checking the unfixable list.
     */
    void assertGoalInGoalList(GoalViolations g, boolean isGoalFixable, String goalName) {
      assertTrue(String.format("Expected to find %s in fixed goals list, but got %s instead",
          goalName, g.violatedGoalsByFixability().get(isGoalFixable)),
          g.violatedGoalsByFixability().get(isGoalFixable).stream().anyMatch(s -> s.name.equals(goalName)));
    }

    /**
     * Same precondition as assertGoalInGoalList: the list for the key must exist, so this only
     * passes when that list is present and holds no result with goalName.
     */
    void assertGoalNotInGoalList(GoalViolations g, boolean isGoalFixable, String goalName) {
      assertTrue(String.format("Expected to not find %s in fixed goals list, but got %s instead",
          goalName, g.violatedGoalsByFixability().get(isGoalFixable)),
          g.violatedGoalsByFixability().get(isGoalFixable).stream().noneMatch(s -> s.name.equals(goalName)));
    }



    /**
     * Expects the true key to be absent, not mapped to an empty list; an empty list would fail
     * assertNull.
     */
    void assertNoFixableGoals(GoalViolations g) {
      assertNull(String.format("Expected no fixable goals but got %s",
          g.violatedGoalsByFixability().get(true)),
          g.violatedGoalsByFixability().get(true));
    }

    void assertNoUnfixableGoals(GoalViolations g) {
      assertNull(String.format("Expected no unfixable goals but got %s",
          g.violatedGoalsByFixability().get(false)),
          g.violatedGoalsByFixability().get(false));
    }

  /**
   * Order matters: the first run is skipped, the delay passes, then a new broker is reported,
   * which starts a fresh wait so the second run is skipped too; only the third run, one more delay
   * later, evaluates goals.
   */
  @Test
  public void testSkipGoalDetectionOnNewBroker() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();

    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    // Broker 0 is reported as new at the moment the first delay has just passed.
    gvd.notifyNewBrokers(Collections.singleton(0));
    gvd.run();

    // these should not be called. Note that we always call brokersWithOfflineReplicas, namely shouldSkipGoalViolationDetection()
    verify(mockLoadMonitor, never()).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal, never()).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    assertTrue(testResultQueue.isEmpty());

    // detection runs once the new-broker delay has passed
    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    gvd.run();

    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    assertFalse(testResultQueue.isEmpty());
  }

  /**
   * ON_ENABLE lets the first run evaluate immediately; a later new-broker report must still
   * suppress detection, checked with cumulative times(1) counts.
   */
  @Test
  public void testSkipGoalDetectionOnNewBrokersAfterEnable() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    when(mockCruiseControlContext.getStartupMode()).thenReturn(KafkaCruiseControl.CcStartupMode.ON_ENABLE);
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());

    // should not see the SLEEP_AFTER_NEW_BROKER delay on startup
    gvd.run();

    // these should get called on the first run
    verify(mockLoadMonitor, times(1)).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal, times(1)).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    assertFalse(testResultQueue.isEmpty());
    // Drains the first anomaly so the final isEmpty check reflects only the run after the new
    // broker.
    testResultQueue.remove(); // remove from list

    assertTrue(testResultQueue.isEmpty());

    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);

    // 'newly add' a broker
    gvd.notifyNewBrokers(Collections.singleton(0));
    gvd.run();

    // no further detection right after a new broker is added
    verify(mockLoadMonitor, times(1)).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal, times(1)).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    assertTrue(testResultQueue.isEmpty());
  }

  /**
   * Reporting a dead broker, unlike a new one, does not start a wait: the run after the startup
   * delay evaluates goals and fills the queue.
   */
  @Test
  public void testGoalDetectionContinuesWhenBrokersLeave() throws KafkaCruiseControlException {
    setupConfigHandling(getTestConfigWithTestGoals(Collections.singletonList(unfixableGoal)));
    GoalViolationDetector gvd = new GoalViolationDetector(mockLoadMonitor, testResultQueue, mockTime, mockCruiseControl, Collections.emptyList());
    gvd.run();

    mockTime.sleep(SLEEP_AFTER_NEW_BROKER);
    // Broker 0 is reported dead at the point where the startup delay has just elapsed.
    gvd.notifyDeadBrokers(Collections.singleton(0));
    gvd.run();

    // queue is filled
    verify(mockLoadMonitor).meetCompletenessRequirements(any(ModelCompletenessRequirements.class));
    verify(unfixableGoal).optimize(any(ClusterModel.class), anySet(), any(OptimizationOptions.class));
    assertFalse(testResultQueue.isEmpty());
  }
}
