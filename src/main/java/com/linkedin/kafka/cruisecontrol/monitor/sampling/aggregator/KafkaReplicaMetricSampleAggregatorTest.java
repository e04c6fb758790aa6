/*
 * Exercises the replica-level sample aggregator by feeding it synthetic samples, then checking the
 * results of aggregate, completeness, validWindows, monitoredPercentage and
 * validReplicaRatioByWindows. Each test builds a config from the base class's load-monitor
 * properties and a cluster from a partition list. It then calls populateSampleAggregator to add
 * samples for every replica of chosen partitions over a run of windows, and asserts on window
 * counts, window keys, values and extrapolation kinds. The setupScenario helpers prepare gap
 * patterns shared by several tests and wrap the cluster and aggregator in a TestContext.
 * TestContext also gathers the replica entity set those tests pass back into the aggregator.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling.aggregator;

import com.linkedin.cruisecontrol.CruiseControlUnitTestUtils;
import com.linkedin.cruisecontrol.exception.NotEnoughValidWindowsException;
import com.linkedin.cruisecontrol.metricdef.MetricDef;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregationOptions;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.Extrapolation;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricSampleAggregationResult;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricSampleCompleteness;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.ValuesAndExtrapolations;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.monitor.ModelCompletenessRequirements;
import com.linkedin.kafka.cruisecontrol.monitor.metricdefinition.KafkaMetricDef;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.ReplicaEntity;
import com.linkedin.kafka.cruisecontrol.monitor.sampling.holder.ReplicaMetricSample;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unit test for {@link KafkaReplicaMetricSampleAggregator}
 */
public class KafkaReplicaMetricSampleAggregatorTest extends KafkaMetricSampleAggregatorTestBase {

  /**
   * Fills windows 0 to 20 with 4 samples each for every replica of four partitions, then
   * aggregates with no end bound; the size assertion expects getCluster to give each partition two
   * replicas, so eight entities in all.
   */
  @Test
  public void testAggregate() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    List<TopicPartition> partitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1);
    Cluster cluster = getCluster(partitions);
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);
    // Populate the MetricSampleAggregator.
    populateSampleAggregator(cluster, 21, 4, 0, metricSampleAggregator, partitions);
    // The later test's comment identifies the third argument as includeAllTopics; here every
    // partition already has samples, so it does not change the entity count.
    ModelCompletenessRequirements requirements = new ModelCompletenessRequirements(1, 0.0, true);
    // Long.MAX_VALUE as the end time keeps every populated window eligible, so only the
    // aggregator's own window handling decides the count.
    MetricSampleAggregationResult<ReplicaEntity> result = metricSampleAggregator.aggregate(cluster, Long.MAX_VALUE, requirements);
    Map<ReplicaEntity, ValuesAndExtrapolations> valuesAndExtrapolations = result.valuesAndExtrapolations();
    assertEquals(2 * partitions.size(), valuesAndExtrapolations.size(), "The windows should have eight replicas");
    // Check the metric aggregated metric values.
    IntStream.range(0, 20).forEach(i -> partitions.stream().map(cluster::partition)
            .flatMap(pi -> Arrays.stream(pi.replicas())
                    .map(replica -> new ReplicaEntity(pi, replica.id(), replica.equals(pi.leader())))
            ).forEach(replicaEntity -> {
              ValuesAndExtrapolations replicaValuesAndExtrapolations = valuesAndExtrapolations.get(replicaEntity);
              assertNotNull(replicaValuesAndExtrapolations);
              // 21 windows were populated but 20 come back per replica.
              assertEquals(20, replicaValuesAndExtrapolations.metricValues().length());
              // Index 0 is the newest window and maps to 20 * WINDOW_MS; index 19 maps to
              // WINDOW_MS, so keys step down by one window per index.
              assertEquals((20 - i) * WINDOW_MS, replicaValuesAndExtrapolations.window(i));
              List<Resource> resources = Arrays.asList(Resource.CPU, Resource.NW_OUT);
              for (Resource resource : resources) {
                // Worked values: at i = 0 the expected value is 19 * 10 + 1.5 = 191.5, and at i =
                // 19 it is 0 * 10 + 1.5 = 1.5, so each older window is 10 lower for both CPU and
                // NW_OUT.
                double expectedValue = (20 - i - 1) * 10 + 1.5;
                assertEquals(expectedValue, replicaValuesAndExtrapolations.metricValues()
                      .valuesForResource(resource, KafkaMetricDef.replicaMetricDef(), true).get(i), 0.01,
                             "The utilization for " + resource + " should be " + expectedValue);
              }
            })
    );

    // Builds options over exactly the replica keys the aggregation returned, at ENTITY_GROUP
    // granularity, so completeness is judged on the same eight entities.
    AggregationOptions<ReplicaEntity> aggregationOptions = new AggregationOptions<>(1.0,
                                                                                    0.0,
                                                                                    1,
                                                                                    5,
                                                                                    valuesAndExtrapolations.keySet(),
                                                                                    AggregationOptions.Granularity.ENTITY_GROUP,
                                                                                    true);
    // -1 and Long.MAX_VALUE as the bounds cover every window the aggregator holds.
    MetricSampleCompleteness<ReplicaEntity> completeness =
        metricSampleAggregator.completeness(-1, Long.MAX_VALUE, aggregationOptions);
    Set<Long> validWindows = completeness.validWindowIndices();
    assertEquals(20, validWindows.size());
    // Every replica has samples in every window, so each per-window ratio must be exactly 1.0,
    // with no tolerance.
    Map<Long, Float> monitoredPercentages = completeness.validEntityRatioWithGroupGranularityByWindowIndex();
    for (Float f : monitoredPercentages.values()) {
      double percentage = f.floatValue();
      assertEquals(1.0, percentage, 0.0);
    }

    // availableWindows reports the same 20 windows that aggregate returned, and the result's own
    // completeness counts all eight replicas as valid.
    assertEquals(20, metricSampleAggregator.availableWindows().size());
    assertEquals(2 * partitions.size(), result.completeness().validEntities().size(), "Completeness should have eight replicas");
  }

  /**
   * Checks what happens when the cluster passed to aggregate has a partition that never received
   * samples.
   */
  @Test
  public void testAggregateWithUpdatedCluster() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    List<TopicPartition> partitions = Collections.singletonList(T0P0);
    Cluster cluster = getCluster(partitions);
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);
    // Only T0P0's two replicas receive samples here.
    populateSampleAggregator(cluster, 21, 4, 0, metricSampleAggregator, partitions);

    String topic1 = "topic1";
    TopicPartition tp1 = new TopicPartition(topic1, 0);
    List<TopicPartition> newPartitions = Arrays.asList(T0P0, tp1);
    // cluster2 adds topic1 partition 0, which the aggregator has never seen a sample for.
    Cluster cluster2 = getCluster(newPartitions);
    // Without requirements, the result expects only the two replicas that have samples.
    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster2, Long.MAX_VALUE).valuesAndExtrapolations();

    // topic1-0 has no samples, so it is excluded from the aggregation of the updated cluster.
    assertEquals(2, aggregateResult.size());
    aggregateResult.keySet()
        .forEach(replicaEntity -> {
          assertEquals(replicaEntity.tp().topic(), "topic0", "topic0 should be the only topic present.");
          // Each T0P0 replica still has all 20 windows even though the cluster grew.
          assertEquals(20, aggregateResult.get(replicaEntity).windows().size());
        });

    // With includeAllTopics set to true the newly created topic is added.
    ModelCompletenessRequirements requirements = new ModelCompletenessRequirements(1, 0.0, true);
    // With includeAllTopics true, the two topic1 replicas join the two topic0 replicas, giving 4
    // entries.
    Map<ReplicaEntity, ValuesAndExtrapolations> result =
        metricSampleAggregator.aggregate(cluster2, Long.MAX_VALUE, requirements).valuesAndExtrapolations();
    assertEquals(4, result.size(), "All 4 replicas should be present as includeAllTopics is set to true.");
    assertEquals(result.keySet().stream().map(er -> er.tp().topic()).collect(Collectors.toSet()), Stream.of("topic0", topic1).collect(Collectors.toSet()),
        "topic1 should be included because includeAllTopics is set to true");

    Set<ReplicaEntity> topic1Replicas = result.keySet().stream()
        .filter(er -> er.tp().topic().equals(topic1))
        .collect(Collectors.toSet());
    assertFalse(topic1Replicas.isEmpty(), "topic1 should be included because includeAllTopics is set to true");
    topic1Replicas.forEach(replicaEntity -> {
      // A replica with no samples at all gets one extrapolation entry per window, keyed 0 to 19.
      Map<Integer, Extrapolation> extrapolations = result.get(replicaEntity).extrapolations();
      assertEquals(20, extrapolations.size());
      for (int i = 0; i < 20; i++) {
        // Every window of a sample-less replica is marked NO_VALID_EXTRAPOLATION, since there is
        // nothing to fill it from.
        assertEquals(Extrapolation.NO_VALID_EXTRAPOLATION, extrapolations.get(i));
      }
    });
  }

  /**
   * Leaves a single gap in one partition and checks which window index is marked and how.
   */
  @Test
  public void testAggregateWithExtrapolations() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    // Populate windows 0 to 20 for T0P0.
    List<TopicPartition> partitions = Collections.singletonList(T0P0);
    Cluster cluster = getCluster(partitions);
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);
    populateSampleAggregator(cluster, 21, 4, 0, metricSampleAggregator, partitions);
    // Populate windows 0 to 17 and 19 to 20 for T0P1, leaving window 18 out.
    partitions = Arrays.asList(T0P0, T0P1);
    // The cluster is rebuilt to include T0P1 before populating it, because
    // populateSampleAggregator resolves each partition through cluster.partition.
    cluster = getCluster(partitions);
    // 18 windows from 0 cover 0 to 17; the next call covers 19 and 20, so only window 18 has no
    // samples for T0P1.
    populateSampleAggregator(cluster, 18, 4, 0, metricSampleAggregator, T0P1);
    populateSampleAggregator(cluster, 2, 4, 19, metricSampleAggregator, T0P1);
    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster, Long.MAX_VALUE).valuesAndExtrapolations();
    // Two partitions with two replicas each give 4 entries.
    assertEquals(4, aggregateResult.size());
    // The two replicas of T0P0 should have no extrapolations.
    aggregateResult.keySet().stream().filter(replicaEntity -> replicaEntity.tp().partition() == 0)
        .forEach(replicaEntity -> {
          assertTrue(aggregateResult.get(replicaEntity).extrapolations().isEmpty(),
                     "Extrapolation for partition 0 isn't empty");
        });
    aggregateResult.keySet().stream().filter(replicaEntity -> replicaEntity.tp().partition() == 1)
        .forEach(replicaEntity -> {
          assertEquals(1, aggregateResult.get(replicaEntity).extrapolations().size());
          assertTrue(aggregateResult.get(replicaEntity).extrapolations().containsKey(1));
          // The gap at window 18 appears as index 1, whose window key is 19 * WINDOW_MS. Windows
          // 17 and 19 on either side are populated, and the test expects AVG_ADJACENT there.
          assertEquals(19L * WINDOW_MS, aggregateResult.get(replicaEntity).window(1));
          assertEquals(Extrapolation.AVG_ADJACENT, aggregateResult.get(replicaEntity).extrapolations().get(1));
        });
  }

  /**
   * Checks that windows with fewer samples than the others are kept and marked AVG_AVAILABLE.
   */
  @Test
  public void testFallbackToAvgAvailable() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);
    Cluster cluster = getCluster(Collections.singleton(T0P0));
    // 19 windows starting at 2 cover windows 2 to 20, each with 4 samples.
    populateSampleAggregator(cluster, 19, 4, 2, metricSampleAggregator, T0P0);
    // With the end time at 20 * WINDOW_MS, each replica gets 18 windows, one fewer than were
    // populated.
    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster, 20L * WINDOW_MS).valuesAndExtrapolations();
    assertEquals(2, aggregateResult.size());
    aggregateResult.keySet().forEach(replicaEntity -> {
      assertEquals(18, aggregateResult.get(replicaEntity).windows().size());
    });

    // Windows 0 and 1 are added with only 2 samples each, half the 4 used elsewhere.
    populateSampleAggregator(cluster, 2, 2, 0, metricSampleAggregator, T0P0);
    Map<ReplicaEntity, ValuesAndExtrapolations> result =
        metricSampleAggregator.aggregate(cluster, 20L * WINDOW_MS).valuesAndExtrapolations();
    assertEquals(2, result.size());
    result.keySet().forEach(replicaEntity -> {
      // each replica should have 20 windows
      int numWindows = result.get(replicaEntity).metricValues().length();
      // After the two early windows are added, each replica reaches 20 windows.
      assertEquals(20, numWindows);
      // check that two windows are extrapolated with AVG_AVAILABLE
      int numExtrapolations = 0;
      for (Map.Entry<Integer, Extrapolation> entry : result.get(replicaEntity).extrapolations().entrySet()) {
        // Every extrapolation present must be AVG_AVAILABLE, and the count check below requires
        // exactly two of them.
        assertEquals(Extrapolation.AVG_AVAILABLE, entry.getValue());
        numExtrapolations++;
      }
      assertEquals(2, numExtrapolations);
    });
  }

  /**
   * Builds a gap in T0P0 at window 21 and expects it to be filled from adjacent windows.
   */
  @Test
  public void testFallbackToAvgAdjacent() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    TopicPartition anotherTopicPartition = new TopicPartition("AnotherTopic", 1);
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);

    List<TopicPartition> partitions = Arrays.asList(T0P0, anotherTopicPartition);
    Cluster cluster = getCluster(partitions);

    // Test the case that the last partial window is skipped and we fail to fall back to AVG_AVAILABLE.
    populateSampleAggregator(cluster, 20, 4, 0, metricSampleAggregator, T0P0);
    // T0P0 gets windows 0 to 19 from the first call and window 20 from this one.
    populateSampleAggregator(cluster, 1, 4, 20, metricSampleAggregator, T0P0);

    // Window 21 receives samples only from AnotherTopic, so the aggregator holds that window while
    // T0P0 has nothing in it.
    populateSampleAggregator(cluster, 1, 4, 21, metricSampleAggregator, anotherTopicPartition);
    // T0P0 resumes at windows 22 and 23, so window 21 is its only gap.
    populateSampleAggregator(cluster, 2, 4, 22, metricSampleAggregator, T0P0);

    // The end time of 40 * WINDOW_MS lies past every populated window.
    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster, 20 * 2 * WINDOW_MS).valuesAndExtrapolations();
    // Only two entries are expected in total, and the filter below checks just the topic0
    // replicas.
    assertEquals(2, aggregateResult.size());
    aggregateResult.keySet().stream().filter(replicaEntity -> replicaEntity.tp().topic().equals("topic0"))
        .forEach(replicaEntity -> {
          ValuesAndExtrapolations valuesAndExtrapolations = aggregateResult.get(replicaEntity);
          // each replica should have 20 windows
          int numWindows = valuesAndExtrapolations.metricValues().length();
          assertEquals(20, numWindows);
          // check that one window is extrapolated with AVG_ADJACENT
          int numExtrapolations = 0;
          for (Map.Entry<Integer, Extrapolation> entry : valuesAndExtrapolations.extrapolations().entrySet()) {
            assertEquals(Extrapolation.AVG_ADJACENT, entry.getValue());
            numExtrapolations++;
          }
          // Exactly one window per topic0 replica is extrapolated, and it is AVG_ADJACENT.
          assertEquals(1, numExtrapolations);
        });

  }

  /**
   * Leaves the first three windows empty and checks how many windows a replica keeps.
   */
  @Test
  public void testTooManyFlaws() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);

    Cluster cluster = getCluster(Collections.singleton(T0P0));

    // Only windows 3 to 20 are populated.
    populateSampleAggregator(cluster, 18, 4, 3, metricSampleAggregator, T0P0);
    // There should be 17 valid windows for each replica.
    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster, 20 * 2 * WINDOW_MS).valuesAndExtrapolations();
    assertEquals(2, aggregateResult.size());
    aggregateResult.keySet().forEach(replicaEntity -> {
      // Windows 3 to 20 were populated, which is 18, but each replica gets 17 windows; the empty
      // windows 0 to 2 are not filled in.
      assertEquals(17, aggregateResult.get(replicaEntity).windows().size());
    });
  }

  /**
   * Checks that aggregate throws when the requirements ask for more windows than the end time
   * allows.
   */
  @Test
  public void testNotEnoughWindows() {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);

    Cluster cluster = getCluster(Collections.singleton(T0P0));
    populateSampleAggregator(cluster, 21, 4, 0, metricSampleAggregator, T0P0);

    // The first argument is 20 here, and includeAllTopics is false.
    ModelCompletenessRequirements requirements = new ModelCompletenessRequirements(20, 0.0D, false);
    assertThrows(NotEnoughValidWindowsException.class,
                 () -> {
          // An end time one millisecond below 19 * WINDOW_MS leaves fewer windows than the
          // requirement asks for, so aggregate must throw instead of returning.
          metricSampleAggregator.aggregate(cluster, 19L * WINDOW_MS - 1, requirements).valuesAndExtrapolations();
        },
                 "Should throw NotEnoughValidWindowsException");
  }

  /**
   * Adds two bad samples on top of good data and checks that the aggregated CPU value is not
   * disturbed.
   */
  @Test
  public void testExcludeInvalidMetricSample() throws NotEnoughValidWindowsException {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator metricSampleAggregator = replicaAggregator(config);

    Cluster cluster = getCluster(Collections.singleton(T0P0));
    MetricDef metricDef = KafkaMetricDef.replicaMetricDef();

    // Populate the MetricSampleAggregator.
    populateSampleAggregator(cluster, 21, 4, 0, metricSampleAggregator, T0P0);
    PartitionInfo partitionInfo = cluster.partition(T0P0);
    // This sample is for broker 1 but is flagged as leader. It carries a CPU value of 10000, far
    // from the populated values, so any leak into the result would show.
    ReplicaMetricSample sampleWithDifferentLeader = new ReplicaMetricSample(1, partitionInfo, true);
    sampleWithDifferentLeader.open(0L);
    sampleWithDifferentLeader.record(metricDef.metricInfo(KafkaMetricDef.CPU_USAGE), 10000);
    // The sample is opened, recorded and closed at time 0, which places it in window 0, the same
    // window the good data starts in.
    sampleWithDifferentLeader.close(0L);
    // Do not add cpu usage to this metric sample. We should still be able to get the CPU usage for this replica.
    ReplicaMetricSample incompleteReplicaMetricSample = new ReplicaMetricSample(0, partitionInfo, true);
    incompleteReplicaMetricSample.open(0L);
    incompleteReplicaMetricSample.close(0L);
    // Record these two bad samples
    metricSampleAggregator.addSample(sampleWithDifferentLeader);
    // Both bad samples go in after the good ones, so the aggregator already holds valid data for
    // window 0.
    metricSampleAggregator.addSample(incompleteReplicaMetricSample);

    Map<ReplicaEntity, ValuesAndExtrapolations> aggregateResult =
        metricSampleAggregator.aggregate(cluster, 20 * WINDOW_MS).valuesAndExtrapolations();
    // The lookup key is broker 0 as leader, the replica whose CPU value is checked.
    ReplicaEntity replicaEntity = new ReplicaEntity(partitionInfo, 0, true);
    ValuesAndExtrapolations valuesAndExtrapolations = aggregateResult.get(replicaEntity);

    assertFalse(valuesAndExtrapolations.metricValues().isEmpty(), "No aggregated metric found.");
    Resource resource = Resource.CPU;
    // 1.5 is the testAggregate formula at index 19, the oldest window: 0 * 10 + 1.5. If the 10000
    // CPU sample had counted, this value would not match.
    double expectedValue = 1.5;
    assertEquals(expectedValue, valuesAndExtrapolations.metricValues()
            .valuesForResource(resource, KafkaMetricDef.replicaMetricDef(), true).get(19), 0.01,
                 "The utilization for " + resource + " should be " + expectedValue);
  }

  /**
   * In scenario 1 every replica has data in every window, so all 20 windows pass even with a ratio
   * of 1.0.
   */
  @Test
  public void testValidWindows() {
    Set<Long> validWindows;

    TestContext ctx = setupScenario1();
    KafkaReplicaMetricSampleAggregator aggregator = ctx.aggregator();
    validWindows = aggregator.validWindows(ctx.replicaEntities(), 1.0);
    assertEquals(20, validWindows.size());
    assertValidWindows(validWindows, 20, Collections.emptySet());
  }

  @Test
  public void testValidWindowsWithInvalidPartitions() {
    Set<Long> validWindows;

    TestContext ctx = setupScenario2();
    KafkaReplicaMetricSampleAggregator aggregator = ctx.aggregator();
    Set<ReplicaEntity> allReplicas = ctx.replicaEntities();

    validWindows = aggregator.validWindows(allReplicas, 1.0);
    // At ratio 1.0 the windows keyed 6, 7 and 20 times WINDOW_MS, where T1P1 has no samples, drop
    // out, leaving 17.
    assertEquals(17, validWindows.size(), "Should have three invalid windows.");
    assertValidWindows(validWindows, 19, Arrays.asList(6, 7));

    // Lowering the ratio to 0.5 lets all 20 windows pass; testMonitoredPercentagesByWindows shows
    // those three windows sit at exactly 0.5.
    assertEquals(20, aggregator.validWindows(allReplicas, 0.5).size());
  }

  @Test
  public void testValidWindowWithDifferentInvalidPartitions() {
    Set<Long> validWindows;

    TestContext ctx = setupScenario3();
    KafkaReplicaMetricSampleAggregator aggregator = ctx.aggregator();
    Set<ReplicaEntity> allReplicas = ctx.replicaEntities();

    // In scenario 3, windows keyed 6 and 7 fail at ratio 0.5 while those keyed 18 and 19 pass,
    // even though validReplicaRatioByWindows gives all four the same 2/3.
    validWindows = aggregator.validWindows(allReplicas, 0.5);
    assertEquals(18, validWindows.size(), "Should have two invalid windows.");
    assertValidWindows(validWindows, 20, Arrays.asList(6, 7));
  }

  @Test
  public void testValidWindowsWithTooManyExtrapolations() {
    Set<Long> validWindows;

    TestContext ctx = setupScenario4();
    KafkaReplicaMetricSampleAggregator aggregator = ctx.aggregator();
    Set<ReplicaEntity> allReplicas = ctx.replicaEntities();

    // Because there are too many extrapolations, windows 6 and 7 are invalid.
    validWindows = aggregator.validWindows(allReplicas, 0.5);
    // With zero extrapolations allowed, T0P1's 3-sample windows also count against validity, and
    // windows 6 and 7 fail at ratio 0.5.
    assertEquals(18, validWindows.size(), "Should have two invalid windows.");
    assertValidWindows(validWindows, 20, Arrays.asList(6, 7));
  }

  @Test
  public void testValidWindowsWithFailedBrokers() {
    Set<Long> validWindows;
    // Broker 1 is the only dead broker; setupScenario5 gives its replicas no samples at all.
    Set<Integer> deadBrokers = Collections.singleton(1);

    TestContext ctx = setupScenario5(deadBrokers);
    KafkaReplicaMetricSampleAggregator aggregator = ctx.aggregator();
    Set<ReplicaEntity> allReplicas = ctx.replicaEntities();

    // Because there are too many extrapolations even if the broker1 is dead, windows 6 and 7 are invalid.
    validWindows = aggregator.validWindows(allReplicas, 0.5, deadBrokers);
    // Passing the dead brokers does not rescue windows 6 and 7, which still fail because of the
    // extrapolation limit.
    assertEquals(18, validWindows.size(), "Should have two invalid windows due to extrapolations.");
    assertValidWindows(validWindows, 20, Arrays.asList(6, 7));
  }

  @Test
  public void testMonitoredPercentage() {
    TestContext ctx;
    KafkaReplicaMetricSampleAggregator aggregator;

    ctx = setupScenario1();
    aggregator = ctx.aggregator();
    // Scenario 1 has no gaps, so the whole set is monitored.
    assertEquals(1.0, aggregator.monitoredPercentage(ctx.replicaEntities()), 0.01);

    ctx = setupScenario2();
    aggregator = ctx.aggregator();
    // Scenario 2's expected 0.5 matches losing one of two topics, since only T1P1 has gaps.
    assertEquals(0.5, aggregator.monitoredPercentage(ctx.replicaEntities()), 0.01);

    ctx = setupScenario3();
    aggregator = ctx.aggregator();
    // Scenario 3's 1/3 matches only one of three topics, topic 2, having no gap in any window.
    assertEquals(1.0 / 3, aggregator.monitoredPercentage(ctx.replicaEntities()), 0.01);

    ctx = setupScenario4();
    aggregator = ctx.aggregator();
    // Scenario 4 also gives 1/3, since topic 0 is lost to T0P1's thin windows and topic 1 to
    // T1P1's gaps.
    assertEquals(1.0 / 3, aggregator.monitoredPercentage(ctx.replicaEntities()), 0.01);
  }

  @Test
  public void testMonitoredPercentagesByWindows() {
    Map<Long, Float> percentages;
    TestContext ctx;
    KafkaReplicaMetricSampleAggregator aggregator;

    ctx = setupScenario1();
    aggregator = ctx.aggregator();
    percentages = aggregator.validReplicaRatioByWindows(ctx.replicaEntities());
    // Each scenario yields one ratio per window, 20 in all.
    assertEquals(20, percentages.size());
    for (Map.Entry<Long, Float> entry : percentages.entrySet()) {
      assertEquals(1.0, entry.getValue(), 0.01);
    }

    ctx = setupScenario2();
    aggregator = ctx.aggregator();
    percentages = aggregator.validReplicaRatioByWindows(ctx.replicaEntities());
    assertEquals(20, percentages.size());
    for (Map.Entry<Long, Float> entry : percentages.entrySet()) {
      long window = entry.getKey();
      // The windows keyed 6, 7 and 20 times WINDOW_MS are where T1P1 has no samples. There the
      // ratio is 0.5, which again matches one of two topics.
      if (window == WINDOW_MS * 6 || window == WINDOW_MS * 7 || window == WINDOW_MS * 20) {
        assertEquals(0.5, entry.getValue(), 0.01);
      } else {
        assertEquals(1.0, entry.getValue(), 0.01);
      }
    }

    ctx = setupScenario3();
    aggregator = ctx.aggregator();
    percentages = aggregator.validReplicaRatioByWindows(ctx.replicaEntities());
    assertEquals(20, percentages.size());
    for (Map.Entry<Long, Float> entry : percentages.entrySet()) {
      long window = entry.getKey();
      if (window == WINDOW_MS * 6 || window == WINDOW_MS * 7
          || window == WINDOW_MS * 18 || window == WINDOW_MS * 19) {
        // In scenario 3, T1P1's gaps give keys 6 and 7 and T0P1's gaps give keys 18 and 19. Each
        // time one of three topics is out, giving 2/3.
        assertEquals(2.0 / 3, entry.getValue(), 0.01);
      } else {
        assertEquals(1.0, entry.getValue(), 0.01);
      }
    }

    ctx = setupScenario4();
    aggregator = ctx.aggregator();
    percentages = aggregator.validReplicaRatioByWindows(ctx.replicaEntities());
    assertEquals(20, percentages.size());
    for (Map.Entry<Long, Float> entry : percentages.entrySet()) {
      long window = entry.getKey();
      if (window == WINDOW_MS * 6 || window == WINDOW_MS * 7) {
        // In scenario 4, topic 0 is out in every window because of T0P1's thin windows, giving
        // 2/3. At keys 6 and 7, topic 1 is out as well, giving 1/3.
        assertEquals(1.0 / 3, entry.getValue(), 0.01);
      } else {
        assertEquals(2.0 / 3, entry.getValue(), 0.01);
      }
    }
  }

  /**
   * Test sampling where all partitions have samples for all windows.
   */
  private TestContext setupScenario1() {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator aggregator= replicaAggregator(config);

    List<TopicPartition> allPartitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1);
    Cluster cluster = getCluster(allPartitions);

    // Add windows 0 to 20 for all partitions
    allPartitions.forEach(tp -> {
      // Each partition is populated with its own call, windows 0 to 20 with 4 samples per window.
      populateSampleAggregator(cluster, 21, 4, 0, aggregator, tp);
    });

    return new TestContext(cluster, aggregator);
  }

  /**
   * Test sampling where T0P0, T0P1 and T1P0 have samples for all windows and T1P1 misses some windows.
   */
  private TestContext setupScenario2() {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator aggregator = replicaAggregator(config);

    List<TopicPartition> allPartitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1);
    Cluster cluster = getCluster(allPartitions);

    // Add windows 0 to 20 for partitions T0P0, T0P1 and T1P0
    Arrays.asList(T0P0, T0P1, T1P0).forEach(tp -> {
      populateSampleAggregator(cluster, 21, 4, 0, aggregator, tp);
    });

    // Add windows [0,5) for partition T1P1
    populateSampleAggregator(cluster, 5, 4, 0, aggregator, T1P1);
    // Add windows [7,19) for partition T1P1, i.e. windows 5 and 6 are missing
    populateSampleAggregator(cluster, 12, 4, 7, aggregator, T1P1);

    // 5 windows from 0 and 12 windows from 7 cover windows 0 to 4 and 7 to 18, so T1P1 has no
    // samples in 5, 6, 19 or 20.
    return new TestContext(cluster, aggregator);
  }

  /**
   * Test sampling where T0P0, T1P0, T2P0 and T2P1 have samples for all windows,
   * T0P1 misses window 17 and T1P1 misses windows 5 and 6.
   */
  private TestContext setupScenario3() {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getLoadMonitorProperties());
    KafkaReplicaMetricSampleAggregator aggregator = replicaAggregator(config);

    List<TopicPartition> allPartitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1, T2P0, T2P1);
    Cluster cluster = getCluster(allPartitions);

    // Add windows 0 to 20 for partitions T0P0, T1P0, T2P0 and T2P1
    Arrays.asList(T0P0, T1P0, T2P0, T2P1).forEach(tp -> {
      populateSampleAggregator(cluster, 21, 4, 0, aggregator, tp);
    });

    // Add windows [0,17) for partition T0P1
    populateSampleAggregator(cluster, 17, 4, 0, aggregator, T0P1);
    // Add windows [19,21) for partition T0P1
    populateSampleAggregator(cluster, 2, 4, 19, aggregator, T0P1);
    // Add windows [0,5) for partition T1P1
    populateSampleAggregator(cluster, 5, 4, 0, aggregator, T1P1);
    // Add windows [7,21) for partition T1P1, i.e. windows 5 and 6 are missing
    populateSampleAggregator(cluster, 14, 4, 7, aggregator, T1P1);

    // T0P1's runs cover 0 to 16 and 19 to 20, and T1P1's runs cover 0 to 4 and 7 to 20.
    return new TestContext(cluster, aggregator);
  }

  /**
   * Test sampling with max.allowed.extrapolations.per.partition=0
   * T0P0, T1P0, T2P0 and T2P1 have samples for all windows.
   * T0P1 has only 3 samples in each window.
   * T1P1 misses windows 5 and 6.
   */
  private TestContext setupScenario4() {
    Properties props = getLoadMonitorProperties();
    // Setting the per-partition extrapolation limit to 0 means any window needing extrapolation,
    // like T0P1's 3-sample windows, counts against validity.
    props.setProperty("max.allowed.extrapolations.per.partition", "0");
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    KafkaReplicaMetricSampleAggregator aggregator = replicaAggregator(config);

    List<TopicPartition> allPartitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1, T2P0, T2P1);
    Cluster cluster = getCluster(allPartitions);

    // Add windows 0 to 20 for partitions T0P0, T1P0, T2P0 and T2P1
    Arrays.asList(T0P0, T1P0, T2P0, T2P1).forEach(tp -> {
      populateSampleAggregator(cluster, 21, 4, 0, aggregator, tp);
    });

    // T0P1: only 3 samples per window
    populateSampleAggregator(cluster, 21, 3, 0, aggregator, T0P1);

    // Add windows [0,5) for partition T1P1
    populateSampleAggregator(cluster, 5, 4, 0, aggregator, T1P1);
    // Add windows [7,21) for partition T1P1, i.e. windows 5 and 6 are missing
    populateSampleAggregator(cluster, 14, 4, 7, aggregator, T1P1);

    // Population here matches setupScenario3 for T1P1; T0P1 differs by having every window but
    // only 3 samples in each.
    return new TestContext(cluster, aggregator);
  }

  /**
   * Test sampling with max.allowed.extrapolations.per.partition=0 and the given dead brokers, whose replicas get no samples.
   * T0P0, T1P0, T2P0 and T2P1 have samples for all windows.
   * T0P1 has only 3 samples in each window.
   * T1P1 misses windows 5 and 6.
   */
  private TestContext setupScenario5(Set<Integer> deadBrokers) {
    Properties props = getLoadMonitorProperties();
    // Same limit as scenario 4, so the dead-broker tests differ from it only in which replicas
    // receive samples.
    props.setProperty("max.allowed.extrapolations.per.partition", "0");
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    KafkaReplicaMetricSampleAggregator aggregator = replicaAggregator(config);

    List<TopicPartition> allPartitions = Arrays.asList(T0P0, T0P1, T1P0, T1P1, T2P0, T2P1);
    Cluster cluster = getCluster(allPartitions);

    // Add windows 0 to 20 for partitions T0P0, T1P0, T2P0 and T2P1
    Arrays.asList(T0P0, T1P0, T2P0, T2P1).forEach(tp -> {
      // Each call forwards deadBrokers, so no replica on a dead broker receives samples for any
      // partition.
      populateSampleAggregator(cluster, 21, 4, 0, aggregator, tp, deadBrokers);
    });

    // T0P1: only 3 samples per window
    populateSampleAggregator(cluster, 21, 3, 0, aggregator, T0P1, deadBrokers);

    // Add windows [0,5) for partition T1P1
    populateSampleAggregator(cluster, 5, 4, 0, aggregator, T1P1, deadBrokers);
    // Add windows [7,21) for partition T1P1, i.e. windows 5 and 6 are missing
    populateSampleAggregator(cluster, 14, 4, 7, aggregator, T1P1, deadBrokers);

    // The returned context still lists the dead brokers' replicas, because TestContext builds its
    // set from the cluster, not from the samples.
    return new TestContext(cluster, aggregator);
  }

  /**
   * Single-partition convenience form; it wraps tp in a one-element list and delegates.
   */
  private void populateSampleAggregator(Cluster cluster,
                                        int numWindows,
                                        int numSamplesPerWindow,
                                        int startingWindow,
                                        KafkaReplicaMetricSampleAggregator metricSampleAggregator,
                                        TopicPartition tp) {
    populateSampleAggregator(cluster, numWindows, numSamplesPerWindow, startingWindow, metricSampleAggregator, Collections.singletonList(tp));
  }

  /**
   * Single-partition form of the dead-broker variant, delegating with a one-element list.
   */
  private void populateSampleAggregator(Cluster cluster,
                                        int numWindows,
                                        int numSamplesPerWindow,
                                        int startingWindow,
                                        KafkaReplicaMetricSampleAggregator metricSampleAggregator,
                                        TopicPartition tp,
                                        Set<Integer> deadBrokers) {
    populateSampleAggregator(cluster, numWindows, numSamplesPerWindow, startingWindow, metricSampleAggregator, Collections.singletonList(tp), deadBrokers);
  }

  private void populateSampleAggregator(Cluster cluster,
                                        int numWindows,
                                        int numSamplesPerWindow,
                                        int startingWindow,
                                        KafkaReplicaMetricSampleAggregator metricSampleAggregator,
                                        List<TopicPartition> partitions) {
    // Each partition must exist in the given cluster, since cluster::partition supplies the
    // PartitionInfo whose replicas are walked. Every replica becomes a ReplicaEntity flagged as
    // leader when it equals the partition's leader node. Each entity then gets numWindows
    // consecutive windows from startingWindow, with numSamplesPerWindow samples per window.
    partitions.stream().map(cluster::partition)
      .flatMap(pi -> Arrays.stream(pi.replicas())
        .map(replica -> new ReplicaEntity(
          pi,
          replica.id(),
          replica.equals(pi.leader())
        )
       )).forEach(replicaEntity -> CruiseControlUnitTestUtils.populateSampleAggregator(numWindows,
                                                                                       numSamplesPerWindow,
                                                                                       metricSampleAggregator,
                                                                                       replicaEntity,
                                                                                       startingWindow,
                                                                                       WINDOW_MS,
                                                                                       KafkaMetricDef.replicaMetricDef()));
  }

  private void populateSampleAggregator(Cluster cluster,
                                        int numWindows,
                                        int numSamplesPerWindow,
                                        int startingWindow,
                                        KafkaReplicaMetricSampleAggregator metricSampleAggregator,
                                        List<TopicPartition> partitions,
                                        Set<Integer> deadBrokers) {
    partitions.stream().map(cluster::partition)
      .flatMap(pi -> Arrays.stream(pi.replicas())
        .map(replica -> new ReplicaEntity(
          pi,
          replica.id(),
          replica.equals(pi.leader())
        )
       )).forEach(replicaEntity -> {
         // Replicas hosted on a broker in deadBrokers are skipped entirely, so they have no
         // samples in any window this call covers; every other replica is populated exactly as in
         // the list overload.
         if (!deadBrokers.contains(replicaEntity.brokerId()))
           CruiseControlUnitTestUtils.populateSampleAggregator(numWindows,
                                                               numSamplesPerWindow,
                                                               metricSampleAggregator,
                                                               replicaEntity,
                                                               startingWindow,
                                                               WINDOW_MS,
                                                               KafkaMetricDef.replicaMetricDef());
        });
  }

  /**
   * Every test builds its aggregator through this method from the config it prepared.
   */
  private KafkaReplicaMetricSampleAggregator replicaAggregator(KafkaCruiseControlConfig config) {
    return new KafkaReplicaMetricSampleAggregator(config);
  }

  /**
   * Pairs an aggregator with the replica set derived from a cluster, so the validity and
   * percentage tests query the aggregator with every replica the cluster defines.
   */
  private static class TestContext {
    private final KafkaReplicaMetricSampleAggregator _aggregator;
    /**
     * Holds one entity per replica of every partition that has a leader; the HashSet drops
     * duplicates if a partition is reached through more than one node.
     */
    private final Set<ReplicaEntity> _replicaEntities;

    TestContext(Cluster cluster, KafkaReplicaMetricSampleAggregator aggregator) {
      _aggregator = aggregator;
      _replicaEntities = new HashSet<>();

      // Partitions are reached through each node's partition list. Those without a leader are
      // skipped, since the leader's id is needed to flag the leading replica.
      cluster.nodes().stream()
        .flatMap(node -> cluster.partitionsForNode(node.id()).stream())
        .filter(partitionInfo -> partitionInfo.leader() != null)
        .forEach(partitionInfo -> {
          // Create all replicas for this partition
          int leaderId = partitionInfo.leader().id();

          for (Node replica : partitionInfo.replicas()) {
            // Leadership is decided by comparing broker ids.
            ReplicaEntity replicaEntity = new ReplicaEntity(partitionInfo, replica.id(), replica.id() == leaderId);
            _replicaEntities.add(replicaEntity);
          }
        });
    }


    /**
     * Returns the internal set itself, so all tests using this context share one instance.
     */
    Set<ReplicaEntity> replicaEntities() {
      return _replicaEntities;
    }

    public KafkaReplicaMetricSampleAggregator aggregator() {
      return _aggregator;
    }
  }
}
