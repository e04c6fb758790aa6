/*
 * Tests the static ExecutorReservationHandle.reserveAndAbortOngoingExecutions with a mocked
 * Executor and Time. The method sleeps for the refresh duration only when an ongoing execution was
 * seen. The mocked Time records the sleep without blocking.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class ExecutorReservationHandleTest {
  @Test
  public void testReserveAndAbortOngoingExecutionsSleepForRefreshTimeIfAborted() throws TimeoutException {
    Duration refreshTime = Duration.ofMillis(10303L);
    Time timeMock = Mockito.mock(Time.class);
    Executor executorMock = Mockito.mock(Executor.class);
    // Consecutive stubbing returns true on the first call and false on every later call, so
    // exactly one ongoing execution is seen and then clears.
    Mockito.when(executorMock.hasOngoingExecution()).thenReturn(true, false);
    // A real reservation is returned because an unstubbed mock method would return null.
    Executor.ExecutorReservation reservation = new Executor.ExecutorReservation();
    Mockito.when(executorMock.reservation()).thenReturn(reservation);

    ExecutorReservationHandle.reserveAndAbortOngoingExecutions(executorMock, timeMock, Duration.ofMillis(10L), refreshTime,
        true, "reason");

    // Only the exact 10303 ms value matches, so sleeping for the 10 ms argument instead would
    // fail.
    Mockito.verify(timeMock).sleep(refreshTime.toMillis());
  }

  @Test
  public void testReserveAndAbortOngoingExecutionsSleepForRefreshTimeIfNotAborted() throws TimeoutException {
    Duration refreshTime = Duration.ofMillis(10303L);
    Time timeMock = Mockito.mock(Time.class);
    Executor executorMock = Mockito.mock(Executor.class);
    Mockito.when(executorMock.hasOngoingExecution()).thenReturn(false);
    Executor.ExecutorReservation reservation = new Executor.ExecutorReservation();
    Mockito.when(executorMock.reservation()).thenReturn(reservation);

    ExecutorReservationHandle.reserveAndAbortOngoingExecutions(executorMock, timeMock, Duration.ofMillis(10L),
        refreshTime, true, "reason");

    // hasOngoingExecution is always false here, so no abort happens and the refresh sleep must be
    // skipped.
    Mockito.verify(timeMock, Mockito.never()).sleep(refreshTime.toMillis());
  }
}
