/*
 * Checks that the CPU utilization comparator orders an offline replica before an online one, with
 * matching signs in both argument orders.
 */
package com.linkedin.kafka.cruisecontrol.model.util;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import java.util.Comparator;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertTrue;

public class ReplicaByResourceUtilizationComparatorTest {

    @Test
    void replicaByResourceUtilizationComparatorShouldPreferOfflineReplicas() {
        Replica offline = Mockito.mock(Replica.class);
        Mockito.when(offline.isCurrentOffline()).thenReturn(true);
        Replica online = Mockito.mock(Replica.class);
        Mockito.when(online.isCurrentOffline()).thenReturn(false);
        // Apart from isCurrentOffline, the mocks return Mockito defaults, so offline status is the
        // only difference between the two replicas.
        Comparator<Replica> comparator = ReplicaByResourceUtilizationComparator.of(Resource.CPU);
        assertTrue(comparator.compare(offline, online) < 0);
        assertTrue(comparator.compare(online, offline) > 0);
    }

}
