/*
 * Checks how ExecutorMetricsHandle drives a mocked LoadMonitor. After handle(), closing with true
 * pauses sampling, invalidates the metrics windows and resumes sampling, and closing with false
 * skips only the invalidation. The no-argument close() used by try-with-resources behaves like
 * close(true). Closing a handle whose handle() was never called makes no call on the monitor at
 * all.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.monitor.LoadMonitor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ExecutorMetricsHandleTest {
    @Mock
    private LoadMonitor loadMonitor;

    @Test
    public void testDefaultBehaviourForHandleWithMetricsInvalidation() throws Exception {
        // Try-with-resources calls the no-argument close(), so this test fixes that default as the
        // invalidating path.
        try (ExecutorMetricsHandle handle = new ExecutorMetricsHandle(loadMonitor, "id")) {
            // Just call the normal default, which should be to invalidate metrics windows
            handle.handle();
        }

        // Plain verify means exactly one call; anyString() accepts whatever reason text the handle
        // passes.
        Mockito.verify(loadMonitor).pauseMetricSampling(ArgumentMatchers.anyString());
        Mockito.verify(loadMonitor).invalidateMetricsWindows();
        Mockito.verify(loadMonitor).resumeMetricSampling(ArgumentMatchers.anyString());
    }

    @Test
    public void testHandleWithMetricsInvalidation() throws Exception {
        ExecutorMetricsHandle handle = new ExecutorMetricsHandle(loadMonitor, "id");
        handle.handle();
        handle.close(true);

        Mockito.verify(loadMonitor).pauseMetricSampling(ArgumentMatchers.anyString());
        Mockito.verify(loadMonitor).invalidateMetricsWindows();
        Mockito.verify(loadMonitor).resumeMetricSampling(ArgumentMatchers.anyString());
    }

    @Test
    public void testHandleWithoutMetricsInvalidation() throws Exception {
        ExecutorMetricsHandle handle = new ExecutorMetricsHandle(loadMonitor, "id");
        handle.handle();
        // Passing false must still resume sampling, otherwise sampling would stay paused after the
        // handle is closed.
        handle.close(false);

        Mockito.verify(loadMonitor).pauseMetricSampling(ArgumentMatchers.anyString());
        Mockito.verify(loadMonitor, Mockito.never()).invalidateMetricsWindows();
        Mockito.verify(loadMonitor).resumeMetricSampling(ArgumentMatchers.anyString());
    }

    @Test
    public void testHandleDoesNotCloseIfNotExecuted() {
        // handle() is never called here, so close() has nothing to undo and must leave the monitor
        // untouched.
        try (ExecutorMetricsHandle handle = new ExecutorMetricsHandle(loadMonitor, "id")) {
            // do nothing
        }

        Mockito.verify(loadMonitor, Mockito.never()).pauseMetricSampling(ArgumentMatchers.anyString());
        Mockito.verify(loadMonitor, Mockito.never()).invalidateMetricsWindows();
        Mockito.verify(loadMonitor, Mockito.never()).resumeMetricSampling(ArgumentMatchers.anyString());
    }
}
