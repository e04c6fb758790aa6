/*
 * Runs a six-broker cluster under both ZooKeeper and KRaft with the balancer and incremental
 * balancing switched on, and checks that load spreads within a cell. The harness reads
 * initialBrokerCount, brokerOverrideProps and injectTestSpecificProperties to configure the
 * cluster. The test then splits the brokers into two cells of three, and only after that creates
 * topics. Finally it asserts on where a partition of the cell-1 topic ends up.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import io.confluent.databalancer.integration.DataBalancerClusterTestHarness;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.CellState;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

@Tag("integration")
@Timeout(value = 3, unit = TimeUnit.MINUTES)
public class IncrementalCPUResourceDistributionGoalIntegrationTest extends DataBalancerClusterTestHarness {
  /**
   * Each cell holds three consecutive broker ids, and both cells start READY.
   */
  private static final CellConfiguration CELL_0 = new CellConfiguration(0, CellState.READY, Arrays.asList(0, 1, 2));
  private static final CellConfiguration CELL_1 = new CellConfiguration(1, CellState.READY, Arrays.asList(3, 4, 5));

  @Override
  protected int initialBrokerCount() {
    return 6;
  }

  @Override
  protected Map<Integer, Map<String, String>> brokerOverrideProps() {
    // Broker i gets rack-(i mod 3), so each cell has exactly one broker in each of the three
    // racks.
    Map<Integer, Map<String, String>> propsByBroker = new HashMap<>();

    // Simulate same rack on multiple cells; first broker in each cell has rack-0, second has rack-1, etc.
    Map<String, String> rack0Props = Collections.singletonMap(KafkaConfig.RackProp(), "rack-0");
    Map<String, String> rack1Props = Collections.singletonMap(KafkaConfig.RackProp(), "rack-1");
    Map<String, String> rack2Props = Collections.singletonMap(KafkaConfig.RackProp(), "rack-2");

    propsByBroker.put(0, rack0Props);
    propsByBroker.put(1, rack1Props);
    propsByBroker.put(2, rack2Props);
    propsByBroker.put(3, rack0Props);
    propsByBroker.put(4, rack1Props);
    propsByBroker.put(5, rack2Props);
    return propsByBroker;
  }

  @Override
  protected Properties injectTestSpecificProperties(Properties props) {
    props.put("confluent.balancer.enable", "true");
    // Any uneven load triggers healing. Only one valid metrics window is required before
    // incremental balancing may act, which lets the balancer respond within the three-minute
    // timeout.
    props.put("confluent.balancer.heal.uneven.load.trigger", "ANY_UNEVEN_LOAD");
    props.put("confluent.balancer.incremental.balancing.enabled", "true");
    props.put("confluent.balancer.incremental.balancing.min.valid.windows", "1");
    props.put("confluent.balancer.cpu.balance.threshold", "1.06");
    props.put("confluent.balancer.goal.violation.distribution.threshold.multiplier", "1.03");
    // Keeps the balancer's own state topic from being moved.
    props.put("confluent.balancer.exclude.topic.names", "_confluent_balancer_api_state");
    return props;
  }

  @ParameterizedTest(name = "{displayName}.quorum={0}")
  @ValueSource(strings = { "zk", "kraft" })
  public void testSuccessfulBalanceImproveCellBalanceness(String quorum) throws ExecutionException, InterruptedException {
    createCells(Arrays.asList(CELL_0, CELL_1));

    // Cell0 is lopsided
    String testTopic00 = "testTopic00";
    // The pairs (0,1), (1,2) and (2,0) place each cell-0 broker in exactly two of the three
    // topics.
    createLopsidedTopic(testTopic00, 10, Arrays.asList(0, 1));
    String testTopic01 = "testTopic01";
    createLopsidedTopic(testTopic01, 10, Arrays.asList(1, 2));
    String testTopic02 = "testTopic02";
    createLopsidedTopic(testTopic02, 10, Arrays.asList(2, 0));

    // Cell1 is lopsided
    String testTopic10 = "testTopic10";
    // Cell 1's only topic lists brokers 3 and 4, leaving broker 5 out of the initial placement.
    createLopsidedTopic(testTopic10, 60, Arrays.asList(3, 4));
    // The expected set {5, 4} includes broker 5, so the check can pass only after a replica has
    // reached the broker that was left out at creation.
    verifyExpectedAssignmentForAnyPartition(adminClient, testTopic10, new HashSet<>(Arrays.asList(5, 4)));
  }

  /**
   * For each cell, the cell is created and then its brokers are assigned. Each admin call blocks
   * on get before the next one runs, so a failure stops the loop and surfaces as an
   * ExecutionException.
   */
  private void createCells(List<CellConfiguration> cellConfigurations) throws InterruptedException, ExecutionException {
    for (CellConfiguration cellConfiguration : cellConfigurations) {
      adminClient.createCell(cellConfiguration.cellId, cellConfiguration.cellState).value().get();
      adminClient.assignBrokersToCell(cellConfiguration.brokerIds, cellConfiguration.cellId, true).value().get();
    }
  }

  /**
   * An immutable holder for the arguments that createCells passes to the admin calls.
   */
  private static class CellConfiguration {
    private final int cellId;
    private final CellState cellState;
    private final List<Integer> brokerIds;

    public CellConfiguration(int cellId, CellState cellState, List<Integer> brokerIds) {
      this.cellId = cellId;
      this.cellState = cellState;
      this.brokerIds = brokerIds;
    }
  }
}
