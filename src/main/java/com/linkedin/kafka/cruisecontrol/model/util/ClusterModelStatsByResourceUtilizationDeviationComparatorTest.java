/*
 * Checks that the deviation comparator, built for a goal label and CPU, ranks two cluster states
 * by their CPU standard deviation. Two mocked ClusterModelStats start out identical, and comparing
 * them gives zero with no explanation. The test then raises the after-goal deviation in place and
 * expects a negative result along with an explanation.
 */
package com.linkedin.kafka.cruisecontrol.model.util;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.common.Statistic;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelStats;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ClusterModelStatsByResourceUtilizationDeviationComparatorTest {

    @Test
    void testClusterModelStatsComparatorReturnNegativeIfGoalProducesWorseClusterState() {

        // Cluster state after goal.
        ClusterModelStats after = Mockito.mock(ClusterModelStats.class);
        // Both states report one balanced CPU broker, so only the deviation separates them.
        Map<Resource, Integer> numBalancedBrokersByResourceAfter = new HashMap<>();
        numBalancedBrokersByResourceAfter.put(Resource.CPU, 1);
        Mockito.when(after.numBalancedBrokersByResource()).thenReturn(numBalancedBrokersByResourceAfter);
        Map<Statistic, Map<Resource, Double>> resourceUtilizationStatsAfter = new HashMap<>();
        // Only ST_DEV is filled in, so the comparison reads the standard deviation and nothing
        // else from this map.
        resourceUtilizationStatsAfter.put(Statistic.ST_DEV, new HashMap<>());
        resourceUtilizationStatsAfter.get(Statistic.ST_DEV).put(Resource.CPU, 0.1);
        Mockito.when(after.resourceUtilizationStats()).thenReturn(resourceUtilizationStatsAfter);

        // Cluster state before goal.
        ClusterModelStats before = Mockito.mock(ClusterModelStats.class);
        Map<Resource, Integer> numBalancedBrokersByResourceBefore = new HashMap<>();
        numBalancedBrokersByResourceBefore.put(Resource.CPU, 1);
        Mockito.when(before.numBalancedBrokersByResource()).thenReturn(numBalancedBrokersByResourceBefore);
        Map<Statistic, Map<Resource, Double>> resourceUtilizationStatsBefore = new HashMap<>();
        resourceUtilizationStatsBefore.put(Statistic.ST_DEV, new HashMap<>());
        resourceUtilizationStatsBefore.get(Statistic.ST_DEV).put(Resource.CPU, 0.1);
        Mockito.when(before.resourceUtilizationStats()).thenReturn(resourceUtilizationStatsBefore);

        // The comparator takes a label string and the resource whose deviation it compares.
        ClusterModelStatsComparator comparator =
            new ClusterModelStatsByResourceUtilizationDeviationComparator("TestGoal", Resource.CPU);
        // Compare stats without change. Return 0.
        int result = comparator.compare(after, before);
        assertEquals(0, result);
        // Verify explanation of last comparison.
        assertNull(comparator.explainLastComparison());

        // thenReturn hands back this same map instance, so changing the map after stubbing changes
        // what after.resourceUtilizationStats() returns, with no need to stub again.
        resourceUtilizationStatsAfter.get(Statistic.ST_DEV).put(Resource.CPU, .2);
        // Compare stats with a higher deviation after goal. Return negative number.
        result = comparator.compare(after, before);
        // A higher CPU deviation after the goal (0.2 versus 0.1) counts as a worse state, which
        // gives a negative result.
        assertTrue(result < 0);
        // Verify explanation of last comparison.
        assertNotNull(comparator.explainLastComparison());
    }
}
