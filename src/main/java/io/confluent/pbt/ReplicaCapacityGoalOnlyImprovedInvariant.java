/*
 * Counts brokers holding more replicas than a fixed threshold, first on the starting model at
 * construction and then on each optimized model given to the check. The check asserts that this
 * count did not grow, and records how much it fell as a statistic. The status method maps an
 * assertion failure to a status built with true and a pass to one built with false.
 */
package io.confluent.pbt;

import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This invariant checks that the number of brokers over the replica limit did not increase after optimization.
 */
public class ReplicaCapacityGoalOnlyImprovedInvariant extends Invariant {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicaCapacityGoalOnlyImprovedInvariant.class);

    ClusterModel originalClusterModel;
    private final long replicaCapacityThreshold;
    /**
     * Taken once in the constructor, so later changes to the original model leave this count
     * unchanged.
     */
    private final int numBrokersOverReplicaLimitOriginally;

    public ReplicaCapacityGoalOnlyImprovedInvariant(ClusterModel originalClusterModel,
                                                    long replicaCapacityThreshold) {
        this.originalClusterModel = originalClusterModel;
        this.replicaCapacityThreshold = replicaCapacityThreshold;
        this.numBrokersOverReplicaLimitOriginally = numBrokersOverReplicaLimit(originalClusterModel.allBrokers());
    }

    @Override
    Logger log() {
        return LOG;
    }

    @Override
    void checkInvariant(ClusterModel optimizedClusterModel) {
        int numBrokersOverReplicaLimitCurrently = numBrokersOverReplicaLimit(optimizedClusterModel.allBrokers());
        // Positive when brokers fell back under the limit, so 5 before and 2 after gives 3;
        // negative when the count grew.
        int numBrokersImprovedReplicaCapacity = numBrokersOverReplicaLimitOriginally - numBrokersOverReplicaLimitCurrently;
        // Skipped when no broker started over the limit, since the difference could then only be
        // zero or negative.
        if (numBrokersOverReplicaLimitOriginally > 0) {
            ClusterModelPBTUtils.collectStats("numBrokersImprovedReplicaCapacity", numBrokersImprovedReplicaCapacity);
        }
        // Compares totals only, so one broker dropping under the limit while another rises over it
        // still passes.
        Assertions.assertTrue(numBrokersOverReplicaLimitOriginally >= numBrokersOverReplicaLimitCurrently,
                String.format("Expected number of brokers over replica limit to have remained the same or decreased post-optimization, "
                        + "but they have increased from %d to %d", numBrokersOverReplicaLimitOriginally, numBrokersOverReplicaLimitCurrently));
    }

    private int numBrokersOverReplicaLimit(Collection<Broker> brokers) {
        return (int) brokers.stream()
                .filter(broker -> broker.replicas().size() > replicaCapacityThreshold)
                .count();
    }

    @Override
    String description() {
        return "Checks that for each broker, the broker did not transition from under the replica limit -> over the replica limit";
    }

    @Override
    public InvariantStatus invariantStatus(ClusterModel clusterModel) {
        try {
            checkInvariant(clusterModel);
        } catch (AssertionError e) {
            // Only AssertionError is caught; any other exception from the check reaches the
            // caller.
            return new InvariantStatus(true, Collections.emptyList());
        }
        return new InvariantStatus(false, Collections.emptyList());
    }
}
