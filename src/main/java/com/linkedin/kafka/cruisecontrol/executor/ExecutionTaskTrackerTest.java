/*
 * Tests ExecutionTaskTracker by moving single tasks through states with markTaskState and checking
 * three things after each step: task counts, the per-destination-broker remaining-data map, and
 * gauge suppliers registered on a mocked metrics registry. setUp builds a fresh tracker on
 * MockTime and at once verifies the gauges its constructor registers. It keeps the three
 * total-data suppliers so later assertions can read each total both through the tracker's getter
 * and through the gauge. Per-broker remaining-data gauges appear after addTasksToTrace, and
 * verifyNoMoreInteractions checks that no later call registers any more, including after clear().
 */
package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.model.ReplicaPlacementInfo;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.utils.MockTime;

import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * Each test uses one task built by ExecutorTestUtils, so every expected count is 0 or 1 and every
 * expected data total is either 0 or the proposal's full amount.
 */
public class ExecutionTaskTrackerTest {
    private ExecutionTaskTracker taskTracker;
    /**
     * JUnit 5 creates a new test instance per method by default, so each test gets a fresh mock.
     * The times(1) checks in setUp rely on that, because the mock has only seen one constructor's
     * registrations.
     */
    private final DataBalancerMetricsRegistry metricsRegistryMock = Mockito.mock(DataBalancerMetricsRegistry.class);
    private Time time;

    /**
     * Filled in by verifyInitialMetricsRegistered. Each one reads the tracker's live totals, so
     * calling get() after a state change shows the updated value without registering again.
     */
    private Supplier<Long> capturedTotalRemainingDataMetricSupplier;
    private Supplier<Long> capturedTotalInProgressDataMetricSupplier;
    private Supplier<Long> capturedTotalCompletedDataMetricSupplier;

    @BeforeEach
    public void setUp() {
        // MockTime replaces the wall clock, so no real time passes and nothing depends on timing.
        time = new MockTime();
        taskTracker = new ExecutionTaskTracker(metricsRegistryMock, time);
        // Must follow construction immediately, because the verifications count the newGauge calls
        // made so far and capture the suppliers that every assertion helper reads.
        verifyInitialMetricsRegistered();
    }

    @Test
    public void testInterBrokerData() {
        ExecutionTask task = ExecutorTestUtils.interBrokerTask();
        // dataToMoveInMB is the proposal's total, and it is the amount expected in whichever
        // bucket (remaining, in progress or completed) currently holds the task.
        long expectedData = task.proposal().dataToMoveInMB();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        // A task that exists but has not been handed to addTasksToTrace contributes nothing, so
        // all totals start at zero and the per-broker map is empty.
        assertRemainingInterBrokerData(0L);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(0L);
        assertTrue(taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.isEmpty(), "Expected the remaining data map to be empty");

        // Tracing a PENDING task puts its whole data amount into "remaining" and creates one map
        // entry per new replica's broker.
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertInterBrokerTaskRegistered(task);

        // Transition to IN_PROGRESS at the start of execution. Moving the in-progress data should move it out of "remaining"
        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertInterBrokerTaskInProgressMetrics(task);

        // If the task is moved to TO_RETRY, it should have all of its remaining data again. Transition to IN_PROGRESS on
        // retry to ensure data update is idempotent
        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(ExecutionTask.State.TO_RETRY, task.state());
        // The round trip PENDING, IN_PROGRESS, TO_RETRY must restore exactly the original amounts,
        // not add them to what is already there. The remaining total goes back to expectedData,
        // and each broker's map entry gets its single-destination amount back.
        assertRemainingInterBrokerData(expectedData);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(0L);
        assertEquals(task.proposal().newReplicas().size(), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.size());
        assertEquals(expectedRemainingDataMap(task), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker);

        // TO_RETRY to PENDING keeps the data in "remaining" without counting it a second time. The
        // totals and the map stay identical to the TO_RETRY step.
        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertRemainingInterBrokerData(expectedData);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(0L);
        assertEquals(task.proposal().newReplicas().size(), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.size());
        assertEquals(expectedRemainingDataMap(task), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker);

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        // This second entry into IN_PROGRESS must give the same totals as the first, which shows
        // the move is not applied twice after a retry cycle.
        assertInterBrokerTaskInProgressMetrics(task);

        // Complete the task, and check that all bases are covered.
        taskTracker.markTaskState(task, ExecutionTask.State.COMPLETED);
        // COMPLETED moves the full amount into "completed" and leaves the map entries present but
        // zeroed.
        assertInterBrokerTaskCompletedMetrics(task);
    }

    @Test
    public void testInterBrokerDataMetricsNotDuplicatelyRegisteredAfterClear() {
        ExecutionTask task = ExecutorTestUtils.interBrokerTask();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertRemainingInterBrokerData(0L);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(0L);
        assertTrue(taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.isEmpty(), "Expected the remaining data map to be empty");

        // Collecting into a set drops repeated broker IDs, so this is the set of distinct
        // destinations the tracker should remember as already having a gauge.
        Set<Integer> expectedBrokersWithRegisteredMetrics = task.proposal().newReplicas().stream()
                .map(ReplicaPlacementInfo::brokerId)
                .collect(Collectors.toSet());
        // Immediately after construction no per-broker gauge exists. Only the generic and total
        // gauges checked in setUp have been registered.
        assertEquals(Collections.emptySet(), taskTracker.registeredInterBrokerRemainingMetricBrokers);

        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertEquals(expectedBrokersWithRegisteredMetrics, taskTracker.registeredInterBrokerRemainingMetricBrokers);
        assertInterBrokerTaskRegistered(task);

        // clear() resets the tracked tasks, but the registered-broker set must persist. Otherwise
        // the next addTasksToTrace would try to register the same per-broker gauge again.
        taskTracker.clear();
        // After a clear, the metrics registered map should still look the same
        assertEquals(expectedBrokersWithRegisteredMetrics, taskTracker.registeredInterBrokerRemainingMetricBrokers);

        // Register the task again. It should not double-register metrics (that is, mock verification should fail with another call count)
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertEquals(expectedBrokersWithRegisteredMetrics, taskTracker.registeredInterBrokerRemainingMetricBrokers);

        // Every earlier newGauge call was already marked as verified in setUp and in
        // assertInterBrokerTaskRegistered. Any extra registration made by the second
        // addTasksToTrace would therefore be unverified and fail here.
        Mockito.verifyNoMoreInteractions(metricsRegistryMock);
    }

    /**
     * Checks the state right after a PENDING task is traced. The full amount is remaining, with
     * one map entry per new replica, and exactly one gauge has been registered per destination
     * broker.
     */
    private void assertInterBrokerTaskRegistered(ExecutionTask task) {
        long expectedData = task.proposal().dataToMoveInMB();
        assertRemainingInterBrokerData(expectedData);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(0L);
        assertEquals(task.proposal().newReplicas().size(), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.size());
        assertEquals(expectedRemainingDataMap(task), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker);
        // Each verify inside marks its call as verified, which is what lets the following
        // verifyNoMoreInteractions pass when there are no duplicates.
        assertRemainingDataMetricsRegistered(task);

        // At the end of the method, we verify there are no more invocations to the metrics registry (verifyNoMoreInteractions). This is to ensure
        // that metrics are only registered once.
        Mockito.verifyNoMoreInteractions(metricsRegistryMock);
    }

    /**
     * While in progress, the per-broker map keeps one key per new replica, and all of its values
     * are zero. Entries are zeroed rather than removed, so the map size still equals
     * newReplicas().size().
     */
    private void assertInterBrokerTaskInProgressMetrics(ExecutionTask task) {
        long expectedData = task.proposal().dataToMoveInMB();
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertRemainingInterBrokerData(0L);
        assertInProgressInterBrokerData(expectedData);
        assertCompletedInterBrokerData(0L);
        assertEquals(task.proposal().newReplicas().size(), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.size());
        assertTrue(taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.values().stream().allMatch(p -> p == 0L),
                "Expected all values in the remaining data map to be zero");
    }

    private void assertRemainingInterBrokerData(long expectedData) {
        // The getter and the captured gauge supplier must agree. A mismatch would mean the gauge
        // reads different state than the tracker reports.
        assertEquals(expectedData, taskTracker.remainingInterBrokerDataToMoveInMB());
        assertEquals(expectedData, capturedTotalRemainingDataMetricSupplier.get());
    }

    private void assertInProgressInterBrokerData(long expectedData) {
        assertEquals(expectedData, taskTracker.inExecutionInterBrokerDataMovementInMB());
        assertEquals(expectedData, capturedTotalInProgressDataMetricSupplier.get());
    }

    private void assertCompletedInterBrokerData(long expectedData) {
        assertEquals(expectedData, taskTracker.finishedInterBrokerDataMovementInMB());
        assertEquals(expectedData, capturedTotalCompletedDataMetricSupplier.get());
    }

    private void assertInterBrokerTaskCompletedMetrics(ExecutionTask task) {
        long expectedData = task.proposal().dataToMoveInMB();
        assertEquals(ExecutionTask.State.COMPLETED, task.state());
        assertRemainingInterBrokerData(0L);
        assertInProgressInterBrokerData(0L);
        assertCompletedInterBrokerData(expectedData);
        assertEquals(task.proposal().newReplicas().size(), taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.size());
        assertTrue(taskTracker.remainingInterBrokerDataToMoveInMBByDestinationBroker.values().stream().allMatch(p -> p == 0L),
                "Expected all values in the remaining data map to be zero");
    }

    private void assertRemainingDataMetricsRegistered(ExecutionTask task) {
        // Each destination broker is expected to show singleDestinationBrokerDataToReceiveInMB,
        // not the proposal-wide dataToMoveInMB used for the totals.
        long expectedData = task.proposal().singleDestinationBrokerDataToReceiveInMB();
        for (ReplicaPlacementInfo newReplica : task.proposal().newReplicas()) {
            // Matches the four-argument newGauge overload whose tag map is destinationBrokerId set
            // to the broker ID as a decimal string, for example broker 3 gives "3".
            verifyMetricRegistered(expectedData, "replica-action-remaining-data-to-move-mb",
                    Integer.toString(newReplica.brokerId()));
        }
    }

    private Map<Integer, Long> expectedRemainingDataMap(ExecutionTask task) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so this helper requires
        // the proposal's new replicas to sit on distinct brokers.
        return task.proposal().newReplicas().stream().collect(Collectors.toMap(ReplicaPlacementInfo::brokerId, v -> task.proposal().singleDestinationBrokerDataToReceiveInMB()));
    }

    @Test
    public void testTasksToBeRetried() {
        ExecutionTask task = ExecutorTestUtils.interBrokerTask();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());

        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(1, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());
        assertEquals(task, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).iterator().next());

        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());

        // ABORTING is reached from IN_PROGRESS. Neither ABORTING nor the final ABORTED counts as a
        // task to retry.
        taskTracker.markTaskState(task, ExecutionTask.State.ABORTING);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());

        taskTracker.markTaskState(task, ExecutionTask.State.ABORTED);
        assertEquals(0, taskTracker.tasksToBeRetried(ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION).size());
    }

    @Test
    public void testInExecutionTasksReturnsAbortingAndInProgress() {
        ExecutionTask task = ExecutorTestUtils.interBrokerTask();
        assertEquals(ExecutionTask.State.PENDING, task.state());
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertEquals(0, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertEquals(1, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(ExecutionTask.State.TO_RETRY, task.state());
        assertEquals(0, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertEquals(0, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertEquals(1, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.ABORTING);
        assertEquals(ExecutionTask.State.ABORTING, task.state());
        assertEquals(1, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());

        taskTracker.markTaskState(task, ExecutionTask.State.ABORTED);
        assertEquals(ExecutionTask.State.ABORTED, task.state());
        assertEquals(0, taskTracker.inExecutionTasks(Collections.singletonList(task.type())).size());
    }

    @Test
    public void testNumInterBrokerMovements() {
        ExecutionTask task = ExecutorTestUtils.interBrokerTask();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTER_BROKER_REPLICA_ACTION);
        assertEquals(1, taskTracker.numRemainingInterBrokerPartitionMovements());
        assertEquals(1, taskTracker.numPendingInterBrokerPartitionMovements());
        assertEquals(0, taskTracker.numInterBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertEquals(0, taskTracker.numRemainingInterBrokerPartitionMovements());
        assertEquals(0, taskTracker.numPendingInterBrokerPartitionMovements());
        assertEquals(0, taskTracker.numInterBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(ExecutionTask.State.TO_RETRY, task.state());
        assertEquals(1, taskTracker.numRemainingInterBrokerPartitionMovements());
        assertEquals(0, taskTracker.numPendingInterBrokerPartitionMovements());
        assertEquals(1, taskTracker.numInterBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertEquals(1, taskTracker.numRemainingInterBrokerPartitionMovements());
        assertEquals(1, taskTracker.numPendingInterBrokerPartitionMovements());
        assertEquals(0, taskTracker.numInterBrokerPartitionMovementsToBeRetried());
    }

    @Test
    public void testNumIntraBrokerMovements() {
        ExecutionTask task = ExecutorTestUtils.intraBrokerTask();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.INTRA_BROKER_REPLICA_ACTION);
        assertEquals(1, taskTracker.numRemainingIntraBrokerPartitionMovements());
        assertEquals(1, taskTracker.numPendingIntraBrokerPartitionMovements());
        assertEquals(0, taskTracker.numIntraBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertEquals(0, taskTracker.numRemainingIntraBrokerPartitionMovements());
        assertEquals(0, taskTracker.numPendingIntraBrokerPartitionMovements());
        assertEquals(0, taskTracker.numIntraBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(ExecutionTask.State.TO_RETRY, task.state());
        assertEquals(1, taskTracker.numRemainingIntraBrokerPartitionMovements());
        assertEquals(0, taskTracker.numPendingIntraBrokerPartitionMovements());
        assertEquals(1, taskTracker.numIntraBrokerPartitionMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertEquals(1, taskTracker.numRemainingIntraBrokerPartitionMovements());
        assertEquals(1, taskTracker.numPendingIntraBrokerPartitionMovements());
        assertEquals(0, taskTracker.numIntraBrokerPartitionMovementsToBeRetried());
    }

    @Test
    public void testNumLeadershipMovements() {
        ExecutionTask task = ExecutorTestUtils.leadershipMovement();

        assertEquals(ExecutionTask.State.PENDING, task.state());
        taskTracker.addTasksToTrace(Collections.singletonList(task), ExecutionTask.TaskType.LEADER_ACTION);
        assertEquals(1, taskTracker.numRemainingLeadershipMovements());
        assertEquals(1, taskTracker.numPendingLeadershipMovements());
        assertEquals(0, taskTracker.numLeadershipMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.IN_PROGRESS);
        assertEquals(ExecutionTask.State.IN_PROGRESS, task.state());
        assertEquals(0, taskTracker.numRemainingLeadershipMovements());
        assertEquals(0, taskTracker.numPendingLeadershipMovements());
        assertEquals(0, taskTracker.numLeadershipMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.TO_RETRY);
        assertEquals(ExecutionTask.State.TO_RETRY, task.state());
        assertEquals(1, taskTracker.numRemainingLeadershipMovements());
        assertEquals(0, taskTracker.numPendingLeadershipMovements());
        assertEquals(1, taskTracker.numLeadershipMovementsToBeRetried());

        taskTracker.markTaskState(task, ExecutionTask.State.PENDING);
        assertEquals(ExecutionTask.State.PENDING, task.state());
        assertEquals(1, taskTracker.numRemainingLeadershipMovements());
        assertEquals(1, taskTracker.numPendingLeadershipMovements());
        assertEquals(0, taskTracker.numLeadershipMovementsToBeRetried());
    }

    /**
     * Checks the registrations made by the constructor. For each of the two name prefixes, the
     * three-argument newGauge must have been called once per value in
     * ExecutionTask.State.cachedValues(). The three total-data gauges must each have been
     * registered once.
     */
    private void verifyInitialMetricsRegistered() {
        for (String typeString : Arrays.asList("replica-action", "leadership-action")) {
            // The per-broker gauge name also starts with "replica-action", but it goes through the
            // four-argument overload and so is not counted by this three-argument verify.
            ArgumentMatcher<String> expectedMetricNamePrefix = argument -> argument.startsWith(typeString);

            // For example, with N states the tracker must have made N matching calls per prefix.
            // One more or one fewer fails the test.
            verify(metricsRegistryMock, times(ExecutionTask.State.cachedValues().size())).newGauge(
                    eq(Executor.class), argThat(expectedMetricNamePrefix), any());
        }

        ArgumentCaptor<Supplier<Long>> totalRemainingCaptor = ArgumentCaptor.forClass(Supplier.class);
        verify(metricsRegistryMock, times(1)).newGauge(eq(Executor.class), eq("total-remaining-data-to-move-mb"),
                totalRemainingCaptor.capture());
        // getValue returns the last captured argument. With times(1) there is only one, so this is
        // the exact supplier the tracker handed to the registry.
        capturedTotalRemainingDataMetricSupplier = totalRemainingCaptor.getValue();

        ArgumentCaptor<Supplier<Long>> totalInProgressCaptor = ArgumentCaptor.forClass(Supplier.class);
        verify(metricsRegistryMock, times(1)).newGauge(eq(Executor.class), eq("total-in-progress-data-to-move-mb"),
                totalInProgressCaptor.capture());
        capturedTotalInProgressDataMetricSupplier = totalInProgressCaptor.getValue();

        ArgumentCaptor<Supplier<Long>> totalCompletedCaptor = ArgumentCaptor.forClass(Supplier.class);
        verify(metricsRegistryMock, times(1)).newGauge(eq(Executor.class), eq("total-completed-data-to-move-mb"),
                totalCompletedCaptor.capture());
        capturedTotalCompletedDataMetricSupplier = totalCompletedCaptor.getValue();
    }

    /**
     * Verifies exactly one four-argument registration of the given name for one destination
     * broker. It then checks that the captured supplier currently yields the expected value and
     * returns that supplier.
     */
    private Supplier<Long> verifyMetricRegistered(long expectedValue, String expectedMetricName, String expectedDestinationBrokerId) {
        ArgumentCaptor<Supplier<Long>> supplierArgumentCaptor = ArgumentCaptor.forClass(Supplier.class);
        // Comparing a long with a Long unboxes the supplier's result, so a supplier returning null
        // would throw NullPointerException instead of failing the match.
        ArgumentMatcher<Supplier<Long>> expectedSupplierMatcher = argument -> expectedValue == argument.get(); // unbox here

        // Calls with different destinationBrokerId maps match separately, so times(1) holds per
        // broker. Each broker ID must have been registered exactly once up to this point in the
        // test.
        verify(metricsRegistryMock, times(1)).newGauge(
                eq(Executor.class),
                eq(expectedMetricName),
                supplierArgumentCaptor.capture(),
                eq(Collections.singletonMap("destinationBrokerId", expectedDestinationBrokerId))
        );

        Supplier<Long> capturedSupplier = supplierArgumentCaptor.getValue();
        // The message arguments are evaluated before assertTrue runs, so capturedSupplier.get() is
        // called even when the assertion passes.
        assertTrue(expectedSupplierMatcher.matches(capturedSupplier),
                String.format("Captured supplier did not match expected supplier (captured %d, expected %d)", capturedSupplier.get(), expectedValue));
        return capturedSupplier;
    }
}
