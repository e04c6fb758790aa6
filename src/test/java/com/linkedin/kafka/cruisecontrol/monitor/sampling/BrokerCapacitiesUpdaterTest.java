/*
 * Checks how a capacity updater merges reported broker capacities into a config resolver. Disk is
 * taken per broker and converted from bytes to MiB, while network capacities are averaged over the
 * reporting brokers and given to every broker. The tests cover the minimum share of reporting
 * brokers, a supply back in time, the replication-in figure, the switch that turns network
 * ingestion off, and the constructor's percentage checks. Results are read back through the
 * resolver for the three nodes.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver.Broker;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.BrokerMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;
import com.linkedin.kafka.cruisecontrol.monitor.MonitorUtils;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.BrokerLoad;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class BrokerCapacitiesUpdaterTest {
  /**
   * A disk report of GIB bytes shows up as a DISK capacity of 1024, so the merged figure is in
   * MiB.
   */
  private static final double GIB = 1024.0 * 1024.0 * 1024.0;
  /**
   * Node 0 has no rack; nodes 1 and 2 each have one.
   */
  private static final List<Node> NODES = List.of(new Node(0, "host-0", 9092), new Node(1, "host-1", 9092, "rack-1"),
      new Node(2, "host-2", 9092, "rack-2"));
  /** Three brokers and one internal topic of replication factor 2. */
  private static final Cluster CLUSTER = new Cluster("cluster", NODES,
      List.of(new PartitionInfo("__internal", 0, NODES.get(0), new Node[]{NODES.get(0), NODES.get(1)}, new Node[0])),
      Set.of(), Set.of("__internal"));

  @Test
  public void updateCapacitiesMergesAveragedNetworkAndMiBDiskCapacities() {
    // Broker 1 reported produce-in twice; its load gives the mean, 200.
    BrokerLoad twiceReported = load(100, 300, GIB);
    // A second produce-mirror value for broker 1; its load keeps the mean of 100 and 300.
    twiceReported.recordMetric(new BrokerMetric(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY, 0L, 1, 300));
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    // Produce-in reports of 100, 200 and 300 average to 200, and consume-out is 300 throughout;
    // each broker keeps its own disk.
    updater(resolver, 0.8, true).updateCapacities(CLUSTER,
        Map.of(0, load(100, 300, GIB), 1, twiceReported, 2, load(300, 300, 2 * GIB)), 1000L);

    Map<Integer, Map<Resource, Double>> capacities = capacities(resolver);
    // CPU and NW_IN keep the resolver's defaults, and DISK 500 is replaced by the reported 1024;
    // produce-in also fills MIRROR_IN, and consume-out fills both the rack-based and the rack-less
    // consume-out.
    assertEquals(Map.of(Resource.CPU, 100.0, Resource.NW_IN, 1000.0, Resource.DISK, 1024.0,
        Resource.PRODUCE_IN, 200.0, Resource.MIRROR_IN, 200.0, Resource.CONSUME_OUT, 300.0,
        Resource.RACK_BASED_CONSUME_OUT, 300.0, Resource.RACK_LESS_CONSUME_OUT, 300.0,
        // Produce-in of 200 copied to the one follower of replication factor 2.
        Resource.REPLICATION_IN, 200.0), capacities.get(0));
    // Broker 2 gets its own 2 GiB of disk but the averaged produce-in, not the 300 it reported.
    assertEquals(2048.0, capacities.get(2).get(Resource.DISK));
    assertEquals(200.0, capacities.get(2).get(Resource.PRODUCE_IN));
  }

  @Test
  public void networkCapacitiesNeedEnoughReportingBrokers() {
    // Only broker 0 reports network metrics, so 1 of 3 brokers, about 0.33, have reported; that is
    // below the minimum of 0.5.
    Map<Integer, BrokerLoad> oneOfThreeReporting = Map.of(0, load(100, 300, GIB), 1, diskLoad(GIB), 2, diskLoad(GIB));
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    updater(resolver, 0.5, true).updateCapacities(CLUSTER, oneOfThreeReporting, 1000L);
    Map<Integer, Map<Resource, Double>> capacities = capacities(resolver);
    // No network capacity is merged, yet disk is still merged for each broker.
    assertFalse(capacities.get(0).containsKey(Resource.PRODUCE_IN));
    assertEquals(1024.0, capacities.get(1).get(Resource.DISK));

    // At a lower minimum the one reporting broker is enough, and its figures serve every broker.
    updater(resolver, 0.3, true).updateCapacities(CLUSTER, oneOfThreeReporting, 2000L);
    // Broker 2 reported no network figure, yet it gets broker 0's 100; each call builds a fresh
    // processor but shares the resolver.
    assertEquals(100.0, capacities(resolver).get(2).get(Resource.PRODUCE_IN));
  }

  @Test
  public void supplyBackInTimeSkipsOnlyTheNetworkUpdate() {
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    BrokerCapacitiesUpdater updater = updater(resolver, 0.8, true);
    // The first update, at 2000 ms, sets network 100 and 300 and disk 1 GiB.
    updater.updateCapacities(CLUSTER, Map.of(0, load(100, 300, GIB), 1, load(100, 300, GIB), 2, load(100, 300, GIB)), 2000L);
    // This update is at 1000 ms, before the processor's newest supply, so the supply is rejected;
    // the network figures are expected to stay, while disk still moves to 2 GiB.
    updater.updateCapacities(CLUSTER,
        Map.of(0, load(500, 900, 2 * GIB), 1, load(500, 900, 2 * GIB), 2, load(500, 900, 2 * GIB)), 1000L);

    Map<Resource, Double> capacity = capacities(resolver).get(1);
    assertEquals(100.0, capacity.get(Resource.PRODUCE_IN));
    assertEquals(300.0, capacity.get(Resource.CONSUME_OUT));
    assertEquals(2048.0, capacity.get(Resource.DISK));
  }

  @Test
  public void fanoutAboveThreeTakesTheLargerInboundBasedReplicationIn() {
    // Every broker reports consume-out 450 against produce-in 100, 4.5 times as much, where the
    // first test's loads give 3 times.
    Map<Integer, BrokerLoad> fanoutFour = Map.of(0, load(100, 450, GIB), 1, load(100, 450, GIB), 2, load(100, 450, GIB));
    // 0.8 of the smallest NW_IN, 1000, less the largest produce-in, 100: 700 beats 100 * (2 - 1).
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    updater(resolver, 0.8, true).updateCapacities(CLUSTER, fanoutFour, 1000L);
    assertEquals(700.0, capacities(resolver).get(0).get(Resource.REPLICATION_IN));

    // 0.8 * 100 - 100 is below the replication-factor figure, which then stays.
    resolver = resolver(100.0);
    updater(resolver, 0.8, true).updateCapacities(CLUSTER, fanoutFour, 1000L);
    // The kept figure is produce-in 100 × (2 − 1) for the one follower.
    assertEquals(100.0, capacities(resolver).get(0).get(Resource.REPLICATION_IN));
  }

  @Test
  public void ingestionTurnedOffMergesDiskOnly() {
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    // With ingestion off, the produce and consume reports are ignored.
    updater(resolver, 0.8, false).updateCapacities(CLUSTER,
        Map.of(0, load(100, 300, GIB), 1, load(100, 300, GIB), 2, load(100, 300, GIB)), 1000L);
    // Only DISK changes from the resolver's defaults, and no network resource is added.
    assertEquals(Map.of(Resource.CPU, 100.0, Resource.NW_IN, 1000.0, Resource.DISK, 1024.0), capacities(resolver).get(0));
  }

  @Test
  public void constructorRejectsPercentagesOutsideZeroToOne() {
    ClusterBrokerCapacityConfigResolver resolver = resolver(1000.0);
    TrailingFanoutTotalCapacityProcessor processor = new TrailingFanoutTotalCapacityProcessor(60_000L);
    // A minimum reported percentage of 1.1 is above one, and -0.1 in the last argument is below
    // zero; each is expected to throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new BrokerCapacitiesUpdater(resolver, processor, 1.1, true, 0.8));
    assertThrows(IllegalArgumentException.class, () -> new BrokerCapacitiesUpdater(resolver, processor, 0.8, true, -0.1));
  }

  private static ClusterBrokerCapacityConfigResolver resolver(double networkInCapacity) {
    // Defaults for every broker are CPU 100, the given NW_IN and DISK 500; updates replace DISK
    // and add network resources.
    return new ClusterBrokerCapacityConfigResolver(
        new BrokerCapacityInfo(Map.of(Resource.CPU, 100.0, Resource.NW_IN, networkInCapacity, Resource.DISK, 500.0)));
  }

  private static BrokerCapacitiesUpdater updater(ClusterBrokerCapacityConfigResolver resolver,
      double minimumReportedPercentage, boolean ingestNetworkCapacities) {
    // Each updater made here gets a 60 s trailing window and 0.8 as its last percentage.
    return new BrokerCapacitiesUpdater(resolver, new TrailingFanoutTotalCapacityProcessor(60_000L),
        minimumReportedPercentage, ingestNetworkCapacities, 0.8);
  }

  private static BrokerLoad load(double produceIn, double consumeOut, double diskBytes) {
    // Builds on diskLoad, then records one produce-mirror value and one consume capacity value, so
    // each metric's mean is that value.
    BrokerLoad load = diskLoad(diskBytes);
    load.recordMetric(new BrokerMetric(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY, 0L, 0, produceIn));
    load.recordMetric(new BrokerMetric(RawMetricType.BROKER_CONSUME_CAPACITY, 0L, 0, consumeOut));
    return load;
  }

  private static BrokerLoad diskLoad(double diskBytes) {
    BrokerLoad load = new BrokerLoad();
    load.recordMetric(new BrokerMetric(RawMetricType.BROKER_DISK_CAPACITY, 0L, 0, diskBytes));
    return load;
  }

  private static Map<Integer, Map<Resource, Double>> capacities(ClusterBrokerCapacityConfigResolver resolver) {
    // Node 0 has no rack, so getRackHandleNull gives it the empty string instead of null.
    List<Broker> brokers = NODES.stream()
        .map(node -> new Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id())).collect(Collectors.toList());
    // Keys the capacities by broker id so the tests can look up brokers 0 to 2.
    return resolver.capacitiesForBrokers(brokers).entrySet().stream()
        .collect(Collectors.toMap(entry -> entry.getKey().id(), entry -> entry.getValue().capacity()));
  }
}
