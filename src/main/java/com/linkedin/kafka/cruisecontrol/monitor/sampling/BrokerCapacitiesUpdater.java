package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver.Broker;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;
import com.linkedin.kafka.cruisecontrol.monitor.MonitorUtils;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.BrokerLoad;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class updates broker capacity information for all brokers for the cluster
 * that this cruise control service is attached to based on latest information:
 * In particular it tracks:
 *    - produce in capacity advertised by the broker to be supplied by the BROKER_PRODUCE_MIRROR_CAPACITY metric type,
 *    - consume out capacity advertised by the broker to be supplied by the BROKER_CONSUME_CAPACITY metric type,
 *    - MiB disk capacity advertised by the broker to be supplied by the BROKER_DISK_CAPACITY metric type.
 */
public class BrokerCapacitiesUpdater {
  private static final Logger LOG = LoggerFactory.getLogger(BrokerCapacitiesUpdater.class);
  private final ClusterBrokerCapacityConfigResolver brokerCapacityConfigResolver;
  private final double minimumReportedBrokerWithCapacityMetricsPercentage;
  private final TrailingFanoutTotalCapacityProcessor trailingFanoutTotalCapacityProcessor;
  private final boolean isNetworkCapacityIngestionBeEnabled;
  private final double maxNetworkInCapacityPercentageAllocation;

  public BrokerCapacitiesUpdater(ClusterBrokerCapacityConfigResolver brokerCapacityConfigResolver,
                                 TrailingFanoutTotalCapacityProcessor trailingFanoutTotalCapacityProcessor,
                                 double minimumReportedBrokerWithCapacityMetricsPercentage,
                                 boolean isNetworkCapacityIngestionBeEnabled,
                                 double maxNetworkInCapacityPercentageAllocation) {
    // Both bounds are inclusive: 0 and 1 are accepted.
    if (minimumReportedBrokerWithCapacityMetricsPercentage < 0 || minimumReportedBrokerWithCapacityMetricsPercentage > 1) {
      throw new IllegalArgumentException("The minimum reported broker with capacity metrics percentage must be in the range (0, 1).");
    }
    if (maxNetworkInCapacityPercentageAllocation < 0 || maxNetworkInCapacityPercentageAllocation > 1) {
      throw new IllegalArgumentException("The maximum network in capacity percentage allocation must be in the range (0, 1).");
    }
    this.isNetworkCapacityIngestionBeEnabled = isNetworkCapacityIngestionBeEnabled;
    this.maxNetworkInCapacityPercentageAllocation = maxNetworkInCapacityPercentageAllocation;
    this.brokerCapacityConfigResolver = brokerCapacityConfigResolver;
    this.trailingFanoutTotalCapacityProcessor = trailingFanoutTotalCapacityProcessor;
    this.minimumReportedBrokerWithCapacityMetricsPercentage = minimumReportedBrokerWithCapacityMetricsPercentage;
    LOG.info("Broker capacities updater is configured to" + (isNetworkCapacityIngestionBeEnabled ? "" : " not") + " ingest network capacities");

  }

  public ClusterBrokerCapacityConfigResolver brokerCapacityConfigResolver() {
    return brokerCapacityConfigResolver;
  }

  /**
   * Network and disk capacities are built separately and merged per broker. Where both hold the
   * same resource, the disk value wins.
   */
  public void updateCapacities(Cluster cluster, Map<Integer, BrokerLoad> brokerLoadMap, long timestampMs) {
    Map<Broker, Map<Resource, Double>> networkCapacities = networkCapacities(cluster, brokerLoadMap, timestampMs);
    Map<Broker, Map<Resource, Double>> diskCapacities = miBDiskCapacityPerBroker(cluster, brokerLoadMap);
    // A new HashMap is needed because networkCapacities may be an immutable empty map. The merge
    // function also builds a new map instead of changing either value, since those values come
    // from Map.of and singletonMap.
    Map<Broker, Map<Resource, Double>> mergedCapacities = new HashMap<>(networkCapacities);
    diskCapacities.forEach((broker, diskCapacity) ->
        mergedCapacities.merge(broker, diskCapacity, (network, disk) -> {
          Map<Resource, Double> merged = new HashMap<>(network);
          merged.putAll(disk);
          return merged;
        })
    );
    brokerCapacityConfigResolver.mergeCapacitiesForBrokers(mergedCapacities);
  }

  private Map<Broker, Map<Resource, Double>> networkCapacities(Cluster cluster, Map<Integer, BrokerLoad> brokerLoadMap,
      long timestampMs) {
    // When ingestion is off or too few brokers reported, the result is empty and only disk
    // capacities are merged.
    if (isNetworkCapacityIngestionBeEnabled && reportedNetworkMetricsCoverTheMinimumRequiredNumber(cluster, brokerLoadMap)) {
      // For all brokers found in this collection, if we have all the network capacity metrics for the broker then ingest
      // them to cruise control. We expect all brokers to emit network metrics, however we check if the broker has
      // network metrics before adding them to make sure that we don't update brokers with missing or incomplete
      // network capacity metrics.
      for (Map.Entry<Integer, BrokerLoad> brokerLoadEntry : brokerLoadMap.entrySet()) {
        Integer brokerId = brokerLoadEntry.getKey();
        BrokerLoad brokerLoad = brokerLoadEntry.getValue();

        if (brokerLoad.brokerMetricAvailable(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY)
            && brokerLoad.brokerMetricAvailable(RawMetricType.BROKER_CONSUME_CAPACITY)) {
          double produceIn = brokerLoad.brokerMetric(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY);
          double consumeOut = brokerLoad.brokerMetric(RawMetricType.BROKER_CONSUME_CAPACITY);
          LOG.info("Supplying produce in: {} and consume out: {} capacities to broker {} for timestamp {}", produceIn,
              consumeOut, brokerId, timestampMs);
          // If the CONSUME_OUT supply is rejected, the PRODUCE_IN value just supplied and values
          // for earlier brokers in this loop remain in the processor.
          try {
            trailingFanoutTotalCapacityProcessor.supply(brokerId, Resource.PRODUCE_IN, produceIn, timestampMs);
            trailingFanoutTotalCapacityProcessor.supply(brokerId, Resource.CONSUME_OUT, consumeOut, timestampMs);
          } catch (IllegalArgumentException e) {
            // A rejected supply means the capacities were not ingested in time order. Skip the whole
            // network capacity update in that case.
            LOG.error("Skipping the network capacity update due to {}. "
                + "This indicates an major issue/race with the ingestion layer since it is not progressing time forwards.",
                e.getMessage());
            // Returning nothing means no broker's network capacity changes this round. Disk
            // capacities are still merged.
            return Collections.emptyMap();
          }
        }
      }

      // Time to calculate the cluster wide average and generate the output for the CC cluster configs
      List<Integer> brokerIds = cluster.nodes().stream().map(Node::id).collect(Collectors.toList());
      // Reads trailing capacities for every cluster node, not just the brokers that reported in
      // this round.
      Map<Integer, Map<Resource, Double>> perBrokerNetworkCapacities = trailingFanoutTotalCapacityProcessor.capacitiesForBrokers(brokerIds);
      Map<Resource, Double> networkCapacities = TrailingFanoutTotalCapacityProcessor.averageAllResources(perBrokerNetworkCapacities);
      // Broker keys are built from rack, host and id in the same way in every map here, so network
      // and disk entries for one node line up when merged.
      List<Broker> brokers =
          cluster.nodes().stream().map(node -> new Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id())).collect(Collectors.toList());
      Map<Broker, BrokerCapacityInfo> perBrokerCapacitiesMap = brokerCapacityConfigResolver.capacitiesForBrokers(brokers);

      Optional<Double> replicationInCapacity =
          replicationIn(perBrokerCapacitiesMap, perBrokerNetworkCapacities, replicationFactor(cluster), maxNetworkInCapacityPercentageAllocation);
      if (replicationInCapacity.isEmpty()) {
        return Collections.emptyMap();
      }

      // replicationIn returns a value only when at least one broker had both PRODUCE_IN and
      // CONSUME_OUT, and these lookups rely on that.
      double produceInMirrorInCapacity = networkCapacities.get(Resource.PRODUCE_IN);
      double consumeOutCapacity = networkCapacities.get(Resource.CONSUME_OUT);
      LOG.info("Calculated average cluster-wide producerInbound capacity as {}, consumerOutbound capacity as {} ad replicationInbound capacity as {}", produceInMirrorInCapacity,
          consumeOutCapacity, replicationInCapacity.get());

      // Every node gets the same cluster-wide averages. MIRROR_IN shares the PRODUCE_IN value, and
      // all three consume-out resources share the CONSUME_OUT value.
      return cluster.nodes().stream().collect(Collectors.toMap(node -> new Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id()), node ->
          Map.of(Resource.PRODUCE_IN, produceInMirrorInCapacity, Resource.MIRROR_IN, produceInMirrorInCapacity,
              Resource.CONSUME_OUT, consumeOutCapacity, Resource.RACK_BASED_CONSUME_OUT, consumeOutCapacity,
              Resource.RACK_LESS_CONSUME_OUT, consumeOutCapacity, Resource.REPLICATION_IN, replicationInCapacity.get())));
    }
    return Collections.emptyMap();
  }

  private static Optional<Double> replicationIn(Map<Broker, BrokerCapacityInfo> perBrokerConfigCapacitiesMap,
      Map<Integer, Map<Resource, Double>> perBrokerTrailingNetworkCapacities, long replicationFactor,
      double maxNetworkInCapacityPercentageAllocation) {
    // Gives empty when no broker has both network capacities or the replication factor is 0 or
    // less. The caller then skips the whole network update.
    if (perBrokerTrailingNetworkCapacities.isEmpty()
        || perBrokerTrailingNetworkCapacities.values().stream()
        .noneMatch(x -> x.containsKey(Resource.PRODUCE_IN) && x.containsKey(Resource.CONSUME_OUT))
        || replicationFactor <= 0) {
      LOG.error("The per broker network capacities ({}) must contain at least one broker with produce in and consume out capacities,"
              + " and the replication factor must be greater than 1 (currently {}).",
          perBrokerTrailingNetworkCapacities,
          replicationFactor);
      return Optional.empty();
    }

    Map<Resource, Double> networkCapacities = TrailingFanoutTotalCapacityProcessor.averageAllResources(perBrokerTrailingNetworkCapacities);
    // Each produced byte is copied to RF - 1 followers: an average produce-in of 100 with RF 3
    // gives 200.
    double replicationFactorBasedReplicationInCapacity = (networkCapacities.get(Resource.PRODUCE_IN) * (replicationFactor - 1));

    double networkInCapacity = calculateNetworkInCapacity(perBrokerConfigCapacitiesMap, maxNetworkInCapacityPercentageAllocation);
    // The check above ensures at least one map holds PRODUCE_IN, so the max is present.
    double maxProduceInAmongAllBrokers =
        perBrokerTrailingNetworkCapacities.values().stream().filter(x -> x.containsKey(Resource.PRODUCE_IN)).map(x -> x.get(Resource.PRODUCE_IN))
            .max(Double::compareTo).get();
    // With a minimum NW_IN of 1000, an allocation of 0.8 and a maximum produce-in of 300, this
    // gives 800 - 300 = 500.
    double totalNetworkInboundBasedCapacityReplicationInCapacity = networkInCapacity - maxProduceInAmongAllBrokers;

    // If the floored fanout ratio is above 3, we prioritise network inbound based replication in capacity
    if (Math.floor(networkCapacities.get(Resource.CONSUME_OUT) / networkCapacities.get(Resource.PRODUCE_IN)) > 3
        && totalNetworkInboundBasedCapacityReplicationInCapacity > (replicationFactorBasedReplicationInCapacity)) {
      // Chosen only when the floored fanout exceeds 3 and this figure is larger. For example,
      // consume 450 / produce 100 floors to 4, and 500 > 200.
      return Optional.of(totalNetworkInboundBasedCapacityReplicationInCapacity);
    } else {
      return Optional.of(replicationFactorBasedReplicationInCapacity);
    }
  }

  private static double calculateNetworkInCapacity(Map<Broker, BrokerCapacityInfo> perBrokerCapacitiesMap, double maxNetworkInCapacityPercentageAllocation) {
    // Use the minimal NW_IN capacity configured across all brokers.
    List<Double> networkInCapacities = perBrokerCapacitiesMap.values().stream().map(x -> x.capacity().get(Resource.NW_IN)).collect(Collectors.toList());
    // With no brokers configured this is 0, so the inbound-based figure goes negative and the
    // replication-factor figure is used.
    return networkInCapacities.stream().mapToDouble(Double::doubleValue).min().orElse(0.0d) * maxNetworkInCapacityPercentageAllocation;
  }

  private boolean reportedNetworkMetricsCoverTheMinimumRequiredNumber(Cluster cluster, Map<Integer, BrokerLoad> brokerLoadMap) {
    // Only take into account the brokers with both produce and consume capacity metrics reported.
    Set<Integer> brokerIdsWithNetworkCapacityMetrics = brokerLoadMap.entrySet()
        .stream()
        .filter(brokerLoad ->
            brokerLoad.getValue().brokerMetricAvailable(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY)
            && brokerLoad.getValue().brokerMetricAvailable(RawMetricType.BROKER_CONSUME_CAPACITY))
        .map(Map.Entry::getKey).collect(Collectors.toSet());

    if (brokerIdsWithNetworkCapacityMetrics.size() < cluster.nodes().size()) {
      // Get the list of brokers that haven't reported network capacity metrics from brokers in the cluster.
      List<Integer> brokerIdsWithoutCapacityMetrics = cluster.nodes()
          .stream().map(Node::id)
          .filter(id -> !brokerIdsWithNetworkCapacityMetrics.contains(id))
          .collect(Collectors.toList());
      // With 9 of 10 reporting (0.9) and a minimum of 0.8, the update goes ahead with a warning.
      // With 7 of 10 it is skipped. A cluster with no nodes never reaches here and returns true.
      double availableBrokersPercentage = (double) brokerIdsWithNetworkCapacityMetrics.size() / cluster.nodes().size();
      if (availableBrokersPercentage < minimumReportedBrokerWithCapacityMetricsPercentage) {
        // If there is a significant number of broker with missing metrics, skip updating broker network capacity to ensure
        // stability.
        LOG.warn("Only ({}/{}) {}% of the brokers in the cluster have all network capacity metrics available."
                + " Skipping network capacity update. Brokers without network capacity metrics: {}",
            brokerIdsWithNetworkCapacityMetrics.size(), cluster.nodes().size(), Math.round(availableBrokersPercentage * 100), brokerIdsWithoutCapacityMetrics);
        return false;
      }

      // There are a few brokers without metrics. Track this scenario with logs.
      LOG.warn("Only {}% of the brokers in the cluster have produce and consume network capacity metrics available. "
          + "If this type of miss persists in multiple subsequent rounds, it will lead to fanout ratio that the customer may not "
          + "expect. Brokers without network capacity metrics: {}",
          Math.round(availableBrokersPercentage * 100), brokerIdsWithoutCapacityMetrics);
    }

    return true;
  }

  /**
   * Only cluster nodes with a disk capacity metric are included. 1073741824 bytes becomes 1024
   * MiB.
   */
  private Map<Broker, Map<Resource, Double>> miBDiskCapacityPerBroker(Cluster cluster,
      Map<Integer, BrokerLoad> brokerLoadMap) {
    // Disk capacity is converted from bytes to MiB.
    return cluster.nodes().stream()
        .filter(node -> brokerLoadMap.get(node.id()) != null && brokerLoadMap.get(node.id()).brokerMetricAvailable(RawMetricType.BROKER_DISK_CAPACITY))
        .collect(Collectors.toMap(node -> new Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id()),
            node -> Collections.singletonMap(Resource.DISK,
                brokerLoadMap.get(node.id()).brokerMetric(RawMetricType.BROKER_DISK_CAPACITY) / (1024.0 * 1024.0))));
  }

  /**
   * Averages the replica count of the first partition of each internal topic, for example 3 and 2
   * average to 2.5 and round to 3. With no internal topics or no partitions the default is 3.
   */
  private static long replicationFactor(Cluster cluster) {
    return Math.round(
        (cluster.internalTopics().stream().map(topicName -> cluster.partitionsForTopic(topicName).stream().findFirst()))
            .filter(Optional::isPresent).mapToInt(x -> x.get().replicas().length).average().orElse(3.0d));
  }
}
