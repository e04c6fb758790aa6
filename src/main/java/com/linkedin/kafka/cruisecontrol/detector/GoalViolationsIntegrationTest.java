/*
 * Runs GoalViolations.fix() against a real KafkaCruiseControl whose load monitor, goal optimizer,
 * proposal generator and executor are Mockito mocks, and checks the returned AnomalyFixStatus.
 * Before each test, setUp stubs one chain of calls: the load monitor yields the mock cluster
 * model, that model yields a shared mock optimizer result with one proposal and identical broker
 * stats, and execution returns an already-completed future. Each test then stubs the proposal
 * generator and supplies its own before and after sets of violated goals, which is the only input
 * that differs between tests. A test that expects START_FAILED also verifies that the executor was
 * never called.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import com.linkedin.cruisecontrol.detector.AnomalyFixStatus;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControl;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlContext;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlOperationMetricsTracker;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.ProposalGenerator;
import com.linkedin.kafka.cruisecontrol.analyzer.GoalOptimizer;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizerResult;
import com.linkedin.kafka.cruisecontrol.async.progress.OperationProgress;
import com.linkedin.kafka.cruisecontrol.config.GoalsConfig;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.executor.ExecutionProposal;
import com.linkedin.kafka.cruisecontrol.executor.Executor;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.monitor.BrokerStats;
import com.linkedin.kafka.cruisecontrol.monitor.LoadMonitor;
import com.linkedin.kafka.cruisecontrol.monitor.ModelCompletenessRequirements;
import com.linkedin.kafka.cruisecontrol.server.BrokerShutdownManager;
import com.linkedin.kafka.cruisecontrol.statemachine.StateMachineProcessor;

import io.confluent.cruisecontrol.analyzer.history.GoalOptimizationHistory;
import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;
import io.confluent.databalancer.operation.BalanceOpExecutionCompletionCallback;
import io.confluent.databalancer.operation.EvenClusterLoadStateManager;
import io.confluent.databalancer.operation.SelfHealingStateTracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anySet;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * This is an integration test that mocks up the Executor, ProposalGenerator and LoadMonitor to make sure
 * GoalViolations#fix() only rebalances the cluster when at least one of the violated detection goals is fixed
 * by the optimization.
 */
@Tag("integration")
public class GoalViolationsIntegrationTest {
    public static final String UUID  = "uuid";

    /**
     * Broker id for the single broker row in the stubbed broker stats.
     */
    private static final int FIRST_BROKER_ID = 0;
    // Make sure this is in OPTIMIZE_GOALS config
    private static final String TEST_TRIGGER_GOAL_NAME = "test-goal-1";
    // Make sure this is in OPTIMIZE_GOALS config
    private static final String TEST_TRIGGER_GOAL_2_NAME = "test-goal-2";
    // Make sure this is in OPTIMIZE_GOALS config
    private static final String TEST_TRIGGER_GOAL_3_NAME = "test-goal-3";
    // Make sure this is in FOLLOW_GOALS config
    private static final String TEST_FIXED_GOAL_NAME = "non-trigger-goal-1";

    /**
     * Rebuilt for each test in setUp, so the violations added there do not carry over between
     * tests.
     */
    private GoalViolations testViolation;
    private List<String> detectionGoals;
    /**
     * Comes from the shared unit-test config; its rebalancing goals are passed to the
     * GoalViolations constructor.
     */
    private KafkaCruiseControlConfig cruiseControlConfig;
    @Mock
    private LoadMonitor mockLoadMonitor;
    @Mock
    private Executor mockExecutor;
    /**
     * Returned by createClusterModel and matched with eq() in the optimizer and proposal generator
     * stubs, so those stubs answer only when this same model is passed along.
     */
    @Mock
    private ClusterModel mockClusterModel;
    @Mock
    private AnomalyDetector mockAnomalyDetector;
    @Mock
    private GoalOptimizer mockGoalOptimizer;
    @Mock
    private BrokerShutdownManager mockShutdownManager;
    @Mock
    private StateMachineProcessor mockStateMachineProcessor;
    @Mock
    private GoalOptimizationHistory goalOptimizationHistory;
    /**
     * Stubbed inside each test rather than in setUp, because each test returns the shared
     * optimizer result only after setting its violated-goal sets.
     */
    @Mock
    private ProposalGenerator proposalGenerator;
    @Mock
    private Time time;
    /**
     * One result object is shared by all stubs; tests change only what its
     * violatedGoalsBeforeOptimization and violatedGoalsAfterOptimization return.
     */
    @Mock
    private OptimizerResult optimizerResult;
    @Mock
    private ExecutionProposal executionProposal;
    @Mock
    private EvenClusterLoadStateManager activeEvenClusterLoadStateManager;
    @Mock
    private ConfluentAdmin confluentAdminClient;
    @Mock
    private DataBalancerMetricsRegistry metricsRegistry;
    @Mock
    private KafkaCruiseControlOperationMetricsTracker operationMetricsTracker;
    @Mock
    private SelfHealingStateTracker selfHealingStateTracker;

    /**
     * A real instance built in setUp, so fix() runs the real control flow and reaches only the
     * mocked collaborators.
     */
    private KafkaCruiseControl kafkaCruiseControl;
    /**
     * Built with Arrays.asList, which gives a fixed-size list, so the tests copy it into a HashSet
     * before adding or removing names.
     */
    private Collection<String> violatedDetectionGoals;

    @BeforeEach
    public void setUp() throws Exception {
        // Must run before any when() call, because the @Mock fields stay null until they are
        // initialised here.
        MockitoAnnotations.openMocks(this);
        detectionGoals = Arrays.asList(TEST_TRIGGER_GOAL_NAME, TEST_TRIGGER_GOAL_2_NAME, TEST_TRIGGER_GOAL_3_NAME);

        // A fixed clock of 0 keeps time-based values the same from run to run.
        when(time.milliseconds()).thenReturn(0L);
        when(mockLoadMonitor.createClusterModel(anyLong(), any(ModelCompletenessRequirements.class), anyBoolean(),
                        any(OperationProgress.class))).thenReturn(mockClusterModel);

        // The casts give the untyped any() matchers the parameter types of this call.
        when(mockGoalOptimizer.optimizations(eq(mockClusterModel), (GoalsConfig) any(),
                (OptimizationOptions) any())).thenReturn(optimizerResult);

        // Test only covers one broker
        BrokerStats brokerStats = new BrokerStats(null);
        // One alive broker with every load figure at zero and an empty map of extra stats.
        brokerStats.addSingleBrokerStats("host", FIRST_BROKER_ID, Broker.Strategy.ALIVE, 0, 0, 0, 0, 0,
                0, 0, 0, false, 0, Collections.emptyMap());
        // The same stats object serves as both the before and the after value, so the load picture
        // does not change and only the violated-goal sets can change the outcome.
        when(optimizerResult.brokerStatsBeforeOptimization()).thenReturn(brokerStats);
        when(optimizerResult.brokerStatsAfterOptimization()).thenReturn(brokerStats);
        Set<ExecutionProposal> oneExecutionProposal = Collections.singleton(executionProposal);
        // A single proposal, so the result has something to execute if fix() gets that far.
        when(optimizerResult.goalProposals()).thenReturn(oneExecutionProposal);

        // Returns a future that is already complete, so an execution, if started, finishes at
        // once; the negative tests rely on never() to show it was not started.
        when(mockExecutor.executeProposals(anyCollection(), anySet(), anySet(), eq(mockLoadMonitor), anyString(),
                any(BalanceOpExecutionCompletionCallback.class))).thenReturn(CompletableFuture.completedFuture(null));

        cruiseControlConfig = KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig();
        // Uses the startup mode ON_FAILOVER and the mocked admin client, history and metrics.
        kafkaCruiseControl = new KafkaCruiseControl(0, cruiseControlConfig, mockLoadMonitor, mockGoalOptimizer,
                mockExecutor, mockAnomalyDetector, mockShutdownManager, mockStateMachineProcessor,
                goalOptimizationHistory, proposalGenerator, confluentAdminClient, time,
                KafkaCruiseControl.CcStartupMode.ON_FAILOVER, activeEvenClusterLoadStateManager, metricsRegistry,
                operationMetricsTracker);
        // Both boolean flags are set to true; the goal list is read from the config built just
        // above.
        testViolation = new GoalViolations(kafkaCruiseControl, selfHealingStateTracker, true, true,
                cruiseControlConfig.updatableSbcGoalsConfig().config().rebalancingGoals());
        violatedDetectionGoals = Arrays.asList(TEST_TRIGGER_GOAL_NAME, TEST_TRIGGER_GOAL_2_NAME);
        // Only the first two trigger goals are reported as violated by detection; TEST_TRIGGER_GOAL_3 is not.
        violatedDetectionGoals.forEach(goalName -> testViolation.addViolation(goalName, true));
    }

    @Test
    public void testViolatedGoalsNotImprovedDoesntRebalance() throws Throwable {
        // First check that if we execute a proposal that doesn't improve the original state, GoalViolations will not
        // try to rebalance

        Set<String> initialGoalViolations = new HashSet<>(violatedDetectionGoals);
        // The before set holds four goals: test-goal-1, test-goal-2, test-goal-3 and
        // non-trigger-goal-1.
        initialGoalViolations.add(TEST_TRIGGER_GOAL_3_NAME);
        initialGoalViolations.add(TEST_FIXED_GOAL_NAME);
        // The after set is {test-goal-1, test-goal-2}. So only test-goal-3 and non-trigger-goal-1
        // disappear, and neither of them was added as a violation in setUp.
        Set<String> finalGoalViolations = new HashSet<>(violatedDetectionGoals);
        when(optimizerResult.violatedGoalsBeforeOptimization()).thenReturn(initialGoalViolations);
        when(optimizerResult.violatedGoalsAfterOptimization()).thenReturn(finalGoalViolations);

        when(proposalGenerator.getProposals(eq(mockClusterModel), (GoalsConfig) any(),
                anyBoolean(), anyBoolean(), (KafkaCruiseControlContext) any())).thenReturn(optimizerResult);

        // Neither of the two recorded violations is resolved, so fix() returns START_FAILED and
        // executeProposals is never called.
        assertEquals(AnomalyFixStatus.START_FAILED, testViolation.fix());
        verify(mockExecutor, never()).executeProposals(anyCollection(), anySet(), anySet(), eq(mockLoadMonitor),
                anyString(), any(BalanceOpExecutionCompletionCallback.class));
    }

    @Test
    public void testViolatedGoalsFixedDoesRebalance() throws Throwable {
        // Check that if at least one detection goal is fixed, we'll proceed with the rebalance anyway

        Set<String> initialGoalViolations = new HashSet<>(violatedDetectionGoals);
        initialGoalViolations.add(TEST_TRIGGER_GOAL_3_NAME);
        initialGoalViolations.add(TEST_FIXED_GOAL_NAME);
        Set<String> finalGoalViolations = new HashSet<>(violatedDetectionGoals);
        // At least one fixed
        finalGoalViolations.remove(violatedDetectionGoals.stream().findFirst().get());
        when(optimizerResult.violatedGoalsBeforeOptimization()).thenReturn(initialGoalViolations);
        when(optimizerResult.violatedGoalsAfterOptimization()).thenReturn(finalGoalViolations);

        when(proposalGenerator.getProposals(eq(mockClusterModel), (GoalsConfig) any(),
                anyBoolean(), anyBoolean(), (KafkaCruiseControlContext) any())).thenReturn(optimizerResult);

        // Only the status is checked here; there is no verify on the executor.
        assertEquals(AnomalyFixStatus.START_SUCCESSFULLY, testViolation.fix());
    }

    @Test
    public void testNoViolatedGoalsFixedDoesNotRebalance() throws Throwable {
        // Check that if the same goals are violated before and after the optimization, no detection goal was fixed
        // and GoalViolations will not rebalance

        Set<String> initialGoalViolations = new HashSet<>(violatedDetectionGoals);
        // The before and after sets are both {test-goal-1, test-goal-2}, so the optimization fixes
        // no violated goal at all.
        Set<String> finalGoalViolations = new HashSet<>(violatedDetectionGoals);
        when(optimizerResult.violatedGoalsBeforeOptimization()).thenReturn(initialGoalViolations);
        when(optimizerResult.violatedGoalsAfterOptimization()).thenReturn(finalGoalViolations);

        when(proposalGenerator.getProposals(eq(mockClusterModel), (GoalsConfig) any(),
                anyBoolean(), anyBoolean(), (KafkaCruiseControlContext) any())).thenReturn(optimizerResult);

        // With nothing fixed, the expected status and the check that the executor was never called
        // match the first test.
        assertEquals(AnomalyFixStatus.START_FAILED, testViolation.fix());
        verify(mockExecutor, never()).executeProposals(anyCollection(), anySet(), anySet(), eq(mockLoadMonitor),
                anyString(), any(BalanceOpExecutionCompletionCallback.class));
    }
}
