/*
 * Unit tests for AbstractGoal's shared helpers: whether leadership movement matters for each
 * resource, applying replica moves and swaps against candidate brokers, and topic exclusion.
 * TestSimpleGoal is a minimal concrete goal that exposes the inherited helpers. A mocked
 * ClusterModel hands back real Partition objects and records relocateReplica calls. Previously
 * optimized goals are Mockito mocks whose actionAcceptance answers are stubbed call by call to
 * decide which candidate wins. Each test checks the returned broker or replica, the proposal
 * counters read through proposalStats(), and which relocations were or were not issued.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionAcceptance;
import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PartitionBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.ReplicaBalancingAction;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.CandidateBroker;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.metrics.OptimizationMetrics;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Partition;
import com.linkedin.kafka.cruisecontrol.model.Replica;
import com.linkedin.kafka.cruisecontrol.monitor.ModelCompletenessRequirements;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class AbstractGoalTest {

  /**
   * Concrete goal that keeps AbstractGoal's move and swap logic intact and stubs out the abstract
   * hooks. Its own acceptance answers matter only when it is consulted about actions; the tests
   * mostly drive acceptance through the mocked previous goal.
   */
  static class TestSimpleGoal extends AbstractGoal {

    /**
     * Answer returned for every replica action; the tests build the goal with ACCEPT.
     */
    private final ActionAcceptance proposalResponse;

    public TestSimpleGoal(ActionAcceptance responseFromOtherGoals) {
      proposalResponse = responseFromOtherGoals;
    }

    @Override
    public GoalOptimizationResult optimize(ClusterModel clusterModel, Set<Goal> optimizedGoals,
                                           OptimizationOptions optimizationOptions)
        throws OptimizationFailureException {
      return super.optimize(clusterModel, optimizedGoals, optimizationOptions);
    }

    public String name() {
      return this.getClass().getCanonicalName();
    }

    @Override
    protected void initGoalState(ClusterModel clusterModel, OptimizationOptions optimizationOptions,
                                 Optional<OptimizationMetrics> optimizationMetrics) {

    }

    protected void updateGoalState(ClusterModel clusterModel, Set<String> excludedTopics)
        throws OptimizationFailureException {

    }

    protected SortedSet<Broker> brokersToBalance(ClusterModel clusterModel) {
      return null;
    }

    @Override
    protected void rebalanceForBroker(Broker broker, ClusterModel clusterModel, Set<Goal> optimizedGoals,
                                      OptimizationOptions optimizationOptions)
        throws OptimizationFailureException {

    }

    /**
     * Returns the answer fixed at construction for any replica action, whatever the action or
     * model.
     */
    public ActionAcceptance replicaActionAcceptance(ReplicaBalancingAction action, ClusterModel clusterModel) {
      return proposalResponse;
    }

    /**
     * Rejects every partition action, independent of proposalResponse.
     */
    public ActionAcceptance partitionActionAcceptance(PartitionBalancingAction action, ClusterModel clusterModel) {
      return ActionAcceptance.REPLICA_REJECT;
    }

    public boolean replicaActionSelfSatisfied(ClusterModel clusterModel, ReplicaBalancingAction action) {
      return true;
    }

    public boolean partitionActionSelfSatisfied(ClusterModel clusterModel, PartitionBalancingAction action) {
      return false;
    }

    public boolean isHardGoal() {
      return false;
    }

    public void finish() {

    }

    /**
     * Throws on any call, so a test path that reaches this method fails.
     */
    public ModelCompletenessRequirements clusterModelCompletenessRequirements() {
      throw new UnsupportedOperationException("Should not be called!");
    }

    /**
     * Reads the counters that the inherited proposalStatsBuilder has gathered from
     * maybeApplyBalancingAction and maybeApplySwapAction calls.
     */
    public ProposalStats proposalStats() {
      return proposalStatsBuilder.seal();
    }

  }

  /**
   * Topic-partitions 0, 1 and 3 of one topic. The partition number only has to be distinct,
   * because the model mock maps each one to its own Partition.
   */
  private static final TopicPartition TEST_TP_1 = new TopicPartition("test-topic", 0);
  private static final TopicPartition TEST_TP_2 = new TopicPartition("test-topic", 1);
  private static final TopicPartition TEST_TP_3 = new TopicPartition("test-topic", 3);
  /**
   * Broker ids 1, 2 and 3 are stubbed in setupMockBrokers; testBroker1 is the source broker in
   * every move and swap test.
   */
  @Mock
  private Broker testBroker1;
  @Mock
  private Broker testBroker2;
  @Mock
  private Broker testBroker3;
  private Partition testPartition1;
  private Replica testReplica1;
  private Partition testPartition2;
  private Replica testReplica2;
  private Partition testPartition3;
  private Replica testReplica3;
  /**
   * Rebuilt in setUp before each test, so proposal counts never carry over from an earlier test.
   */
  private TestSimpleGoal simpleGoal;
  /**
   * Stands in for a goal already optimized. Tests that pass it stub its actionAcceptance to accept
   * or reject proposals from the goal under test.
   */
  @Mock
  private Goal previousGoal;

  @BeforeEach
  void setUp() {
    // ACCEPT makes the goal itself approve replica actions, so only previousGoal's answers can
    // reject a proposal.
    simpleGoal = new TestSimpleGoal(ActionAcceptance.ACCEPT);
    setupMockBrokers();

    testPartition1 = new Partition(TEST_TP_1);
    // Replica 1 sits on broker 1 and is the replica moved or swapped in every test. Replicas 2 and
    // 3 both sit on broker 2, the swap target.
    testReplica1 = new Replica(TEST_TP_1, testBroker1, false);

    testPartition2 = new Partition(TEST_TP_2);
    testReplica2 = new Replica(TEST_TP_2, testBroker2, false);

    testPartition3 = new Partition(TEST_TP_3);
    testReplica3 = new Replica(TEST_TP_3, testBroker2, false);
  }

  /**
   * Ids must be stubbed before the tests verify relocateReplica with broker ids; without stubs the
   * mocks would return 0 for every id.
   */
  private void setupMockBrokers() {
    when(testBroker1.id()).thenReturn(1);
    when(testBroker2.id()).thenReturn(2);
    when(testBroker3.id()).thenReturn(3);
    when(testBroker1.isAlive()).thenReturn(true);
    when(testBroker2.isAlive()).thenReturn(true);
    when(testBroker3.isAlive()).thenReturn(true);
  }

  @Test
  public void testShouldTryLeadershipMove() {
    // Guard against new Resource values. With 6 resources, 4 are expected to respond to leadership
    // movement (NW_OUT, PRODUCE_IN, CONSUME_OUT, CPU) and 2 are not (NW_IN, DISK).
    assertEquals(6, Resource.values().length,
        "If you add a new resource, consider updating this test and method. This check is added to inform you.");
    assertTrue(simpleGoal.shouldTryLeadershipMovement(Resource.NW_OUT),
        "Expected leadership move to influence NW_OUT");
    assertTrue(simpleGoal.shouldTryLeadershipMovement(Resource.PRODUCE_IN),
        "Expected leadership move to influence PRODUCE_IN");
    assertTrue(simpleGoal.shouldTryLeadershipMovement(Resource.CONSUME_OUT),
        "Expected leadership move to influence CONSUME_OUT");
    assertTrue(simpleGoal.shouldTryLeadershipMovement(Resource.CPU),
        "Expected leadership move to influence CPU");

    assertFalse(simpleGoal.shouldTryLeadershipMovement(Resource.NW_IN),
        "Expected leadership move to not influence NW_IN");
    assertFalse(simpleGoal.shouldTryLeadershipMovement(Resource.DISK),
        "Expected leadership move to not influence DISK");
  }

  @Test
  public void testMaybeApplyBalancingActionSucceeds() {
    // Single candidate and an empty optimized-goals set, so no other goal can veto the move.
    ClusterModel mockClusterModel = setupMockClusterModel();
    OptimizationOptions testOptions = new OptimizationOptions.Builder().build();

    Broker destinationBroker = simpleGoal.maybeApplyBalancingAction(mockClusterModel,
        testReplica1,
        singletonList(testBroker2),
        ActionType.INTER_BROKER_REPLICA_MOVEMENT,
        Collections.emptySet(),
        testOptions,
        Optional.empty());
    // Expected counts: one proposal generated and accepted, counted as a move and not a swap, and
    // one relocation of test-topic-0 from broker 1 to broker 2.
    assertEquals(testBroker2, destinationBroker);
    assertEquals(1, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(1, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(1, simpleGoal.proposalStats().movesAccepted());
    assertEquals(0, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(0, simpleGoal.proposalStats().proposalsRejected());
    verify(mockClusterModel).relocateReplica(TEST_TP_1,
        testBroker1.id(),
        destinationBroker.id());
  }

  @Test
  public void testMaybeApplyBalancingActionWithBrokerRejection() {
    testBalancingActionFailureOfType(ActionAcceptance.BROKER_REJECT);
  }

  @Test
  public void testMaybeApplyBalancingActionWithReplicaRejection() {
    testBalancingActionFailureOfType(ActionAcceptance.REPLICA_REJECT);
  }

  /**
   * Shared body for rejection tests. With a single candidate broker, one rejection from
   * previousGoal leaves no alternative, so the result is null with 1 proposal generated and 1
   * rejected.
   */
  private void testBalancingActionFailureOfType(ActionAcceptance actionAcceptance) {
    ClusterModel mockClusterModel = setupMockClusterModel();
    when(previousGoal.actionAcceptance(any(BalancingAction.class), eq(mockClusterModel)))
        .thenReturn(actionAcceptance);

    OptimizationOptions testOptions = new OptimizationOptions.Builder().build();
    Broker destinationBroker = simpleGoal.maybeApplyBalancingAction(mockClusterModel,
        testReplica1,
        singletonList(testBroker2),
        ActionType.INTER_BROKER_REPLICA_MOVEMENT,
        Collections.singleton(previousGoal),
        testOptions,
        Optional.empty());
    assertNull(destinationBroker);
    assertEquals(1, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(0, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(0, simpleGoal.proposalStats().movesAccepted());
    assertEquals(0, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(1, simpleGoal.proposalStats().proposalsRejected());
    // A rejected proposal must leave the model untouched: relocateReplica is never called with any
    // arguments.
    verify(mockClusterModel, never())
        .relocateReplica(any(TopicPartition.class), anyInt(), anyInt());
  }

  @Test
  public void testMaybeApplyBalancingActionWithSomeRejections() {
    ClusterModel mockClusterModel = setupMockClusterModel();
    // Consecutive stubbing: the first call returns REPLICA_REJECT and every later call returns
    // ACCEPT.
    when(previousGoal.actionAcceptance(any(BalancingAction.class), eq(mockClusterModel)))
        .thenReturn(ActionAcceptance.REPLICA_REJECT)
        .thenReturn(ActionAcceptance.ACCEPT);

    OptimizationOptions testOptions = new OptimizationOptions.Builder().build();
    // Candidates are tried in list order. Broker 2 gets the rejection and broker 3 the acceptance,
    // so the expected totals are 2 generated, 1 rejected and 1 accepted move to broker 3.
    Broker destinationBroker = simpleGoal.maybeApplyBalancingAction(mockClusterModel,
        testReplica1,
        asList(testBroker2, testBroker3),
        ActionType.INTER_BROKER_REPLICA_MOVEMENT,
        Collections.singleton(previousGoal),
        testOptions,
        Optional.empty());
    assertEquals(testBroker3, destinationBroker);
    assertEquals(2, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(1, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(1, simpleGoal.proposalStats().movesAccepted());
    assertEquals(0, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(1, simpleGoal.proposalStats().proposalsRejected());
    verify(mockClusterModel).relocateReplica(TEST_TP_1,
        testBroker1.id(),
        destinationBroker.id());
  }

  @Test
  public void testMaybeApplySwapActionSuccess() {
    ClusterModel mockClusterModel = setupMockClusterModel();

    // Broker 2 is the swap candidate and holds only testReplica2, so the one possible swap pairs
    // replica 1 with replica 2.
    CandidateBroker candidateBroker = new CandidateBroker(testBroker2,
        Resource.CPU,
        new TreeSet<>(Collections.singleton(testReplica2)),
        true,
        Collections.emptySet(), Collections.emptySet());
    // Empty optimized-goals set, so the swap is judged only by this goal's own ACCEPT answer.
    Replica resultReplica = simpleGoal.maybeApplySwapAction(mockClusterModel,
        testReplica1,
        candidateBroker,
        Collections.emptySet(),
        Optional.empty());

    // A swap counts as a single proposal but is recorded under swapsAccepted, not movesAccepted,
    // even though it produces two relocations.
    assertEquals(testReplica2, resultReplica);
    assertEquals(1, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(1, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(0, simpleGoal.proposalStats().movesAccepted());
    assertEquals(1, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(0, simpleGoal.proposalStats().proposalsRejected());

    // Both halves of the swap must be applied: test-topic-0 moves from broker 1 to broker 2, and
    // test-topic-1 moves from broker 2 back to broker 1.
    verify(mockClusterModel).relocateReplica(TEST_TP_1,
        testBroker1.id(),
        testBroker2.id());

    verify(mockClusterModel).relocateReplica(TEST_TP_2,
        testBroker2.id(),
        testBroker1.id());

  }

  @Test
  public void testMaybeApplySwapActionFailsReplicaReject() {
    testSwapActionFailures(ActionAcceptance.REPLICA_REJECT);
  }

  @Test
  public void testMaybeApplySwapActionFailsBrokerReject() {
    testSwapActionFailures(ActionAcceptance.BROKER_REJECT);
  }

  /**
   * Shared body for swap rejection. With only one replica on the candidate broker, a single
   * rejection of either kind ends the attempt with null and no relocation.
   */
  private void testSwapActionFailures(ActionAcceptance failureType) {
    // Guards the helper against being called with ACCEPT, which would make its null expectation
    // meaningless.
    assertNotEquals(ActionAcceptance.ACCEPT, failureType);
    ClusterModel mockClusterModel = setupMockClusterModel();

    CandidateBroker candidateBroker = new CandidateBroker(testBroker2,
        Resource.CPU,
        new TreeSet<>(Collections.singleton(testReplica2)),
        true,
        Collections.emptySet(), Collections.emptySet());
    when(previousGoal.actionAcceptance(any(BalancingAction.class), eq(mockClusterModel)))
        .thenReturn(failureType);

    Replica resultReplica = simpleGoal.maybeApplySwapAction(mockClusterModel,
        testReplica1,
        candidateBroker,
        Collections.singleton(previousGoal),
        Optional.empty());
    assertNull(resultReplica);
    // Confirms the previous goal was actually consulted exactly once; the null result therefore
    // comes from its rejection.
    verify(previousGoal).actionAcceptance(any(BalancingAction.class),
        eq(mockClusterModel));
    assertEquals(1, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(0, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(0, simpleGoal.proposalStats().movesAccepted());
    assertEquals(0, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(1, simpleGoal.proposalStats().proposalsRejected());
    verify(mockClusterModel, never())
        .relocateReplica(any(TopicPartition.class), anyInt(), anyInt());

  }

  @Test
  public void testMaybeApplySwapActionSomeRejections() {
    ClusterModel mockClusterModel = setupMockClusterModel();
    // Two replicas on broker 2 give two swap partners, taken in the TreeSet's order. The expected
    // result assumes testReplica2 comes before testReplica3 in that order.
    CandidateBroker candidateBroker = new CandidateBroker(testBroker2,
        Resource.CPU,
        new TreeSet<>(Arrays.asList(testReplica2, testReplica3)),
        true,
        Collections.emptySet(),
        Collections.emptySet());
    // The first swap, with replica 2, is rejected per replica; the second, with replica 3, is
    // accepted.
    when(previousGoal.actionAcceptance(any(BalancingAction.class), eq(mockClusterModel)))
        .thenReturn(ActionAcceptance.REPLICA_REJECT)
        .thenReturn(ActionAcceptance.ACCEPT);

    Replica resultReplica = simpleGoal.maybeApplySwapAction(mockClusterModel,
        testReplica1,
        candidateBroker,
        Collections.singleton(previousGoal),
        Optional.empty());
    // After a REPLICA_REJECT the search moves on to the next replica on the same broker: 2
    // proposals generated, 1 rejected, 1 swap accepted, with replica 3.
    assertEquals(testReplica3, resultReplica);
    assertEquals(2, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(1, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(0, simpleGoal.proposalStats().movesAccepted());
    assertEquals(1, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(1, simpleGoal.proposalStats().proposalsRejected());

    // Only the accepted swap is applied: test-topic-0 moves from broker 1 to broker 2 and
    // test-topic-3 from broker 2 to broker 1. The rejected pairing with test-topic-1 is never
    // relocated.
    verify(mockClusterModel).relocateReplica(TEST_TP_1,
        testBroker1.id(),
        testBroker2.id());

    verify(mockClusterModel).relocateReplica(TEST_TP_3,
        testBroker2.id(),
        testBroker1.id());
  }

  @Test
  public void testMaybeApplySwapActionHaltsOnBrokerReject() {
    ClusterModel mockClusterModel = setupMockClusterModel();
    CandidateBroker candidateBroker = new CandidateBroker(testBroker2,
        Resource.CPU,
        new TreeSet<>(Arrays.asList(testReplica2, testReplica3)),
        true,
        Collections.emptySet(),
        Collections.emptySet());

    // Same two-replica setup as the partial-rejection test, but the first answer is BROKER_REJECT;
    // the later ACCEPT should never be reached.
    when(previousGoal.actionAcceptance(any(BalancingAction.class), eq(mockClusterModel)))
        .thenReturn(ActionAcceptance.BROKER_REJECT)
        .thenReturn(ActionAcceptance.ACCEPT);
    Replica resultReplica = simpleGoal.maybeApplySwapAction(mockClusterModel,
        testReplica1,
        candidateBroker,
        Collections.singleton(previousGoal),
        Optional.empty());

    // The test expects a broker rejection to stop the whole swap search. Only 1 proposal is
    // generated, the remaining replica on broker 2 is never tried, and the result is null.
    assertNull(resultReplica);

    assertEquals(1, simpleGoal.proposalStats().proposalsGenerated());
    assertEquals(0, simpleGoal.proposalStats().proposalsAccepted());
    assertEquals(0, simpleGoal.proposalStats().movesAccepted());
    assertEquals(0, simpleGoal.proposalStats().swapsAccepted());
    assertEquals(1, simpleGoal.proposalStats().proposalsRejected());
    verify(mockClusterModel, never())
        .relocateReplica(any(TopicPartition.class), anyInt(), anyInt());

  }

  @Test
  public void testShouldExclude() {
    // The test covers six cases, excluded and non-excluded topics each against all, some and no
    // alive brokers. It expects shouldExclude to return true only when the topic is excluded and
    // every listed broker is alive.
    String excludedTopic = "excluded-topic";
    String nonExcludedTopic = "non-excluded-topic";
    Set<String> excludedTopics = new HashSet<>(Collections.singletonList(excludedTopic));

    BalancingAction excludedTopicAction = mockTopicBalancingAction(excludedTopic);
    BalancingAction nonExcludedTopicAction = mockTopicBalancingAction(nonExcludedTopic);

    // Fresh mocks are built through mockBroker, separate from the @Mock fields, so each list can
    // set its own alive flags without touching setUp's stubs.
    List<Broker> allAliveBrokers = Arrays.asList(mockBroker(1, true), mockBroker(2, true), mockBroker(3, true));
    List<Broker> someAliveBrokers = Arrays.asList(mockBroker(1, true), mockBroker(2, false), mockBroker(3, true));
    List<Broker> noAliveBrokers = Arrays.asList(mockBroker(1, false), mockBroker(2, false), mockBroker(3, false));

    assertTrue(AbstractGoal.shouldExclude(excludedTopicAction, allAliveBrokers, excludedTopics),
               "expected to exclude a partition whose topic is excluded and has all its source brokers alive");
    assertFalse(AbstractGoal.shouldExclude(excludedTopicAction, someAliveBrokers, excludedTopics),
                "expected to NOT exclude a partition whose topic is excluded and has some its source brokers alive");
    assertFalse(AbstractGoal.shouldExclude(excludedTopicAction, noAliveBrokers, excludedTopics),
                "expected to not exclude a partition whose topic is excluded and has all its source brokers dead");

    assertFalse(AbstractGoal.shouldExclude(nonExcludedTopicAction, allAliveBrokers, excludedTopics),
                "expected to note exclude a partition whose topic is not excluded");
    assertFalse(AbstractGoal.shouldExclude(nonExcludedTopicAction, someAliveBrokers, excludedTopics),
                "expected to not exclude a partition whose topic is not excluded");
    assertFalse(AbstractGoal.shouldExclude(nonExcludedTopicAction, noAliveBrokers, excludedTopics),
                "expected to not exclude a partition whose topic is not excluded");
  }

  /**
   * Builds a standalone Broker mock whose only stubbed answers are id and isAlive.
   */
  private Broker mockBroker(int id, boolean isAlive) {
    Broker mockBroker = mock(Broker.class);
    when(mockBroker.id()).thenReturn(id);
    when(mockBroker.isAlive()).thenReturn(isAlive);
    return mockBroker;
  }

  /**
   * Only topicPartition is stubbed, at partition 0. Any other call on the returned action gets
   * Mockito's default answer.
   */
  private BalancingAction mockTopicBalancingAction(String topic) {
    BalancingAction balancingAction = mock(BalancingAction.class);
    TopicPartition tp = new TopicPartition(topic, 0);
    when(balancingAction.topicPartition()).thenReturn(tp);
    return balancingAction;
  }

  /**
   * Builds a model with no dead, new or bad-disk brokers. Partition lookups for the three test
   * topic-partitions return the real Partition objects made in setUp. It must run after setUp,
   * because it captures the Partition fields current at call time.
   */
  private ClusterModel setupMockClusterModel() {
    ClusterModel mockClusterModel = mock(ClusterModel.class);
    when(mockClusterModel.deadBrokers())
        .thenReturn(Collections.emptySortedSet());
    when(mockClusterModel.newBrokers())
        .thenReturn(Collections.emptySortedSet());
    when(mockClusterModel.brokersWithBadDisks())
        .thenReturn(Collections.emptySortedSet());
    when(mockClusterModel.partition(TEST_TP_1))
        .thenReturn(testPartition1);
    when(mockClusterModel.partition(TEST_TP_2))
        .thenReturn(testPartition2);
    when(mockClusterModel.partition(TEST_TP_3))
        .thenReturn(testPartition3);

    return mockClusterModel;
  }
}
