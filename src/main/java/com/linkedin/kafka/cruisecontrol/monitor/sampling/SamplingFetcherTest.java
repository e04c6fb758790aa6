/*
 * Unit tests for SamplingFetcher.addReplicaSamples, checking which replica samples reach the
 * mocked replica aggregator. Setup builds three brokers and six partitions over three topics, plus
 * per-topic replica counts and broker loads recorded over three mock-time steps.
 * replicaMetricSamplesForTopic turns every partition replica into a sample through
 * SamplingUtils.buildReplicaMetricSample. Each test builds a fetcher with a chosen set of assigned
 * partitions, then verifies the addSample call count and the captured samples. One test also shows
 * that a sample the aggregator rejects is removed from the caller's set.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.BrokerMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.CruiseControlMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.PartitionMetric;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.RawMetricType;
import com.linkedin.kafka.cruisecontrol.metricsreporter.metric.TopicMetric;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaBrokerMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaPartitionMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator.KafkaReplicaMetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.BrokerLoad;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.ReplicaEntity;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.ReplicaMetricSample;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
public class SamplingFetcherTest {
  private static final String TOPIC1 = "topic-1";
  private static final String TOPIC2 = "topic-2";
  private static final String TOPIC3 = "topic-3";

  /**
   * These weights are passed unchanged into every built sample, and 0.8 + 0.2 = 1.0.
   */
  private static final double REQUEST_CONTRIBUTION_WEIGHT = 0.8;
  private static final double BYTES_CONTRIBUTION_WEIGHT = 0.2;

  // mock dependencies
  @Mock
  private KafkaReplicaMetricSampleAggregator replicaMetricSampleAggregator;
  /**
   * Records every sample handed to addSample, in call order, so tests can compare exactly what
   * reached the aggregator.
   */
  @Captor
  private ArgumentCaptor<ReplicaMetricSample> replicaMetricSampleCaptor;

  // initialized dependencies
  private Node broker1;
  private Node broker2;
  private Node broker3;
  /**
   * Holds the six partitions built by initTopics; every sample and every partition metric is
   * derived from it.
   */
  private Set<PartitionInfo> allPartitions;
  /**
   * Maps topic to broker id to a fixed per-topic replica count; the count is looked up per replica
   * when a sample is built.
   */
  private Map<String, Map<Integer, Integer>> replicaCountMap;
  private Map<Integer, Short> numCoresPerBroker;
  /**
   * Filled by setBrokerLoad with one BrokerLoad per broker id.
   */
  private Map<Integer, BrokerLoad> brokerLoadById;

  // mock time to advance metrics
  private final Time time = new MockTime(0, 100, TimeUnit.MILLISECONDS.toNanos(100));

  @BeforeEach
  public void setup() {
    broker1 = new Node(1, "host-1", 100);
    broker2 = new Node(2, "host-2", 100);
    broker3 = new Node(3, "host-3", 100);

    // The order matters: the inner maps must exist before initTopics writes into them, and
    // setBrokerLoad reads allPartitions, so it must run after initTopics.
    replicaCountMap = new HashMap<>();
    Stream.of(TOPIC1, TOPIC2, TOPIC3).forEach(
            topic -> replicaCountMap.put(topic, new HashMap<>())
    );
    allPartitions = new HashSet<>(6);
    initTopics();

    numCoresPerBroker = new HashMap<>(3);
    Stream.of(broker1, broker2, broker3).forEach(broker -> numCoresPerBroker.put(broker.id(), (short) 1));

    brokerLoadById = new HashMap<>(3);
    setBrokerLoad();
  }

  @Test
  public void testAddReplicaSamples_NoSample() {
    SamplingFetcher samplingFetcher = createSamplingFetcher();
    Set<ReplicaMetricSample> replicaMetricSamples = new HashSet<>();
    samplingFetcher.addReplicaSamples(replicaMetricSamples);

    // With no samples and no assigned partitions, the aggregator must not be called at all.
    verify(replicaMetricSampleAggregator, never()).addSample(any(ReplicaMetricSample.class));
  }

  @Test
  public void testAddReplicaSamples_SampleNotOfAssignedPartitions() {
    SamplingFetcher samplingFetcher = createSamplingFetcher(allPartitions);

    ReplicaMetricSample replicaSample = mock(ReplicaMetricSample.class);
    ReplicaEntity replicaEntity = mock(ReplicaEntity.class);
    when(replicaSample.entity()).thenReturn(replicaEntity);

    Node[] replicas = {broker1, broker2, broker3};
    // "topic-not-assigned" is absent from allPartitions, so this sample must be filtered out
    // before reaching the aggregator.
    when(replicaEntity.tp()).thenReturn(new PartitionInfo("topic-not-assigned", 2, broker3, replicas, replicas));

    Set<ReplicaMetricSample> replicaMetricSamples = new HashSet<>();
    replicaMetricSamples.add(replicaSample);

    samplingFetcher.addReplicaSamples(replicaMetricSamples);
    verify(replicaMetricSampleAggregator, never()).addSample(any(ReplicaMetricSample.class));
  }

  @Test
  public void testAddReplicaSamplesOneTopic()  {
    // Every addSample call is accepted, so no sample is dropped from the input set.
    when(replicaMetricSampleAggregator.addSample(any(ReplicaMetricSample.class))).thenReturn(true);

    SamplingFetcher samplingFetcher = createSamplingFetcher(allPartitions);

    Set<ReplicaMetricSample> topic2Samples = replicaMetricSamplesForTopic(TOPIC2);
    samplingFetcher.addReplicaSamples(topic2Samples);

    // TOPIC2 has two partitions with two replicas each, which gives 4 samples.
    verify(replicaMetricSampleAggregator, times(4)).addSample(replicaMetricSampleCaptor.capture());
    assertEquals(topic2Samples, new HashSet<>(replicaMetricSampleCaptor.getAllValues()));
  }

  @Test
  public void testAddReplicaSamplesOneTopicDiscardedSample()  {
    // Consecutive stubbing: the first call returns false and every later call returns true,
    // because Mockito repeats the last value.
    when(replicaMetricSampleAggregator.addSample(any(ReplicaMetricSample.class)))
            .thenReturn(false)
            .thenReturn(true);

    SamplingFetcher samplingFetcher = createSamplingFetcher(allPartitions);

    Set<ReplicaMetricSample> topic2Samples = replicaMetricSamplesForTopic(TOPIC2);
    samplingFetcher.addReplicaSamples(topic2Samples);

    verify(replicaMetricSampleAggregator, times(4)).addSample(replicaMetricSampleCaptor.capture());
    // addReplicaSamples removes the rejected sample from the set it was given, so the set shrinks
    // from 4 to 3.
    assertEquals(3, topic2Samples.size(), "Out of 4 initial samples, one should have been dropped");

    List<ReplicaMetricSample> samplesAdded = new ArrayList<>(replicaMetricSampleCaptor.getAllValues());
    // The captor keeps call order, so index 0 is the rejected sample, whichever one the HashSet
    // iteration handed over first.
    samplesAdded.remove(0); // First addSample() call returns false, it shouldn't have been added to passed samples
    assertEquals(topic2Samples, new HashSet<>(samplesAdded));
  }

  @Test
  public void testAddReplicaSamplesAllTopics()  {
    when(replicaMetricSampleAggregator.addSample(any(ReplicaMetricSample.class))).thenReturn(true);

    SamplingFetcher samplingFetcher = createSamplingFetcher(allPartitions);

    Set<ReplicaMetricSample> allReplicaSamples = replicaMetricSamples();
    samplingFetcher.addReplicaSamples(allReplicaSamples);

    // 3 (TOPIC1) + 4 (TOPIC2) + 9 (TOPIC3) = 16 samples, all assigned.
    verify(replicaMetricSampleAggregator, times(16)).addSample(replicaMetricSampleCaptor.capture());
    assertEquals(allReplicaSamples, new HashSet<>(replicaMetricSampleCaptor.getAllValues()));
  }

  @Test
  public void testAddReplicaSamplesAssignedTopics() {
    when(replicaMetricSampleAggregator.addSample(any(ReplicaMetricSample.class))).thenReturn(true);

    // Keeps TOPIC1's one partition and TOPIC3's three, for 4 assigned partitions.
    Set<PartitionInfo> assignedPartitions = allPartitions.stream()
            .filter(pi -> pi.topic().equals(TOPIC1) || pi.topic().equals(TOPIC3))
            .collect(Collectors.toSet());

    SamplingFetcher samplingFetcher = createSamplingFetcher(assignedPartitions);

    Set<ReplicaMetricSample> allReplicaSamples = replicaMetricSamples();
    samplingFetcher.addReplicaSamples(allReplicaSamples);

    // TOPIC1 contributes 3 samples and TOPIC3 contributes 9, for 12; TOPIC2's 4 samples are
    // skipped.
    verify(replicaMetricSampleAggregator, times(12)).addSample(replicaMetricSampleCaptor.capture());
    // Mapping the captured samples back to their partitions proves that every assigned partition,
    // and only those, reached the aggregator.
    Set<PartitionInfo> aggregatedSamples = replicaMetricSampleCaptor.getAllValues()
            .stream()
            .map(replicaMetricSample -> replicaMetricSample.entity().tp())
            .collect(Collectors.toSet());

    assertEquals(assignedPartitions, aggregatedSamples);
  }

  private SamplingFetcher createSamplingFetcher() {
    // With an empty assigned set, no sample can belong to an assigned partition.
    return createSamplingFetcher(Collections.emptySet());
  }

  /**
   * Only replicaMetricSampleAggregator is the shared, verified mock; the other collaborators are
   * new unverified mocks on each call. The fetch window runs from 0 to 180000 ms, with leader
   * validation off.
   */
  private SamplingFetcher createSamplingFetcher(Set<PartitionInfo> assignedPartitions) {
    // mock dependencies
    MetricSampler metricSampler = mock(MetricSampler.class);
    MetadataClient metadataClient = mock(MetadataClient.class);

    KafkaPartitionMetricSampleAggregator partitionMetricSampleAggregator = mock(KafkaPartitionMetricSampleAggregator.class);
    KafkaBrokerMetricSampleAggregator brokerMetricSampleAggregator = mock(KafkaBrokerMetricSampleAggregator.class);

    long startTimeMs = 0;
    long endTimeMs = TimeUnit.MINUTES.toMillis(3);
    boolean leaderValidation = false;

    Timer fetchTimer = mock(Timer.class);
    Meter fetchFailureRate = mock(Meter.class);

    return new SamplingFetcher(metricSampler,
            metadataClient,
            replicaMetricSampleAggregator,
            partitionMetricSampleAggregator,
            brokerMetricSampleAggregator,
            assignedPartitions,
            startTimeMs,
            endTimeMs,
            leaderValidation,
            fetchTimer,
            fetchFailureRate);
  }

  /**
   * The union over all three topics gives 16 samples.
   */
  private Set<ReplicaMetricSample> replicaMetricSamples() {
    Set<ReplicaMetricSample> allSamples = new HashSet<>();
    allSamples.addAll(replicaMetricSamplesForTopic(TOPIC1));
    allSamples.addAll(replicaMetricSamplesForTopic(TOPIC2));
    allSamples.addAll(replicaMetricSamplesForTopic(TOPIC3));
    return allSamples;
  }

  /**
   * Builds one sample per (partition, replica) pair of the topic. Every sample carries the current
   * mock time, which is 400 ms after setup: 100 ms plus three sleeps of 100 ms.
   */
  private Set<ReplicaMetricSample> replicaMetricSamplesForTopic(String topic) {
    return allPartitions.stream()
            .filter(pi -> pi.topic().equals(topic))
            .flatMap(pi -> {
              Map<Integer, Integer> replicaCountForTopic = replicaCountMap.get(topic);
              return Arrays.stream(pi.replicas())
                      .map(replica -> {
                          Integer replicasOfTopic = replicaCountForTopic.get(replica.id());
                          return SamplingUtils.buildReplicaMetricSample(pi,
                                  replica,
                                  replicasOfTopic,
                                  brokerLoadById,
                                  0,
                                  time.milliseconds(),
                                  numCoresPerBroker,
                                  REQUEST_CONTRIBUTION_WEIGHT,
                                  BYTES_CONTRIBUTION_WEIGHT);
                      });
            })
            .collect(Collectors.toSet());
  }

  /**
   * TOPIC1 has one partition on all three brokers, and TOPIC3 has three partitions on all three
   * brokers with the leader rotating 1, 2, 3. TOPIC2 has two partitions on brokers {1,2} and
   * {2,3}.
   */
  private void initTopics() {
    Node[] replicas = {broker1, broker2, broker3};
    PartitionInfo t1p1 = new PartitionInfo(TOPIC1, 1, broker1, replicas, replicas);
    Map<Integer, Integer> topic1ReplicaCount = replicaCountMap.get(TOPIC1);
    topic1ReplicaCount.put(broker1.id(), 1);
    topic1ReplicaCount.put(broker2.id(), 1);
    topic1ReplicaCount.put(broker3.id(), 1);

    PartitionInfo t3p1 = new PartitionInfo(TOPIC3, 1, broker1, replicas, replicas);
    PartitionInfo t3p2 = new PartitionInfo(TOPIC3, 2, broker2, replicas, replicas);
    PartitionInfo t3p3 = new PartitionInfo(TOPIC3, 3, broker3, replicas, replicas);
    Map<Integer, Integer> topic3ReplicaCount = replicaCountMap.get(TOPIC3);
    topic3ReplicaCount.put(broker1.id(), 3);
    topic3ReplicaCount.put(broker2.id(), 3);
    topic3ReplicaCount.put(broker3.id(), 3);

    // Reassigning the variable to new arrays gives the TOPIC2 partitions two-broker lists, while
    // the TOPIC1 and TOPIC3 PartitionInfos keep the earlier three-broker array.
    replicas = new Node[]{broker1, broker2};
    PartitionInfo t2p1 = new PartitionInfo(TOPIC2, 1, broker1, replicas, replicas);
    replicas = new Node[]{broker2, broker3};
    PartitionInfo t2p2 = new PartitionInfo(TOPIC2, 2, broker2, replicas, replicas);
    Map<Integer, Integer> topic2ReplicaCount = replicaCountMap.get(TOPIC2);
    topic2ReplicaCount.put(broker1.id(), 2);
    topic2ReplicaCount.put(broker2.id(), 2);
    topic2ReplicaCount.put(broker3.id(), 2);

    Stream.of(t1p1, t2p1, t2p2, t3p1, t3p2, t3p3).forEach(allPartitions::add);
  }

  /**
   * Runs three rounds at mock times 100, 200 and 300 ms. Each round records one full metric set
   * per broker and then advances the clock 100 ms.
   */
  private void setBrokerLoad() {
    for (int i = 0; i < 3; i++) {
      Stream.of(broker1, broker2, broker3).forEach(broker -> {
        // computeIfAbsent creates each broker's BrokerLoad in the first round; the later rounds
        // add to the same object.
        BrokerLoad brokerLoad = brokerLoadById.computeIfAbsent(broker.id(), t -> new BrokerLoad());
        getCruiseControlMetrics(broker).forEach(brokerLoad::recordMetric);
      });

      time.sleep(100);
    }
  }

  /**
   * Values come from a counter that restarts at 0 on each call and increments before each use, so
   * the metrics get 1, 2, 3 and so on in order. The order is the broker types first, then each
   * topic type for all three topics, then one PARTITION_SIZE per partition. Every broker and every
   * round therefore sees identical values.
   */
  private Set<CruiseControlMetric> getCruiseControlMetrics(Node broker) {
    Set<CruiseControlMetric> metrics = new HashSet<>();
    AtomicInteger metricValue = new AtomicInteger(0);
    long metricTime = time.milliseconds();

    RawMetricType.brokerMetricTypes().forEach(rawMetricType -> {
      metrics.add(new BrokerMetric(rawMetricType, metricTime, broker.id(), metricValue.incrementAndGet()));
    });

    for (RawMetricType rawMetricType : RawMetricType.topicMetricTypes()) {
      Stream.of(TOPIC1, TOPIC2, TOPIC3).forEach(topic -> {
        TopicMetric topicMetric = new TopicMetric(rawMetricType, metricTime, broker.id(), topic, metricValue.incrementAndGet());
        metrics.add(topicMetric);
      });
    }

    // A partition size is recorded for all six partitions on every broker, whether or not that
    // broker hosts a replica of the partition.
    allPartitions.forEach(tp -> {
      PartitionMetric partitionMetric = new PartitionMetric(
              RawMetricType.PARTITION_SIZE, metricTime, broker.id(), tp.topic(), tp.partition(), metricValue.incrementAndGet());
      metrics.add(partitionMetric);
    });

    return metrics;
  }
}
