/*
 * Runs two demonstrations in order from main, and the two share no state. The first feeds two
 * rounds of capacity metrics for four brokers into an updater built on a resolver. It then asks
 * that resolver for each broker's capacity, which is the configured capacity with any values
 * merged for that broker laid over it. The second builds two cells of three brokers each and fills
 * them with tenants from the tenant helper. It prints both ratings, moves one tenant from the busy
 * cell to the quiet one, and prints the ratings again.
 */
import com.linkedin.kafka.cruisecontrol.common.CellResource;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.BrokerMetric;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.linkedin.kafka.cruisecontrol.model.Tenant;
import com.linkedin.kafka.cruisecontrol.model.view.CellTenantView;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;
import com.linkedin.kafka.cruisecontrol.monitor.MonitorUtils;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.BrokerCapacitiesUpdater;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.TrailingFanoutTotalCapacityProcessor;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.BrokerLoad;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.CellState;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;

/**
 * Plays the caller's part: the load monitor feeding broker capacity metrics to the updater, and the
 * balancer rating cells and moving a tenant between them.
 */
public class BalancerExample {

  public static void main(String[] args) {
    updateBrokerCapacities();
    rateCellsAndMoveATenant();
  }

  private static void updateBrokerCapacities() {
    System.out.println("== Broker capacities from reported capacity metrics ==");
    // Broker 3 is built without a rack, so its Node rack is null, and it holds no replica of the
    // single partition below.
    List<Node> nodes = List.of(new Node(0, "broker-0", 9092, "rack-a"), new Node(1, "broker-1", 9092, "rack-b"),
        new Node(2, "broker-2", 9092, "rack-c"), new Node(3, "broker-3", 9092));
    Node[] replicas = {nodes.get(0), nodes.get(1), nodes.get(2)};
    Cluster cluster = new Cluster("example", nodes, List.of(new PartitionInfo("__consumer_offsets", 0, nodes.get(0), replicas, replicas)),
        Set.of(), Set.of("__consumer_offsets"));

    ClusterBrokerCapacityConfigResolver resolver = new ClusterBrokerCapacityConfigResolver(new BrokerCapacityInfo(
        Map.of(Resource.CPU, 100.0, Resource.NW_IN, 10_000.0, Resource.NW_OUT, 10_000.0, Resource.DISK, 100_000.0)));
    BrokerCapacitiesUpdater updater = new BrokerCapacitiesUpdater(resolver, new TrailingFanoutTotalCapacityProcessor(600_000L),
        0.75, true, 0.8);

    // There are two rounds, at 60,000 and 120,000 ms, and each value grows with the round, so the
    // second report differs from the first.
    for (int round = 1; round <= 2; round++) {
      long timestampMs = round * 60_000L;
      Map<Integer, BrokerLoad> brokerLoads = new HashMap<>();
      for (Node node : nodes) {
        BrokerLoad load = new BrokerLoad();
        // In round 2, broker 3 reports 1000 × 2 + 100 × 3 = 2300, so each broker gets a different
        // figure within a round.
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY, timestampMs, node.id(), 1000.0 * round + 100 * node.id()));
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_CONSUME_CAPACITY, timestampMs, node.id(), 3000.0 * round));
        // Starting from 512.0 keeps the product in double; all-int arithmetic would overflow,
        // since 512 × 1024³ is 2^39.
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_DISK_CAPACITY, timestampMs, node.id(), 512.0 * 1024 * 1024 * 1024));
        brokerLoads.put(node.id(), load);
      }
      updater.updateCapacities(cluster, brokerLoads, timestampMs);
    }

    // Broker record equality is on rack, host and id, so a key that matches no merged entry gets
    // the configured capacity alone.
    List<ClusterBrokerCapacityConfigResolver.Broker> brokers = nodes.stream()
        .map(node -> new ClusterBrokerCapacityConfigResolver.Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id())).collect(Collectors.toList());
    Map<ClusterBrokerCapacityConfigResolver.Broker, BrokerCapacityInfo> capacities = resolver.capacitiesForBrokers(brokers);
    // The TreeMap orders resources by enum declaration order, so every line prints them in the
    // same order.
    brokers.forEach(broker -> System.out.println(broker + " -> " + new TreeMap<>(capacities.get(broker).capacity())));
  }

  private static void rateCellsAndMoveATenant() {
    System.out.println();
    System.out.println("== Cell load and a tenant move ==");
    // The same per-broker replica limit goes to every rating call, so the ratings before and after
    // the move can be compared.
    long maxReplicasPerBroker = 20L;
    BrokerCapacityInfo brokerCapacity = new BrokerCapacityInfo(
        Map.of(Resource.CPU, 100.0, Resource.NW_IN, 1000.0, Resource.NW_OUT, 1000.0, Resource.DISK, 10_000.0));
    Cell busyCell = new Cell(1, CellState.READY);
    Cell quietCell = new Cell(2, CellState.READY);
    for (int i = 0; i < 3; i++) {
      // Broker ids 10–12 and 20–22 keep the cells apart; broker 12 is DEAD, and Capacity.from
      // gives any non-ALIVE broker no capacity.
      busyCell.addBroker(new Broker(10 + i, i == 2 ? Broker.State.DEAD : Broker.State.ALIVE, brokerCapacity));
      quietCell.addBroker(new Broker(20 + i, Broker.State.ALIVE, brokerCapacity));
    }
    // Each lkc-orders replica carries CPU 20, NW_IN 150, NW_OUT 75 and DISK 100, recorded under
    // the busy cell's id.
    busyCell.addTenant(tenant("lkc-orders", busyCell.id(), 6, 20.0, 150.0));
    busyCell.addTenant(tenant("lkc-payments", busyCell.id(), 4, 15.0, 100.0));
    busyCell.addTenant(tenant("lkc-audit", busyCell.id(), 3, 10.0, 50.0));
    quietCell.addTenant(tenant("lkc-search", quietCell.id(), 4, 10.0, 80.0));

    CellTenantView busy = new CellTenantView(busyCell);
    CellTenantView quiet = new CellTenantView(quietCell);
    printRating(busy, maxReplicasPerBroker);
    printRating(quiet, maxReplicasPerBroker);

    // cachedValues holds all five values, so orElseThrow cannot fire; on a tie, Stream.max keeps
    // the earlier value.
    CellResource busiest = CellResource.cachedValues().stream()
        .max(Comparator.comparingDouble(resource -> busy.loadForResource(resource, maxReplicasPerBroker).ratio())).orElseThrow();
    // The busy cell was given three tenants; get(0) throws on an empty list.
    Tenant moved = busy.tenantsSortedByCellResource(busiest).get(0);
    System.out.printf("Moving %s, first by %s, from cell %d to cell %d%n", moved, busiest, busy.id(), quiet.id());
    busy.removeTenant(moved);
    // The tenant's replicas stay recorded under the busy cell's id, which is the id passed here;
    // removal from the busy cell comes first.
    quiet.addTenant(moved, busy.id());
    printRating(busy, maxReplicasPerBroker);
    printRating(quiet, maxReplicasPerBroker);

    System.out.printf("Cell %d: CPU usage of 150 would rate %.3f; eligible CPU %.1f, eligible replicas %.0f%n", quiet.id(),
        quiet.loadForResource(CellResource.CPU, 150.0, maxReplicasPerBroker).ratio(),
        quiet.getEligibleCapacity(CellResource.CPU, maxReplicasPerBroker),
        quiet.getEligibleCapacity(CellResource.REPLICA_COUNT, maxReplicasPerBroker));
    quiet.removeTenant(new Tenant("lkc-unknown"));
  }

  private static void printRating(CellTenantView view, long maxReplicasPerBroker) {
    // Overload is checked against 0.8 with the same replica limit used for cellUtilRatio.
    System.out.printf("Cell %d: %d tenants, %d replicas, %s, cellUtilRatio %.3f, over 0.8: %s%n", view.id(), view.tenants().size(),
        view.numReplicas(), view.load(), view.cellUtilRatio(maxReplicasPerBroker),
        view.detectOverload(0.8, maxReplicasPerBroker).overloadedResources());
  }

  /** A tenant with replicas in the cell, each with the given CPU and network-in load, half of that out, and 100 on disk. */
  private static Tenant tenant(String tenantId, int cellId, int numReplicas, double cpu, double networkIn) {
    Tenant tenant = new Tenant(tenantId);
    for (int i = 0; i < numReplicas; i++) {
      Load load = new Load();
      load.setExpectedUtilizationFor(Resource.CPU, cpu);
      load.setExpectedUtilizationFor(Resource.NW_IN, networkIn);
      load.setExpectedUtilizationFor(Resource.NW_OUT, networkIn / 2);
      load.setExpectedUtilizationFor(Resource.DISK, 100.0);
      tenant.addReplica(cellId, load);
    }
    return tenant;
  }
}
