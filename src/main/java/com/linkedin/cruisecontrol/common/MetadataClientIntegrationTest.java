/*
 * Integration tests that start a three-broker cluster, change cluster state through an admin
 * client, and check that a MetadataClient built on that same admin client reports the change.
 * Broker settings throttle replication so that reassignments stay in progress long enough to be
 * seen. One test reassigns every partition of a single-replica topic to three brokers and expects
 * all of them among the reassigning partitions. The other two set and then clear a replica
 * exclusion or a degraded health status on broker 1, building a fresh MetadataClient after each
 * change. getTestConfig supplies the bootstrap and ZooKeeper addresses that every config here is
 * built from.
 */
package com.linkedin.cruisecontrol.common;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.metricsreporter.utils.CCKafkaClientsIntegrationTestHarness;

import io.confluent.kafka.clients.CloudAdmin;
import io.confluent.kafka.test.utils.KafkaTestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.AlterBrokerHealthOptions;
import org.apache.kafka.clients.admin.AlterBrokerHealthSpec;
import org.apache.kafka.clients.admin.BrokerComponent;
import org.apache.kafka.clients.admin.ComponentHealthStatus;
import org.apache.kafka.clients.admin.ExclusionOp;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("integration")
public class MetadataClientIntegrationTest extends CCKafkaClientsIntegrationTestHarness {

  private static final String TEST_TOPIC = "metadata_client_test_topic";

  /**
   * Three brokers, matching the three-replica target list used by the reassignment test.
   */
  @Override
  public int clusterSize() {
    return 3;
  }

  @BeforeEach
  @Override
  public void setUp() {
    super.setUp();
  }

  @Override
  protected Map<Object, Object> overridingProps() {
    // A rate of 10 bytes per second, applied through "*" to every replica of every topic on both
    // the leader and follower side, keeps added replicas catching up slowly.
    Map<Object, Object> props = new HashMap<>();
    // Throttle replication so that reassignments do not finish immediately
    props.put(KafkaConfig.LeaderReplicationThrottledRateProp(), "10");
    props.put(KafkaConfig.FollowerReplicationThrottledRateProp(), "10");
    props.put(KafkaConfig.LeaderReplicationThrottledReplicasProp(), "*");
    props.put(KafkaConfig.FollowerReplicationThrottledReplicasProp(), "*");
    return props;
  }

  @AfterEach
  @Override
  public void tearDown() {
    super.tearDown();
  }

  @Test
  public void testReassigningReplicasShowUpInMetadata() throws ExecutionException, InterruptedException {
    // Merged config values are filtered down to admin client keys, and the admin client is closed
    // by try-with-resources at the end of the test.
    Map<String, Object> configMap = (new KafkaCruiseControlConfig(getTestConfig())).mergedConfigValues();
    try (CloudAdmin adminClient = KafkaCruiseControlUtils.createAdmin(KafkaCruiseControlUtils.filterAdminClientConfigs(configMap))) {
      // Five partitions with replication factor 1, so reassigning each to brokers 0, 1 and 2 adds
      // two new replicas per partition, and those replicas must copy the produced data under the
      // throttle.
      KafkaTestUtils.createTopic(adminClient, TEST_TOPIC, 5, 1);
      // Produce data so that reassignments wouldn't finish immediately
      produceData(TEST_TOPIC, 50000000);
      // Optional.of asks the admin API to start a reassignment for that partition; an empty
      // Optional would cancel one instead.
      Map<TopicPartition, Optional<NewPartitionReassignment>> reassignmentMap = new HashMap<>();
      List<Integer> threeTargetReplicas = Arrays.asList(0, 1, 2);
      List<TopicPartition> topicPartitions = new ArrayList<>();
      for (TopicDescription description : adminClient.describeTopics(Collections.singleton(TEST_TOPIC)).allTopicNames().get().values()) {
        for (TopicPartitionInfo tpInfo : description.partitions()) {
          TopicPartition tp = new TopicPartition(description.name(), tpInfo.partition());
          topicPartitions.add(tp);
          NewPartitionReassignment reassignment = new NewPartitionReassignment(threeTargetReplicas);
          reassignmentMap.put(tp, Optional.of(reassignment));
        }
      }
      // get() waits until the reassignments are accepted, not until they finish; the throttle
      // keeps them running while the metadata is read.
      adminClient.alterPartitionReassignments(reassignmentMap).all().get();

      KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getTestConfig());
      // The supplier lambda returns the same config object on every call.
      MetadataClient metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
              config.updatableSbcGoalsConfig())
              .build(adminClient);
      // containsAll lets other reassigning partitions be present without failing the check.
      Assertions.assertTrue(metadataClient.forceRefreshMetadata().reassigningPartitions()
                      .containsAll(topicPartitions),
              "All partitions should be reassigning");
    }
  }

  @Test
  public void testExcludedBrokerShowUpInMetadata() {
    Map<String, Object> configMap = (new KafkaCruiseControlConfig(getTestConfig())).mergedConfigValues();
    CloudAdmin adminClient = KafkaCruiseControlUtils.createAdmin(KafkaCruiseControlUtils.filterAdminClientConfigs(configMap));
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getTestConfig());
    Integer excludedBroker = 1;
    Map<Integer, ExclusionOp> operations = new HashMap<>();
    // A SET operation with reason "maintenance" puts broker 1 on the replica exclusion list.
    operations.put(excludedBroker, new ExclusionOp(ExclusionOp.OpType.SET,
            "maintenance"));
    adminClient.alterBrokerReplicaExclusions(operations);

    MetadataClient metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
            config.updatableSbcGoalsConfig())
            .build(adminClient);
    MetadataClient.ClusterAndGeneration clusterAndGeneration = metadataClient.maybeRefreshMetadata();
    Set<Integer> replicaExclusionsBrokers = clusterAndGeneration.replicaExclusions().keySet();
    Assertions.assertTrue(replicaExclusionsBrokers.contains(excludedBroker));

    // put replaces the SET entry under the same key, so the second call sends only the DELETE for
    // broker 1.
    operations.put(excludedBroker, new ExclusionOp(ExclusionOp.OpType.DELETE,
            "maintenance"));
    adminClient.alterBrokerReplicaExclusions(operations);

    // A new client is built for the second read instead of calling maybeRefreshMetadata again on
    // the first one.
    metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
            config.updatableSbcGoalsConfig())
            .build(adminClient);
    clusterAndGeneration = metadataClient.maybeRefreshMetadata();
    replicaExclusionsBrokers = clusterAndGeneration.replicaExclusions().keySet();
    Assertions.assertFalse(replicaExclusionsBrokers.contains(excludedBroker));
    adminClient.close();
  }

  @Test
  public void testDegradedBrokerShowsUpInMetadata() {
    Map<String, Object> configMap = (new KafkaCruiseControlConfig(getTestConfig())).mergedConfigValues();
    CloudAdmin adminClient = KafkaCruiseControlUtils.createAdmin(KafkaCruiseControlUtils.filterAdminClientConfigs(configMap));
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getTestConfig());
    Integer degradedBroker = 1;
    // Marks the STORAGE component of broker 1 as DEGRADED with reason "bad storage", then expects
    // broker 1 in degradedBrokers.
    adminClient.alterBrokerHealth(new AlterBrokerHealthSpec(
                            new HashSet<>(Collections.singletonList(degradedBroker)),
                            BrokerComponent.STORAGE,
                            ComponentHealthStatus.DEGRADED,
                            "bad storage",
                            false),
                    new AlterBrokerHealthOptions());

    MetadataClient metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
            config.updatableSbcGoalsConfig())
            .build(adminClient);
    MetadataClient.ClusterAndGeneration clusterAndGeneration = metadataClient.maybeRefreshMetadata();
    Set<Integer> degradedBrokers = clusterAndGeneration.degradedBrokers().keySet();
    Assertions.assertTrue(degradedBrokers.contains(degradedBroker));

    // Same broker and DEGRADED status but for the UNSPECIFIED component; after this call the test
    // expects broker 1 to be absent from degradedBrokers.
    adminClient.alterBrokerHealth(new AlterBrokerHealthSpec(
                    new HashSet<>(Collections.singletonList(degradedBroker)),
                    BrokerComponent.UNSPECIFIED,
                    ComponentHealthStatus.DEGRADED,
                    "better storage",
                    false),
            new AlterBrokerHealthOptions());
    metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
            config.updatableSbcGoalsConfig())
            .build(adminClient);
    clusterAndGeneration = metadataClient.maybeRefreshMetadata();
    degradedBrokers = clusterAndGeneration.degradedBrokers().keySet();
    Assertions.assertFalse(degradedBrokers.contains(degradedBroker));
    adminClient.close();
  }

  /**
   * A new map is returned on each call, built from the harness's bootstrap and ZooKeeper addresses
   * with ZooKeeper security turned off.
   */
  private Map<String, String> getTestConfig() {
    Map<String, String> configMap = new HashMap<>();
    configMap.put("bootstrap.servers", bootstrapServers());
    configMap.put("zookeeper.connect", zkConnect());
    configMap.put("zookeeper.security.enabled", "false");
    return configMap;
  }
}
