/*
 * Integration test, run once per quorum value "zk" and "kraft", that creates the broker and
 * partition metric sample store topics named in the Cruise Control config and expects
 * SampleStoreTopicCleanUp.maybeDeleteSampleStoreTopic to remove them. Both topics get one
 * partition on broker 0. The test then blocks until both topics are gone, and the one-minute class
 * timeout bounds the whole run.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.databalancer.integration.DataBalancerClusterTestHarness;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Tag("integration")
@Timeout(value = 1, unit = TimeUnit.MINUTES)
public class SampleStoreTopicCleanUpTest extends DataBalancerClusterTestHarness {

  /**
   * Topic names are filled from the config on each run, so the created topics and the ones awaited
   * for deletion always match the names the cleanup call receives.
   */
  String brokerMetricSampleStoreTopic;
  String partitionMetricSampleStoreTopic;

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = {"zk", "kraft"})
  public void testMaybeDeleteSampleStoreTopic(String quorum) throws Exception {
    KafkaCruiseControlConfig kafkaCruiseControlConfig = getKafkaCruiseControlConfig();

    brokerMetricSampleStoreTopic = kafkaCruiseControlConfig.getString("broker.metric.sample.store.topic");
    partitionMetricSampleStoreTopic = kafkaCruiseControlConfig.getString("partition.metric.sample.store.topic");

    // Build topic list
    Map<Integer, List<Integer>> partitionMap = new HashMap<>();
    // Replica assignment maps partition id 0 to the broker id list [0]; both NewTopic instances
    // share this one map.
    partitionMap.put(0, Collections.singletonList(0)); // partition 0 in broker 0

    List<NewTopic> metricTopics = Arrays.asList(
            new NewTopic(brokerMetricSampleStoreTopic, partitionMap),
            new NewTopic(partitionMetricSampleStoreTopic, partitionMap)
    );

    // Create metrics topics in source Kafka cluster.
    createAndAwaitTopicCreation(metricTopics);

    // The semaphore starts with zero permits and is only handed to the cleanup call; the test
    // itself never acquires or releases it.
    Semaphore semaphore = new Semaphore(0);
    SampleStoreTopicCleanUp.maybeDeleteSampleStoreTopic(kafkaCruiseControlConfig, semaphore);

    // Passes only when both topic names have disappeared before the class timeout expires.
    awaitTopicDeletion(Arrays.asList(brokerMetricSampleStoreTopic, partitionMetricSampleStoreTopic));

  }
}
