package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.detector.AnomalyDetector;
import com.linkedin.kafka.cruisecontrol.model.ReplicaPlacementInfo;
import com.linkedin.kafka.cruisecontrol.monitor.LoadMonitor;

import io.confluent.databalancer.operation.BalanceOpExecutionCompletionCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.test.TestUtils;
import org.easymock.EasyMock;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Util for Executor Unit Tests
 */
public class ExecutorTestUtils {
  public static final ReplicaPlacementInfo B0_PLACEMENT = new ReplicaPlacementInfo(0);
  public static final ReplicaPlacementInfo B1_PLACEMENT = new ReplicaPlacementInfo(1);
  public static final ReplicaPlacementInfo B2_PLACEMENT = new ReplicaPlacementInfo(2);
  public static final ReplicaPlacementInfo B3_PLACEMENT = new ReplicaPlacementInfo(3);
  public static final ReplicaPlacementInfo B4_PLACEMENT = new ReplicaPlacementInfo(4);

  public static final String TOPIC = "topic";

  public static final TopicPartition TP = new TopicPartition(TOPIC, 0);
  public static final TopicPartition TP_1 = new TopicPartition(TOPIC, 1);

  /**
   * Keep in sync with the "30 seconds" in the timeout message of waitUntilExecutionFinishes.
   */
  private static final Long EXECUTOR_FINISH_WAIT_MS = 30000L;

  /**
   * Each call builds a new task, but all three builders use task id 1 on TP.
   */
  public static ExecutionTask interBrokerTask() {
    ExecutionProposal proposal = new ExecutionProposal(
      TP, 100L, new ReplicaPlacementInfo(1),
      Arrays.asList(B0_PLACEMENT, B1_PLACEMENT, B2_PLACEMENT),
      Arrays.asList(B3_PLACEMENT, B4_PLACEMENT),
      Collections.emptyList(), Collections.emptyList());
    return new ExecutionTask(1L, proposal, null, ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
  }

  public static ExecutionTask intraBrokerTask() {
    ExecutionProposal proposal = new ExecutionProposal(
      TP, 100L, new ReplicaPlacementInfo(1),
      Arrays.asList(B0_PLACEMENT, B1_PLACEMENT, B2_PLACEMENT),
      Arrays.asList(B3_PLACEMENT, B4_PLACEMENT),
      Collections.emptyList(), Collections.emptyList());
    // Same proposal as interBrokerTask; only the third argument (1 instead of null) and the task
    // type differ.
    return new ExecutionTask(1L, proposal, 1, ExecutionTask.TaskType.INTRA_BROKER_REPLICA_ACTION);
  }

  public static ExecutionTask leadershipMovement() {
    ExecutionProposal proposal = new ExecutionProposal(
      TP, 100L, new ReplicaPlacementInfo(1),
      Arrays.asList(B1_PLACEMENT, B0_PLACEMENT, B2_PLACEMENT),
      Arrays.asList(B0_PLACEMENT, B3_PLACEMENT, B4_PLACEMENT),
      Collections.emptyList(), Collections.emptyList());
    return new ExecutionTask(1L, proposal, null, ExecutionTask.TaskType.LEADER_ACTION);
  }

  /**
   * Mock anomaly detector to test whether it will be tried to be notified once at the end of the rebalance task.
   *
   * @param anomalyId Anomaly id passed to the anomaly detector.
   * @return Mock anomaly detector to test whether it will be tried to be notified once at the end of the rebalance task.
   */
  public static AnomalyDetector mockAnomalyDetector(String anomalyId) {
    AnomalyDetector mockAnomalyDetector = EasyMock.mock(AnomalyDetector.class);
    mockAnomalyDetector.maybeClearOngoingAnomalyDetectionTimeMs();
    // maybeClearOngoingAnomalyDetectionTimeMs may be called once or twice. markSelfHealingFinished
    // with this anomaly id is expected exactly once, and any other call fails on this default
    // mock.
    EasyMock.expectLastCall().times(1, 2);
    mockAnomalyDetector.markSelfHealingFinished(anomalyId);
    // After replay the mock checks calls as they arrive. The caller must run EasyMock.verify to
    // confirm the expected counts were reached.
    EasyMock.replay(mockAnomalyDetector);
    return mockAnomalyDetector;
  }

  public static void mockExecutorService(ExecutorService executorService) {
    // Runs the submitted task synchronously on the calling thread, so its effects are already
    // visible when submit returns.
    Mockito.doAnswer(invocation -> {
      Runnable executorTask = invocation.getArgument(0);
      executorTask.run();
      return emptyFuture();
    }).when(executorService).submit(ArgumentMatchers.any(Runnable.class));
  }

  /**
   * A future that is already complete: isDone is true, both get variants return null without
   * blocking, and cancel always reports failure.
   */
  private static Future<Object> emptyFuture() {
    return new Future<Object>() {
      @Override
      public boolean cancel(boolean b) {
        return false;
      }

      @Override
      public boolean isCancelled() {
        return false;
      }

      @Override
      public boolean isDone() {
        return true;
      }

      @Override
      public Object get() {
        return null;
      }

      @Override
      public Object get(long l, TimeUnit timeUnit) {
        return null;
      }
    };
  }

  /**
   * Convenience method that starts the execution of the given proposals.
   * @param executor Executor to execute the given proposals.
   * @param proposalsToExecute Proposals to be executed.
   * @param uuid Id for execution of the given proposals.
   * @param completionCb Executor's execution completion callback.
   * @return The given executor.
   */
  public static Executor executeProposals(Executor executor,
                                          Collection<ExecutionProposal> proposalsToExecute,
                                          String uuid,
                                          BalanceOpExecutionCompletionCallback completionCb) {
    // Only the proposals, uuid and callback vary per test. The other arguments are fixed to an
    // empty set, null and a fresh LoadMonitor mock.
    executor.executeProposals(proposalsToExecute,
                              Collections.emptySet(),
                              null,
                              Mockito.mock(LoadMonitor.class),
                              uuid,
                              completionCb);

    return executor;
  }

  /**
   * Helper function that waits until the given execution finishes.
   *
   * @param executor Executor to check for execution progress.
   */
  public static void waitUntilExecutionFinishes(Executor executor) throws InterruptedException {
    // Polls every 100 ms for up to 30000 ms. Finished means no ongoing execution and the state
    // back at NO_TASK_IN_PROGRESS.
    TestUtils.waitForCondition(() -> {
      // Allow the execution to finish and executor's cleanup to finish.
      if (executor.hasOngoingExecution()) {
        return false;
      }
      return executor.state().state() == ExecutorState.State.NO_TASK_IN_PROGRESS;
    }, EXECUTOR_FINISH_WAIT_MS, 100L, () -> "The execution did not finish in 30 seconds.");
  }
}
