/*
 * A jqwik property test that runs the same goals on two copies of one generated cluster and
 * expects the same replica placement and leadership, so a goal's proposal depends only on its
 * input. The goal list is shuffled once per try. In each step the current goal class is
 * instantiated separately for each copy through its no-argument constructor, so no goal object is
 * shared between the two runs. After all goals have run, each broker's replicas are compared
 * across the copies. A third fresh copy serves as the baseline for the excluded-topics check,
 * matching the three copies the provider builds.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;
import com.linkedin.kafka.cruisecontrol.model.Replica;

import io.confluent.pbt.ExcludedTopicsInvariant;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jqwik.api.Arbitrary;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.statistics.Histogram;
import net.jqwik.api.statistics.StatisticsReport;

import org.junit.jupiter.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag("propertybased")
public class SameInputSameProposalTestPBT {

    private static final Logger LOG = LoggerFactory.getLogger(SameInputSameProposalTestPBT.class);

    @Property()
    @StatisticsReport(format = Histogram.class)
    public void testSameInputOnSameCluster(@ForAll("clusterModels") ClusterModels clusterModels) throws Exception {
        ClusterModel clusterModel = clusterModels.getFreshCopy();
        ClusterModel clusterModelCopy = clusterModels.getFreshCopy();
        Map<String, ?> configs = ClusterModelPBTUtils.getConfig();

        // Five goals, covering rack awareness, replica count, disk, and inbound and outbound
        // network capacity.
        List<Class<? extends Goal>> goals = new ArrayList<>();
        goals.add(RackAwareGoal.class);
        goals.add(ReplicaCapacityGoal.class);
        goals.add(DiskCapacityGoal.class);
        goals.add(NetworkInboundCapacityGoal.class);
        goals.add(NetworkOutboundCapacityGoal.class);
        // A random order per try; because each loop step runs the goal on both copies, both copies
        // see the same order.
        Collections.shuffle(goals);
        for (Class<? extends Goal> goalClass: goals) {
            try {
                // getDeclaredConstructor throws NoSuchMethodException when the class has no
                // no-argument constructor. Other reflective exceptions propagate through the
                // method's throws clause.
                Constructor<? extends Goal> constructor = goalClass.getDeclaredConstructor();
                Goal goal = constructor.newInstance();
                goal.configure(configs);
                // The optimization result is ignored; only the resulting placement is compared.
                goal.optimize(clusterModel, Collections.emptySet(),
                        new OptimizationOptions(new HashSet<>(clusterModels.excludedTopics())));
                // A new instance for the copy, so state left in the first goal object cannot
                // affect the second run.
                goal = constructor.newInstance();
                goal.configure(configs);
                goal.optimize(clusterModelCopy, Collections.emptySet(),
                        new OptimizationOptions(new HashSet<>(clusterModels.excludedTopics())));
            } catch (NoSuchMethodException badConstructor) {
                String message = "Tried to cast non-Goal object as a Goal";
                throw new RuntimeException(message, badConstructor);
            }
        }

        // Placement is compared only after every goal has run on both models.
        sameReplicaPlacementAndLeaders(clusterModel, clusterModelCopy);
        ExcludedTopicsInvariant excludedTopicsConstraint = new ExcludedTopicsInvariant(clusterModels.getFreshCopy());
        excludedTopicsConstraint.validate(clusterModel);
    }

    /**
     * Compares the two models broker by broker, matched by broker id. Each replica becomes a key
     * of topic, "-", partition and leader flag, for example "t-3true". The keys for a broker in
     * the copy must be distinct, every key on the original broker must be found among them, and no
     * key may be left over.
     */
    public void sameReplicaPlacementAndLeaders(ClusterModel clusterModel, ClusterModel clusterModelCopy) {
        // Check that all replicas and leaders are in the same location
        Map<Integer, Broker> brokersCopy = clusterModelCopy.allBrokers().stream().collect(Collectors.toMap(Broker::id, Function.identity()));
        for (Broker broker : clusterModel.allBrokers()) {
            if (!brokersCopy.containsKey(broker.id())) {
                Assertions.fail(String.format("Cluster doesn't contain broker: %s", broker.id()));
            }
            Broker brokerCopy = brokersCopy.get(broker.id());
            Set<String> replicasCopy = new HashSet<>();
            for (Replica replica : brokerCopy.replicas()) {
                // There is no separator before the leader flag, so partition 3 of topic t as a
                // follower gives the key "t-3false".
                String key = replica.topicPartition().topic() + "-" + replica.topicPartition().partition()  + replica.isLeader();
                Assertions.assertFalse(replicasCopy.contains(key), "More than two replicas with same key found in broker");
                replicasCopy.add(key);
            }
            for (Replica replica: broker.replicas()) {
                String key = replica.topicPartition().topic() + "-" + replica.topicPartition().partition()  + replica.isLeader();
                if (!replicasCopy.contains(key)) {
                    Assertions.fail(String.format("Replica not found in second cluster: %s", key));
                }
                // Each matched key is removed, so any keys still left afterwards exist only in the
                // copy.
                replicasCopy.remove(key);
            }
            if (replicasCopy.size() > 0) {
                Assertions.fail(String.format("Replica copy has more replicas: %s", replicasCopy));
            }
        }
    }

    @Provide
    public Arbitrary<ClusterModels> clusterModels() {
        // Only resource usage is generated here, and three copies are built: two to optimize and
        // one as the excluded-topics baseline.
        return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
                .generatorFlag(EnumSet.of(
                        ClusterModelGeneratorFlag.RESOURCE_USAGE
                )).copies(3).build();
    }
}
