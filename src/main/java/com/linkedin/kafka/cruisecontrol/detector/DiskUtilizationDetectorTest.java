/*
 * Unit tests for DiskUtilizationDetector that use the same pattern as the CPU tests: a mocked
 * ClusterModel returns one disk reading per detectResourceUtilization call while a MockTime clock
 * is advanced between calls. Total disk capacity is stubbed at 100000 and the detector also
 * receives a reserved capacity of 40000. The expected averages are percentages of total capacity,
 * so each raw reading is divided by 100000 and multiplied by 100. One test lowers the total
 * capacity to just above the reserved capacity and expects no alert even though the average is
 * below the lower threshold.
 */
package com.linkedin.kafka.cruisecontrol.detector;

import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import com.linkedin.kafka.cruisecontrol.detector.notifier.ResourceUtilizationAlertType;
import com.linkedin.kafka.cruisecontrol.model.Capacity;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;

import kafka.utils.MockTime;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class DiskUtilizationDetectorTest {
  private MockTime mockTime;

  private ClusterModel clusterModel;
  private Load load;
  private Capacity clusterModelCapacity;
  private DiskUtilizationDetector dud;

  private final int durationMs = 100;
  private final double underUtilizationThreshold = 50.0;
  private final double overUtilizationThreshold = 80.0;
  /**
   * This is passed to the detector as its last constructor argument. Only the final test places
   * total capacity near it.
   */
  private final double reservedCapacity = 40000.0;
  /**
   * Each reading is expected to be averaged as a percentage of this total. For example, 40000
   * becomes 40.
   */
  private final double totalDiskCapacity = 100000.0;

  @BeforeEach
  public void setUp() {
     mockTime = new MockTime();

     clusterModel = Mockito.mock(ClusterModel.class);
     load = Mockito.mock(Load.class);
     clusterModelCapacity = Mockito.mock(Capacity.class);
     Mockito.when(clusterModel.load()).thenReturn(load);
     Mockito.when(clusterModel.capacity()).thenReturn(clusterModelCapacity);
     // This default stub applies to every test except the last one, which overrides it before its
     // first call.
     Mockito.when(clusterModelCapacity.totalCapacityFor(DISK)).thenReturn(totalDiskCapacity);

     dud = new DiskUtilizationDetector(mockTime, durationMs, underUtilizationThreshold, overUtilizationThreshold,
     reservedCapacity);
  }

  @Test
  public void testFiresCorrectResetDisk() {
    double firstReportedValue = 40000;
    double secondReportedValue = 70000;
    // Dividing by 1000 equals dividing by 100000 and multiplying by 100. For example, 40000 and
    // 70000 become 40 and 70, whose mean is 55. That lies between 50 and 80, so NONE is expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2 / 1000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(ResourceUtilizationAlertType.NONE.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }

  @Test
  public void testFiresCorrectOverutilizationDisk() {
    double firstReportedValue = 70000;
    double secondReportedValue = 95000;
    // 70000 and 95000 become 70 and 95, whose mean is 82.5. That is above 80, so OVERUTILIZATION
    // is expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2 / 1000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(ResourceUtilizationAlertType.OVERUTILIZATION.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }

  @Test
  public void testFiresCorrectUnderutilizationDisk() {
    double firstReportedValue = 10000;
    double secondReportedValue = 60000;
    // 10000 and 60000 become 10 and 60, whose mean is 35. That is below 50, so UNDERUTILIZATION is
    // expected.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2 / 1000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(ResourceUtilizationAlertType.UNDERUTILIZATION.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }

  @Test
  public void testDoesNotFireBeforeDurationMsDisk() {
    double firstReportedValue = 10000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(ResourceUtilizationAlertType.NONE.getMetricValue(), dud.getDiskOptimizationMetric());
    // A single reading at time 0 gives a window length of 0. The average is just that reading as a
    // percentage, 10000 / 1000 = 10, and no alert is expected.
    Assertions.assertEquals(firstReportedValue / 1000, dud.getAvgUtilizationValue());
    Assertions.assertEquals(0, dud.getWindowLength());
  }

  @Test
  public void testNaNUtilizationDisk() {
    double firstReportedValue = 0;
    double secondReportedValue = 0;
    double thirdReportedValue = Double.NaN;
    // The expected average comes only from the two zero readings. The NaN reading at 100 ms is
    // expected to be excluded while the window still reaches durationMs.
    double targetAvgUtilization = (firstReportedValue + secondReportedValue) / 2 / 1000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);
    mockTime.sleep(durationMs / 2);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);
    int oldMetricValue = dud.getDiskOptimizationMetric();

    mockTime.sleep(durationMs / 2);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(thirdReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(oldMetricValue, dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }

  @Test
  public void testOldValuesDroppedDisk() {
    double firstReportedValue = 10000;
    double secondReportedValue = 10000;
    double thirdReportedValue = 20000;
    // Readings arrive at 0, 100 and 200 ms. Only the last two, 10 and 20 percent, are expected to
    // remain, which gives a mean of 15.
    double targetAvgUtilization = (secondReportedValue + thirdReportedValue) / 2 / 1000;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(thirdReportedValue);
    dud.detectResourceUtilization(clusterModel);

    Assertions.assertEquals(ResourceUtilizationAlertType.UNDERUTILIZATION.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }

  @Test
  public void testCorrectResetDisk() {
    // These readings are small raw values rather than thousands. Only the state after the reset is
    // checked, so their percentages do not matter here.
    double firstReportedValue = 10;
    double secondReportedValue = 10;
    double thirdReportedValue = 20;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    dud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(thirdReportedValue);
    dud.detectResourceUtilization(clusterModel);

    // Reset follows a full window of readings, so the checks below confirm that the metric, the
    // running total and the stored values are cleared.
    dud.resetDetectorState();

    Assertions.assertEquals(ResourceUtilizationAlertType.NONE.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(0.0, dud.getTotalUtilizationValue());
    Assertions.assertTrue(dud.isUtilizationValuesEmpty());
  }

  @Test
  public void testDoesnNotFireWhenCloseToReservedCapacityDisk() {
    double firstReportedValue = 10000;
    double secondReportedValue = 20000;
    // Total capacity is 41000, which is only 1000 above reservedCapacity of 40000.
    double capacityValueCloseToReservedCapacity = 41000;
    // 10000 / 41000 * 100 ≈ 24.39 and 20000 / 41000 * 100 ≈ 48.78, so the mean is about 36.59,
    // below the 50 threshold.
    double targetAvgUtilization = ((firstReportedValue / capacityValueCloseToReservedCapacity) * 100 +
        (secondReportedValue / capacityValueCloseToReservedCapacity) * 100) / 2;

    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(firstReportedValue);
    // This stub is set before the first call, so both readings are taken against the 41000
    // capacity.
    Mockito.when(clusterModelCapacity.totalCapacityFor(DISK)).thenReturn(capacityValueCloseToReservedCapacity);
    dud.detectResourceUtilization(clusterModel);

    mockTime.sleep(durationMs);
    Mockito.when(load.expectedUtilizationFor(DISK)).thenReturn(secondReportedValue);
    dud.detectResourceUtilization(clusterModel);

    // NONE is expected even though the 36.59 average is under the threshold and the window is
    // full. The only difference from the underutilization test is total capacity sitting just
    // above reservedCapacity.
    Assertions.assertEquals(ResourceUtilizationAlertType.NONE.getMetricValue(), dud.getDiskOptimizationMetric());
    Assertions.assertEquals(targetAvgUtilization, dud.getAvgUtilizationValue());
    Assertions.assertEquals(durationMs, dud.getWindowLength());
  }
}
