package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kafka.common.TopicPlacement;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.Builders;
import net.jqwik.api.Combinators;
import net.jqwik.api.Tuple;
import net.jqwik.api.statistics.Statistics;

import org.apache.kafka.common.TopicPartition;

/**
 * Builds jqwik arbitraries of ClusterModels for property-based tests. Generation runs as ordered
 * steps: cluster shape, brokers, topics, optional placement, then load and distribution.
 */
public class ClusterModelPBTUtils {

    /** Maximum number of racks per cell. */
    private static final int MAX_NUM_RACKS = 10;
    /** Maximum number of cloud kafka units (CKU) in a cluster. */
    private static final int MAX_NUM_CKU = 50;
    /** Maximum number of topics (excluding internal and health-check topics) in a cell. */
    private static final int MAX_NUM_TOPICS = 50;
    /** Maximum number of partitions per topic. */
    private static final int MAX_NUM_PARTITIONS = 20;
    /** Maximum number of cells per cluster. */
    private static final int MAX_NUM_CELLS = 4;
    /** Maximum number of brokers per cell per rack. */
    private static final int MAX_NUM_BROKERS_PER_CELL_PER_RACK = 5;
    /** Default disk size in GB for CCloud brokers. */
    private static final int CCLOUD_BROKER_DISK_SIZE_IN_GB = 256;
    /** The names of all internal and health-check topics that are excluded by default. */
    private static final List<String> EXCLUDED_TOPIC_SUFFIXES = new ArrayList<String>() {{
            add("__consumer_offsets");
            add("kafka-healthcheck-external-123");
        }};
    /** Only NEW/IGNORE/DEAD states supported by this PBT generator. **/
    private static final Set<Broker.State> ALLOWED_SPECIAL_STATES =
            EnumSet.of(Broker.State.NEW, Broker.State.IGNORE, Broker.State.DEAD);

    /**
     * Attempts to generate an arbitrary that produces a valid clusterModel with different configurations (on-prem,
     * ccloud or no-rack). The possible configurations are:
     * <ul>
     *     <li>
     *          The number of cells and racks for on-prem clusters configurability.
     *         <ul>
     *             <li>minimum cells is {@code 1}</li>
     *             <li>minimum racks is {@code 1}</li>
     *         </ul>
     *     </li>
     *     <li>
     *          Broker special states (new/ignored/dead) to take into account when rebalancing.
     *         <ul>
     *             <li>There is at least {@code 1} alive broker.</li>
     *         </ul>
     *     </li>
     *     <li>
     *         The maximum topic partitions and the maximum number of topics per cell.
     *     </li>
     *     <li>
     *         The number of racks in ccloud is {@code 3} per cluster.
     *         The minimum number of alive brokers per cell in ccloud is {@code 3}.
     *     </li>
     * </ul>
     *
     * @param dataGenerationOptions Data to include or exclude when generating cluster models
     * @param distributionStrategy Distribution strategy for all the partitions on generated cluster models
     * @param loadStrategy Load strategy for the replicas on generated cluster models
     * @param copies Number of copies for the generated cluster models.
     * @param enableCells Whether more than one cell may be generated.
     * @param brokerStateOptions Special broker states that must be present in every cell.
     * @return An arbitrary that produces valid cluster models based on arbitrary configurations.
     */
    public static Arbitrary<ClusterModels> getClusterModelProvider(EnumSet<ClusterModelGeneratorFlag> dataGenerationOptions,
                                                                   ReplicaDistributionStrategy distributionStrategy,
                                                                   ReplicaLoadStrategy loadStrategy,
                                                                   int copies,
                                                                   boolean enableCells,
                                                                   Set<Broker.State> brokerStateOptions) {
        // This config is created once and captured by the load step of every generated sample.
        KafkaCruiseControlConfig kccConfig = getKafkaCruiseControlConfig();

        // 1. Provision clusters
        // 1.1 Create CCloud clusters
        Arbitrary<ClusterModels> ccloudClusterModel = Builders.withBuilder(() -> new CCloudClusterModelBuilder(copies))
                .use(numCells(enableCells)).in(CCloudClusterModelBuilder::withCells)
                .build(CCloudClusterModelBuilder::build);

        // 1.2 Create On-Prem cluster models
        Arbitrary<ClusterModels> onPremClusterModel = Builders.withBuilder(() -> new OnPremClusterModelBuilder(copies))
                .use(numCells(enableCells)).in(OnPremClusterModelBuilder::withCells)
                .use(numRacks()).in(OnPremClusterModelBuilder::withRacks)
                .use(brokerDiskSize()).in(OnPremClusterModelBuilder::withDiskSize)
                .build(OnPremClusterModelBuilder::build);

        // 1.3 Create no-rack unique clusterModels
        Arbitrary<ClusterModels> noRackClusterModel = Builders.withBuilder(() -> new NoRackClusterModelBuilder(copies))
                .use(numBrokersWithNoRackPresent(brokerStateOptions.size() + 1)).in(NoRackClusterModelBuilder::withBrokersAndRacks) // +1 required ALIVE
                .use(brokerDiskSize()).in(NoRackClusterModelBuilder::withBrokerDiskSize)
                .build(NoRackClusterModelBuilder::build);

        // 1.4 Pick the cluster type (only on-prem clusters when replica placement is requested)
        Arbitrary<ClusterModels> clusterModelsArbitrary =
                dataGenerationOptions.contains(ClusterModelGeneratorFlag.REPLICA_PLACEMENT)
                        ? onPremClusterModel : Arbitraries.frequencyOf(
                Tuple.of(2, noRackClusterModel), // no-rack cluster
                Tuple.of(49, ccloudClusterModel), // CCloud cluster with 3 racks
                Tuple.of(49, onPremClusterModel) // on-prem cluster with 1 or more racks
        );

        // 2. Add brokers to the given generated clusters with different states.
        clusterModelsArbitrary = Combinators.combine(clusterModelsArbitrary, Arbitraries.just(brokerStateOptions), Arbitraries.randoms())
                .as(ClusterModelPBTUtils::createBrokers);

        // 3. Prepare topics and their partitions and relocate them over the brokers
        clusterModelsArbitrary = Combinators.combine(clusterModelsArbitrary,
                Arbitraries.randoms(), numTopicsPerCell(), numPartitions())
                .as(ClusterModelPBTUtils::setupTopicAndPartitions);

        // (Optional) 4. create replica placements over configured topics
        if (dataGenerationOptions.contains(ClusterModelGeneratorFlag.REPLICA_PLACEMENT)) {
            // Placement reads the topics created in step 3, so this step must follow it.
            clusterModelsArbitrary = Combinators.combine(clusterModelsArbitrary, Arbitraries.randoms())
                    .as(ClusterModelPBTUtils::createReplicaPlacement);
        }

        // 5. Relocate replicas over brokers by a distribution strategy and the load creation.
        clusterModelsArbitrary = Combinators.combine(clusterModelsArbitrary, loadAndDistributionStrategy(distributionStrategy, loadStrategy), Arbitraries.randoms())
                .as((clusterModels, loadAndDistributionStrategy, random) -> {
                    collectStats("ReplicaDistributionStrategy", loadAndDistributionStrategy.get1());
                    collectStats("ReplicaLoadStrategy", loadAndDistributionStrategy.get2());

                    // Without RESOURCE_USAGE no load is set, but the distribution strategy is
                    // still applied.
                    if (dataGenerationOptions.contains(ClusterModelGeneratorFlag.RESOURCE_USAGE)) {
                        if (loadAndDistributionStrategy.get2() == ReplicaLoadStrategy.UNIFORM) {
                            createUniformReplicaLoad(clusterModels, kccConfig);
                        } else {
                            createUnevenReplicaLoad(clusterModels, kccConfig, random);
                        }
                    }

                    return applyReplicaDistributionStrategy(clusterModels, loadAndDistributionStrategy.get1(), random);
                });

        return clusterModelsArbitrary;
    }

    /**
     * Moves every replica in the index range [startIdxIncl, endIdxExcl) onto the given broker in
     * every copy held by clusters, so the copies end up with the same layout. A replica is skipped
     * when it already sits on the target broker, or when the target already holds another replica
     * of the same partition, because one broker cannot host two replicas of a partition. The
     * source broker id is read before the move, since the replica's broker changes once it is
     * relocated.
     */
    private static void relocateReplicasInRange(List<Replica> replicas, int startIdxIncl, int endIdxExcl, Broker broker, ClusterModels clusters) {
        for (int replicaIdx = startIdxIncl; replicaIdx < endIdxExcl; replicaIdx++) {
            Replica replicaToMove = replicas.get(replicaIdx);
            if (!replicaToMove.broker().equals(broker) && !broker.hasReplicaOfPartition(replicaToMove.topicPartition())) {
                int sourceBrokerId = replicaToMove.broker().id();
                clusters.forEach(clusterModel ->
                        clusterModel.relocateReplica(replicaToMove.topicPartition(), sourceBrokerId, broker.id()));
            }
        }
    }

    private static ClusterModels applyUniformReplicaDistributionStrategyInCell(ClusterModels clusters, Cell cell,
                                                                               List<Replica> shuffledCellReplicas,
                                                                               Collection<Broker> cellBrokersWhichArentNew) {
        // The total count includes excluded-topic replicas, but shuffledCellReplicas holds only
        // included ones. The target per broker therefore covers both kinds, and each broker's own
        // excluded replicas are subtracted below. Example: 23 replicas over 4 brokers gives
        // ceil(5.75) = 6, so a broker that already holds 2 excluded-topic replicas takes the next
        // 4 included replicas from the list.
        int totalNumOfReplicasInCell = clusters.totalReplicaCount(cell);
        int startReplicaIdx = 0;
        // Use all replicas in a cell to compute average replica count per broker.
        // This ensures that the average replica count on a broker won't be fractional
        // when there are internal topics present in cell, for eg: each broker
        // should have 10 replicas (uniform distribution), but I want only 1 replica
        // of cell-__consumer_offsets on each broker, which would make total replicas
        // in cell non-divisible by number of brokers in the cell if not accounted for.
        int numReplicasPerBroker = (int) Math.ceil((double) totalNumOfReplicasInCell / cellBrokersWhichArentNew.size());
        for (Broker broker : cellBrokersWhichArentNew) {
            int numNonInternalReplicasPerBroker = numReplicasPerBroker;
            // We account for distribution of internal topic replicas on each broker individually.
            for (String excludedTopicInCell : getExcludedTopics(cell)) {
                numNonInternalReplicasPerBroker -= broker.numReplicasOfTopicInBroker(excludedTopicInCell);
            }
            // The end index is capped at the list size, so the last brokers can get fewer
            // replicas, or none once the list is used up.
            relocateReplicasInRange(shuffledCellReplicas, startReplicaIdx, Math.min(shuffledCellReplicas.size(), startReplicaIdx + numNonInternalReplicasPerBroker), broker, clusters);
            startReplicaIdx += numNonInternalReplicasPerBroker;
        }
        return clusters;
    }

    private static ClusterModels applyLinearReplicaDistributionStrategyInCell(ClusterModels clusters,
                                                                              List<Replica> shuffledCellReplicas,
                                                                              Collection<Broker> cellBrokersWhichArentNew) {
        /* For the linear distribution strategy, broker i (0 <= i < N) in the cell gets 1 + D * i replicas.
         * To cover all replicas of the cell we need:
         *   Total_replicas_in_a_cell <= sum(i = 0 .. N-1, 1 + D * i) = N + D * N * (N - 1) / 2
         *   ==> D >= (2 * Total_replicas_in_a_cell / N - 2) / (N - 1)
         */
        double result = ((2.0 * shuffledCellReplicas.size()) / cellBrokersWhichArentNew.size()) - 2.0;
        // Example: 20 replicas on 4 brokers gives result = 2 * 20 / 4 - 2 = 8 and increment =
        // ceil(8 / 3) = 3. The brokers then take 1, 4, 7 and 10 replicas, and the last is capped
        // at the 8 left. When result is negative, for example 3 replicas on 4 brokers, the ceiling
        // is 0 and every broker takes 1. With a single broker the division gives infinity or NaN,
        // but the increment is never used because the loop runs only once.
        int increment = (int) Math.ceil(result / (cellBrokersWhichArentNew.size() - 1));
        int numReplicaOnBroker = 1;
        int globalReplicaIdx = 0;
        for (Broker broker : cellBrokersWhichArentNew) {
            int maxReplicaIdx = globalReplicaIdx + numReplicaOnBroker;
            int upperBound = Math.min(shuffledCellReplicas.size(), maxReplicaIdx);
            relocateReplicasInRange(shuffledCellReplicas, globalReplicaIdx, upperBound, broker, clusters);
            globalReplicaIdx = upperBound;
            numReplicaOnBroker += increment;
        }
        return clusters;
    }

    private static ClusterModels applyExponentialReplicaDistributionStrategyInCell(ClusterModels clusters,
                                                                                   List<Replica> shuffledCellReplicas,
                                                                                   Collection<Broker> cellBrokersWhichArentNew) {
        /* For the exponential distribution strategy, broker i (0 <= i < N) in the cell gets D^i replicas.
         * To cover all replicas of the cell we need:
         *   1 + D^1 + D^2 + ... + D^(N-1) = (D^N - 1) / (D - 1) > Total_replicas_in_a_cell
         *   ==> D^N > (Total_replicas_in_a_cell * (D - 1)) + 1
         * We start with D = 2 and increase it by 1 until the condition is satisfied. With a single broker
         * no D satisfies it, and that broker already holds all the cell's replicas, so the first D is used.
         */
        int multiplier = 2;
        while (true) {
            // Example: 20 replicas on 4 brokers. D = 2 gives rhs = 21 and 2^4 = 16, which fails. D
            // = 3 gives rhs = 41 and 3^4 = 81, which passes, so the brokers take 1, 3 and 9
            // replicas and the fourth is capped at the 7 left.
            int rhs = shuffledCellReplicas.size() * (multiplier - 1) + 1;
            if (cellBrokersWhichArentNew.size() <= 1 || Math.pow(multiplier, cellBrokersWhichArentNew.size()) > rhs) {
                int numReplicaOnBroker = 1;
                int globalReplicaIdx = 0;
                for (Broker broker : cellBrokersWhichArentNew) {
                    int maxReplicaIdx = globalReplicaIdx + numReplicaOnBroker;
                    int upperBound = Math.min(shuffledCellReplicas.size(), maxReplicaIdx);
                    relocateReplicasInRange(shuffledCellReplicas, globalReplicaIdx, upperBound, broker, clusters);
                    globalReplicaIdx = upperBound;
                    numReplicaOnBroker *= multiplier;
                }
                return clusters;
            }
            multiplier++;
        }
    }

    /**
     * Apply the distribution strategy to the generated clusters. Brokers will have replicas based on the strategy given
     * and cells in the clusterModel will have replicas shuffled.
     *
     * @param clusters Existing cluster models to apply the strategy on.
     * @param distributionStrategy The distribution strategy that will be applied to the generated clusters
     * @param random An instance of random that is passed down from jqwik generation.
     * @return The cluster models with replicas distributed by the given strategy.
     */
    private static ClusterModels applyReplicaDistributionStrategy(ClusterModels clusters,
                                                                  ReplicaDistributionStrategy distributionStrategy,
                                                                  Random random) {
        if (clusters.cells().size() == clusters.numBrokers()) {
            // No distribution strategy applicable when each cell only has 1 broker. When
            // this happens, the replica placement is just kept as-is.
            return clusters;
        }

        /*
         * Each cell distributes replicas of all included topics over the cell's brokers in a distributionStrategy-dependant manner.
         *
         * We shuffle all the replicas that exist in a cell so that each broker gets different replicas than
         * other brokers in the cell. Then, the replicas are assigned to the brokers according to the distribution strategy.
         */
        for (Cell cell : clusters.cells().values()) {
            // Only included replicas are redistributed. Excluded-topic replicas keep the
            // round-robin placement from setupTopicAndPartitions.
            List<Replica> cellReplicas = clusters.allIncludedReplicas(cell);
            // Replicas are shuffled in a cell regardless of the distribution strategy
            Collections.shuffle(cellReplicas, random);

            // NEW brokers receive no replicas, either here or in setupTopicAndPartitions, so they
            // always start empty.
            Collection<Broker> cellBrokersWhichArentNew = cellBrokersWhichArentNew(cell);

            switch (distributionStrategy) {
                case UNIFORM:
                    /* For uniform replica distribution strategy, we are solving for num_replicas_per_broker in the equation below.
                     *  1. Total_replicas_in_a_cell <= Broker_0 in cell num replicas + Broker_1 in cell num replicas + ... + Broker_N (num brokers  - 1) num replicas
                     *  2. Each broker has num_replicas_per_broker
                     *    == Total_replicas_in_a_cell <= N(num_replicas_per_broker)
                     *    == num_replicas_per_broker >= Total_replicas_in_a_cell / N */
                    applyUniformReplicaDistributionStrategyInCell(clusters, cell, cellReplicas, cellBrokersWhichArentNew);
                    break;

                case LINEAR:
                    applyLinearReplicaDistributionStrategyInCell(clusters, cellReplicas, cellBrokersWhichArentNew);
                    break;

                case EXPONENTIAL:
                    applyExponentialReplicaDistributionStrategyInCell(clusters, cellReplicas, cellBrokersWhichArentNew);
                    break;

                case NONE:
                    // Nothing needs to done here, the replicas are left as-is.
                    break;
            }
        }
        return clusters;
    }

    private static ClusterModels createClusterModels(int copies, int numRacks, int numCells, double diskSizeInGB, ClusterModelType clusterModelType) {
        // create empty cluster with the number of racks and cells
        collectStats("numCells", numCells);
        ModelGeneration modelGeneration = new ModelGeneration(0, 0L);
        // diskSizeInGB is a double, so the product cannot overflow. For example, 10240 GB gives
        // 10,995,116,277,760 bytes.
        double diskSizeInBytes = diskSizeInGB * 1024 * 1024 * 1024;
        double networkInbound = 100 * 1024 * 1024;
        double networkOutbound = 100 * 1024 * 1024;
        Map<Resource, Double> capacity = new HashMap<>();
        capacity.put(Resource.DISK, diskSizeInBytes);
        capacity.put(Resource.NW_IN, networkInbound);
        capacity.put(Resource.NW_OUT, networkOutbound);
        capacity.put(Resource.CPU, 100.0);
        Map<String, Double> capacityByLogDir = new HashMap<>();
        // The single log dir gets the whole disk capacity, so per-disk and per-log-dir capacities
        // agree.
        capacityByLogDir.put("/mnt/data/log", diskSizeInBytes);
        BrokerCapacityInfo brokerCapacityInfo = new BrokerCapacityInfo(capacity, capacityByLogDir);
        ClusterModels clusters = new ClusterModels(copies, modelGeneration, 1.0, clusterModelType, brokerCapacityInfo);
        for (int i = 0; i < numRacks; i++) {
            clusters.createRack(Integer.toString(i));
        }

        for (int i = 0; i < numCells; i++) {
            // Cell ids are "0" to "numCells-1". createBrokers and both getExcludedTopics overloads
            // build names from the same indices.
            clusters.createCell(Integer.toString(i));
        }

        // Excluded topics are registered for every cell before any topic exists. They are created
        // later in setupTopicAndPartitions under the same names.
        clusters.setExcludedTopics(getExcludedTopics(numCells));

        return clusters;
    }

    private static ClusterModels createBrokers(ClusterModels clusterModels, Set<Broker.State> specialStates, Random random) {
        int numCells = clusterModels.cells().size();

        // Brokers are spread over racks as evenly as possible.
        int numBrokersToCreate = numBrokersToCreate(specialStates.size(), numCells,
                clusterModels.numRacks(), random, clusterModels.clusterModelType());

        // Integer division drops any remainder, so those brokers are never created. On-prem counts
        // are always a multiple of numCells. CCloud counts may not be: 11 CKUs over 4 cells gives
        // 33 / 4 = 8 brokers per cell, and 32 in total.
        int numBrokersToCreatePerCell = numBrokersToCreate / numCells;
        // The state counts are computed once and reused for every cell, so every cell gets the
        // same mix of states.
        Map<Broker.State, Integer> numBrokersInCellPerState = computeNumBrokersPerState(specialStates, numBrokersToCreatePerCell, random, clusterModels.isCCloudCluster());

        // Pool of broker states for one cell; every cell takes its broker states from the same shuffled pool.
        List<Broker.State> brokerStatesInCellPool = new ArrayList<>();

        for (Map.Entry<Broker.State, Integer> entry : numBrokersInCellPerState.entrySet()) {
            IntStream.range(0, entry.getValue()).forEach(i -> brokerStatesInCellPool.add(entry.getKey()));
        }

        // The pool is shuffled once and every cell walks it from the start. Brokers at the same
        // position in different cells therefore share a state. The pool size equals
        // numBrokersToCreatePerCell, because the per-state counts sum to it, so next() never runs
        // out.
        Collections.shuffle(brokerStatesInCellPool, random);

        IntStream.range(0, numCells)
                .forEach(cellId -> {
                    Iterator<Broker.State> brokerStatesPoolIterator = brokerStatesInCellPool.iterator();
                    // Broker ids are global across cells: cell c gets ids c*k to (c+1)*k-1. Racks
                    // are assigned as id % numRacks. Example: 2 racks and 3 brokers per cell puts
                    // cell 0 (ids 0, 1, 2) on racks 0, 1, 0 and cell 1 (ids 3, 4, 5) on racks 1,
                    // 0, 1.
                    IntStream.range(cellId * numBrokersToCreatePerCell, (cellId + 1) * numBrokersToCreatePerCell)
                            .forEach(brokerId ->
                                    clusterModels.createBroker(brokerId % clusterModels.numRacks(),
                                            String.valueOf(cellId), brokerId, brokerStatesPoolIterator.next()));
                });

        return clusterModels;
    }

    /**
     * Compute the number of brokers to create in a cluster based on the cluster model type:
     * <pre>
     * ONPREM:
     *          Each rack in each cell gets enough brokers for 1 alive broker plus the special states.
     *
     * CCLOUD:
     *          At least 3 alive brokers plus the special states per cell.
     *          1 CKU is 3 brokers, except a single-CKU cluster which has 4 brokers.
     *
     * NORACK:
     *          One broker per rack.
     * </pre>
     * @param numSpecialStates The number of special broker states to be present in a cluster
     * @param numCells The number of cells present in a cluster
     * @param numRacks The number of racks present in a cluster
     * @param random An instance of random that is passed down from jqwik generation.
     * @param clusterModelType The type of the cluster model.
     * @return The number of brokers to create in the cluster.
     */
    private static int numBrokersToCreate(int numSpecialStates, int numCells, int numRacks, Random random,
                                          ClusterModelType clusterModelType) {

        final int numNormalStates = 1; // NORMAL
        final int numBrokersPerCku = 3; //1 CKU = 3 brokers
        final int numBrokersWhenSingleCku = 4; //a special case of CKU=1

        if (clusterModelType == ClusterModelType.CCLOUD) {
            final int numRequiredBrokersInAliveState = 3;

            // Example: 3 special states give ceil((3 + 3) / 3) = 2 CKUs per cell. With 4 cells the
            // lower bound is 8 CKUs and the random pick falls in nextInt(50 - 12) + 12, that is 12
            // to 49. With MAX_NUM_CELLS = 4 and at most 3 special states, the nextInt bound is
            // always positive.
            int ckuPerCellLowerBound = Math.max(
                    1, // Sub-CKU is not possible
                    (int) Math.ceil((double) (numSpecialStates + numRequiredBrokersInAliveState) / numBrokersPerCku));
            int lowerBoundCku = ckuPerCellLowerBound * numCells;

            // A CKU count between (ckuPerCellLowerBound + 1) * numCells (inclusive) and MAX_NUM_CKU (exclusive).
            int greaterThanLowerBoundCku = random.nextInt(MAX_NUM_CKU - ((ckuPerCellLowerBound + 1) * numCells))
                    + ((ckuPerCellLowerBound + 1) * numCells);

            // Use the lower bound about 10% of the time.
            int numCkus = random.nextDouble() <= 0.10 ? lowerBoundCku : greaterThanLowerBoundCku;
            collectStats("CCloudCkus", numCkus);

            // Only a single-cell cluster with no special states can reach 1 CKU, and it then gets
            // 4 brokers instead of 3.
            return numCkus == 1 ? numBrokersWhenSingleCku : numBrokersPerCku * numCkus;
        } else if (clusterModelType == ClusterModelType.ONPREM) {
            // Example: 3 special states on 2 racks gives ceil(4 / 2) = 2 brokers per rack, so each
            // cell has 4 brokers and always has room for one ALIVE broker plus one broker per
            // special state.
            int numBrokersPerRackPerCell = Math.max(1, (int) Math.ceil((double) (numSpecialStates + numNormalStates) / numRacks));
            return numCells * numRacks * numBrokersPerRackPerCell;
        } else if (clusterModelType == ClusterModelType.NORACK) {
            // For NORACK the rack count equals the broker count chosen by
            // NoRackClusterModelBuilder, so each broker gets its own rack.
            return numRacks;
        } else {
            throw new IllegalStateException("Unrecognized ClusterModelType " + clusterModelType);
        }
    }

    private static Map<Broker.State, Integer> computeNumBrokersPerState(Set<Broker.State> specialStates,
                                                                        int numBrokersToCreate, Random random,  boolean isCloudCluster) {
        collectStats("numBrokers", numBrokersToCreate);
        int minNumAliveBrokersToCreate = isCloudCluster ? 3 : 1;
        // This check guarantees that upperBound below is at least 1 on every iteration, which
        // Random.nextInt requires. Each state takes at most what is left after reserving the
        // minimum number of ALIVE brokers and one broker per state still to come.
        if (numBrokersToCreate - minNumAliveBrokersToCreate < specialStates.size()) {
            throw new IllegalArgumentException("Not enough brokers (" + numBrokersToCreate + ") for all required special "
                    + "states (" + specialStates + ") to be present");
        }

        Map<Broker.State, Integer> result = new EnumMap<>(Broker.State.class);
        int numRemainingBrokers = numBrokersToCreate;
        int numRemainingSpecialStates = specialStates.size();

        // we must guarantee that we create enough ALIVE brokers, at least 1 of each broker special state
        for (Broker.State specialState : specialStates) {
            numRemainingSpecialStates--;

            // Reserve the minimum number of ALIVE brokers and one broker for each remaining special state.
            int upperBound = numRemainingBrokers - numRemainingSpecialStates - minNumAliveBrokersToCreate;
            // Example: 6 CCloud brokers with DEAD and NEW. DEAD gets 1 or 2 (upperBound = 6 - 1 -
            // 3). If it gets 2, NEW gets exactly 1 (upperBound = 4 - 0 - 3), and the remaining 3
            // brokers become ALIVE.
            int numBrokersForState = random.nextInt(upperBound) + 1; // 1 <= x <= upperbound
            result.put(specialState, numBrokersForState);
            numRemainingBrokers -= numBrokersForState;
        }
        collectStats("deadBrokersPercent", 100 * result.getOrDefault(Broker.State.DEAD, 0) / numBrokersToCreate);
        collectStats("ignoredBrokersPercent", 100 * result.getOrDefault(Broker.State.IGNORE, 0) / numBrokersToCreate);

        result.put(Broker.State.ALIVE, numRemainingBrokers);
        return result;
    }

    /**
     * Generate placement data for topic and partitions. Set up topics and their partitions when creating them.
     * The load will still be uneven at this stage.
     *
     * @param clusters Existing cluster models that topics will be added in.
     * @param random An instance of random that is passed down from jqwik generation.
     * @param numTopicsPerCell The number of topics in a cell.
     * @param numPartitions The number of partitions per topic.
     * @return The cluster models with topics and partitions created in every cell.
     */
    private static ClusterModels setupTopicAndPartitions(ClusterModels clusters,
                                                         Random random,
                                                         int numTopicsPerCell,
                                                         int numPartitions) {

        collectStats("numTopicsPerCell", numTopicsPerCell);
        collectStats("numPartitions", numPartitions);

        for (Cell cell : clusters.cells().values()) {
            List<String> topicNames = new ArrayList<>();
            for (int topicIdx = 1; topicIdx <= numTopicsPerCell; topicIdx++) {
                topicNames.add(cellPrefix(cell.id()) + "-topic-" + topicIdx);
            }
            // Excluded topics get replicas in each cell like any other topic.
            topicNames.addAll(getExcludedTopics(cell));

            /*
             Replicas are assigned to the brokers of the cell in a round-robin manner:
             Broker 0 ==> Broker 1 ==> ... ==> Broker N ==> Broker 0 ...
             continuing across partitions and topics.
             */

            List<Broker> cellBrokersWhichArentNew = cellBrokersWhichArentNew(cell);

            // set up topics and their partitions replica to the brokers
            int brokerIdx = 0;
            for (String topicName : topicNames) {
                // CCloud cells always have at least 3 non-NEW brokers, so a replication factor of
                // 3 fits. On-prem picks 1 to the number of non-NEW brokers. Since the factor never
                // exceeds the broker count, the consecutive round-robin slots of one partition
                // always land on distinct brokers.
                int replicationFactor = clusters.isCCloudCluster() ? 3 : random.nextInt(cellBrokersWhichArentNew.size()) + 1;
                for (int partitionIdx = 0; partitionIdx < numPartitions; partitionIdx++) {
                    TopicPartition tp = new TopicPartition(topicName, partitionIdx);
                    for (int index = 0; index < replicationFactor; index++) {
                        // brokerIdx carries over across partitions and topics. Example: 3 brokers
                        // with factor 2 put partition 0 on brokers 0 and 1, and partition 1 on
                        // brokers 2 and 0.
                        String rackId = clusters.rackId(cellBrokersWhichArentNew.get(brokerIdx).id());

                        clusters.createReplica(rackId, cellBrokersWhichArentNew.get(brokerIdx).id(), tp, index);
                        brokerIdx++;

                        // When assigning replicas to the brokers, we don't care about the distribution because there
                        // is a broker distribution step that comes after.
                        brokerIdx %= cellBrokersWhichArentNew.size();
                    }
                }
            }
        }

        return clusters;
    }

    /**
     * Generate uneven load by picking a random value for network, disk and cpu resource utilization.
     *
     * @param clusters Existing cluster with placement data and the cells prepared.
     * @param kccConfig The configuration of Cruise Control to determine the network and disk utilization threshold.
     * @param random An instance of random that is passed down from jqwik generation.
     * @return The cluster models with uneven resource usage.
     */
    private static ClusterModels createUnevenReplicaLoad(ClusterModels clusters,
                                                         KafkaCruiseControlConfig kccConfig,
                                                         Random random) {

        // Since the PBT uses double, there is a possibility that the number will go over 1. This is a hack to reduce the chances of that happening.
        double thresholdWiggle = 0.10;
        // Each threshold is lowered by 0.10, so a configured 0.8 becomes 0.7.
        double diskThreshold = kccConfig.getDouble("disk.max.load") - thresholdWiggle;
        double networkInboundThreshold = kccConfig.getDouble("network.inbound.capacity.threshold") - thresholdWiggle;
        double networkOutboundThreshold = kccConfig.getDouble("network.outbound.capacity.threshold") - thresholdWiggle;
        double cpuThreshold = kccConfig.getDouble("cpu.capacity.threshold") - thresholdWiggle;

        clusters.setRandomLoad(random, diskThreshold, networkInboundThreshold, networkOutboundThreshold, cpuThreshold);

        return clusters;
    }

    /**
     * Set the load to be uniform for each replica.
     * @param clusters Existing cluster with placement data and cells prepared.
     * @param kccConfig The configuration of Cruise Control to determine the network and disk utilization threshold.
     * @return The cluster models with uniform resource utilization.
     */
    private static ClusterModels createUniformReplicaLoad(ClusterModels clusters,
                                                          KafkaCruiseControlConfig kccConfig) {

        //max number of replicas in a rack on the cell that has the most number of replicas on that rack
        int maxReplicasOnARackOnACell = 0;

        for (Cell cell : clusters.cells().values()) {
            Map<String, Integer> numReplicasOnCellByRack = new HashMap<>();

            for (Broker broker : cell.brokers()) {
                numReplicasOnCellByRack.merge(broker.rack().id(), broker.replicas().size(), Integer::sum);
            }

            // This tracks the largest replica count found on one rack within one cell.
            maxReplicasOnARackOnACell = Math.max(maxReplicasOnARackOnACell, Collections.max(numReplicasOnCellByRack.values()));
        }

        int numOfBrokers = clusters.numBrokers();
        int brokersOnARackOnACell = numOfBrokers / clusters.cells().size() / clusters.aliveRackIds().size();
        // Example: a busiest rack/cell total of 30 replicas with 2 brokers there gives 15 per
        // broker. With 12 brokers this yields 180. Dividing cluster capacity by this count sizes
        // each replica as if every broker held the busiest rack's per-broker share.
        int totalReplicaCount = (int) Math.ceil(maxReplicasOnARackOnACell / (double) brokersOnARackOnACell) * numOfBrokers;

        double thresholdWiggle = 0.10;

        double totalDiskCapacityInBytes = clusters.capacityFor(Resource.DISK);
        double diskThreshold = kccConfig.getDouble("disk.max.load") - thresholdWiggle;
        double individualReplicaDiskSizeInBytes = totalDiskCapacityInBytes * diskThreshold / totalReplicaCount;

        double totalNetworkInboundCapacity = clusters.capacityFor(Resource.NW_IN);
        double networkInboundThreshold = kccConfig.getDouble("network.inbound.capacity.threshold") - thresholdWiggle;
        double individualReplicaNetworkInbound = totalNetworkInboundCapacity * networkInboundThreshold / totalReplicaCount;

        double totalNetworkOutboundCapacity = clusters.capacityFor(Resource.NW_OUT);
        double networkOutboundThreshold = kccConfig.getDouble("network.outbound.capacity.threshold") - thresholdWiggle;
        double individualReplicaNetworkOutbound = totalNetworkOutboundCapacity * networkOutboundThreshold / totalReplicaCount;

        double totalCpuCapacity = clusters.capacityFor(Resource.CPU);
        double cpuThreshold = kccConfig.getDouble("cpu.capacity.threshold") - thresholdWiggle;
        double individualReplicaCpu = totalCpuCapacity * cpuThreshold / totalReplicaCount;

        clusters.setLoad(individualReplicaDiskSizeInBytes, individualReplicaNetworkInbound,
                individualReplicaNetworkOutbound, individualReplicaCpu);

        return clusters;
    }

    /**
     * Create random replica and observer placement constraints on the racks of alive brokers for every
     * topic that is not excluded. Nothing is done when there is at most one alive rack.
     *
     * @param clusters Existing cluster.
     * @param random An instance of random that is passed down from jqwik generation.
     * @return The cluster models with placement data.
     */
    private static ClusterModels createReplicaPlacement(ClusterModels clusters, Random random) {
        List<String> rackIds = new ArrayList<>(clusters.aliveRackIds());
        if (rackIds.size() <= 1) {
            return clusters;
        }

        Set<String> topics = clusters.topics();
        topics.removeAll(clusters.excludedTopics());

        Map<String, TopicPlacement> topicPlacements = new HashMap<>(topics.size());

        // This must be at least 1 for the nextInt call below. Every alive rack in every cell holds
        // at least one broker.
        int numBrokersPerRackPerCell = clusters.numBrokers() / clusters.aliveRackIds().size() / clusters.cells().size();

        for (String topic : topics) {
            List<TopicPlacement.ConstraintCount> replicaConstraints = new LinkedList<>();
            List<TopicPlacement.ConstraintCount> observerConstraints = new LinkedList<>();

            // This picks between 2 and rackIds.size() - 1 racks, or exactly 2 when there are only
            // 2 or 3 racks.
            int numPlacementRacks = Math.max(2, random.nextInt(rackIds.size()));
            Collections.shuffle(rackIds, random);
            for (int rackIdx = 0; rackIdx < numPlacementRacks; rackIdx++) {

                String rackId = rackIds.get(rackIdx);
                Map<String, String> constraint = new HashMap<>();
                constraint.put("rack", rackId);

                // Constraint count must be at least 1 and there are at most a
                // number of broker in a rack and a cell for a topic to be on.
                int brokersToUse = random.nextInt(numBrokersPerRackPerCell) + 1;
                TopicPlacement.ConstraintCount replicaConstraint = TopicPlacement.ConstraintCount.of(brokersToUse, constraint);

                boolean addReplicaConstraint = random.nextBoolean();
                // The first constraint always goes to replicas, so every topic has at least one
                // replica constraint. Later constraints are split between replicas and observers
                // by a coin flip.
                if (!replicaConstraints.isEmpty() && !addReplicaConstraint) {
                    observerConstraints.add(replicaConstraint);
                } else {
                    replicaConstraints.add(replicaConstraint);
                }
            }

            topicPlacements.put(topic, createTopicPlacement(replicaConstraints, observerConstraints));
        }

        clusters.setTopicPlacements(topicPlacements);

        return clusters;
    }


    private static TopicPlacement createTopicPlacement(List<TopicPlacement.ConstraintCount> replicaConstraints,
                                                       List<TopicPlacement.ConstraintCount> observerConstraints) {
        // Example output: {"version":1,"replicas":[{"count": 2,
        // "constraints":{"rack":"1"}}],"observers":[]}. An empty observer list yields
        // "observers":[].
        String topicPlacementJson =
                "{"
                        + "\"version\":1,"
                        + "\"replicas\":[" + getConstraintString(replicaConstraints) + "],"
                        + "\"observers\":[" + getConstraintString(observerConstraints) + "]"
                        + "}";
        return TopicPlacement.parse(topicPlacementJson).get();
    }

    /**
     * Build a valid constraint string that represents a list of different constraints for the topicPlacement.
     *
     * @param constraints the list of constraints assigned.
     * @return a string representation of a list of topicPlacement constraints.
     */
    private static String getConstraintString(List<TopicPlacement.ConstraintCount> constraints) {
        // An empty list yields an empty string, so the surrounding brackets form an empty JSON
        // array.
        return constraints.stream().map(constraint -> "{"
                + "\"count\": " + constraint.count() + ", "
                + "\"constraints\":{"
                + constraint.constraints().entrySet().stream()
                .map(entry -> "\"" + entry.getKey() + "\":\"" + entry.getValue() + "\"")
                .collect(Collectors.joining(","))
                + "}"
                + "}")
                .collect(Collectors.joining(","));
    }

    /**
     * The number of cells in a clusterModel.
     *
     * @return An arbitrary that generates a number of cells between 2 and {@link #MAX_NUM_CELLS} when cells are
     * enabled, otherwise 1.
     */
    private static Arbitrary<Integer> numCells(boolean enable) {
        // Cells enabled gives 2 to MAX_NUM_CELLS cells; disabled always gives exactly 1 cell.
        return enable ? Arbitraries.integers().between(2, MAX_NUM_CELLS) : Arbitraries.just(1);
    }

    private static Arbitrary<Integer> numRacks() {

        return Arbitraries.integers().between(1, MAX_NUM_RACKS);
    }

    private static Arbitrary<Integer> numBrokersWithNoRackPresent(int numBrokerStates) {
        return Arbitraries.integers().between(numBrokerStates, MAX_NUM_RACKS);
    }


    /**
     * Broker disk sizes, picking a high end of numbers capped at 10 TB.
     *
     * @return An arbitrary that can generate disk in gigabytes dividable by a multiple of 256 up to 10 terra-bytes.
     */
    private static Arbitrary<Double> brokerDiskSize() {
        // This gives 256 GB to 10240 GB in steps of 256.
        return Arbitraries.integers()
                .between(1, 40)
                .map(diskMultiplier -> (double) (CCLOUD_BROKER_DISK_SIZE_IN_GB * diskMultiplier));
    }

    private static Arbitrary<Integer> numTopicsPerCell() {
        return Arbitraries.integers().between(1, MAX_NUM_TOPICS);
    }

    private static Arbitrary<Integer> numPartitions() {
        return Arbitraries.integers().between(1, MAX_NUM_PARTITIONS);
    }

    /**
     * Currently, the load strategies created are uniform and uneven. A tuple is used here to retrieve a compatible
     * combination of distribution strategy and load strategy; uniform load is never paired with uniform distribution
     * unless both are given explicitly.
     *
     * @param distributionStrategy The requested distribution strategy, or NONE to pick one.
     * @param loadStrategy The requested load strategy, or NONE to pick one.
     * @return An arbitrary that can be used by jqwik to generate a tuple of distribution strategy and compatible load strategy.
     */
    private static Arbitrary<Tuple.Tuple2<ReplicaDistributionStrategy, ReplicaLoadStrategy>> loadAndDistributionStrategy(ReplicaDistributionStrategy distributionStrategy,
                                                                                                                          ReplicaLoadStrategy loadStrategy) {
        // NONE in either argument means "choose one", so the returned tuple never holds NONE in
        // either position.
        if (!distributionStrategy.equals(ReplicaDistributionStrategy.NONE)
                && !loadStrategy.equals(ReplicaLoadStrategy.NONE)) {
            return Arbitraries.just(Tuple.of(distributionStrategy, loadStrategy));
        } else if (distributionStrategy.equals(ReplicaDistributionStrategy.NONE)
                && loadStrategy.equals(ReplicaLoadStrategy.NONE)) {
            return Arbitraries.of(
                    Tuple.of(ReplicaDistributionStrategy.UNIFORM, ReplicaLoadStrategy.UNEVEN),
                    Tuple.of(ReplicaDistributionStrategy.LINEAR, ReplicaLoadStrategy.UNIFORM),
                    Tuple.of(ReplicaDistributionStrategy.LINEAR, ReplicaLoadStrategy.UNEVEN),
                    Tuple.of(ReplicaDistributionStrategy.EXPONENTIAL, ReplicaLoadStrategy.UNIFORM),
                    Tuple.of(ReplicaDistributionStrategy.EXPONENTIAL, ReplicaLoadStrategy.UNEVEN));
        } else {
            if (loadStrategy.equals(ReplicaLoadStrategy.NONE)) {
                if (distributionStrategy.equals(ReplicaDistributionStrategy.UNIFORM)) {
                    return Arbitraries.just(Tuple.of(distributionStrategy, ReplicaLoadStrategy.UNEVEN));
                } else {
                    return Arbitraries.of(
                            Tuple.of(distributionStrategy, ReplicaLoadStrategy.UNEVEN),
                            Tuple.of(distributionStrategy, ReplicaLoadStrategy.UNIFORM));
                }
            } else {
                if (loadStrategy.equals(ReplicaLoadStrategy.UNIFORM)) {
                    // Uniform load is never paired with uniform distribution here.
                    return Arbitraries.of(
                            Tuple.of(ReplicaDistributionStrategy.LINEAR, loadStrategy),
                            Tuple.of(ReplicaDistributionStrategy.EXPONENTIAL, loadStrategy)
                    );
                } else {
                    return Arbitraries.of(
                            Tuple.of(ReplicaDistributionStrategy.UNIFORM, loadStrategy),
                            Tuple.of(ReplicaDistributionStrategy.LINEAR, loadStrategy),
                            Tuple.of(ReplicaDistributionStrategy.EXPONENTIAL, loadStrategy)
                    );
                }
            }
        }
    }

    public static Map<String, Object> getConfig() {
        // Every other setting, including the thresholds read by the load generators, comes from
        // the KafkaCruiseControlConfig defaults.
        Map<String, Object> config = new HashMap<>();
        config.put("bootstrap.servers", "localhost:9091");
        config.put("zookeeper.connect", "localhost:2081");
        return config;
    }

    public static KafkaCruiseControlConfig getKafkaCruiseControlConfig() {
        return new KafkaCruiseControlConfig(getConfig(), false);
    }

    /**
     * Get a list of all internal topics of all cells. The format of the topic is {@code <cellPrefix-internalTopicName>}.
     * Below is a list of all default internal topics {@link ClusterModelPBTUtils#EXCLUDED_TOPIC_SUFFIXES} in clusters:
     * {@code
     * (cell-<cellId>)
     *      - __consumer_offsets
     *      - kafka-healthcheck-external-123
     * }
     *
     * @param numCells The number of cells assigned in the clusterModel
     * @return All internal topics in a cluster model.
     */
    public static List<String> getExcludedTopics(int numCells) {
        // Names are grouped by cell index, two per cell. They must match getExcludedTopics(Cell)
        // for the same cell id.
        return IntStream.range(0, numCells)
                .mapToObj(cellIdx -> cellPrefix(String.valueOf(cellIdx)))
                .flatMap(cellPrefix -> EXCLUDED_TOPIC_SUFFIXES.stream()
                        .map(excludedTopic -> cellPrefix + "-" + excludedTopic))
                .collect(Collectors.toList());
    }

    private static List<String> getExcludedTopics(Cell cell) {
        return EXCLUDED_TOPIC_SUFFIXES.stream()
                .map(excludedTopic -> cellPrefix(cell.id()) + "-" + excludedTopic)
                .collect(Collectors.toList());
    }

    public static String cellPrefix(String cellId) {
        return "cell-" + cellId;
    }


    public static <T> void collectStats(String statName, T statValue) {
        try {
            Statistics.label(statName).collect(statValue);
        } catch (Exception e) {
            // Statistics may not be collectable outside of a jqwik property run; such failures are ignored.
        }
    }

    /**
     * Filter cell brokers based on state. Currently we filter out only brokers that are in {@code NEW} state.
     *
     * @param cell The cell that the brokers are taken from.
     * @return A list of brokers that are not NEW state in a cell.
     */
    private static List<Broker> cellBrokersWhichArentNew(Cell cell) {
        return cell.brokers().stream().filter(b -> !b.isNew()).collect(Collectors.toList());
    }

    /**
     * Builds CCloud cluster models with 3 racks and the default CCloud broker disk size.
     */
    private static class CCloudClusterModelBuilder {
        private final int numCopies;
        private int numCells;

        public CCloudClusterModelBuilder(int numCopies) {
            this.numCopies = numCopies;
        }

        public CCloudClusterModelBuilder withCells(Integer numCells) {
            collectStats("CCloudCells", numCells);
            this.numCells = numCells;
            return this;
        }

        /**
         * Three racks, with every cell's brokers spread over them by id.
         */
        public ClusterModels build() {
            final int numRacks = 3;
            return createClusterModels(numCopies, numRacks, numCells, CCLOUD_BROKER_DISK_SIZE_IN_GB, ClusterModelType.CCLOUD);
        }
    }

    private static class OnPremClusterModelBuilder {
        private final int numCopies;
        private int numRacks;
        private double diskSizeInGB;
        private int numCells;

        public OnPremClusterModelBuilder(int numCopies) {
            this.numCopies = numCopies;
        }

        public OnPremClusterModelBuilder withDiskSize(double diskSizeInGB) {
            collectStats("DiskSizeInGB", diskSizeInGB);
            this.diskSizeInGB = diskSizeInGB;
            return this;
        }

        public OnPremClusterModelBuilder withRacks(int numRacks) {
            this.numRacks = numRacks;
            return this;
        }

        public OnPremClusterModelBuilder withCells(int numCells) {
            this.numCells = numCells;
            return this;
        }

        public ClusterModels build() {
            return createClusterModels(numCopies, numRacks, numCells, diskSizeInGB, ClusterModelType.ONPREM);
        }
    }

    private static class NoRackClusterModelBuilder {
        private final int numCopies;
        private int numBrokers;
        private double diskSizeInGB;

        public NoRackClusterModelBuilder(int numCopies) {
            this.numCopies = numCopies;
        }

        /**
         * The broker count is also used as the rack count, and the cluster has a single cell.
         */
        public NoRackClusterModelBuilder withBrokersAndRacks(int numBrokers) {
            this.numBrokers = numBrokers;
            collectStats("NoRackBrokers", numBrokers);
            return this;
        }

        public NoRackClusterModelBuilder withBrokerDiskSize(double brokerDiskSizeInGB) {
            collectStats("BrokerDiskSizeInGB", brokerDiskSizeInGB);
            this.diskSizeInGB = brokerDiskSizeInGB;
            return this;
        }

        public ClusterModels build() {
            return createClusterModels(numCopies, numBrokers, 1, diskSizeInGB, ClusterModelType.NORACK);
        }
    }

    public static class ClusterModelProviderBuilder {
        /**
         * The defaults give a single copy, one cell, no special states, and a strategy chosen per
         * sample.
         */
        private EnumSet<ClusterModelGeneratorFlag> dataGenerationOptions = EnumSet.of(ClusterModelGeneratorFlag.NONE);
        private int copies = 1;
        private ReplicaDistributionStrategy distributionStrategy = ReplicaDistributionStrategy.NONE;
        private ReplicaLoadStrategy loadStrategy = ReplicaLoadStrategy.NONE;
        private boolean enableCells = false;
        private Set<Broker.State> specialStates = EnumSet.noneOf(Broker.State.class);

        public static ClusterModelProviderBuilder builder() {
            return new ClusterModelProviderBuilder();
        }

        public ClusterModelProviderBuilder generatorFlag(EnumSet<ClusterModelGeneratorFlag> dataGenerationOptions) {
            this.dataGenerationOptions = dataGenerationOptions;
            return this;
        }

        public ClusterModelProviderBuilder copies(int copies) {
            this.copies = copies;
            return this;
        }

        public ClusterModelProviderBuilder enableCells(boolean enableCells) {
            this.enableCells = enableCells;
            return this;
        }

        public ClusterModelProviderBuilder replicaDistributionStrategy(ReplicaDistributionStrategy distributionStrategy) {
            this.distributionStrategy = distributionStrategy;
            return this;
        }

        public ClusterModelProviderBuilder replicaLoadStrategy(ReplicaLoadStrategy loadStrategy) {
            this.loadStrategy = loadStrategy;
            return this;
        }

        public ClusterModelProviderBuilder specialStates(EnumSet<Broker.State> specialStates) {
            // Only NEW, IGNORE and DEAD can be requested. ALIVE brokers are always added on top.
            if (!ALLOWED_SPECIAL_STATES.containsAll(specialStates)) {
                throw new IllegalArgumentException("Currently only NEW, IGNORED or DEAD special states are supported");
            }
            this.specialStates = specialStates;
            return this;
        }

        public Arbitrary<ClusterModels> build() {
            return ClusterModelPBTUtils.getClusterModelProvider(
                    dataGenerationOptions,
                    distributionStrategy,
                    loadStrategy,
                    copies,
                    enableCells,
                    specialStates
            );
        }
    }

}
