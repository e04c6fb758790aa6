/*
 * Tests for four MonitorUtils helpers. consolidateBrokerStrategies maps broker ids to
 * Broker.Strategy, metadataChanged compares two ClusterMetadata snapshots,
 * getAggregatedMetricValues picks the leader or follower view of metrics, and mergeMetricValues
 * combines partition-level and replica-level metric sets. The metadata tests start from a baseline
 * built by getDefaultCluster or getDefaultClusterMetadata. Each one changes exactly one part,
 * through Cluster.withPartitions or by rebuilding ClusterMetadata with one argument swapped, so
 * the assertion depends on that single difference. The metric tests fill every window with
 * positive values so that assertValuePresent and assertValueAbsent can tell a carried metric from
 * a dropped one.
 */
package com.linkedin.kafka.cruisecontrol.monitor;

import com.linkedin.cruisecontrol.metricdef.MetricDef;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricValues;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.ValuesAndExtrapolations;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient.ClusterMetadata;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.monitor.metricdefinition.KafkaMetricDef;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.CellState;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.DescribeCellsResponseData;
import org.apache.kafka.common.message.DescribeTenantsResponseData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

public class MonitorUtilsTest {
  /**
   * Window count shared by the metric fixtures, which size their MetricValues with it, and by the
   * presence and absence checks, which loop over it. Both sides must change together, or the
   * checks read windows the fixtures never wrote.
   */
  private static final int NUM_WINDOWS = 5;
  private static final Node NODE_0 = new Node(0, "localhost", 100, "rack0");
  private static final Node NODE_1 = new Node(1, "localhost", 100, "rack1");
  private static final Node NODE_2 = new Node(2, "localhost", 100, "rack2");
  /**
   * ORDER_1 and ORDER_2 hold the same two brokers in opposite order, and ORDER_3 replaces broker 1
   * with broker 2. This lets the tests change only the order of a replica list, or only its
   * membership.
   */
  private static final Node[] NODES_WITH_ORDER_1 = new Node[]{NODE_0, NODE_1};
  private static final Node[] NODES_WITH_ORDER_2 = new Node[]{NODE_1, NODE_0};
  private static final Node[] NODES_WITH_ORDER_3 = new Node[]{NODE_0, NODE_2};
  private static final String TEST_TOPIC_0 = "topic0";
  private static final String TEST_TOPIC_1 = "topic1";
  private static final String TEST_TOPIC_2 = "topic2";

  @Test
  public void testConsolidateBrokerStateAllBrokersSetAsAlive() {
    // Five live nodes, no partitions, no cell map, no ignored ids and no pre-existing states: the
    // baseline case, where every broker is expected to come out ALIVE.
    Node n0 = new Node(0, "localhost", 100, "rack0");
    Node n1 = new Node(1, "localhost", 100, "rack1");
    Node n2 = new Node(2, "localhost", 100, "rack2");
    Node n3 = new Node(3, "localhost", 100, "rack2");
    Node n4 = new Node(4, "localhost", 100, "rack2");

    List<Node> allNodes = Arrays.asList(n0, n1, n2, n3, n4);
    Cluster cluster = new Cluster("cluster", allNodes, Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

    Map<Integer, Broker.Strategy> expectedMap = allNodes.stream()
            .collect(Collectors.toMap(Node::id, node -> Broker.Strategy.ALIVE));
    Map<Integer, Broker.Strategy> brokerStates = MonitorUtils.consolidateBrokerStrategies(cluster, Collections.emptyMap(),
            Collections.emptySet(), Collections.emptyMap());

    assertEquals(expectedMap, brokerStates);
  }

  @Test
  public void testConsolidateBrokerStateDeadBroker() {
    Node n0 = new Node(0, "localhost", 100, "rack0");
    Node n1 = new Node(1, "localhost", 100, "rack1");
    Node n2 = new Node(2, "localhost", 100, "rack2");
    Node n3 = new Node(3, "localhost", 100, "rack2");
    Node n4 = new Node(4, "localhost", 100, "rack2");

    // Broker 4 appears in this partition's replica list but not in the cluster's node list on the
    // next lines. It is known only through the assignment, and the test expects it to be reported
    // DEAD.
    PartitionInfo t0p0 = new PartitionInfo("topic", 0, n0, new Node[]{n4, n0, n1}, new Node[]{n0, n1});

    List<Node> aliveNodes = Arrays.asList(n0, n1, n2, n3);
    Cluster cluster = new Cluster("cluster", aliveNodes, Collections.singletonList(t0p0), Collections.emptySet(), Collections.emptySet());

    Map<Integer, Broker.Strategy> expectedMap = aliveNodes.stream()
            .collect(Collectors.toMap(Node::id, node -> Broker.Strategy.ALIVE));

    expectedMap.put(n4.id(), Broker.Strategy.DEAD);

    Map<Integer, Broker.Strategy> brokerStates = MonitorUtils.consolidateBrokerStrategies(cluster, Collections.emptyMap(),
            Collections.emptySet(), Collections.emptyMap());

    assertEquals(expectedMap, brokerStates);
  }

  @Test
  public void testConsolidateBrokerStateIneligibleAndDeadBroker() {
    // Worked case. The live nodes are 0, 1, 2 and 5, the replicas are 4, 0, 3 and 6, and the
    // ignored ids are 2, 3, 5 and 6. Live and ignored gives IGNORE (2, 5). Not live but assigned
    // gives DEAD whether or not the broker is ignored (3, 4, 6). Live and not ignored gives ALIVE
    // (0, 1).
    Node n0 = new Node(0, "localhost", 100, "rack0");
    Node n1 = new Node(1, "localhost", 100, "rack1");
    Node n2 = new Node(2, "localhost", 100, "rack2");
    Node n3 = new Node(3, "localhost", 100, "rack2");
    Node n4 = new Node(4, "localhost", 100, "rack2");
    Node n5 = new Node(5, "localhost", 100, "rack2");
    Node n6 = new Node(6, "localhost", 100, "rack2");

    Set<Integer> excludedBrokerIds = new HashSet<>(Arrays.asList(2, 3));
    Set<Integer> demotedBrokerIds = new HashSet<>(Arrays.asList(5, 6));

    Map<Integer, Broker.Strategy> expectedMap = new HashMap<>();
    expectedMap.put(0, Broker.Strategy.ALIVE);
    expectedMap.put(1, Broker.Strategy.ALIVE);
    expectedMap.put(2, Broker.Strategy.IGNORE);
    expectedMap.put(3, Broker.Strategy.DEAD);
    expectedMap.put(4, Broker.Strategy.DEAD);
    expectedMap.put(5, Broker.Strategy.IGNORE);
    expectedMap.put(6, Broker.Strategy.DEAD);

    PartitionInfo t0p0 = new PartitionInfo("topic", 0, n0, new Node[]{n4, n0, n3, n6}, new Node[]{n0, n3, n6});

    List<Node> aliveNodes = Arrays.asList(n0, n1, n2, n5);
    Cluster cluster = new Cluster("cluster", aliveNodes, Collections.singletonList(t0p0), Collections.emptySet(), Collections.emptySet());

    // Excluded and demoted ids reach consolidateBrokerStrategies as one merged set. The method
    // cannot tell the two groups apart, which is why brokers 2 and 5, and brokers 3 and 6, get the
    // same treatment.
    Set<Integer> ignoredBrokers = new HashSet<>(excludedBrokerIds);
    ignoredBrokers.addAll(demotedBrokerIds);
    Map<Integer, Broker.Strategy> brokerStates = MonitorUtils.consolidateBrokerStrategies(cluster, Collections.emptyMap(),
            ignoredBrokers, Collections.emptyMap());

    assertEquals(expectedMap, brokerStates);
  }

  @Test
  public void testConsolidateBrokerStatePreExistingBrokerStatesTakePrecedence() {
    // Broker 3 is live and excluded, which alone would give IGNORE. Broker 4 is only in a replica
    // list, which alone would give DEAD. Both carry a pre-existing NEW state, and the expected map
    // keeps NEW for both, so the supplied state wins over both derivations.
    Node n0 = new Node(0, "localhost", 100, "rack0");
    Node n1 = new Node(1, "localhost", 100, "rack1");
    Node n2 = new Node(2, "localhost", 100, "rack2");
    Node n3 = new Node(3, "localhost", 100, "rack2");
    Node n4 = new Node(4, "localhost", 100, "rack2");

    Map<Integer, Broker.Strategy> preExistingBrokerStatesById = new HashMap<>();
    preExistingBrokerStatesById.put(3, Broker.Strategy.NEW);
    preExistingBrokerStatesById.put(4, Broker.Strategy.NEW);

    Set<Integer> excludedBrokerIds = new HashSet<>(Collections.singletonList(3));

    Map<Integer, Broker.Strategy> expectedMap = new HashMap<>();
    expectedMap.put(0, Broker.Strategy.ALIVE);
    expectedMap.put(1, Broker.Strategy.ALIVE);
    // Broker 2 is live but hosts no replica, and it still comes out ALIVE. Having no partitions
    // does not change a live broker's state.
    expectedMap.put(2, Broker.Strategy.ALIVE);
    expectedMap.put(3, Broker.Strategy.NEW);
    expectedMap.put(4, Broker.Strategy.NEW);

    PartitionInfo t0p0 = new PartitionInfo("topic", 0, n0, new Node[]{n4, n0, n1}, new Node[]{n0, n1});

    List<Node> aliveNodes = Arrays.asList(n0, n1, n2, n3);
    Cluster cluster = new Cluster("cluster", aliveNodes, Collections.singletonList(t0p0), Collections.emptySet(), Collections.emptySet());

    Map<Integer, Broker.Strategy> brokerStates = MonitorUtils.consolidateBrokerStrategies(cluster,
            Collections.emptyMap(), excludedBrokerIds, preExistingBrokerStatesById);

    assertEquals(expectedMap, brokerStates);
  }

  private Cluster getDefaultCluster() {
    // Builds a new Cluster on each call: two topics with two partitions each. Every replica list
    // is {0, 1} and every ISR is {1, 0}, and the leaders differ per partition, so the tests that
    // alter one partition leave the other three as a fixed reference.
    PartitionInfo t0p0 = new PartitionInfo(TEST_TOPIC_0, 0, NODE_0, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    PartitionInfo t0p1 = new PartitionInfo(TEST_TOPIC_0, 1, NODE_1, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    PartitionInfo t1p0 = new PartitionInfo(TEST_TOPIC_1, 0, NODE_2, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    PartitionInfo t1p1 = new PartitionInfo(TEST_TOPIC_1, 1, NODE_0, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    Set<PartitionInfo> partitions1 = new HashSet<>(Arrays.asList(t0p0, t0p1, t1p0, t1p1));
    Cluster cluster = new Cluster("cluster", Arrays.asList(NODE_0, NODE_1, NODE_2), partitions1,
                                  Collections.emptySet(), Collections.emptySet());
    return cluster;
  }

  private MetadataClient.ClusterMetadata getDefaultClusterMetadata() {
    Cluster cluster = getDefaultCluster();
    // Two tenants sit on cells 0 and 1. Both cells are READY: cell 0 holds brokers 0 and 1, and
    // cell 1 holds brokers 2 and 3. Broker 3 has no Node in the default cluster, so this cell data
    // is compared on its own, not checked against the node list.
    DescribeTenantsResponseData.TenantDescription tenant0 = new DescribeTenantsResponseData.TenantDescription()
            .setTenantId("lkc-5")
            .setCellId(0);

    DescribeTenantsResponseData.TenantDescription tenant1 = new DescribeTenantsResponseData.TenantDescription()
            .setTenantId("lkc-7")
            .setCellId(1);

    Set<DescribeTenantsResponseData.TenantDescription> tenantsDetails = new HashSet<>(
            Arrays.asList(tenant0, tenant1));

    DescribeCellsResponseData.Cell cell0 = new DescribeCellsResponseData.Cell()
            .setCellId(0)
            .setBrokers(Arrays.asList(0, 1))
            .setState(CellState.READY.code());

    DescribeCellsResponseData.Cell cell1 = new DescribeCellsResponseData.Cell()
            .setCellId(1)
            .setBrokers(Arrays.asList(2, 3))
            .setState(CellState.READY.code());

    // Each broker id points at the same Cell object as its cell-mates. The broker-to-cell test
    // depends on this when it reuses cell0's object for broker 2.
    Map<Integer, DescribeCellsResponseData.Cell> brokerIdToCellDescription = new HashMap<>();
    brokerIdToCellDescription.put(0, cell0);
    brokerIdToCellDescription.put(1, cell0);
    brokerIdToCellDescription.put(2, cell1);
    brokerIdToCellDescription.put(3, cell1);

    // The exclusion map and the degraded-broker map are left empty here, so the tests can each
    // fill in one of them and make that the only difference.
    return clusterMetadata(cluster, Collections.emptyMap(), tenantsDetails,
            brokerIdToCellDescription, Collections.emptyMap());
  }

  @Test
  public void testMetadataChangedWithNewTopic() {
    Cluster cluster = getDefaultCluster();

    PartitionInfo t2p0 = new PartitionInfo(TEST_TOPIC_2, 0, NODE_1, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    // withPartitions returns a copy of the cluster with the given partition added. The original
    // cluster stays unchanged, which is why both snapshots can be built from one baseline.
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_2, 0), t2p0));

    assertTrue(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                            clusterMetadata(modifiedCluster)),
               "Expected metadata to changed since there is a new topic");
  }

  @Test
  public void testMetadataChangedWithNewPartition() {
    Cluster cluster = getDefaultCluster();

    PartitionInfo t0p2 = new PartitionInfo(TEST_TOPIC_0, 2, NODE_1, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_0, 2), t0p2));

    assertTrue(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                            clusterMetadata(modifiedCluster)),
               "Expected metadata to have changed since there is a new partition");
  }

  @Test
  public void testMetadataChangedWithDifferentReplicaOrder() {
    Cluster cluster = getDefaultCluster();

    // The replica set stays {0, 1} but is reordered to {1, 0}. The test expects this to count as a
    // change, so the comparison is order-sensitive and not a set comparison.
    PartitionInfo t0p0DifferentOrder = new PartitionInfo(TEST_TOPIC_0, 0, NODE_0, NODES_WITH_ORDER_2, NODES_WITH_ORDER_2);
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_0, 0), t0p0DifferentOrder));
    assertTrue(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                            clusterMetadata(modifiedCluster)),
               "Expected metadata to have changed since a partition has different replica ordering");
  }

  @Test
  public void testMetadataChangedWithDifferentReplicaAssignment() {
    Cluster cluster = getDefaultCluster();

    // The replica list changes from {0, 1} to {0, 2}: same length and same first broker, different
    // membership.
    PartitionInfo t0p0DifferentAssignment = new PartitionInfo(TEST_TOPIC_0, 0, NODE_0, NODES_WITH_ORDER_3, NODES_WITH_ORDER_2);
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_0, 0), t0p0DifferentAssignment));
    assertTrue(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                            clusterMetadata(modifiedCluster)),
               "Expected metadata to have changed since there is a different replica assignment");
  }

  @Test
  public void testMetadataChangedWithDifferentReplicaLeader() {
    Cluster cluster = getDefaultCluster();

    // Only the leader changes, from broker 0 to broker 1. The replica list and the ISR stay as in
    // the baseline.
    PartitionInfo t0p0DifferentLeader = new PartitionInfo(TEST_TOPIC_0, 0, NODE_1, NODES_WITH_ORDER_1, NODES_WITH_ORDER_2);
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_0, 0), t0p0DifferentLeader));
    assertTrue(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                            clusterMetadata(modifiedCluster)),
               "Expected metadata to have changed since there is a different leader");
  }

  @Test
  public void testMetadataChangedWithExcludedBrokers() {
    ClusterMetadata defaultClusterMetadata = getDefaultClusterMetadata();

    // The exclusion reason text is arbitrary. The test expects a change simply because broker 1
    // now has an entry where the baseline map was empty.
    Map<Integer, String> exclusions = new HashMap<>();
    exclusions.put(1, "excluded!");
    ClusterMetadata modifiedClusterMetadata = clusterMetadata(defaultClusterMetadata.cluster(), exclusions,
            defaultClusterMetadata.tenants(), defaultClusterMetadata.brokerIdToCellDescription(), Collections.emptyMap());
    assertTrue(MonitorUtils.metadataChanged(defaultClusterMetadata, modifiedClusterMetadata),
            "Expected metadata to have changed since there were new broker replica exclusions");
  }

  @Test
  public void testMetadataChangedWithDegradedBrokers() {
    ClusterMetadata defaultClusterMetadata = getDefaultClusterMetadata();

    Map<Integer, List<String>> degradedBrokers = new HashMap<>();
    // Broker 4 has no Node in the default cluster, yet marking it degraded is still expected to
    // count as a change, so degraded-broker entries are compared without regard to membership.
    degradedBrokers.put(4, Arrays.asList("Health check not passed"));
    ClusterMetadata modifiedClusterMetadata = clusterMetadata(defaultClusterMetadata.cluster(),
            Collections.emptyMap(), defaultClusterMetadata.tenants(), defaultClusterMetadata.brokerIdToCellDescription(),
            degradedBrokers);
    assertTrue(MonitorUtils.metadataChanged(defaultClusterMetadata, modifiedClusterMetadata),
            "Expected metadata to have changed since there were changes in demoted brokers");
  }

  @Test
  public void testMetadataChangedWithTenantAssignmentModified() {
    ClusterMetadata defaultClusterMetadata = getDefaultClusterMetadata();

    DescribeTenantsResponseData.TenantDescription tenant2 = new DescribeTenantsResponseData.TenantDescription()
            .setTenantId("lkc-7")
            .setCellId(2);

    // A second call to getDefaultClusterMetadata builds a fresh tenant set. Editing that set
    // cannot reach the set behind defaultClusterMetadata, so the two snapshots really do differ.
    Set<DescribeTenantsResponseData.TenantDescription> updatedTenantsDetails = getDefaultClusterMetadata().tenants();
    // The same tenant id is removed and then added back with cell 2 in place of cell 1. The test
    // therefore shows that moving a tenant between cells is detected even when the tenant ids do
    // not change.
    updatedTenantsDetails.removeIf(tenantDescription -> tenantDescription.tenantId().equals("lkc-7"));
    updatedTenantsDetails.add(tenant2);

    ClusterMetadata modifiedClusterMetadata = clusterMetadata(defaultClusterMetadata.cluster(),
            Collections.emptyMap(), updatedTenantsDetails, defaultClusterMetadata.brokerIdToCellDescription(),
            Collections.emptyMap());
    assertTrue(MonitorUtils.metadataChanged(defaultClusterMetadata, modifiedClusterMetadata),
            "Expected metadata to have changed since there were updates to tenants details");
  }

  @Test
  public void testMetadataChangedWithBrokerToCellModified() {
    ClusterMetadata defaultClusterMetadata = getDefaultClusterMetadata();

    // The map is copied before editing, so the baseline snapshot keeps broker 2 on cell 1 while
    // the modified one moves it to cell 0.
    Map<Integer, DescribeCellsResponseData.Cell> updatedBrokerIdToCellDescription = new HashMap<>(defaultClusterMetadata.brokerIdToCellDescription());
    updatedBrokerIdToCellDescription.put(2, defaultClusterMetadata.brokerIdToCellDescription().get(0));

    ClusterMetadata modifiedClusterMetadata = clusterMetadata(defaultClusterMetadata.cluster(),
            Collections.emptyMap(), defaultClusterMetadata.tenants(), updatedBrokerIdToCellDescription,
            Collections.emptyMap());
    assertTrue(MonitorUtils.metadataChanged(defaultClusterMetadata, modifiedClusterMetadata),
            "Expected metadata to have changed since there were changes in broker to cell mapping");
  }

  @Test
  public void testMetadataNotChangedWithDifferentIsr() {
    Cluster cluster = getDefaultCluster();

    // Only the ISR shrinks, from {1, 0} to {0}. The test expects no change to be detected, so ISR
    // contents must stay out of the comparison.
    PartitionInfo t0p0DifferentIsr = new PartitionInfo(TEST_TOPIC_0, 0, NODE_0, NODES_WITH_ORDER_1, new Node[]{NODE_0});
    Cluster modifiedCluster = cluster.withPartitions(Collections.singletonMap(new TopicPartition(TEST_TOPIC_0, 0), t0p0DifferentIsr));
    assertFalse(MonitorUtils.metadataChanged(clusterMetadata(cluster),
                                             clusterMetadata(modifiedCluster)),
                "Expected metadata to not have changed since the only difference is in the ISR");
  }

  @Test
  public void testLeaderMetricsFromPartitionMetrics() {
    // Both inputs come from the fixture helpers, so every metric holds 2, 3, 4, 5 and 6 across the
    // five windows. They carry no extrapolations.
    AggregatedMetricValues partitionMetricValues = new AggregatedMetricValues(partitionMetricValues());
    ValuesAndExtrapolations partitionValuesAndExtrapolations = new ValuesAndExtrapolations(partitionMetricValues, Collections.emptyMap());

    AggregatedMetricValues replicaMetricValues = new AggregatedMetricValues(replicaMetricValues());
    ValuesAndExtrapolations replicaValuesAndExtrapolations = new ValuesAndExtrapolations(replicaMetricValues, Collections.emptyMap());

    // true asks for the leader view. CPU, disk, the leader-only rates and
    // REPLICATION_BYTES_OUT_RATE are expected to be carried through. REPLICATION_BYTES_IN_RATE and
    // the follower fetch metrics are expected to be dropped.
    AggregatedMetricValues leaderMetrics = MonitorUtils.getAggregatedMetricValues(partitionValuesAndExtrapolations,
                                                                                  replicaValuesAndExtrapolations,
                                                                                  true);
    MetricDef metricDef = KafkaMetricDef.commonMetricDef();
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.CPU_USAGE).id()));
    // Partition level metrics
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.DISK_USAGE).id()));
    // Leader only metrics
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.LEADER_BYTES_IN).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.PRODUCER_BYTES_IN).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.LEADER_BYTES_OUT).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.PRODUCE_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.MESSAGE_IN_RATE).id()));
    // Replication and follower metrics
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.REPLICATION_BYTES_IN_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.REPLICATION_BYTES_OUT_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FOLLOWER_FETCH_REQUEST_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_FROM_FOLLOWER_BYTES_OUT_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_FROM_FOLLOWER_REQUEST_RATE).id()));
  }

  @Test
  public void testFollowerMetricsFromPartitionMetrics() {
    AggregatedMetricValues partitionMetricValues = new AggregatedMetricValues(partitionMetricValues());
    ValuesAndExtrapolations partitionValuesAndExtrapolations = new ValuesAndExtrapolations(partitionMetricValues, Collections.emptyMap());

    AggregatedMetricValues replicaMetricValues = new AggregatedMetricValues(replicaMetricValues());
    ValuesAndExtrapolations replicaValuesAndExtrapolations = new ValuesAndExtrapolations(replicaMetricValues, Collections.emptyMap());

    // false asks for the follower view, which is the mirror of the leader test. The leader-only
    // rates and REPLICATION_BYTES_OUT_RATE are expected to be dropped. REPLICATION_BYTES_IN_RATE
    // and the three follower fetch metrics are expected to be kept. CPU and disk are kept in both
    // views.
    AggregatedMetricValues leaderMetrics = MonitorUtils.getAggregatedMetricValues(partitionValuesAndExtrapolations,
                                                                                  replicaValuesAndExtrapolations,
                                                                                  false);
    MetricDef metricDef = KafkaMetricDef.commonMetricDef();
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.CPU_USAGE).id()));
    // Partition level metrics
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.DISK_USAGE).id()));
    // Leader only metrics
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.LEADER_BYTES_IN).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.PRODUCER_BYTES_IN).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.LEADER_BYTES_OUT).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.PRODUCE_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.MESSAGE_IN_RATE).id()));
    // Replication and follower metrics
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.REPLICATION_BYTES_IN_RATE).id()));
    assertValueAbsent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.REPLICATION_BYTES_OUT_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FOLLOWER_FETCH_REQUEST_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_FROM_FOLLOWER_BYTES_OUT_RATE).id()));
    assertValuePresent(leaderMetrics.valuesFor(metricDef.metricInfo(KafkaMetricDef.FETCH_FROM_FOLLOWER_REQUEST_RATE).id()));
  }

  @Test
  public void testMergeMetricValues() {
    int numWindows = 1;
    // The seed is the current time, so values vary between runs. The assertions check only which
    // ids exist and that they are non-null, never the values, so no run depends on a particular
    // draw.
    Random random = new Random(System.currentTimeMillis());
    AggregatedMetricValues partitionMetricValues = new AggregatedMetricValues();
    KafkaMetricDef.partitionMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows);
      metricValues.set(0, random.nextInt(100));
      partitionMetricValues.add(metricInfo.id(), metricValues);
    });

    AggregatedMetricValues replicaMetricValues = new AggregatedMetricValues();
    KafkaMetricDef.replicaMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows);
      metricValues.set(0, random.nextInt(100));
      replicaMetricValues.add(metricInfo.id(), metricValues);
    });

    // The expected count is the size of commonMetricDef. Every partition id and every replica id
    // must therefore land under a common id, and the merged set must contain nothing beyond
    // commonMetricDef.
    AggregatedMetricValues commonDefValues = MonitorUtils.mergeMetricValues(partitionMetricValues, replicaMetricValues);
    assertEquals(commonDefValues.metricIds().size(), KafkaMetricDef.commonMetricDef().size());
    KafkaMetricDef.commonMetricDef().all().forEach(metricInfo -> {
      assertNotNull(commonDefValues.valuesFor(metricInfo.id()));
    });
  }

  @Test
  public void testMergeMetricValuesWhenReplicaWindowsValuesAreMissing() {
    // Worked case. Partition metrics have 5 windows with 60 in window 0. Replica metrics have 5 -
    // 2 = 3 windows with 40 in window 0.
    int numWindows = 5;
    int numMissingWindows = 2;
    AggregatedMetricValues partitionMetricValues = new AggregatedMetricValues();
    int firstPartitionWindowValue = 60;
    KafkaMetricDef.partitionMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows);
      metricValues.set(0, firstPartitionWindowValue);
      partitionMetricValues.add(metricInfo.id(), metricValues);
    });

    AggregatedMetricValues replicaMetricValues = new AggregatedMetricValues();
    int firstReplicaWindowValue = 40;
    KafkaMetricDef.replicaMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows - numMissingWindows);
      metricValues.set(0, firstReplicaWindowValue);
      replicaMetricValues.add(metricInfo.id(), metricValues);
    });

    assertDoesNotThrow(() -> MonitorUtils.mergeMetricValues(partitionMetricValues, replicaMetricValues),
        "Merging metric values for partitions and replicas should not throw.");

    AggregatedMetricValues metricValues = MonitorUtils.mergeMetricValues(partitionMetricValues, replicaMetricValues);
    // The shorter replica array is placed at offset 5 - 3 = 2, so its window 0 lands in merged
    // window 2 and the first two merged windows stay 0. Partition values keep their positions, so
    // the 60 stays in window 0.
    assertArrayEquals(new double[]{0, 0, firstReplicaWindowValue, 0, 0},
        metricValues.valuesFor(KafkaMetricDef.commonMetricDefId(KafkaMetricDef.FETCH_FROM_FOLLOWER_BYTES_OUT_RATE)).doubleArray());
    assertArrayEquals(new double[]{firstPartitionWindowValue, 0, 0, 0, 0},
        metricValues.valuesFor(KafkaMetricDef.commonMetricDefId(KafkaMetricDef.FETCH_RATE)).doubleArray());
  }

  @Test
  public void testMergeMetricValuesWhenReplicaWindowValuesAreMoreThanPartitionOnesThrows() {
    // Here the sizes are reversed: partition metrics get 3 windows and replica metrics get 5. The
    // merge accepts replica data that is shorter than the partition data, but not longer.
    int numWindows = 5;
    int numMissingWindows = 2;
    Random random = new Random(System.currentTimeMillis());
    AggregatedMetricValues partitionMetricValues = new AggregatedMetricValues();
    KafkaMetricDef.partitionMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows - numMissingWindows);
      metricValues.set(0, random.nextInt(100));
      partitionMetricValues.add(metricInfo.id(), metricValues);
    });

    AggregatedMetricValues replicaMetricValues = new AggregatedMetricValues();
    KafkaMetricDef.replicaMetricDef().all().forEach(metricInfo -> {
      MetricValues metricValues = new MetricValues(numWindows);
      metricValues.set(0, random.nextInt(100));
      replicaMetricValues.add(metricInfo.id(), metricValues);
    });

    // The random window-0 values play no part in this outcome. The exception is expected from the
    // window counts alone.
    assertThrows(IllegalStateException.class, () -> MonitorUtils.mergeMetricValues(partitionMetricValues, replicaMetricValues),
        "Merging metric values for partitions and replicas should throw.");
  }

  @Test
  public void testConsolidateBrokerStateIgnoredCell() {
    Node n0 = new Node(0, "localhost", 100, "rack0");
    Node n1 = new Node(1, "localhost", 100, "rack1");
    Node n2 = new Node(2, "localhost", 100, "rack2");
    Node n3 = new Node(3, "localhost", 100, "rack2");
    Node n4 = new Node(4, "localhost", 100, "rack2");

    List<Node> allNodes = Arrays.asList(n0, n1, n2, n3, n4);
    // All five brokers are live nodes and there are no partitions, so any state other than ALIVE
    // must come from the cell map or from the pre-existing states.
    Cluster cluster = new Cluster("cluster", allNodes, Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

    Map<Integer, Broker.Strategy> expectedMap = allNodes.stream()
            .collect(Collectors.toMap(Node::id, node -> Broker.Strategy.ALIVE));
    expectedMap.put(2, Broker.Strategy.IGNORE);
    expectedMap.put(3, Broker.Strategy.IGNORE);
    expectedMap.put(4, Broker.Strategy.DEAD);

    // Only state() is stubbed, and it returns the EXCLUDED constant's ordinal as a byte. The
    // mock's other getters give Mockito defaults, so no cell id or broker list is involved.
    DescribeCellsResponseData.Cell excludedCell = mock(DescribeCellsResponseData.Cell.class);
    doReturn((byte) CellState.EXCLUDED.ordinal()).when(excludedCell).state();

    Map<Integer, DescribeCellsResponseData.Cell> brokerIdToCell = new HashMap<>();
    brokerIdToCell.put(2, excludedCell);
    brokerIdToCell.put(3, excludedCell);

    // Broker 4 is a live node, but its pre-existing DEAD state is expected to survive. The
    // supplied state overrides liveness as well as the IGNORE and DEAD derivations.
    Map<Integer, Broker.Strategy> preExistingBrokerStatesById = new HashMap<>();
    preExistingBrokerStatesById.put(4, Broker.Strategy.DEAD);

    Map<Integer, Broker.Strategy> brokerStates = MonitorUtils.consolidateBrokerStrategies(cluster, brokerIdToCell,
            Collections.emptySet(), preExistingBrokerStatesById);

    assertEquals(expectedMap, brokerStates);
  }

  private void assertValuePresent(MetricValues metricValues) {
    // Every window must be strictly positive. The fixtures write at least 2 into each window, so
    // any metric carried from them passes, and one left at zero fails.
    for (int j = 0; j < NUM_WINDOWS; j++) {
      assertTrue(metricValues.get(j) > 0.0,
                 "Metric value is not found when expected.");
    }
  }

  private void assertValueAbsent(MetricValues metricValues) {
    // A dropped metric is expected to report Float.MIN_VALUE from max() and 0.0 in every window.
    // Float.MIN_VALUE is the smallest positive float, not a negative number.
    assertEquals(Float.MIN_VALUE, metricValues.max(), "Metric value is found when not expected.");
    for (int j = 0; j < NUM_WINDOWS; j++) {
      assertEquals(0.0, metricValues.get(j), "Metric value is found when not expected.");
    }
  }

  private Map<Short, MetricValues> partitionMetricValues() {
    // The map is keyed by metric id. Window j holds j + 2, giving 2, 3, 4, 5 and 6 for five
    // windows, so no window is zero.
    Map<Short, MetricValues> valuesMap = new TreeMap<>();
    KafkaMetricDef.partitionMetricDef().all().forEach(metricInfo -> {
      MetricValues value = new MetricValues(NUM_WINDOWS);
      for (int j = 0; j < NUM_WINDOWS; j++) {
        value.set(j, j + 2);
      }
      valuesMap.put(metricInfo.id(), value);
    });
    return valuesMap;
  }

  private Map<Short, MetricValues> replicaMetricValues() {
    // Uses the same 2 to 6 pattern as the partition fixture. Values in a merged result therefore
    // cannot show which source a metric came from, and the tests check only whether it is present.
    Map<Short, MetricValues> valuesMap = new TreeMap<>();
    KafkaMetricDef.replicaMetricDef().all().forEach(metricInfo -> {
      MetricValues value = new MetricValues(NUM_WINDOWS);
      for (int j = 0; j < NUM_WINDOWS; j++) {
        value.set(j, j + 2);
      }
      valuesMap.put(metricInfo.id(), value);
    });
    return valuesMap;
  }

  private MetadataClient.ClusterMetadata clusterMetadata(Cluster cluster) {
    // Every part other than the Cluster is empty, so two snapshots built this way can differ only
    // in partitions, leaders, replicas or nodes.
    return new MetadataClient.ClusterMetadata(
        // cluster
        cluster,
        Optional.empty(),
        // brokerReplicaExclusions
        Collections.emptyMap(),
        Collections.emptySet(),
        // tenantsDescription
        Collections.emptySet(),
        // brokerIdToCellDescription
        Collections.emptyMap(),
        // degradedBrokers
        Collections.emptyMap()
    );
  }

  private MetadataClient.ClusterMetadata clusterMetadata(Cluster cluster, Map<Integer, String> brokerReplicaExclusions,
                                                         Set<DescribeTenantsResponseData.TenantDescription> tenantsDescription,
                                                         Map<Integer, DescribeCellsResponseData.Cell> brokerIdToCellDescription,
                                                         Map<Integer, List<String>> degradedBrokers) {
    // The Optional and the Set in the second and fourth positions stay empty in both helpers. The
    // parts that the tests vary are the four map and set parameters passed in.
    return new MetadataClient.ClusterMetadata(
        // cluster
        cluster,
        Optional.empty(),
        // brokerReplicaExclusions
        brokerReplicaExclusions,
        Collections.emptySet(),
        // tenantsDescription
        tenantsDescription,
        // brokerIdToCellDescription
        brokerIdToCellDescription,
        // degradedBrokers
        degradedBrokers
    );
  }
}
