/*
 * Base class for Cruise Control integration tests that run against an embedded Kafka cluster,
 * giving subclasses ready-made client settings and topic and data helpers. executorProperties and
 * getProducerProperties build configuration from the harness's bootstrap servers, and the producer
 * settings pass through setSecurityConfigs so SSL clusters get client certificates. createTopics
 * hands topic creation to an admin and then blocks in waitForTopicMetadataPropagation, which polls
 * brokers 0 and 1 through waitForAssert until both describe every requested topic. produceData
 * sends string records until a byte target is reached and waits for every send to complete.
 */
package com.linkedin.kafka.cruisecontrol.metricsreporter.utils;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUtils;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.NoopSampler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.network.Mode;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.test.TestCondition;
import org.apache.kafka.test.TestSslUtils;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Kafka's Clients integration test harness to include convenience apis for testing Cruise Control.
 */
public abstract class CCKafkaClientsIntegrationTestHarness extends CCKafkaIntegrationTestHarness {

  private static final String DESCRIBE_TOPICS_RESPONSE_TIMEOUT_MS = "10000";
  private static final Logger LOG = LoggerFactory.getLogger(CCKafkaClientsIntegrationTestHarness.class);

  @Override
  public void setUp() {
    super.setUp();
  }

  /**
   * Requires DefaultCapacityConfig.json on the test classpath, whose file path becomes the
   * capacity config; NoopSampler keeps metric sampling out of the way while short check intervals
   * and timeouts keep executor tests quick.
   */
  protected Properties executorProperties() {
    Properties props = new Properties();
    String capacityConfigFile = getClass().getClassLoader().getResource("DefaultCapacityConfig.json").getFile();
    props.setProperty("capacity.config.file", capacityConfigFile);
    props.setProperty("bootstrap.servers", bootstrapServers());
    props.setProperty("metric.sampler.class", NoopSampler.class.getName());
    props.setProperty("zookeeper.connect", zookeeper().connectionString());
    props.setProperty("num.concurrent.partition.movements.per.broker", "10");
    props.setProperty("execution.progress.check.interval.ms", "500");
    props.setProperty("describe.topics.response.timeout.ms", DESCRIBE_TOPICS_RESPONSE_TIMEOUT_MS);
    props.setProperty("invalid.replica.assignment.retry.timeout.ms", String.valueOf(300L));
    props.setProperty("metadata.ttl", String.valueOf(5000L));
    props.setProperty("describe.configs.response.timeout.ms", String.valueOf(1000));
    return props;
  }

  protected Producer<String, String> createProducer(Properties overrides) {
    Properties props = getProducerProperties(overrides);
    return new KafkaProducer<>(props);
  }

  /**
   * Topic harness for CC integration tests and will handle metadata propagation for topic creation.
   *
   * @param topicsCreated existing topics to be used for verifying response content
   * @param newTopics     to be created by the admin
   * @param admin         used for executing topic creation
   * @return A collection of all topics requested for creation with their descriptions
   * @throws InterruptedException
   */
  protected Map<String, TopicDescription> createTopics(Map<String, TopicDescription> topicsCreated, List<NewTopic> newTopics, ConfluentAdmin admin) throws InterruptedException {
    LOG.info("Attempting to create topics {}", newTopics.stream().map(NewTopic::name).collect(Collectors.toList()));
    // Any non-empty map is treated as proof that setup already ran, so the passed map comes back
    // unchanged without checking that it holds the names in newTopics; the log line above still
    // runs in that case.
    if (topicsCreated.size() != 0) {
      return topicsCreated; // topics already created - no need to try to create again
    }

    List<String> topicNames = newTopics.stream().map(NewTopic::name).collect(Collectors.toList());
    // The returned result is not awaited here; completion is detected only by the metadata polling
    // below.
    admin.createTopics(newTopics);
    return waitForTopicMetadataPropagation(topicNames);
  }

  /**
   * Topic harness for CC integration tests and will handle metadata propagation for topic creation
   * @param topics to be described by the admin and verified after creation
   * @return A collection of all topics requested for creation with their descriptions
   * @throws InterruptedException
   */
  protected Map<String, TopicDescription> waitForTopicMetadataPropagation(final List<String> topics) throws InterruptedException {
    AtomicReference<Map<String, TopicDescription>> topicsCreatedRef = new AtomicReference<>();
    int expectedTopicCount = topics.size();

    // Needs at least two brokers, each with a plaintext listener, since one admin per broker is
    // used so that both metadata views are checked independently.
    Map<String, String> adminClientConfigs = Collections.singletonMap("bootstrap.servers", broker(0).plaintextAddr());
    Map<String, String> adminClient1Configs = Collections.singletonMap("bootstrap.servers", broker(1).plaintextAddr());
    try (ConfluentAdmin adminClient0 = KafkaCruiseControlUtils.createAdmin(adminClientConfigs);
      ConfluentAdmin adminClient1 = KafkaCruiseControlUtils.createAdmin(adminClient1Configs)) {
      waitForAssert(() -> {
        Map<String, TopicDescription> topicDescriptions01 = adminClient0.describeTopics(topics).allTopicNames().get();
        Assertions.assertNotNull(topicDescriptions01, "broker 0 returned a null topic description");
        // Uses at least rather than equal, so an empty topic list passes on the first poll.
        Assertions.assertTrue(topicDescriptions01.size() >= expectedTopicCount,
            String.format("broker 0 returned less topics than were expected - received: %d, expected: %d", topicDescriptions01.size(), expectedTopicCount));

        Map<String, TopicDescription> topicDescriptions11 = adminClient1.describeTopics(topics).allTopicNames().get();
        Assertions.assertNotNull(topicDescriptions11, "broker 1 returned a null topic description");
        Assertions.assertTrue(topicDescriptions11.size() >= expectedTopicCount,
            String.format("broker 1 returned less topics than were expected - received: %d, expected: %d", topicDescriptions11.size(), expectedTopicCount));
        // Only broker 0's descriptions are kept, and only after both brokers pass; a failing poll
        // leaves the reference unset or at its last successful value.
        topicsCreatedRef.set(topicDescriptions01);
        return true;
      }, 60000L, "Timed out waiting for topic metadata to propagate to brokers 0 and 1");
    }
    return topicsCreatedRef.get();
  }

  /**
   * Lets a condition express failure through JUnit assertions by turning each AssertionError into
   * a false result, so the wait keeps polling instead of aborting.
   */
  protected void waitForAssert(final TestCondition testCondition,
      final long maxWaitMs,
      String conditionDetails) throws InterruptedException {
    final AtomicReference<String> failureReason = new AtomicReference<>("");
    TestUtils.waitForCondition(() -> {
      try {
        return testCondition.conditionMet();
      } catch (AssertionError err) {
        // Only the latest failure is kept, so the timeout message reports the most recent reason
        // rather than the first.
        failureReason.set(err.toString());
        return false;
      }
    }, maxWaitMs, () -> conditionDetails +
        String.format(" ; last reason for failure: %s", failureReason.get().equals("") ? "<empty>" : failureReason.get()));
  }

  /**
   * Produce data to a topic with a specific number of bytes.
   *
   * @param topic the topic to produce to.
   * @param bytesToProduce the number of bytes to produce.
   */
  protected void produceData(String topic, int bytesToProduce) throws ExecutionException, InterruptedException {
    List<Future<RecordMetadata>> produceFutures = new ArrayList<>();
    int bytesProduced = 0;
    // Produce the data to the broker.
    try (Producer<String, String> producer = CCKafkaTestUtils.producerFor(brokers.get(0))) {
      // The value is 8 UTF-8 bytes and only value bytes are counted, ignoring record and key
      // overhead, so the amount is rounded up to whole messages: a target of 20 sends 3 records
      // (0, 8, 16) totalling 24 bytes, and a target of 0 or less sends none.
      String value = "DEADBEEF";
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      int bytesPerMsg = bytes.length;
      while (bytesProduced < bytesToProduce) {
        produceFutures.add(producer.send(new ProducerRecord<>(topic, value)));
        bytesProduced += bytesPerMsg;
      }
      // Flushing before reading the futures pushes out batched records at once; each get then
      // rethrows any send failure as an ExecutionException.
      producer.flush();
      for (Future<RecordMetadata> future : produceFutures) {
        future.get();
      }
    }
  }

  protected Properties getProducerProperties(Properties overrides) {
    Properties result = new Properties();
    result.setProperty("bootstrap.servers", bootstrapServers());
    result.setProperty("key.serializer", StringSerializer.class.getCanonicalName());
    result.setProperty("value.serializer", StringSerializer.class.getCanonicalName());
    setSecurityConfigs(result, "producer");

    // add any extra config / overrides
    if (overrides != null) {
      // Overrides are applied last, so they replace both the defaults and any security settings
      // added above.
      result.putAll(overrides);
    }
    return result;
  }

  /**
   * Only SSL changes the properties; every other protocol leaves clientProps untouched, and
   * certAlias names the client certificate inside the generated SSL config.
   */
  protected void setSecurityConfigs(Properties clientProps, String certAlias) {
    SecurityProtocol protocol = securityProtocol();
    if (protocol == SecurityProtocol.SSL) {
      File trustStoreFile = trustStoreFile();
      if (trustStoreFile == null) {
        throw new AssertionError("ssl set but no trust store provided");
      }
      clientProps.setProperty("security.protocol", protocol.name);
      // removing hostname verification
      clientProps.setProperty(KafkaConfig.SslEndpointIdentificationAlgorithmProp(), "");
      try {
        clientProps.putAll(
            TestSslUtils.createSslConfig(true, true, Mode.CLIENT, trustStoreFile, certAlias));
      } catch (Exception e) {
        // Checked failures from generating the SSL config are wrapped so callers need no throws
        // clause.
        throw new IllegalStateException(e);
      }
    }
  }
}
