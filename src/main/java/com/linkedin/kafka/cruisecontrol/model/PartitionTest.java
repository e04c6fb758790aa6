/*
 * Checks the load a partition estimates for a replica it does not yet have, using small cluster
 * models built by DeterministicCluster. Disk and inbound network should copy the leader, while
 * produce, consume and outbound replication traffic should be zero. CPU should be the median
 * existing replica's load, or 30% of the leader's when no median is given. Both tests read the
 * leader load and the estimate and hand them to one checker, which walks the resources through
 * per-metric comparison helpers.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricValues;
import com.linkedin.kafka.cruisecontrol.common.DeterministicCluster;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.monitor.metricdefinition.KafkaMetricDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class PartitionTest {

  /**
   * One-window values that serve as the expected figure for each metric the estimate should report
   * as zero.
   */
  public static final MetricValues ZERO_METRIC_VALUES = new MetricValues(1);

  @Test
  public void testGetNewReplicaLoadSingleExistingReplica() {
    // The checker covers exactly six resources, so a resource added to Resource without a check
    // makes this assertion fail.
    Assertions.assertEquals(6, Resource.values().length);

    // A single partition with an empty follower list, so the leader is the only existing replica.
    ClusterModel cluster = DeterministicCluster.generateClusterModel(Collections.singletonList(
        new DeterministicCluster.TestBrokerPlacementInfo(0, 0, 1)),
        Collections.emptyList(),
        Collections.singletonList(
            new DeterministicCluster.TestPartitionInfo("topic", 0, 0, Collections.emptyList())
        )
    );
    Partition partition = cluster.getPartitionsByTopic().get("topic").get(0);

    AggregatedMetricValues leaderLoad = partition.leader().load().loadByWindows();
    AggregatedMetricValues newReplicaLoad = cluster.getPartitionsByTopic().get("topic").get(0).estimatedNewReplicaLoad().loadByWindows();
    // No median is passed, so the expected CPU falls back to the scaled leader load.
    checkThatEstimatedNewReplicaLoadIsCorrect(leaderLoad, newReplicaLoad, Optional.empty());
  }

  @Test
  public void testGetNewReplicaLoadMultipleExistingReplicas() {
    Assertions.assertEquals(6, Resource.values().length);

    // The three replicas' first load values are 5.0, 4.8 and 4.5. The middle one, 4.8, belongs to
    // replica 1, which is why replica 1's load is used as the expected CPU estimate.
    DeterministicCluster.TestReplicaInfo leaderInfo = new DeterministicCluster.TestReplicaInfo(0,
        new DeterministicCluster.TestReplicaLoad(5.0, 4.0, 10.0, 4.0)
    );
    List<DeterministicCluster.TestReplicaInfo> followersInfo = new ArrayList<>();
    followersInfo.add(new DeterministicCluster.TestReplicaInfo(1,
        new DeterministicCluster.TestReplicaLoad(4.8, 4.0, 10.0, 4.0)));
    followersInfo.add(new DeterministicCluster.TestReplicaInfo(2,
        new DeterministicCluster.TestReplicaLoad(4.5, 4.0, 10.0, 4.0)));

    ClusterModel cluster = DeterministicCluster.generateClusterModel(Collections.singletonList(
        new DeterministicCluster.TestBrokerPlacementInfo(0, 0, 3)),
        Collections.emptyList(),
        Collections.singletonList(
            new DeterministicCluster.TestPartitionInfo("topic", 0, leaderInfo, followersInfo)
        )
    );
    Partition partition = cluster.getPartitionsByTopic().get("topic").get(0);

    AggregatedMetricValues leaderLoad = partition.leader().load().loadByWindows();
    AggregatedMetricValues newReplicaLoad = cluster.getPartitionsByTopic().get("topic").get(0).estimatedNewReplicaLoad().loadByWindows();

    // the sample input is from the replica with id 1
    AggregatedMetricValues medianCPULoad = partition.replica(1L).load().loadByWindows();

    checkThatEstimatedNewReplicaLoadIsCorrect(leaderLoad, newReplicaLoad, Optional.of(medianCPULoad));
  }

  /**
   * Checks each resource through all of its metric ids. For CPU it expects the median replica's
   * load when one is given, and otherwise the leader's CPU times 0.3, so a leader CPU of 10.0
   * gives 3.0.
   */
  private void checkThatEstimatedNewReplicaLoadIsCorrect(AggregatedMetricValues leaderLoad,
                                                         AggregatedMetricValues newReplicaLoad,
                                                         Optional<AggregatedMetricValues> medianCpuReplicaLoad) {
    assertMetricValuesAreEqualForResource(Resource.DISK, leaderLoad, newReplicaLoad);
    assertMetricValuesAreEqualForResource(Resource.NW_IN, leaderLoad, newReplicaLoad);

    // PRODUCE
    assertMetricValuesAreEqualForResource(Resource.PRODUCE_IN, ZERO_METRIC_VALUES, newReplicaLoad);

    // CONSUME
    assertMetricValuesAreEqualForResource(Resource.CONSUME_OUT, ZERO_METRIC_VALUES, newReplicaLoad);

    // REPLICATION
    assertMetricValuesAreEqualForResource(Resource.NW_OUT, ZERO_METRIC_VALUES, newReplicaLoad);

    // CPU
    // without a median replica, the expected CPU load is the leader CPU load * 0.3
    leaderLoad.multiplyLoadFor(Resource.CPU, 0.3);
    // The leader's CPU is scaled in place before this choice is made, even when a median replica
    // is present and orElse discards the scaled value.
    AggregatedMetricValues expectedCpuLoad = medianCpuReplicaLoad.orElse(leaderLoad);
    assertMetricValuesAreEqualForResource(Resource.CPU, expectedCpuLoad, newReplicaLoad);
  }

  /**
   * Compares two aggregated loads for every metric id of the resource. On a mismatch the message
   * names the metric and both values.
   */
  private void assertMetricValuesAreEqualForResource(Resource resource, AggregatedMetricValues l1, AggregatedMetricValues l2) {
    KafkaMetricDef.resourceToMetricIds(resource).forEach(
        metricId -> Assertions.assertTrue(
            l1.valuesFor(metricId).isEqual(l2.valuesFor(metricId)),
            String.format("Metric with id %s of resource %s has value %s in first argument but %s in second argument",
                metricId, resource.resource(), l1.valuesFor(metricId), l2.valuesFor(metricId))
        )
    );
  }

  /**
   * Same comparison, but one fixed MetricValues, such as ZERO_METRIC_VALUES, is checked against
   * each of the resource's metrics in l2.
   */
  private void assertMetricValuesAreEqualForResource(Resource resource, MetricValues l1, AggregatedMetricValues l2) {
    KafkaMetricDef.resourceToMetricIds(resource).forEach(
        metricId -> Assertions.assertTrue(
            l1.isEqual(l2.valuesFor(metricId)),
            String.format("Metric with id %s of resource %s has value %s in first argument but %s in second argument",
                metricId, resource.resource(), l1, l2.valuesFor(metricId))
        )
    );
  }

}
