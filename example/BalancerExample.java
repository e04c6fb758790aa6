import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver;
import com.linkedin.kafka.cruisecontrol.config.ClusterBrokerCapacityConfigResolver.Broker;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.BrokerMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;
import com.linkedin.kafka.cruisecontrol.monitor.MonitorUtils;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.BrokerCapacitiesUpdater;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.TrailingFanoutTotalCapacityProcessor;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.BrokerLoad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;

/**
 * Plays the caller's part: the load monitor feeding broker capacity metrics to the updater.
 */
public class BalancerExample {

  public static void main(String[] args) {
    updateBrokerCapacities();
  }

  private static void updateBrokerCapacities() {
    System.out.println("== Broker capacities from reported capacity metrics ==");
    List<Node> nodes = List.of(new Node(0, "broker-0", 9092, "rack-a"), new Node(1, "broker-1", 9092, "rack-b"),
        new Node(2, "broker-2", 9092, "rack-c"), new Node(3, "broker-3", 9092));
    Node[] replicas = {nodes.get(0), nodes.get(1), nodes.get(2)};
    Cluster cluster = new Cluster("example", nodes, List.of(new PartitionInfo("__consumer_offsets", 0, nodes.get(0), replicas, replicas)),
        Set.of(), Set.of("__consumer_offsets"));

    ClusterBrokerCapacityConfigResolver resolver = new ClusterBrokerCapacityConfigResolver(new BrokerCapacityInfo(
        Map.of(Resource.CPU, 100.0, Resource.NW_IN, 10_000.0, Resource.NW_OUT, 10_000.0, Resource.DISK, 100_000.0)));
    BrokerCapacitiesUpdater updater = new BrokerCapacitiesUpdater(resolver, new TrailingFanoutTotalCapacityProcessor(600_000L),
        0.75, true, 0.8);

    for (int round = 1; round <= 2; round++) {
      long timestampMs = round * 60_000L;
      Map<Integer, BrokerLoad> brokerLoads = new HashMap<>();
      for (Node node : nodes) {
        BrokerLoad load = new BrokerLoad();
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_PRODUCE_MIRROR_CAPACITY, timestampMs, node.id(), 1000.0 * round + 100 * node.id()));
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_CONSUME_CAPACITY, timestampMs, node.id(), 3000.0 * round));
        load.recordMetric(new BrokerMetric(RawMetricType.BROKER_DISK_CAPACITY, timestampMs, node.id(), 512.0 * 1024 * 1024 * 1024));
        brokerLoads.put(node.id(), load);
      }
      updater.updateCapacities(cluster, brokerLoads, timestampMs);
    }

    List<Broker> brokers = nodes.stream()
        .map(node -> new Broker(MonitorUtils.getRackHandleNull(node), node.host(), node.id())).collect(Collectors.toList());
    Map<Broker, BrokerCapacityInfo> capacities = resolver.capacitiesForBrokers(brokers);
    brokers.forEach(broker -> System.out.println(broker + " -> " + new TreeMap<>(capacities.get(broker).capacity())));
  }
}
