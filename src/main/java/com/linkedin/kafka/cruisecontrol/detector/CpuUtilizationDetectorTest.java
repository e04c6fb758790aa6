/*
 * Unit tests for CpuUtilizationDetector that feed it one CPU reading per call through a mocked
 * ClusterModel and advance a MockTime clock between calls. Each test restubs
 * load.expectedUtilizationFor(CPU) before each detectResourceUtilization call, then checks the
 * alert metric, the averaged utilization and the window length that the detector reports. Total
 * CPU capacity is stubbed at 1.0, so every expected average is the plain mean of the reported
 * values. That mean is compared against thresholds of 50 and 80.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import static com.linkedin.kafka.cruisecontrol.common.Resource.CPU;
import com.linkedin.kafka.cruisecontrol.detector.notifier.ResourceUtilizationAlertType;
import com.linkedin.kafka.cruisecontrol.model.Capacity;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;

import kafka.utils.MockTime;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class CpuUtilizationDetectorTest {
  /**
   * A fresh MockTime is built before each test, so every test starts from the same clock and sleep
   * only advances this mock clock.
   */
  private MockTime mockTime;

  private ClusterModel clusterModel;
  private Load load;
  private Capacity clusterModelCapacity;
  private CpuUtilizationDetector cud;

  /**
   * Readings are expected to span exactly this many mock milliseconds before an alert can fire.
   * The tests expect the window length to equal it once two readings are 100 ms apart.
   */
  private final int durationMs = 100;
  /**
   * Averages below this value are expected to give UNDERUTILIZATION and averages above
   * overUtilizationThreshold are expected to give OVERUTILIZATION. Values in between give NONE.
   */
  private final double underUtilizationThreshold = 50.0;
  private final double overUtilizationThreshold = 80.0;

  @BeforeEach
  public void setUp() {
     mockTime = new MockTime();

     clusterModel = Mockito.mock(ClusterModel.class);
     load = Mockito.mock(Load.class);
     clusterModelCapacity = Mockito.mock(Capacity.class);
     Mockito.when(clusterModel.load()).thenReturn(load);
     Mockito.when(clusterModel.capacity()).thenReturn(clusterModelCapacity);
     // Capacity of 1.0 keeps the expected averages equal to the raw reported values, with no
     // scaling.
     Mockito.when(clusterModelCapacity.totalCapacityFor(CPU)).thenReturn(1.0);

     cud = new CpuUtilizationDetector(mockTime, durationMs, underUtilizationThreshold, overUtilizationThreshold);
  }

  @Test
  public void testFiresCorrectReset() {
    double firstReportedValue = 40;
    double secondReportedValue = 70;
    // The mean of 40 and 70 is 55, which lies between 50 and 80, so NONE is expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);
    // This advances the mock clock by the full 100 ms, so the second reading closes a window of
    // exactly durationMs.
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.NONE.getMetricValue());
    Assertions.assertEquals(cud.getAvgUtilizationValue(), targetAvgUtilization);
    Assertions.assertEquals(cud.getWindowLength(), durationMs);
  }

  @Test
  public void testFiresCorrectOverutilization() {
    double firstReportedValue = 70;
    double secondReportedValue = 95;
    // The mean of 70 and 95 is 82.5, above 80, so OVERUTILIZATION is expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.OVERUTILIZATION.getMetricValue());
    Assertions.assertEquals(cud.getAvgUtilizationValue(), targetAvgUtilization);
    Assertions.assertEquals(cud.getWindowLength(), durationMs);
  }

  @Test
  public void testFiresCorrectUnderutilization() {
    double firstReportedValue = 10;
    double secondReportedValue = 60;
    // The mean of 10 and 60 is 35, below 50, so UNDERUTILIZATION is expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.UNDERUTILIZATION.getMetricValue());
    Assertions.assertEquals(cud.getAvgUtilizationValue(), targetAvgUtilization);
    Assertions.assertEquals(cud.getWindowLength(), durationMs);
  }

  @Test
  public void testDoesNotFireBeforeDurationMs() {
    double firstReportedValue = 10;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    // There is only one reading at time 0, so the window length stays 0. The test expects no alert
    // even though 10 is under the threshold.
    cud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.NONE.getMetricValue());
    Assertions.assertEquals(cud.getAvgUtilizationValue(), firstReportedValue);
    Assertions.assertEquals(cud.getWindowLength(), 0);
  }

  @Test
  public void testNaNUtilization() {
    double firstReportedValue = 0;
    double secondReportedValue = 0;
    double thirdReportedValue = Double.NaN;
    // The expected average uses only the two zeros, so the test expects the NaN reading to be left
    // out of the mean.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);
    // Half-duration steps place the readings at 0, 50 and 100 ms.
    mockTime.sleep(durationMs / 2);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);
    // The metric is captured while the readings span only 50 ms, before the window is full.
    int oldMetricValue = cud.getCpuOptimizationMetric();

    mockTime.sleep(durationMs / 2);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(thirdReportedValue);
    cud.detectResourceUtilization(clusterModel);

    // The NaN reading at 100 ms is expected to leave the metric unchanged, even though the window
    // length reaches durationMs.
    Assertions.assertEquals(cud.getCpuOptimizationMetric(), oldMetricValue);
    Assertions.assertEquals(cud.getAvgUtilizationValue(), targetAvgUtilization);
    Assertions.assertEquals(cud.getWindowLength(), durationMs);
  }

  @Test
  public void testOldValuesDropped() {
    double firstReportedValue = 10;
    double secondReportedValue = 10;
    double thirdReportedValue = 20;
    // Readings arrive at 0, 100 and 200 ms. The expected mean of 15 uses only the last two, so the
    // reading at 0 is expected to be dropped.
    double targetAvgUtilization = (secondReportedValue + thirdReportedValue) / 2;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(thirdReportedValue);
    cud.detectResourceUtilization(clusterModel);

    // The mean of 15 is below 50, so UNDERUTILIZATION is expected over the remaining 100 ms
    // window.
    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.UNDERUTILIZATION.getMetricValue());
    Assertions.assertEquals(cud.getAvgUtilizationValue(), targetAvgUtilization);
    Assertions.assertEquals(cud.getWindowLength(), durationMs);
  }

  @Test
  public void testCorrectReset() {
    double firstReportedValue = 10;
    double secondReportedValue = 10;
    double thirdReportedValue = 20;

    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(firstReportedValue);
    cud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(secondReportedValue);
    cud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(CPU)).thenReturn(thirdReportedValue);
    cud.detectResourceUtilization(clusterModel);

    // Reset happens after a full window has been collected, so the checks below show that
    // accumulated state is cleared.
    cud.resetDetectorState();

    Assertions.assertEquals(cud.getCpuOptimizationMetric(), ResourceUtilizationAlertType.NONE.getMetricValue());
    Assertions.assertEquals(cud.getTotalUtilizationValue(), 0.0);
    Assertions.assertTrue(cud.isUtilizationValuesEmpty());
  }
}
