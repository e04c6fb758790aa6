/*
 * Tests ResourceUtilizationWindow with MockTime timestamps advanced in 100 ms steps. Values are
 * added at t0, t0+100 and t0+200, then the window's average, span, expiry and clearing are
 * checked.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import kafka.utils.MockTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ResourceUtilizationWindowTest {

    /**
     * Advanced only through sleep, so every timestamp is t0 plus a known multiple of durationMs.
     */
    private MockTime mockTime;
    private ResourceUtilizationWindow ruw;

    // Window duration, but for the purposes of this test, we don't have actual windows
    private final int durationMs = 100;

    @BeforeEach
    public void setUp() {
        mockTime = new MockTime();
        // A fresh window per test, so no values carry over between tests.
        ruw = new ResourceUtilizationWindow();
    }

    @Test
    public void testCorrectAdd() {
        double firstValue = 40.0;
        double secondValue = 70.0;
        double targetAvg = (firstValue + secondValue) / 2.0;

        long firstTimestamp = mockTime.milliseconds();
        ruw.addValue(firstTimestamp, firstValue);

        // advance the window duration
        mockTime.sleep(durationMs);
        long secondTimestamp = mockTime.milliseconds();
        ruw.addValue(secondTimestamp, secondValue);

        assertEquals(targetAvg, ruw.avg());
        assertEquals(secondTimestamp - firstTimestamp, ruw.length(secondTimestamp));
    }

    @Test
    public void testCorrectDelete() {
        double firstValue = 40.0;
        double secondValue = 70.0;
        double thirdValue = 50.0;
        double targetAvg = (secondValue + thirdValue) / 2.0;

        long firstTimestamp = mockTime.milliseconds();
        ruw.addValue(firstTimestamp, firstValue);

        // expire by 1 window duration
        mockTime.sleep(durationMs);
        long secondTimestamp = mockTime.milliseconds();
        ruw.addValue(secondTimestamp, secondValue);

        // expire by another window duration
        mockTime.sleep(durationMs);
        long thirdTimestamp = mockTime.milliseconds();
        ruw.addValue(thirdTimestamp, thirdValue);

        // now delete everything older than one window duration
        ruw.deleteExpiredValues(thirdTimestamp, durationMs);

        assertEquals(targetAvg, ruw.avg());
        assertEquals(thirdTimestamp - secondTimestamp, ruw.length(thirdTimestamp));
    }

    @Test
    public void testCorrectClear() {
        double firstValue = 40.0;
        double secondValue = 70.0;
        double thirdValue = 50.0;
        double targetAvg = 0.0;

        // The returned timestamp is discarded; only the reads passed to addValue below matter.
        mockTime.milliseconds();
        ruw.addValue(mockTime.milliseconds(), firstValue);
        // expire by 1 window duration
        mockTime.sleep(durationMs);
        ruw.addValue(mockTime.milliseconds(), secondValue);

        // expire by another window duration
        mockTime.sleep(durationMs);
        long thirdTimestamp = mockTime.milliseconds();
        ruw.addValue(mockTime.milliseconds(), thirdValue);

        // now clear all values
        ruw.clear();

        assertTrue(ruw.isEmpty());
        assertEquals(targetAvg, ruw.avg());
        // An empty window reports length 0 regardless of the timestamp passed.
        assertEquals(0, ruw.length(thirdTimestamp));
    }
}
