/*
 * Builds several identical ClusterModel copies for property-based tests and keeps them in step:
 * each setup call (racks, cells, tenants, brokers, replicas, loads, topic placements) is replayed
 * on every copy, while the query methods read only copy 0. Tests take copies one at a time through
 * getFreshCopy or getFreshCopyAsSpy, which count down from the end of the list, so copy 0 is
 * handed out last. The class also keeps its own bookkeeping beside the models: a count of
 * createRack calls, per rack and cell counts of alive or new brokers, the excluded topics and a
 * per-broker replica limit.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jqwik.api.Arbitraries;

import org.apache.kafka.common.CellState;
import org.apache.kafka.common.PartitionPlacementStrategy;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.DescribeCellsResponseData;
import org.apache.kafka.common.message.DescribeTenantsResponseData;
import org.apache.kafka.metadata.TopicPlacement;
import org.mockito.Mockito;

/**
 * Helper class for PBT that creates multiple sets of clusters.
 */
public class ClusterModels implements Iterable<ClusterModel> {
  /**
   * Copies built in the constructor; setup methods change each of them the same way, and copy 0
   * answers every query.
   */
  private final List<ClusterModel> clusterModels;
  /**
   * Number of copies not yet handed out; both getFreshCopy methods decrement it and then return
   * the copy at its new value.
   */
  private int remaining;

  private final ClusterModelType clusterModelType;
  /**
   * Topics that includedTopics and allIncludedReplicas leave out; setExcludedTopics replaces the
   * field with the caller's own set.
   */
  private Set<String> excludedTopics = new HashSet<>();
  private final BrokerCapacityInfo brokerCapacityInfo;
  /**
   * Incremented once per createRack call, so it counts calls rather than distinct racks.
   */
  private int numRacks = 0; // number of racks added
  /**
   * Not used by any method here; it is only stored and read back through perBrokerReplicaLimit and
   * its setter.
   */
  private long perBrokerReplicaLimit = 0;
  private int numCells;
  private int numTenants;
  // rackId -> cellId -> count of alive or new brokers
  Map<Integer , Map<Integer, Integer>> numAliveOrNewBrokersByRackAndCell = new HashMap<>();

  /**
   * Constructor for the cluster model.
   *
   * @param copies Number of cluster model copies to create
   * @param modelGeneration A numeric representation of the cluster a model was generated off
   * @param monitoredPartitionsRatio Monitored partitions ratio for the cluster model
   * @param clusterModelType Cluster Model type.
   */
  public ClusterModels(int copies, ModelGeneration modelGeneration, double monitoredPartitionsRatio,
                       int numCells, int numTenants,
                       ClusterModelType clusterModelType, BrokerCapacityInfo brokerCapacityInfo) {
    // Each copy is its own ClusterModel, built from the same generation and monitored-partitions
    // ratio.
    clusterModels = new ArrayList<>();
    for (int i = 0; i < copies; i++) {
      clusterModels.add(new ClusterModel(modelGeneration, monitoredPartitionsRatio));
    }
    // All copies start unused.
    this.remaining = copies;
    this.clusterModelType = clusterModelType;
    this.brokerCapacityInfo = brokerCapacityInfo;
    this.numCells = numCells;
    this.numTenants = numTenants;
  }

  public ClusterModelType clusterModelType() {
    return clusterModelType;
  }

  public ClusterModel getFreshCopy() {
    // With three copies, successive calls return indexes 2, 1 and 0, and a fourth call throws;
    // copy 0, which the queries read, goes out last.
    if (this.remaining > 0) {
      this.remaining--;
      return clusterModels.get(this.remaining);
    } else {
      throw new RuntimeException("Tried to access more deep copies of cluster than the ones created");
    }
  }

  /**
   * @return The next unused copy wrapped in a Mockito spy.
   */
  public ClusterModel getFreshCopyAsSpy() {
    // Shares the countdown with getFreshCopy, so mixing the two methods still gives out each index
    // at most once.
    if (this.remaining > 0) {
      this.remaining--;
      return Mockito.spy(clusterModels.get(this.remaining));
    } else {
      throw new RuntimeException("Tried to access more deep copies of cluster than the ones created");
    }
  }

  @Override
  public Iterator<ClusterModel> iterator() {
    // Iterates over all copies, including those already handed out.
    return clusterModels.iterator();
  }

  public void createRack(String rack) {
    for (ClusterModel clusterModel : clusterModels) {
      clusterModel.createRackIfAbsent(rack);
    }
    numRacks++;
  }

  public int numCells() {
    return numCells;
  }

  public int numTenants() {
    return numTenants;
  }

  public void createCells() {
    // Cell ids run from 0 to numCells - 1, and each cell is created READY in every copy.
    IntStream.range(0, numCells).forEach(cellId -> createCell(cellId, CellState.READY));
  }

  public void createTenants() {
    // tenant -> cellId -> placement strategy
    List<Integer> placementStrategies = Arbitraries.integers().between(0, 2).list().ofSize(numTenants()).sample();
    List<Integer> cellIds = Arbitraries.integers().between(0, numCells() - 1).list().ofSize(numTenants()).sample();
    // Tenant i is named "lkc-i" and takes the i-th sampled cell and strategy; with three tenants
    // and sampled cells [1, 0, 1], lkc-0 and lkc-2 land in cell 1.
    IntStream.range(0, numTenants())
      .forEach(tenatId -> createTenant(cellIds.get(tenatId), "lkc-" + tenatId,
        PartitionPlacementStrategy.toEnum(placementStrategies.get(tenatId))));

    // collect the distribution as statistics
    Map<Integer, Long> cellIdToTenantsCount = cellIds.stream()
      .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    // Tallies of tenants per cell and of draws per strategy go to the PBT statistics, labelled by
    // cell id and by strategy name.
    Map<Integer, Long> placementStrategiesCount = placementStrategies.stream()
      .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    cellIdToTenantsCount.forEach((cellId, tenantCount) ->
      ClusterModelPBTUtils.collectStats(String.format(" cell id %s tenant count ", cellId), tenantCount));

    placementStrategiesCount.forEach((placementStrategyCode, count) ->
      ClusterModelPBTUtils.collectStats(String.format(" Placement strategy %s ", PartitionPlacementStrategy.toEnum(placementStrategyCode)), count));
  }

  private void createTenant(Integer cellId, String tenantId, PartitionPlacementStrategy placementStrategy) {
    // One description object is built and passed to every copy.
    DescribeTenantsResponseData.TenantDescription tenantDescription = new DescribeTenantsResponseData.TenantDescription()
      .setTenantId(tenantId)
      .setCellId(cellId)
      .setPartitionPlacementStrategy(placementStrategy.code());

    for (ClusterModel clusterModel : clusterModels) {
      clusterModel.createTenant(tenantDescription);
    }
  }

  public void enableCells() {
    // With zero or one cell the models keep their default setting; only two or more cells call
    // isCellEnabled(true).
    if (numCells > 1) {
      clusterModels.forEach(clusterModel -> clusterModel.isCellEnabled(true));
    }
  }

  private void createCell(Integer cellId, CellState state) {
    DescribeCellsResponseData.Cell cellData = new DescribeCellsResponseData.Cell().setCellId(cellId).setState(state.code());

    for (ClusterModel clusterModel : clusterModels) {
      clusterModel.createCell(cellData);
    }
  }

  public void createBroker(int rackId, Integer cellId, int brokerId) {
    createBroker(rackId, cellId, brokerId, Broker.Strategy.ALIVE);
  }

  /**
   * The broker id is passed twice, once as a string and once as a number, with the same capacity
   * info and false flag for every copy.
   */
  public void createBroker(int rackId, Integer cellId, int brokerId, Broker.Strategy brokerStrategy) {
    for (ClusterModel clusterModel : clusterModels) {
      clusterModel.createBroker(Integer.toString(rackId),
        cellId,
        Integer.toString(brokerId),
        brokerId, brokerCapacityInfo, false, brokerStrategy);
    }
    // Counted once per call, not per copy or per distinct broker, so creating the same id twice as
    // ALIVE counts it twice; strategies other than ALIVE and NEW, such as DEAD and IGNORE, are not
    // counted.
    if (brokerStrategy == Broker.Strategy.ALIVE || brokerStrategy == Broker.Strategy.NEW) {
      // only alive or new brokers are counted
      updateNumAliveOrNewBrokersByRackAndCell(rackId, cellId);
    }
  }

  private void updateNumAliveOrNewBrokersByRackAndCell(int rackId, Integer cellId) {
    // putIfAbsent creates the inner map and merge adds 1, so the first broker in rack 2, cell 0
    // stores {2: {0: 1}} and the second makes it {2: {0: 2}}.
    numAliveOrNewBrokersByRackAndCell.putIfAbsent(rackId, new HashMap<>());
    numAliveOrNewBrokersByRackAndCell.get(rackId)
      .merge(cellId, 1, Integer::sum);
  }

  public void createReplica(String rackId, int brokerId, TopicPartition tp, int index) {
    for (ClusterModel clusterModel : clusterModels) {
      // The replica at index 0 of a partition is created as its leader; every other index is a
      // follower.
      clusterModel.createReplica(rackId, brokerId, tp, index, index == 0);
    }
  }

  /**
   * Set the same load for each replica.
   */
  public void setLoad(double diskLoad, double networkInLoad, double perLeaderReplicaProduceInLoad,
                      double networkOutLoad, double perLeaderReplicaConsumeOutLoad,
                      double cpuLoad) {
    // Unlike setRandomLoad, this walks each copy's own brokers and replicas, so every replica in
    // every copy gets the same values.
    for (ClusterModel cluster : clusterModels) {
      cluster.allBrokers().forEach(broker -> {
        for (Replica replica: broker.replicas()) {
          AggregatedMetricValues aggregatedMetricValuesPerReplica = new AggregatedMetricValues();
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.DISK, diskLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.NW_IN, networkInLoad);
          // produce and consume load only on leaders
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.PRODUCE_IN, replica.isLeader() ? perLeaderReplicaProduceInLoad : 0.0);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.CONSUME_OUT, replica.isLeader() ? perLeaderReplicaConsumeOutLoad : 0.0);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.NW_OUT, networkOutLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.CPU, cpuLoad);
          // Each load is stored with a one-element window list holding 1.
          cluster.setReplicaLoad(broker.rack().id(), broker.id(), replica.topicPartition(), aggregatedMetricValuesPerReplica,
            Collections.singletonList(1L));
        }
      });
    }
  }


  public void setRandomLoad(Random random, double diskThreshold, double networkInboundThreshold, double producerInboundThreshold,
                            double networkOutboundThreshold, double consumerOutboundThreshold, double cpuThreshold) {
    // Each replica takes a random share below 20% of what is left of its broker's budget, so the
    // budget shrinks with every replica and a broker's total load never goes past it.
    double maxLoadPercentPerReplica = 0.2;
    // Loads are worked out from copy 0's brokers and replicas, then written into every copy by
    // rack id, broker id and partition, which requires all copies to have the same layout.
    this.cluster().allBrokers().forEach(broker -> {
      // set the load for each replica
      long remainingDisk = (long) (broker.capacity().totalCapacityFor(Resource.DISK) * diskThreshold);
      long remainingNwIn = (long) (broker.capacity().totalCapacityFor(Resource.NW_IN) * networkInboundThreshold);
      long remainingProduceIn = (long) (broker.capacity().totalCapacityFor(Resource.PRODUCE_IN) * producerInboundThreshold);
      long remainingConsumeOut = (long) (broker.capacity().totalCapacityFor(Resource.CONSUME_OUT) * consumerOutboundThreshold);
      long remainingNwOut = (long) (broker.capacity().totalCapacityFor(Resource.NW_OUT) * networkOutboundThreshold);
      long remainingCpu = (long) (broker.capacity().totalCapacityFor(Resource.CPU) * cpuThreshold);

      for (Replica replica: broker.replicas()) {
        // One share per replica applies to all resources: with a budget of 500 and share 0.1 the
        // disk load is 50, leaving 450; a next share of 0.15 gives 67 (67.5 truncated), leaving
        // 383.
        double replicaResourceShare = random.nextDouble() * maxLoadPercentPerReplica;
        long diskLoad = (long) (replicaResourceShare * remainingDisk);

        remainingDisk -= diskLoad;
        long networkInLoad = (long) (replicaResourceShare * remainingNwIn);
        remainingNwIn -= networkInLoad;
        long produceInLoad = 0;
        // Followers get no produce-in load and use none of that budget; consume-out below follows
        // the same rule.
        if (replica.isLeader()) {
          produceInLoad = (long) (replicaResourceShare * remainingProduceIn);
          remainingProduceIn -= produceInLoad;
        }
        long networkOutLoad = (long) (replicaResourceShare * remainingNwOut);
        remainingNwOut -= networkOutLoad;
        long consumeOutLoad = 0;
        if (replica.isLeader()) {
          consumeOutLoad = (long) (replicaResourceShare * remainingConsumeOut);
          remainingConsumeOut -= consumeOutLoad;
        }
        long cpuLoad = (long) (replicaResourceShare * remainingCpu);
        remainingCpu -= cpuLoad;

        // Effectively final copies so the lambda below can capture them.
        long finalProduceInLoad = produceInLoad;
        long finalConsumeOutLoad = consumeOutLoad;
        // The same computed values go into every copy, with a new AggregatedMetricValues built for
        // each copy.
        clusterModels.forEach(cluster -> {
          AggregatedMetricValues aggregatedMetricValuesPerReplica = new AggregatedMetricValues();
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.DISK, diskLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.NW_IN, networkInLoad);
          // produce and consume load only on leaders
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.PRODUCE_IN, finalProduceInLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.CONSUME_OUT, finalConsumeOutLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.NW_OUT, networkOutLoad);
          KafkaCruiseControlUnitTestUtils.setValueForResource(aggregatedMetricValuesPerReplica, Resource.CPU, cpuLoad);
          cluster.setReplicaLoad(broker.rack().id(), broker.id(), replica.topicPartition(), aggregatedMetricValuesPerReplica,
            Collections.singletonList(1L));
        });
      }
    });
  }

  public void setTopicPlacements(Map<String, TopicPlacement> topicPlacements) {
    // The same map is handed to every copy.
    clusterModels.forEach(cluster -> cluster.setTopicPlacements(topicPlacements));
  }

  public void setExcludedTopics(Set<String> excludedTopics) {
    this.excludedTopics = excludedTopics;
  }

  /**
   * Get number of brokers in the cluster.
   */
  public int numBrokers() {
    // Read from copy 0, like the other queries below.
    return cluster().allBrokers().size();
  }

  /**
   * Get number of brokers in a rack.
   */
  public int numBrokers(String rackId) {
    return cluster().rack(rackId).brokers().size();
  }

  /**
   * Get number of alive or new brokers in a rack and cell.
   */
  public int numAliveOrNewBrokersInRackAndCell(int rackId, Integer cellId) {
    // A rack or cell with no counted broker yields 0.
    return numAliveOrNewBrokersByRackAndCell
      .getOrDefault(rackId, Collections.emptyMap())
      .getOrDefault(cellId, 0);
  }

  /**
   * Get the rack id of the requested broker.
   */
  public String rackId(int brokerId) {
    return cluster().broker(brokerId).rack().id();
  }

  /**
   * Get the ids of the alive racks in the cluster.
   */
  public Set<String> aliveRackIds() {
    return cluster().aliveRackIds();
  }

  /**
   * Get the number of racks in the cluster.
   */
  public int numRacks() {
    return numRacks;
  }

  public Rack rack(String rackId) {
    return cluster().rack(rackId);
  }

  public Set<String> topics() {
    return cluster().topics();
  }


  public Capacity capacity() {
    return cluster().capacity();
  }

  public Set<String> includedTopics() {
    // Removes each excluded topic from the set returned by topics(); excluded names that are not
    // topics have no effect.
    Set<String> topics = this.topics();
    this.excludedTopics()
      .forEach(topics::remove);
    return topics;
  }

  /**
   * @param cell The cell for which the total replica count is requested.
   * @return The number of replicas in the current cluster.
   */
  public int totalReplicaCount(Cell cell) {
    // Scans copy 0's brokers and keeps those whose cell equals the given one; unlike
    // allIncludedReplicas, replicas of excluded topics are counted too.
    return cluster().allBrokers().stream().filter(broker -> broker.cell().equals(cell))
      .mapToInt(broker -> broker.replicas().size()).sum();
  }

  public List<Replica> allIncludedReplicas(Cell cell) {
    // Takes the brokers directly from the given cell, not from copy 0, and drops replicas whose
    // topic is excluded.
    return cell.brokers().stream().flatMap(broker -> broker.replicas().stream())
      .filter(replica -> !this.excludedTopics.contains(replica.topicPartition().topic()))
      .collect(Collectors.toList());
  }

  public double capacityFor(Resource resource) {
    return cluster().capacity().totalCapacityFor(resource);
  }

  private ClusterModel cluster() {
    // Copy 0 is the reference model for every query.
    return clusterModels.get(0);
  }

  public boolean isCCloudCluster() {
    // Only the CCLOUD type counts.
    return this.clusterModelType == ClusterModelType.CCLOUD;
  }

  public Map<Integer, Cell> cells() {
    return cluster().cellsById();
  }

  public Map<String, Tenant> tenants() {
    return cluster().tenantsById();
  }

  public Set<String> excludedTopics() {
    return excludedTopics;
  }

  public List<Partition> partitionsOfTopic(String topic) {
    // Looks up the topic's partitions in copy 0.
    return cluster().getPartitionsByTopic().get(topic);
  }

  public String toString() {
    return cluster().toString();
  }

  public long perBrokerReplicaLimit() {
    return perBrokerReplicaLimit;
  }

  public void setPerBrokerReplicaLimit(long perBrokerReplicaLimit) {
    this.perBrokerReplicaLimit = perBrokerReplicaLimit;
  }
}
