package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.BalancingConstraint;
import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.BalancingThresholdsFactory;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.DistributionThresholdUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ReplicaCountThresholds;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.thresholds.ResourceUtilizationRatioThresholds;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.Capacity;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.Load;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * Checks replica-count and resource-ratio thresholds against values recomputed here from config
 * and from a mocked cluster load.
 */
class DistributionThresholdUtilsTest {

    private ClusterModel clusterModelMock;
    private Load loadMock;
    private BalancingConstraint defaultBalancingConstraint;
    private KafkaCruiseControlConfig config;

    /**
     * Goal-violation options widen the balance band by the configured multiplier and turn on the
     * low-utilization threshold.
     */
    private final OptimizationOptions defaultOptimizationOptions = new OptimizationOptions.Builder().build();
    private final OptimizationOptions goalViolationOptimizationOptions = new OptimizationOptions.Builder()
        .triggeredByGoalViolation(true).build();

    // mocked values
    private static final double AVG_REPLICAS_PER_BROKER = 45.51;
    /**
     * These give a constant utilization ratio of 50 / 100 = 0.5 for every resource.
     */
    private static final double RESOURCE_UTILIZATION_ABSOLUTE_VALUE = 50.0;
    private static final double RESOURCE_CAPACITY_ABSOLUTE_VALUE = 100.0;

    // additional config keys involved in this test
    private final List<String> replicaThresholdConfigs = Arrays.asList(
        "replica.count.balance.threshold",
        "leader.replica.count.balance.threshold"
    );
    /**
     * Each entry pairs a resource with its balance threshold key and its low-utilization key.
     */
    private final List<ResourceTestConfig> resourcePercentageConfigs = Arrays.asList(
        new ResourceTestConfig("disk.balance.threshold", "disk.low.utilization.threshold", Resource.DISK),
        new ResourceTestConfig("network.inbound.balance.threshold", "network.inbound.low.utilization.threshold", Resource.NW_IN),
        new ResourceTestConfig("network.outbound.balance.threshold", "network.outbound.low.utilization.threshold", Resource.NW_OUT),
        new ResourceTestConfig("cpu.balance.threshold", "cpu.low.utilization.threshold", Resource.CPU)
    );
    class ResourceTestConfig {
        public final String balanceThresholdConfig;
        public final String lowUtilizationConfig;
        public final Resource resource;

        public ResourceTestConfig(String balanceThresholdConfig, String lowUtilizationConfig, Resource resource) {
            this.balanceThresholdConfig = balanceThresholdConfig;
            this.lowUtilizationConfig = lowUtilizationConfig;
            this.resource = resource;
        }
    }

    @BeforeEach
    public void setUp() {
        Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
        // The multiplier is set explicitly so the goal-violation expectations do not depend on its
        // default.
        props.setProperty("goal.violation.distribution.threshold.multiplier", Double.toString(1.1));
        config = new KafkaCruiseControlConfig(props);

        // ClusterModel that returns predefined values for certain metrics/methods, so that the limits can be asserted
        clusterModelMock = Mockito.mock(ClusterModel.class);
        loadMock = Mockito.mock(Load.class);
        // load() returns loadMock so that mockUtilizationPct can stub per-resource utilization on
        // it.
        Mockito.when(clusterModelMock.load()).thenReturn(loadMock);

        defaultBalancingConstraint = new BalancingConstraint(config);
    }

    @Test
    public void testReplicaThresholdsDefault() {
        for (String balanceThresholdConfig : replicaThresholdConfigs) {
            // use kafka configs to represent the replica count thresholds (not the relative ones, so any double > 1 can represent a factor)
            double configuredBalanceThresholdPct = config.getDouble(balanceThresholdConfig); // 1.1 means +/- 10%
            // Example with 1.1: upper = ceil(45.51 * 1.1) = ceil(50.061) = 51 and lower =
            // floor(45.51 * 0.9) = floor(40.959) = 40. The fractional average makes both roundings
            // matter.
            double balancePct = configuredBalanceThresholdPct - 1.0;
            double expectedUpperLimit = Math.ceil(AVG_REPLICAS_PER_BROKER * (1.0 + balancePct));
            double expectedLowerLimit = Math.floor(AVG_REPLICAS_PER_BROKER * (1.0 - balancePct));

            ReplicaCountThresholds receivedThresholds = ReplicaCountThresholds.compute(
                defaultOptimizationOptions, defaultBalancingConstraint, AVG_REPLICAS_PER_BROKER, configuredBalanceThresholdPct
            );

            Assertions.assertEquals(expectedLowerLimit, receivedThresholds.numReplicasLowerLimit);
            Assertions.assertEquals(expectedUpperLimit, receivedThresholds.numReplicasUpperLimit);
        }
    }

    @Test
    public void testReplicaThresholdsGoalViolation() {
        for (String balanceThresholdConfig : replicaThresholdConfigs) {
            // use kafka configs to represent the replica count thresholds (not the relative ones, so any double > 1 can represent a factor)
            double configuredBalanceThresholdPct = config.getDouble(balanceThresholdConfig); // 1.1 means +/- 10%
            // Example with 1.1 and multiplier 1.1: balancePct = 0.21, so upper = ceil(55.0671) =
            // 56 and lower = floor(35.9529) = 35.
            double balancePct = configuredBalanceThresholdPct * config.getDouble("goal.violation.distribution.threshold.multiplier") - 1.0;
            double expectedUpperLimit = Math.ceil(AVG_REPLICAS_PER_BROKER * (1.0 + balancePct));
            double expectedLowerLimit = Math.floor(AVG_REPLICAS_PER_BROKER * (1.0 - balancePct));

            // The unmultiplied threshold is passed in. compute must apply the multiplier itself,
            // based on the goal-violation options.
            ReplicaCountThresholds receivedThresholds = ReplicaCountThresholds.compute(
                goalViolationOptimizationOptions, defaultBalancingConstraint, AVG_REPLICAS_PER_BROKER, configuredBalanceThresholdPct
            );
            Assertions.assertEquals(expectedLowerLimit, receivedThresholds.numReplicasLowerLimit);
            Assertions.assertEquals(expectedUpperLimit, receivedThresholds.numReplicasUpperLimit);
        }
    }

    @Test
    public void testPercentageThresholdsDefault() {
        for (ResourceTestConfig testConfig : resourcePercentageConfigs) {
            // This also stubs the mocks for this resource, so it must run before
            // computeRelativeThresholds.
            double expectedUtilizationPct = mockUtilizationPct(testConfig.resource);
            double balancePct = config.getDouble(testConfig.balanceThresholdConfig) - 1.0; // 1.1 means +/- 10%
            // Ratios are not rounded, so 0.5 with 1.1 gives 0.55 and 0.45. assertEquals without a
            // delta compares doubles exactly, so reordering this arithmetic can break the test.
            double expectedUpperThreshold = expectedUtilizationPct * (1.0 + balancePct);
            double expectedLowerThreshold = expectedUtilizationPct * (1.0 - balancePct);
            double expectedLowUtilizationThreshold = 0.0; // not applied without a goal violation

            ResourceUtilizationRatioThresholds receivedThreshold = BalancingThresholdsFactory.computeRelativeThresholds(
                clusterModelMock, defaultOptimizationOptions, defaultBalancingConstraint, testConfig.resource, true
            );

            Assertions.assertEquals(expectedLowerThreshold, receivedThreshold.balanceLowerThreshold());
            Assertions.assertEquals(expectedUpperThreshold, receivedThreshold.balanceUpperThreshold());
            Assertions.assertEquals(expectedLowUtilizationThreshold, receivedThreshold.lowUtilizationRatio());
        }
    }

    @Test
    public void testPercentageThresholdsWithGoalViolation() {
        for (ResourceTestConfig testConfig : resourcePercentageConfigs) {
            double expectedUtilizationPct = mockUtilizationPct(testConfig.resource);
            // With 1.1 and multiplier 1.1: upper = 0.5 * 1.21 = 0.605 and lower = 0.5 * 0.79 =
            // 0.395.
            double balancePct = config.getDouble(testConfig.balanceThresholdConfig) * config.getDouble("goal.violation.distribution.threshold.multiplier") - 1.0; // 1.1 means +/- 10%
            double expectedUpperThreshold = expectedUtilizationPct * (1.0 + balancePct);
            double expectedLowerThreshold = expectedUtilizationPct * (1.0 - balancePct);
            // The low-utilization ratio is taken from config as is, with no multiplier.
            double expectedLowUtilizationThreshold = config.getDouble(testConfig.lowUtilizationConfig); // applied when triggered by a goal violation

            ResourceUtilizationRatioThresholds receivedThreshold = BalancingThresholdsFactory.computeRelativeThresholds(
                clusterModelMock, goalViolationOptimizationOptions, defaultBalancingConstraint, testConfig.resource, true
            );

            Assertions.assertEquals(expectedLowerThreshold, receivedThreshold.balanceLowerThreshold());
            Assertions.assertEquals(expectedUpperThreshold, receivedThreshold.balanceUpperThreshold());
            Assertions.assertEquals(expectedLowUtilizationThreshold, receivedThreshold.lowUtilizationRatio());
        }
    }

    /**
     * Test that the upper bound threshold does not exceed 1 (100% when expressed as a percentage), regardless of the
     * computed value using the average utilization percentage, because it is not a valid percentage.
     *
     * To be clear, in order for the upper bound threshold to exceed 1, the following needs to be true:
     *      upperThreshold = averageUtilizationRatio * (1 + BALANCE_THRESHOLD - 1)
     *      upperThreshold > 1
     *      averageUtilizationRatio * balanceThreshold > 1
     *      averageUtilizationRatio > 1/balanceThreshold
     *
     * For example, assume balance threshold is 1.2 (20% is allotted for above the average, where 100% is the average).
     * Now the average utilization ratio must exceed 1/1.2 = 0.8333 for the threshold to be above 100%.
     */
    @Test
    public void testComputeBalanceUpperThresholdPercentageAtMostOne() {
        double utilizationPercentage = 0.0;
        while (utilizationPercentage <= 1.0) {
            utilizationPercentage += .01;

            config = KafkaCruiseControlUnitTestUtils.kafkaCruiseControlConfig();
            // test each percentage of the sweep; the higher ones are more likely than not to go above 100%
            double result = DistributionThresholdUtils.computeBalanceRelativeUpperThresholdPercentage(utilizationPercentage,
                    new OptimizationOptions.Builder().build(), new BalancingConstraint(config), Resource.DISK);
            Assertions.assertTrue(result <= 1.0, String.format("upper percentage should be no greater than 1.0, but was %f when using average utilization percentage %f",
                    result, utilizationPercentage));
        }
    }

    /**
     * Mocked up the given cluster model for the provided resource, so that usage and capacity for that resource
     * will always return a constant value.
     * @return constant value for (average) utilization percentage calculations (utilization/capacity)
     */
    private double mockUtilizationPct(Resource resource) {
        // Cluster-wide and eligible-source utilization are stubbed alike, so either source yields
        // the same ratio.
        Mockito.when(loadMock.expectedUtilizationFor(resource)).thenReturn(RESOURCE_UTILIZATION_ABSOLUTE_VALUE);
        Mockito.when(clusterModelMock.expectedUtilizationInEligibleSourceBrokersFor(resource)).thenReturn(RESOURCE_UTILIZATION_ABSOLUTE_VALUE);

        // Capacity is mocked for both the total amount of resource and the amount of resource on brokers eligible to receive replicas
        Capacity clusterModelCapacity = Mockito.mock(Capacity.class);
        // A new Capacity mock replaces the previous stub on each call. Only the current resource
        // is stubbed, so other resources read Mockito's default of 0.0.
        Mockito.when(clusterModelMock.capacity()).thenReturn(clusterModelCapacity);
        Mockito.when(clusterModelCapacity.totalCapacityFor(resource)).thenReturn(RESOURCE_CAPACITY_ABSOLUTE_VALUE);
        Mockito.when(clusterModelMock.eligibleDestinationCapacityFor(resource)).thenReturn(RESOURCE_CAPACITY_ABSOLUTE_VALUE);
        return RESOURCE_UTILIZATION_ABSOLUTE_VALUE / RESOURCE_CAPACITY_ABSOLUTE_VALUE;
    }
}
