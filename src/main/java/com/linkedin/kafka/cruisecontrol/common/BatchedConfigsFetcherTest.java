/*
 * Unit tests drive BatchedConfigsFetcher with a mocked Admin client, a mocked
 * KafkaCruiseControlConfig and a spied MockTime. They check how it splits entities into
 * describeConfigs batches, which DescribeConfigsOptions it sends, and how it retries, ignores or
 * hands off per-resource failures. Each test stubs the shared DescribeConfigsResult with
 * pre-completed futures from the two static helpers, builds a fetcher through of(...), the builder
 * calls and build(), and calls getConfigs once. It then verifies the calls made on the admin
 * client and the clock. setup gives the shared config a batch size of 2, and the batch counts in
 * several tests follow from that value.
 */
package com.linkedin.kafka.cruisecontrol.common;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.databalancer.utils.RetryableResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kafka.utils.MockTime;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeConfigsOptions;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.DisconnectException;
import org.apache.kafka.common.errors.NotControllerException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.mockito.stubbing.OngoingStubbing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Lenient strictness is needed because setup stubs the shared config before every test, while
 * tests such as testNoBatching build the fetcher from their own parameter mock and leave those
 * stubbings unused; strict stubbing would report them as unnecessary and fail the test.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
public class BatchedConfigsFetcherTest {
  @Mock private Admin adminClient;
  @Mock private KafkaCruiseControlConfig config;
  /**
   * One result object is returned by every stubbed describeConfigs call, so tests vary only what
   * its values() yields, chaining thenReturn when each successive batch needs a different map.
   */
  @Mock private DescribeConfigsResult result;
  /**
   * Captures the resource list of each describeConfigs call; getValue returns the last captured
   * call and getAllValues returns every call in order, which the multi-batch helper flattens.
   */
  @Captor private ArgumentCaptor<List<ConfigResource>> configResourcesCaptor;
  /**
   * Captures the options passed to describeConfigs so the timeout and include-synonyms flags set
   * through the builder can be checked.
   */
  @Captor private ArgumentCaptor<DescribeConfigsOptions> describeConfigsOptionsCaptor;

  /**
   * A spy over MockTime lets tests count milliseconds() reads: runs where getConfigs returns
   * normally expect two reads, while runs that end in an exception expect only one.
   */
  private final Time mockTime = Mockito.spy(new MockTime());

  @BeforeEach
  public void setup() {
    // The default response timeout keeps the fetcher's deadline at the configured default unless a
    // test overrides it through the builder.
    when(config.getInt(eq("describe.configs.response.timeout.ms"))).thenReturn(KafkaCruiseControlConfig.DEFAULT_DESCRIBE_CONFIGS_RESPONSE_TIMEOUT_MS);
    // With a batch size of 2, three entities are split as [topic1, topic2] then [topic3], and six
    // entities give three calls.
    when(config.getInt(eq("describe.configs.batch.size"))).thenReturn(2);
  }

  @Test
  public void testEntitiesNotProvided() {
    // Building without calling entity or entities must fail with IllegalStateException, so no
    // fetch is possible with an empty resource set.
    assertThrows(IllegalStateException.class, () -> BatchedConfigsFetcher.of(adminClient, config, ConfigResource.Type.BROKER, mockTime).build());
  }

  @Test
  public void testNoBatching(@Mock KafkaCruiseControlConfig kccConfig) {
    when(kccConfig.getInt(eq("describe.configs.response.timeout.ms"))).thenReturn(1000);
    // A batch size of -1 turns batching off, so the helper expects all three topics in one
    // describeConfigs call.
    when(kccConfig.getInt(eq("describe.configs.batch.size"))).thenReturn(-1);
    validateSingleDescribeConfigInvocation(kccConfig);
  }

  @Test
  public void testSingleEntityFetch() throws Exception {
    ConfigResource.Type entityType = ConfigResource.Type.BROKER;
    String broker = "Broker-1";
    ConfigResource brokerResource = new ConfigResource(entityType, broker);
    // The future is already complete, so get() on the next line returns at once and yields the
    // exact Config the fetcher should hand back.
    KafkaFuture<Config> kafkaFuture = getKafkaFutureReturningConfig(broker);
    Config brokerConfigs = kafkaFuture.get();
    Map<ConfigResource, KafkaFuture<Config>> configValues = Collections.singletonMap(brokerResource, kafkaFuture);
    when(result.values()).thenReturn(configValues);
    // anyList matches here because the fetcher passes the resources of each batch as a List, as
    // the captor type also requires.
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entity(broker).build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();

    assertEquals(1, configs.size());
    assertEquals(brokerConfigs, configs.values().iterator().next());
    verify(adminClient, times(1)).describeConfigs(configResourcesCaptor.capture(), any(DescribeConfigsOptions.class));
    // Two clock reads on a normal return, matching the other successful fetches.
    verify(mockTime, times(2)).milliseconds();
    assertEquals(1, configResourcesCaptor.getValue().size());
    assertEquals(configResourcesCaptor.getValue().iterator().next(), brokerResource);
  }

  @Test
  public void testEntitiesLessThanBatchSize(@Mock KafkaCruiseControlConfig kccConfig) {
    when(kccConfig.getInt(eq("describe.configs.response.timeout.ms"))).thenReturn(1000);
    // A batch size of 5 is larger than the three entities, so the fetch still fits in one
    // describeConfigs call.
    when(kccConfig.getInt(eq("describe.configs.batch.size"))).thenReturn(5);
    validateSingleDescribeConfigInvocation(kccConfig);
  }

  @Test
  public void testEvenEntitiesInBatches() {
    List<String> entities = Arrays.asList("topic1", "topic2", "topic3", "topic4", "topic5", "topic6");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    // Six topics with batch size 2 give three slices of two, hence three expected calls.
    validateMultipleDescribeConfigInvocation(entities, entityType, 3);
  }

  @Test
  public void testOddEntitiesInBatches() {
    List<String> entities = Arrays.asList("topic1", "topic2", "topic3");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    // Three topics with batch size 2 give [topic1, topic2] and [topic3], hence two calls with an
    // uneven last batch.
    validateMultipleDescribeConfigInvocation(entities, entityType, 2);
  }

  @Test
  public void testCustomTimeout() {
    int customTimeout = 100;
    // The builder's timeout replaces the configured response timeout in the options sent to
    // describeConfigs.
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, ConfigResource.Type.TOPIC, mockTime)
            .entity("topic-1")
            .timeout(customTimeout)
            .build();
    // Stubbing after build works because the mock is only consulted when getConfigs runs; an empty
    // values map lets the fetch end without errors so only the options are inspected.
    when(result.values()).thenReturn(Collections.emptyMap());
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    batchedConfigsFetcher.getConfigs();

    verify(adminClient, times(1)).describeConfigs(configResourcesCaptor.capture(), describeConfigsOptionsCaptor.capture());
    verify(mockTime, times(2)).milliseconds();
    assertEquals(customTimeout, describeConfigsOptionsCaptor.getValue().timeoutMs());
    // Without an includeSynonyms call on the builder the flag stays false in the options.
    assertFalse(describeConfigsOptionsCaptor.getValue().includeSynonyms());
  }

  @Test
  public void testCustomIncludeSynonymsFlag() {
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, ConfigResource.Type.TOPIC, mockTime)
            .entity("topic-1")
            .includeSynonyms(true)
            .build();
    when(result.values()).thenReturn(Collections.emptyMap());
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    batchedConfigsFetcher.getConfigs();

    verify(adminClient, times(1)).describeConfigs(configResourcesCaptor.capture(), describeConfigsOptionsCaptor.capture());
    verify(mockTime, times(2)).milliseconds();
    assertTrue(describeConfigsOptionsCaptor.getValue().includeSynonyms());
  }

  @Test
  public void testErrorWhenDescribingConfigOneEntity() {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(entities.size());
    configValues.put(new ConfigResource(entityType, entities.get(0)), getKafkaFutureReturningConfig(entities.get(0)));
    Exception describeError = new DisconnectException("test exception.");
    // topic2 always fails with DisconnectException, and since every call gets this same map, no
    // retry can ever succeed.
    configValues.put(new ConfigResource(entityType, entities.get(1)), getKafkaFutureReturningError(describeError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).build();

    // Once retries run out the fetcher throws TimeoutException, not the DisconnectException held
    // in the future.
    assertThrows(TimeoutException.class, batchedConfigsFetcher::getConfigs);

    // The test pins exactly 90 describeConfigs attempts before giving up and a single clock read,
    // because the run ends with an exception.
    verify(adminClient, times(90)).describeConfigs(anyCollection(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(1)).milliseconds();
  }

  @Test
  public void testUnknownTopicOrPartitionExceptionIgnored() throws ExecutionException, InterruptedException {
    List<String> entities = Arrays.asList("topic1", "topic2");
    String topic1 = entities.get(0);
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    // First config fetch is successful and the second one results in UnknownTopicOrPartitionException.
    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(entities.size());
    KafkaFuture<Config> topic1ConfigFuture = getKafkaFutureReturningConfig(topic1);
    ConfigResource topic1ConfigResource = new ConfigResource(entityType, topic1);
    configValues.put(topic1ConfigResource, topic1ConfigFuture);
    // UnknownTopicOrPartitionException is the only error type the ignore flag covers; the next
    // test checks that other errors still go the retry path.
    Exception fetchError = new UnknownTopicOrPartitionException("test exception.");
    ConfigResource topic2ConfigResource = new ConfigResource(entityType, entities.get(1));
    configValues.put(topic2ConfigResource, getKafkaFutureReturningError(fetchError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    // With the ignore flag set, the failing topic is dropped from the result instead of being
    // retried.
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).ignoreUnknownTopicOrPartitionException(true).build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();

    // assert that we fetch the config for topic1 and ignore the UnknownTopicOrPartitionException
    assertEquals(1, configs.size());
    Config config = configs.values().iterator().next();
    assertEquals(topic1ConfigFuture.get(), config);
    // Only one describeConfigs call is made, carrying both resources in entity order, which shows
    // the ignored failure triggers no retry.
    verify(adminClient, times(1)).describeConfigs(configResourcesCaptor.capture(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(2)).milliseconds();
    List<ConfigResource> configResources = configResourcesCaptor.getValue();
    assertEquals(2, configResources.size());
    assertEquals(configResources, Arrays.asList(topic1ConfigResource, topic2ConfigResource));
  }

  @Test
  public void testUnknownTopicOrPartitionSet_DifferentException() {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(entities.size());
    configValues.put(new ConfigResource(entityType, entities.get(0)), getKafkaFutureReturningConfig(entities.get(0)));
    Exception describeError = new DisconnectException("test exception.");
    configValues.put(new ConfigResource(entityType, entities.get(1)), getKafkaFutureReturningError(describeError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    // The ignore flag does not cover DisconnectException, so the run still retries 90 times and
    // ends in TimeoutException exactly like the test without the flag.
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).ignoreUnknownTopicOrPartitionException(true).build();

    assertThrows(TimeoutException.class, batchedConfigsFetcher::getConfigs);

    verify(adminClient, times(90)).describeConfigs(anyCollection(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(1)).milliseconds();
  }

  @Test
  public void testErrorWhenDescribingConfigInterruptedException() {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenAnswer((ignored) -> {
      // sneakyThrow raises the checked InterruptedException from describeConfigs even though that
      // method does not declare it; the return after it is never reached but the lambda still
      // needs a value.
      SbkAdminUtils.sneakyThrow(new InterruptedException("Exception thrown by test."));
      return null;
    });
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).build();

    // The InterruptedException must reach the caller unwrapped.
    assertThrows(InterruptedException.class, batchedConfigsFetcher::getConfigs);
    // The fetcher must leave the thread's interrupt flag set; Thread.interrupted() both checks and
    // clears it, so the flag cannot leak into later tests run on the same thread.
    assertTrue(Thread.interrupted());
    verify(mockTime, times(1)).milliseconds();
  }

  @Test
  public void testErrorWhenDescribingConfigApiException() {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    // This exception is thrown by the describeConfigs call itself rather than held in a future,
    // and the test expects it to propagate at once after one clock read.
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenThrow(new NotControllerException("Exception thrown by test."));
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).build();

    assertThrows(NotControllerException.class, batchedConfigsFetcher::getConfigs);
    verify(mockTime, times(1)).milliseconds();
  }

  @Test
  public void testErrorRecoveredOnRetryWhenDescribingConfig() {
    List<String> entities = Arrays.asList("topic1", "topic2", "topic3");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Map<ConfigResource, KafkaFuture<Config>> configValuesFailure = new HashMap<>(entities.size());
    configValuesFailure.put(new ConfigResource(entityType, entities.get(0)), getKafkaFutureReturningConfig(entities.get(0)));
    DisconnectException describeError = new DisconnectException("test exception.");
    configValuesFailure.put(new ConfigResource(entityType, entities.get(1)), getKafkaFutureReturningError(describeError));

    Map<ConfigResource, KafkaFuture<Config>> configValuesSuccess = new HashMap<>(entities.size());
    configValuesSuccess.put(new ConfigResource(entityType, entities.get(0)), getKafkaFutureReturningConfig(entities.get(0)));
    configValuesSuccess.put(new ConfigResource(entityType, entities.get(1)), getKafkaFutureReturningConfig(entities.get(1)));

    Map<ConfigResource, KafkaFuture<Config>> configValuesBatch2 = new HashMap<>(entities.size());
    configValuesBatch2.put(new ConfigResource(entityType, entities.get(2)), getKafkaFutureReturningConfig(entities.get(2)));

    // Successive values() calls return these maps in order and the last one repeats if called
    // again: the first batch fails on topic2, the next call succeeds for both first-batch topics,
    // and the third covers topic3.
    when(result.values()).thenReturn(configValuesFailure)
            .thenReturn(configValuesSuccess)
            .thenReturn(configValuesBatch2);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();

    // Assert that each entity has corresponding configs.
    assertEquals(entities.size(), configs.size());
    // Assert that the correct set of configs were fetched.
    Set<ConfigResource> configResources = entities.stream().map(entity -> new ConfigResource(entityType, entity)).collect(Collectors.toSet());
    assertEquals(configResources, configs.keySet());
    // Assert that the failed batch was retried.
    verify(adminClient, times(3)).describeConfigs(anyCollection(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(2)).milliseconds();
  }

  @Test
  public void testCustomErrorHandling() throws ExecutionException, InterruptedException {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(entities.size());

    ConfigResource topic1ConfigResource = new ConfigResource(entityType, entities.get(0));
    KafkaFuture<Config> topic1ConfigValues = getKafkaFutureReturningConfig(entities.get(0));
    configValues.put(topic1ConfigResource, topic1ConfigValues);
    Exception describeError = new DisconnectException("test exception.");
    ConfigResource topic2ConfigResource = new ConfigResource(entityType, entities.get(1));
    configValues.put(topic2ConfigResource, getKafkaFutureReturningError(describeError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    AtomicReference<ConfigResource> configResourceWithError = new AtomicReference<>();
    AtomicReference<Exception> exception = new AtomicReference<>();
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime)
            .entities(entities)
            .errorHandler((configResource, e) -> {
              configResourceWithError.set(configResource);
              exception.set(e);
              return RetryableResult.Success.of(new HashMap<>());
            })
            .build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();
    verify(mockTime, times(2)).milliseconds();

    assertEquals(Collections.singleton(topic1ConfigResource), configs.keySet());
    assertEquals(topic1ConfigValues.get(), configs.values().iterator().next());
    assertEquals(topic2ConfigResource, configResourceWithError.get());
    // The handler receives the ExecutionException raised by the future's get, with the
    // DisconnectException as its cause, not the raw error.
    assertEquals(exception.get().getClass(), ExecutionException.class);
    ExecutionException executionException = (ExecutionException) exception.get();
    assertEquals(executionException.getCause().getClass(), DisconnectException.class);
  }

  @Test
  public void testCustomErrorHandlerThrows() {
    List<String> entities = Arrays.asList("topic1", "topic2");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Map<ConfigResource, KafkaFuture<Config>> configValues = new HashMap<>(entities.size());
    configValues.put(new ConfigResource(entityType, entities.get(0)), getKafkaFutureReturningConfig(entities.get(0)));
    Exception describeError = new DisconnectException("test exception.");
    configValues.put(new ConfigResource(entityType, entities.get(1)), getKafkaFutureReturningError(describeError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime)
            .entities(entities)
            .errorHandler((configResource, executionEx) -> {
              // Anything the handler throws propagates out of getConfigs with its cause chain
              // intact, as the two assertions below check.
              throw new RuntimeException(executionEx);
            })
            .build();
    RuntimeException thrownEx = assertThrows(RuntimeException.class, batchedConfigsFetcher::getConfigs);

    assertEquals(ExecutionException.class, thrownEx.getCause().getClass());
    assertEquals(describeError, thrownEx.getCause().getCause());
  }

  @Test
  public void testCustomErrorHandlerReturnsFailure() {
    List<String> entities = Collections.singletonList("topic1");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    Exception describeError = new DisconnectException("test exception.");
    ConfigResource topic1ConfigResource = new ConfigResource(entityType, entities.get(0));
    Map<ConfigResource, KafkaFuture<Config>> configValues = Collections.singletonMap(topic1ConfigResource, getKafkaFutureReturningError(describeError));

    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);

    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime)
            .entities(entities)
            .errorHandler((configResource, e) -> RetryableResult.Failure.instance())
            .build();
    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();
    verify(mockTime, times(2)).milliseconds();
    assertEquals(Collections.emptyMap(), configs);
  }

  /**
   * Shared check for configs whose batch size does not split three topics: one stubbed map covers
   * all of them, and exactly one describeConfigs call must carry every resource.
   */
  private void validateSingleDescribeConfigInvocation(KafkaCruiseControlConfig kccConfig) {
    List<String> entities = Arrays.asList("topic1", "topic2", "topic3");
    ConfigResource.Type entityType = ConfigResource.Type.TOPIC;

    // Keys are built per entity, so toMap never sees duplicates for these distinct topic names.
    Map<ConfigResource, KafkaFuture<Config>> configValues = entities.stream()
            .collect(Collectors.toMap(entity -> new ConfigResource(entityType, entity),
                    BatchedConfigsFetcherTest::getKafkaFutureReturningConfig));
    when(result.values()).thenReturn(configValues);
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, kccConfig, entityType, mockTime).entities(entities).build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();

    // Assert that each entity has corresponding configs.
    assertEquals(entities.size(), configs.size());
    // Assert that the correct set of configs were fetched.
    Set<ConfigResource> configResources = entities.stream().map(entity -> new ConfigResource(entityType, entity)).collect(Collectors.toSet());
    assertEquals(configResources, configs.keySet());
    verify(adminClient, times(1)).describeConfigs(configResourcesCaptor.capture(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(2)).milliseconds();
    // Assert that we received all configs in a single invocation of describeConfigs().
    assertEquals(new HashSet<>(configResourcesCaptor.getValue()), configResources);
  }

  /**
   * Shared check for batched fetches: it slices the entities the same way the shared config's
   * batch size does and stubs one values() map per slice, in slice order.
   */
  private void validateMultipleDescribeConfigInvocation(List<String> entities, ConfigResource.Type entityType, int expectedCalls) {
    // Reads the batch size of 2 stubbed in setup, so the expected slices match what the fetcher
    // receives from the same config mock.
    int batchSize = config.getInt("describe.configs.batch.size");
    List<List<String>> entityBatches = new ArrayList<>();
    for (int i = 0; i < entities.size(); i += batchSize) {
      // Math.min trims the last slice; for three topics i=0 gives sublist [0,2) and i=2 gives
      // [2,3).
      entityBatches.add(entities.subList(i, Math.min(i + batchSize, entities.size())));
    }

    // Starts the stubbing chain; each thenReturn in the loop appends the answer for the next
    // values() call.
    OngoingStubbing<Map<ConfigResource, KafkaFuture<Config>>> ongoingStubbing = when(result.values());
    for (List<String> entityBatch : entityBatches) {
      Map<ConfigResource, KafkaFuture<Config>> configValues = entityBatch.stream()
              .collect(Collectors.toMap(entity -> new ConfigResource(entityType, entity),
                      BatchedConfigsFetcherTest::getKafkaFutureReturningConfig));
      ongoingStubbing = ongoingStubbing.thenReturn(configValues);
    }
    when(adminClient.describeConfigs(anyList(), any(DescribeConfigsOptions.class))).thenReturn(result);
    BatchedConfigsFetcher batchedConfigsFetcher = BatchedConfigsFetcher.of(adminClient, config, entityType, mockTime).entities(entities).build();

    Map<ConfigResource, Config> configs = batchedConfigsFetcher.getConfigs();

    // Assert that each entity has corresponding configs.
    assertEquals(entities.size(), configs.size());
    // Assert that the correct set of configs were fetched.
    Set<ConfigResource> configResources = entities.stream().map(entity -> new ConfigResource(entityType, entity)).collect(Collectors.toSet());
    assertEquals(configResources, configs.keySet());
    verify(adminClient, times(expectedCalls)).describeConfigs(configResourcesCaptor.capture(), any(DescribeConfigsOptions.class));
    verify(mockTime, times(2)).milliseconds();
    // Assert that we received all configs with expected number of invocations of describeConfigs().
    assertEquals(configResources, configResourcesCaptor.getAllValues().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
  }

  /**
   * Builds an already completed future holding two entries named after the entity, so each
   * entity's Config differs and equality checks show which entity's config was returned.
   */
  public static KafkaFuture<Config> getKafkaFutureReturningConfig(String entity) {
    ConfigEntry configValue1 = new ConfigEntry(entity + "_test_config_1", entity + "_config_value_1");
    ConfigEntry configValue2 = new ConfigEntry(entity + "_test_config_2", entity + "_config_value_2");
    KafkaFutureImpl<Config> kafkaFuture = new KafkaFutureImpl<>();
    kafkaFuture.complete(new Config(Arrays.asList(configValue1, configValue2)));
    return kafkaFuture;
  }

  /**
   * Completing exceptionally makes get() throw ExecutionException wrapping the given exception,
   * which is what the error-handler tests expect to receive.
   */
  public static KafkaFuture<Config> getKafkaFutureReturningError(Exception ex) {
    KafkaFutureImpl<Config> errorFuture = new KafkaFutureImpl<>();
    errorFuture.completeExceptionally(ex);
    return errorFuture;
  }
}
