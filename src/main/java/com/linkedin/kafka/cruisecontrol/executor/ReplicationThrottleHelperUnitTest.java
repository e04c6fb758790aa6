/*
 * Unit tests for ReplicationThrottleHelper that swap the Kafka AdminClient and every result object
 * it returns for Mockito mocks. Each test stubs the admin calls the helper is expected to make
 * (listing topics, describing the cluster, describing configs, altering configs incrementally)
 * with futures that are already completed or already failed. It then runs one helper method and
 * checks which calls were made and what was passed, using argument captors. A fresh helper is
 * built before every test on a MockTime clock, so retry waits inside the helper do not block in
 * real time.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.BatchedConfigsFetcherTest;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.DescribeConfigsOptions;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.DisconnectException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubs by default, so a stub that the code under test never calls
 * fails the test; every stub written below must match a call the helper really makes.
 */
@ExtendWith(MockitoExtension.class)
public class ReplicationThrottleHelperUnitTest {
  /**
   * Rebuilt in setup for each test, so no state carries over between tests.
   */
  private ReplicationThrottleHelper replicationThrottleHelper;
  @Mock
  AdminClient adminClient;
  /**
   * Captures the list of config resources passed to describeConfigs, so a test can assert which
   * resources were described and in what order.
   */
  @Captor
  private ArgumentCaptor<List<ConfigResource>> configResourcesCaptor;
  @Mock
  private DescribeConfigsResult describeConfigsResult;
  @Mock
  private ListTopicsResult listTopicsResult;
  @Mock
  private DescribeClusterResult describeClusterResult;
  @Mock
  private AlterConfigsResult alterConfigsResult;
  /**
   * Captures the map of resource to config operations passed to incrementalAlterConfigs, so a test
   * can check which entities were changed and with which values.
   */
  @Captor
  private ArgumentCaptor<Map<ConfigResource, Collection<AlterConfigOp>>> alterConfigsCaptor;

  @BeforeEach
  public void setup() {
    // MockTime's sleep moves its own clock forward instead of waiting, which keeps the retrying
    // failure tests below fast.
    Time time = new MockTime();
    Properties props = KafkaCruiseControlUnitTestUtils.getKafkaCruiseControlProperties();
    // Sets the throttle rate to 1 byte per second; the tests later ask for 2, so the helper has a
    // rate that differs from its configured one.
    props.put("throttle.bytes.per.second", 1L);
    KafkaCruiseControlConfig ccConfig = new KafkaCruiseControlConfig(props);
    replicationThrottleHelper = new ReplicationThrottleHelper(adminClient, ccConfig, time);
  }

  /**
   * Tests the case where the topic which is passed for removal of throttled replicas is unknown to broker.
   */
  @Test
  public void testRemoveThrottleFromTopic_UnknownTopic() {
    String nonExistingTopic = "non_existing_topic";
    ConfigResource nonExistingTopicResource = new ConfigResource(ConfigResource.Type.TOPIC, nonExistingTopic);
    // A single-entry map whose future fails with UnknownTopicOrPartitionException, as a broker
    // reports for a topic it does not know.
    Map<ConfigResource, KafkaFuture<Config>> describeConfigResult =
        Collections.singletonMap(nonExistingTopicResource,
                                 BatchedConfigsFetcherTest.getKafkaFutureReturningError(new UnknownTopicOrPartitionException()));
    // any() for both arguments lets the stub match whatever resource list and options the helper
    // builds.
    Mockito.when(adminClient.describeConfigs(ArgumentMatchers.any(), ArgumentMatchers.any()))
        .thenReturn(new DescribeConfigsResult(describeConfigResult));

    // Passes an empty replica set. The test passes only if the unknown-topic error does not escape
    // this call.
    replicationThrottleHelper.removeThrottledReplicasFromTopic(nonExistingTopic, Collections.emptySet());
    // The default verify mode requires exactly one describeConfigs call, so the helper must not
    // retry on an unknown-topic error.
    Mockito.verify(adminClient).describeConfigs(ArgumentMatchers.any(), ArgumentMatchers.any());
  }

  /**
   * Tests the case where removal of throttle fails with UnknownTopicOrPartitionException for some topics.
   */
  @Test
  public void testRemoveAllThrottles_PartialFailure() {
    // Mock a topic which fails.
    String existingTopic = "topic-1";
    ConfigResource existingTopicResource = new ConfigResource(ConfigResource.Type.TOPIC, existingTopic);
    String nonExistingTopic = "non_existing_topic";
    ConfigResource nonExistingTopicResource = new ConfigResource(ConfigResource.Type.TOPIC, nonExistingTopic);

    // Return both existingTopic and nonExistingTopic.
    Set<String> topics = new HashSet<>(Arrays.asList(existingTopic, nonExistingTopic));
    // The future is completed before it is returned, so the helper's get() returns the two topic
    // names without blocking.
    KafkaFutureImpl<Set<String>> listTopicsFuture = new KafkaFutureImpl<>();
    listTopicsFuture.complete(topics);

    Mockito.when(listTopicsResult.names()).thenReturn(listTopicsFuture);
    Mockito.when(adminClient.listTopics(ArgumentMatchers.any(ListTopicsOptions.class))).thenReturn(listTopicsResult);
    // Make sure that describeConfigs respond properly for topic-1 and nonExistingTopic.
    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(2);
    // The existing topic reports both leader and follower throttled-replica entries, so the helper
    // has two settings to remove.
    configValues.put(existingTopicResource, getKafkaFutureWithThrottledConfig(existingTopic));
    configValues.put(nonExistingTopicResource,
                     BatchedConfigsFetcherTest.getKafkaFutureReturningError(new UnknownTopicOrPartitionException()));

    Mockito.when(describeConfigsResult.values()).thenReturn(configValues);
    Mockito.when(adminClient.describeConfigs(ArgumentMatchers.anyList(), ArgumentMatchers.any(DescribeConfigsOptions.class)))
        .thenReturn(describeConfigsResult);
    // The cluster returns no brokers, but the stub still has to be present: removeAllThrottles
    // also describes the cluster, and strict stubs would flag this stub if the helper never used
    // it.
    KafkaFutureImpl<Collection<Node>> describeClusterFuture = new KafkaFutureImpl<>();
    describeClusterFuture.complete(Collections.emptySet());
    Mockito.when(describeClusterResult.nodes()).thenReturn(describeClusterFuture);
    Mockito.when(adminClient.describeCluster()).thenReturn(describeClusterResult);
    KafkaFutureImpl<Void> alterConfigsFuture = new KafkaFutureImpl<>();
    // A Void future completed with null stands for a successful alter call.
    alterConfigsFuture.complete(null);
    Mockito.when(alterConfigsResult.all()).thenReturn(alterConfigsFuture);
    Mockito.when(adminClient.incrementalAlterConfigs(ArgumentMatchers.any())).thenReturn(alterConfigsResult);
    // Remove throttles from topics and brokers.
    replicationThrottleHelper.removeAllThrottles();

    Mockito.verify(adminClient).listTopics(ArgumentMatchers.any(ListTopicsOptions.class));
    Mockito.verify(adminClient).describeConfigs(ArgumentMatchers.any(), ArgumentMatchers.any());
    Mockito.verify(describeConfigsResult).values();
    Mockito.verify(adminClient).incrementalAlterConfigs(alterConfigsCaptor.capture());

    // Only the existing topic is altered. The topic whose describe failed with
    // UnknownTopicOrPartitionException is left out instead of failing the whole batch.
    Assertions.assertEquals(Collections.singleton(existingTopicResource), alterConfigsCaptor.getValue().keySet());
    Collection<Collection<AlterConfigOp>> throttleValues = alterConfigsCaptor.getValue().values();
    Assertions.assertEquals(1, throttleValues.size());
    // Two operations for topic-1, one for each throttled-replica entry returned by
    // getKafkaFutureWithThrottledConfig.
    Assertions.assertEquals(2, throttleValues.iterator().next().size());
  }

  @Test
  public void testRemoveBrokerThrottle_Success() {
    // Mock the Brokers that are alive
    Node broker1 = new Node(1, "host-1", 0);
    Node broker2 = new Node(2, "host-2", 0);

    KafkaFutureImpl<Collection<Node>> describeClusterFuture = new KafkaFutureImpl<>();
    // The order of nodes here sets the order of broker resources asserted on later.
    describeClusterFuture.complete(Arrays.asList(broker1, broker2));

    Mockito.when(describeClusterResult.nodes()).thenReturn(describeClusterFuture);
    Mockito.when(adminClient.describeCluster()).thenReturn(describeClusterResult);
    // Make describe and alter configs do not fail.
    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(2);

    // Both brokers return a config successfully, so the helper goes on to alter the rate on each
    // of them.
    KafkaFuture<Config> broker1Future = BatchedConfigsFetcherTest.getKafkaFutureReturningConfig(broker1.idString());
    ConfigResource broker1Resource = new ConfigResource(ConfigResource.Type.BROKER, broker1.idString());
    configValues.put(broker1Resource, broker1Future);

    KafkaFuture<Config> broker2Future = BatchedConfigsFetcherTest.getKafkaFutureReturningConfig(broker2.idString());
    ConfigResource broker2Resource = new ConfigResource(ConfigResource.Type.BROKER, broker2.idString());
    configValues.put(broker2Resource, broker2Future);

    Mockito.when(describeConfigsResult.values()).thenReturn(configValues);
    Mockito.when(adminClient.describeConfigs(ArgumentMatchers.anyList(), ArgumentMatchers.any(DescribeConfigsOptions.class)))
        .thenReturn(describeConfigsResult);
    KafkaFutureImpl<Void> alterConfigsFuture = new KafkaFutureImpl<>();
    alterConfigsFuture.complete(null);
    Mockito.when(alterConfigsResult.all()).thenReturn(alterConfigsFuture);
    Mockito.when(adminClient.incrementalAlterConfigs(ArgumentMatchers.any())).thenReturn(alterConfigsResult);

    long newThrottleValue = 2L;
    // The requested rate of 2 differs from the configured 1, so the helper should write it to
    // every live broker.
    replicationThrottleHelper.updateOrRemoveBrokerThrottleRate(newThrottleValue);

    // Verify interactions: describe cluster, check if we need to update broker configs, set throttle rate
    Mockito.verify(adminClient).describeCluster();
    Mockito.verify(adminClient)
        .describeConfigs(configResourcesCaptor.capture(), ArgumentMatchers.any(DescribeConfigsOptions.class));
    List<ConfigResource> brokerResources = Arrays.asList(broker1Resource, broker2Resource);
    // Compared as a List, so the helper must describe brokers in the same order the cluster
    // returned them: broker 1, then broker 2.
    Assertions.assertEquals(brokerResources, configResourcesCaptor.getValue());

    Mockito.verify(adminClient).incrementalAlterConfigs(alterConfigsCaptor.capture());
    // Here the keys are compared as a set, because the alter map's key order is not checked.
    Assertions.assertEquals(new HashSet<>(brokerResources), alterConfigsCaptor.getValue().keySet());
    Collection<Collection<AlterConfigOp>> throttleValues = alterConfigsCaptor.getValue().values();
    Assertions.assertEquals(2, throttleValues.size());
    // Flattens every operation of both brokers and keeps the distinct values. If each broker
    // received only "2", one value remains.
    List<String> allThrottleValues = throttleValues.stream().flatMap(Collection::stream)
        .map(configOp -> configOp.configEntry().value()).distinct().collect(Collectors.toList());
    Assertions.assertEquals(1, allThrottleValues.size());
    Assertions.assertEquals(Long.toString(newThrottleValue), allThrottleValues.get(0));
  }

  @Test
  public void testRemoveBrokerThrottle_Failure() {
    // Mock the Brokers that are alive
    Node broker = new Node(1, "host-1", 0);
    KafkaFutureImpl<Collection<Node>> describeClusterFuture = new KafkaFutureImpl<>();
    describeClusterFuture.complete(Collections.singletonList(broker));
    Mockito.when(describeClusterResult.nodes()).thenReturn(describeClusterFuture);
    Mockito.when(adminClient.describeCluster()).thenReturn(describeClusterResult);

    // Make describe configs fail.
    KafkaFuture<Config> kafkaFuture = BatchedConfigsFetcherTest.getKafkaFutureReturningError(new DisconnectException());
    ConfigResource brokerResource = new ConfigResource(ConfigResource.Type.BROKER, broker.idString());
    Map<ConfigResource, KafkaFuture<Config>> configValues = Collections.singletonMap(brokerResource, kafkaFuture);

    Mockito.when(describeConfigsResult.values()).thenReturn(configValues);
    Mockito.when(adminClient.describeConfigs(ArgumentMatchers.anyList(), ArgumentMatchers.any(DescribeConfigsOptions.class)))
        .thenReturn(describeConfigsResult);

    // No alter stubs are set up, so the test expects the helper to give up with TimeoutException
    // before it ever tries to alter configs.
    Assertions.assertThrows(TimeoutException.class,
                     () -> replicationThrottleHelper.updateOrRemoveBrokerThrottleRate(2L));

    // The helper is expected to describe configs exactly 90 times before it gives up; if the retry
    // limit or back-off changes, this count has to change with it.
    Mockito.verify(adminClient, Mockito.times(90))
        .describeConfigs(ArgumentMatchers.anyCollection(), ArgumentMatchers.any(DescribeConfigsOptions.class));
  }

  @Test
  public void testRemoveBrokerThrottle_PartialFailure() {
    // Mock the Brokers that are alive
    Node broker1 = new Node(1, "host-1", 0);
    Node broker2 = new Node(2, "host-2", 0);
    KafkaFutureImpl<Collection<Node>> describeClusterFuture = new KafkaFutureImpl<>();
    describeClusterFuture.complete(Arrays.asList(broker1, broker2));
    Mockito.when(describeClusterResult.nodes()).thenReturn(describeClusterFuture);
    Mockito.when(adminClient.describeCluster()).thenReturn(describeClusterResult);

    // Make describe configs fail for the second broker.
    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(2);
    KafkaFuture<Config> broker1Future = BatchedConfigsFetcherTest.getKafkaFutureReturningConfig(broker1.idString());
    ConfigResource broker1Resource = new ConfigResource(ConfigResource.Type.BROKER, broker1.idString());
    configValues.put(broker1Resource, broker1Future);

    // Only broker 2 fails. The helper still has to retry the whole describe and time out, just
    // like the case where every broker fails.
    KafkaFuture<Config> broker2Future = BatchedConfigsFetcherTest.getKafkaFutureReturningError(new DisconnectException());
    ConfigResource broker2Resource = new ConfigResource(ConfigResource.Type.BROKER, broker2.idString());
    configValues.put(broker2Resource, broker2Future);

    Mockito.when(describeConfigsResult.values()).thenReturn(configValues);
    Mockito.when(adminClient.describeConfigs(ArgumentMatchers.anyList(), ArgumentMatchers.any(DescribeConfigsOptions.class)))
        .thenReturn(describeConfigsResult);

    Assertions.assertThrows(TimeoutException.class,
                     () -> replicationThrottleHelper.updateOrRemoveBrokerThrottleRate(2L));

    // The same 90 attempts as the full failure case, so one failing broker is enough to block the
    // update for all brokers.
    Mockito.verify(adminClient, Mockito.times(90))
        .describeConfigs(ArgumentMatchers.anyCollection(), ArgumentMatchers.any(DescribeConfigsOptions.class));
  }

  /**
   * Builds an already completed future holding a Config with both throttled-replica entries. The
   * values come from the entity name, so "topic-1" gives "topic-1_leader_throttle" and
   * "topic-1_follower_throttle".
   */
  public static KafkaFuture<Config> getKafkaFutureWithThrottledConfig(String entity) {
      ConfigEntry leaderThrottle = new ConfigEntry(ReplicationThrottleHelper.LEADER_THROTTLED_REPLICAS,
                                                       entity + "_leader_throttle");
      ConfigEntry followerThrottle = new ConfigEntry(ReplicationThrottleHelper.FOLLOWER_THROTTLED_REPLICAS,
                                                         entity + "_follower_throttle");
      KafkaFutureImpl<Config> kafkaFuture = new KafkaFutureImpl<>();
      // Completing the future here means callers get the config at once, with no admin round trip.
      kafkaFuture.complete(new Config(Arrays.asList(leaderThrottle, followerThrottle)));
      return kafkaFuture;
  }
}
