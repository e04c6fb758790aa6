/*
 * Integration tests on a six-broker multi-tenant cluster with cells enabled, checking that a
 * MetadataClient's cluster view picks up tenants, the broker-to-cell mapping, and later changes to
 * either. Each test creates one topic per logical cluster so that two tenants exist, builds a
 * MetadataClient over the super admin client, and waits until its generation reaches 1. After
 * moving brokers or a tenant between cells it waits for generation 2 and checks the new mapping.
 * Broker properties place partitions by tenant in cell with a default cell size of 3, and the
 * tests expect the six brokers to form two cells of three. verifyClusterMetadataUpdated bounds
 * each wait by three times the metadata TTL set in getTestConfig.
 */
package com.linkedin.cruisecontrol.common;

import com.linkedin.kafka.cruisecontrol.common.MetadataClient;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.kafka.clients.CloudAdmin;
import io.confluent.kafka.multitenant.integration.test.AbstractMultiTenantKafkaIntegrationTest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.PartitionPlacementStrategy;
import org.apache.kafka.common.message.AssignTenantsToCellRequestData;
import org.apache.kafka.common.message.DescribeCellsResponseData;
import org.apache.kafka.common.message.DescribeTenantsResponseData;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Tag("integration")
@Timeout(value = 2, unit = TimeUnit.MINUTES)
public class MetadataClientMultiTenantIntegrationTest extends AbstractMultiTenantKafkaIntegrationTest {
  /**
   * Both tenants create a topic under this same name.
   */
  private static final String CELL_TO_TENANT_TOPIC_NAME = "TenantTestTopic";
  /**
   * Used as the client's metadata TTL, and three times over as the wait timeout in
   * verifyClusterMetadataUpdated, so it must stay a decimal integer string.
   */
  private static final String TEST_METADATA_TTL_MS = "2000";

  /**
   * Waits for metadata to reach the brokers after the clusters are created, before any test step
   * runs.
   */
  @Override
  protected void createPhysicalAndLogicalClusters() {
    super.createPhysicalAndLogicalClusters();
    awaitMetadataPropagation();
  }

  @Override
  protected Properties nodeProps() {
    Properties props = super.nodeProps();

    // Replication factor 2 in both the topic policy and the default, matching the factor 2 used by
    // createTenantTopics.
    props.put("confluent.plugins.topic.policy.replication.factor", (short) 2);
    props.put("default.replication.factor", 2);
    props.put("confluent.cells.enable", true);
    props.put("confluent.cells.implicit.creation.enable", true);
    props.put("confluent.topic.partition.default.placement", PartitionPlacementStrategy.TENANT_IN_CELL.code().toString());
    // Minimum 1, default 3 and maximum 4: the default of 3 splits six brokers into two cells, and
    // the maximum of 4 allows the four-broker cell built in
    // testCellsUpdatePropagateToClusterMetadata.
    props.put("confluent.cells.min.size", (short) 1);
    props.put("confluent.cells.default.size", (short) 3);
    props.put("confluent.cells.max.size", (short) 4);
    return props;
  }

  @BeforeEach
  public void setUp() {
    // Six brokers, so two cells of the default size 3.
    int brokerCount = 6;

    //Start broker without creating partitions
    setUp(brokerCount, Collections.emptyList());

    //Create physical and logical cluster
    createPhysicalAndLogicalClusters(nodeProps());
  }

  /**
   * Each topic is created by a user of its own logical cluster, and each get() blocks until
   * creation finishes, rethrowing a failure as ExecutionException.
   */
  private void createTenantTopics() throws ExecutionException, InterruptedException {
    // Create topics for both the tenants
    AdminClient tenantClient = testHarness.createAdminClient(logicalCluster1.user(9));
    AdminClient tenantClient2 = testHarness.createAdminClient(logicalCluster2.user(9));
    Collection<NewTopic> topics = Collections.singletonList(new NewTopic(CELL_TO_TENANT_TOPIC_NAME, 1, (short) 2));
    tenantClient.createTopics(topics).all().get();
    tenantClient2.createTopics(topics).all().get();
  }

  /**
   * A new config is built on each call, and the supplier returns that same object every time.
   */
  private MetadataClient getMetadataClient(CloudAdmin adminClient) {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(getTestConfig());
    MetadataClient metadataClient = new MetadataClient.Builder(() -> config, Time.SYSTEM,
        config.updatableSbcGoalsConfig()).build(adminClient);
    return metadataClient;
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = { "zk", "kraft" })
  public void testTenantsAndCellMappingCreatedInClusterMetadata(String quorum) throws ExecutionException, InterruptedException {
    // Create tenants and tenant owned topics
    try (CloudAdmin adminClient = physicalCluster.superConfluentAdmin()) {
      createTenantTopics();
      MetadataClient metadataClient = getMetadataClient(adminClient);

      // Generation 1 marks the first refresh that has the tenants and cells.
      verifyClusterMetadataUpdated(metadataClient, 1);

      Map<Integer, DescribeCellsResponseData.Cell> brokerIdToCellDescription = metadataClient.clusterAndGeneration().brokerIdToCellDescription();
      List<String> tenantsFetched = metadataClient.clusterAndGeneration().tenants().stream()
          .map(tenantDescription -> tenantDescription.tenantId()).collect(Collectors.toList());

      // Exactly the two tenants created above are expected.
      Assertions.assertEquals(tenantsFetched.size(), 2);
      Assertions.assertTrue(tenantsFetched.contains(logicalCluster1.logicalClusterId()));
      Assertions.assertTrue(tenantsFetched.contains(logicalCluster2.logicalClusterId()));
      // Six entries, one per broker, but only two distinct Cell values, so all brokers in a cell
      // map to equal Cell objects.
      Assertions.assertEquals(brokerIdToCellDescription.size(), 6);
      Assertions.assertEquals(brokerIdToCellDescription.values().stream().collect(Collectors.toSet()).size(), 2);
      Assertions.assertEquals(brokerIdToCellDescription.get(0).cellId(), 0);
      Assertions.assertEquals(brokerIdToCellDescription.get(3).cellId(), 1);

      // Cell 0 holds brokers 0 to 2 and cell 1 holds brokers 3 to 5.
      Assertions.assertTrue(brokerIdToCellDescription.get(0).brokers().containsAll(Arrays.asList(0, 1, 2)));
      Assertions.assertTrue(brokerIdToCellDescription.get(3).brokers().containsAll(Arrays.asList(3, 4, 5)));
    }
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = { "zk", "kraft" })
  public void testCellsUpdatePropagateToClusterMetadata(String quorum) throws ExecutionException, InterruptedException {
    // Create tenants and tenant owned topics
    try (CloudAdmin adminClient = physicalCluster.superConfluentAdmin()) {
      createTenantTopics();

      MetadataClient metadataClient = getMetadataClient(adminClient);

      verifyClusterMetadataUpdated(metadataClient, 1);

      // Add broker 4 to cell 0 and 5 to cell 1
      adminClient.assignBrokersToCell(Arrays.asList(0, 1, 2, 4), 0, true)
          .value()
          .get();
      // After the first call moves broker 4 into cell 0, this one leaves cell 1 with brokers 3 and
      // 5; together they change the mapping to sizes 4 and 2.
      adminClient.assignBrokersToCell(Arrays.asList(3, 5), 1, true)
          .value()
          .get();

      // Generation 2 is the next refresh after the cell change.
      verifyClusterMetadataUpdated(metadataClient, 2);

      Map<Integer, DescribeCellsResponseData.Cell> brokerIdToCellDescription = metadataClient.clusterAndGeneration().brokerIdToCellDescription();
      Assertions.assertEquals(brokerIdToCellDescription.size(), 6);
      Assertions.assertEquals(brokerIdToCellDescription.values().stream().collect(Collectors.toSet()).size(), 2);
      Assertions.assertEquals(brokerIdToCellDescription.get(0).cellId(), 0);
      Assertions.assertEquals(brokerIdToCellDescription.get(3).cellId(), 1);
      Assertions.assertTrue(brokerIdToCellDescription.get(0).brokers().containsAll(Arrays.asList(0, 1, 2, 4)));
      Assertions.assertTrue(brokerIdToCellDescription.get(3).brokers().containsAll(Arrays.asList(3, 5)));
    }
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = { "zk", "kraft" })
  public void testTenantsUpdatePropagatedToClusterMetadata(String quorum) throws ExecutionException, InterruptedException {
    // Create tenants and tenant owned topics
    try (CloudAdmin adminClient = physicalCluster.superConfluentAdmin()) {
      createTenantTopics();

      MetadataClient metadataClient = getMetadataClient(adminClient);

      verifyClusterMetadataUpdated(metadataClient, 1);

      // Migrate a tenant from one cell to another
      Optional<DescribeTenantsResponseData.TenantDescription> tenantDescription = metadataClient.clusterAndGeneration()
          .tenants()
          .stream()
          .filter(td -> td.tenantId().equals(logicalCluster1.logicalClusterId()))
          .findAny();
      Assertions.assertTrue(tenantDescription.isPresent());
      // Picks the other of the two cells: a tenant in cell 0 moves to 1, any other cell id moves
      // to 0.
      int newCellId = tenantDescription.get().cellId() == 0 ? 1 : 0;

      AssignTenantsToCellRequestData.TenantToCellAssignment tenantAssignment =
          new AssignTenantsToCellRequestData.TenantToCellAssignment().setTenantId(logicalCluster1.logicalClusterId())
              .setCellId(newCellId);
      // Moves the first logical cluster's tenant to the chosen cell; get() blocks until the
      // request completes.
      adminClient.assignTenantsToCell(Collections.singleton(tenantAssignment))
          .value()
          .get();

      verifyClusterMetadataUpdated(metadataClient, 2);

      // Tenant to have the new cell assignment
      tenantDescription = metadataClient.clusterAndGeneration()
          .tenants()
          .stream()
          .filter(td -> td.tenantId().equals(logicalCluster1.logicalClusterId()))
          .findAny();
      Assertions.assertTrue(tenantDescription.isPresent());
      // The tenant entry read after generation 2 must show the new cell id.
      Assertions.assertEquals(tenantDescription.get().cellId(), newCellId);
    }
  }

  /**
   * Cells are enabled on the client side as well, and metadata.ttl takes the shared TTL constant.
   */
  private Map<String, String> getTestConfig() {
    Map<String, String> configMap = new HashMap<>();
    configMap.put("bootstrap.servers", physicalCluster.bootstrapServers("INTERNAL"));
    configMap.put("zookeeper.connect", physicalCluster.kafkaCluster().zkConnect());
    configMap.put("confluent.cells.enable", "true");
    configMap.put("metadata.ttl", TEST_METADATA_TTL_MS);
    return configMap;
  }

  private void verifyClusterMetadataUpdated(MetadataClient metadataClient, int expectedGenerationNumber)
      throws InterruptedException {
    // Polls until the generation equals the expected number exactly. If it skips past that number,
    // the wait times out. The wait outlasts the TTL, so a refresh that only just happened does not
    // use it up before the next one is allowed.
    long timeoutMs = 3L * Integer.valueOf(TEST_METADATA_TTL_MS);
    // waitForCondition runs the lambda repeatedly until it returns true or the timeout passes;
    // with a TTL of 2000 the timeout is 3 × 2000 = 6000 ms.
    TestUtils.waitForCondition(() -> {
      // Each poll may trigger a refresh, and each refresh can raise the generation.
      MetadataClient.ClusterAndGeneration clusterAndGeneration = metadataClient.maybeRefreshMetadata();
      return clusterAndGeneration.generation() == expectedGenerationNumber;
    }, timeoutMs,
        String.format("ClusterMetadata did not get updated after %d ms",
            timeoutMs));
  }
}
