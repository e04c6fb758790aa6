/*
 * Builds a random cluster model, optimizes it with the default goal list and asserts that no goal
 * stays violated, then hands that same model object to a goal violation detector wired to mocks
 * and asserts that detection runs and reports no violated goals. The helper makes the mocked load
 * monitor return the given model for any arguments and report its completeness requirements as
 * met. The model must be optimized before detection, because the detector only ever sees that one
 * object, in whatever state the goal run left it.
 */
package com.linkedin.kafka.cruisecontrol.analyzer;

import com.linkedin.cruisecontrol.exception.NotEnoughValidWindowsException;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControl;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlContext;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.ClusterProperty;
import com.linkedin.kafka.cruisecontrol.common.TestConstants;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolationDetector;
import com.linkedin.kafka.cruisecontrol.detector.GoalViolations;
import com.linkedin.kafka.cruisecontrol.executor.Executor;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.RandomCluster;
import com.linkedin.kafka.cruisecontrol.monitor.LoadMonitor;

import io.confluent.databalancer.metrics.DataBalancerMetricsRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

@Tag("integration")
public class RandomClusterGoalViolationTest {

  @Test
  public void testOptimizedClusterModelDoesNotTriggerGoalViolationTwice() throws Exception {
    final TestConstants.ReplicaDistributionStrategy distributionStrategy
        = TestConstants.ReplicaDistributionStrategy.EXPONENTIAL;
    final Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();

    // These thresholds only affect the optimization run; the detector is built from a fresh config
    // from the same props and never sees this constraint object.
    final BalancingConstraint balancingConstraint = new BalancingConstraint(new KafkaCruiseControlConfig(props));
    // Customize balancing constraints.
    balancingConstraint.setCapacityThreshold(0.8);
    balancingConstraint.setResourceBalancePercentage(1.1);

    // Copied into a new list rather than passing the shared default constant along.
    final List<String> goalNameByPriority = new ArrayList<>(KafkaCruiseControlConfig.DEFAULT_GOALS_LIST);

    // Starts from a copy of the base properties so the overrides below don't touch the shared
    // constant; 3000 replicas over 9 brokers is about 333 per broker across 3 racks.
    final Map<ClusterProperty, Number> clusterProperties = new HashMap<>(TestConstants.BASE_PROPERTIES);
    clusterProperties.put(ClusterProperty.NUM_RACKS, 3);
    clusterProperties.put(ClusterProperty.NUM_BROKERS, 9);
    clusterProperties.put(ClusterProperty.NUM_REPLICAS, 3000);
    clusterProperties.put(ClusterProperty.NUM_TOPICS, 100);

    final ClusterModel clusterModel = RandomCluster.generate(
        clusterProperties,
        distributionStrategy,
        true,
        true,
        Collections.emptySet()
    );
    // The only verification requested is NO_VIOLATED_GOALS, so a false result means some goal was
    // still violated after the goal run.
    Assertions.assertTrue(OptimizationVerifier.executeGoalsFor(
            balancingConstraint,
            clusterModel,
            goalNameByPriority,
            Collections.emptySet(),
            Collections.singletonList(OptimizationVerifier.Verification.NO_VIOLATED_GOALS),
            true
        ),
        "Self Healing Test failed to improve the existing state."
    );

    final GoalViolationDetector detector = goalViolationDetector(new KafkaCruiseControlConfig(props), clusterModel);

    // An empty Optional means detection was skipped, so presence is asserted before get() is
    // called.
    final Optional<GoalViolations> goalViolationsOpt = detector.detectViolations();
    Assertions.assertTrue(goalViolationsOpt.isPresent(), "The goal violation detection should not have been skipped");
    final GoalViolations goalViolations = goalViolationsOpt.get();
    // Any entry in this map, under any fixability key, fails the test and is printed in the
    // message.
    Assertions.assertTrue(
        goalViolations.violatedGoalsByFixability().isEmpty(),
        String.format("Expected no goals to be violated anymore - instead got %s", goalViolations.violatedGoalsByFixability())
    );
  }

  private GoalViolationDetector goalViolationDetector(final KafkaCruiseControlConfig kccConfig,
                                                      final ClusterModel clusterModel)
      throws NotEnoughValidWindowsException, InterruptedException {
    // Every time read returns the same 100 ms, so the detector sees a frozen clock.
    final long millis = 100L;
    final Time timeMock = Mockito.mock(Time.class);
    Mockito.when(timeMock.milliseconds()).thenReturn(millis);

    final KafkaCruiseControlContext cruiseControlContextMock = Mockito.mock(KafkaCruiseControlContext.class);
    Mockito.when(cruiseControlContextMock.config()).thenReturn(kccConfig);
    // Matches the startup mode passed to the detector constructor below, so the context and the
    // detector agree.
    Mockito.when(cruiseControlContextMock.startupMode()).thenReturn(KafkaCruiseControl.CcStartupMode.ON_ENABLE);

    final KafkaCruiseControl cruiseControlMock = Mockito.mock(KafkaCruiseControl.class);
    Mockito.when(cruiseControlMock.context()).thenReturn(cruiseControlContextMock);

    final Executor executor = Mockito.mock(Executor.class);
    Mockito.when(cruiseControlContextMock.executor()).thenReturn(executor);

    final LoadMonitor loadMonitorMock = Mockito.mock(LoadMonitor.class);
    // Any arguments yield the prebuilt model, so the detector checks exactly the optimized model
    // instead of building one from metrics.
    Mockito.when(loadMonitorMock.createClusterModel(ArgumentMatchers.anyLong(), ArgumentMatchers.any(), ArgumentMatchers.any()))
        .thenReturn(clusterModel);
    // Reporting completeness as met keeps the detector from skipping detection for lack of valid
    // windows.
    Mockito.when(loadMonitorMock.meetCompletenessRequirements(ArgumentMatchers.any())).thenReturn(true);

    final LoadMonitor.AutoCloseableSemaphore autoCloseableSemaphoreMock = Mockito.mock(LoadMonitor.AutoCloseableSemaphore.class);
    // The semaphore is a plain mock, so acquiring and closing it around model generation has no
    // effect.
    Mockito.when(loadMonitorMock.acquireForModelGeneration(ArgumentMatchers.any())).thenReturn(autoCloseableSemaphoreMock);

    // Uses an empty anomaly deque, an empty list argument and a mock metrics registry.
    return new GoalViolationDetector(
        kccConfig,
        loadMonitorMock,
        new LinkedBlockingDeque<>(),
        timeMock,
        cruiseControlMock,
        Collections.emptyList(),
        KafkaCruiseControl.CcStartupMode.ON_ENABLE,
        Mockito.mock(DataBalancerMetricsRegistry.class)
    );
  }
}
