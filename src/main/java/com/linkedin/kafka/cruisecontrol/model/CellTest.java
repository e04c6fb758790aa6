/*
 * Tests a Cell built from two mocked brokers. The cell is expected to sum capacity and load across
 * its brokers, merge their topics and replicas, find brokers by id, and count as alive or eligible
 * while at least one broker is. setup runs before each test: it stubs each broker query the tests
 * rely on, records each broker's load in the cell through setReplicaLoad, and then adds both
 * brokers. Some tests restub a mock afterwards to change one broker's state and check that the
 * cell follows.
 */
package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.cruisecontrol.monitor.sampling.aggregator.AggregatedMetricValues;
import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.common.Resource.CPU;
import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_IN;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_OUT;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CellTest {

  private Cell cell;

  // Broker 1 related
  private Broker b1;
  /**
   * Returned by b1.load() and filled once in setup; JUnit Jupiter makes a new test instance per
   * method by default, so these final Load fields do not build up across tests.
   */
  private final Load b1Load = new Load();
  private Replica b1r1;
  private Replica b1r2;

  // Broker 2 related
  private Broker b2;
  private final Load b2Load = new Load();
  private Replica b2r1;

  /**
   * The two sets share t2, so testGetTopics expects the cell's topics to be the union {t1, t2, t3}
   * with t2 counted once.
   */
  private final Set<String> broker1Topics = new HashSet<>(asList("t1", "t2"));
  private final Set<String> broker2Topics = new HashSet<>(asList("t2", "t3"));

  @BeforeEach
  public void setup() {
    // A fresh cell per test; its id "1" is all that testCellEquality copies.
    cell = new Cell("1");

    // Setup broker 1.
    b1 = mock(Broker.class);
    when(b1.id()).thenReturn(1);
    when(b1.isAlive()).thenReturn(true);
    when(b1.state()).thenReturn(Broker.State.ALIVE);
    when(b1.isEligibleDestination()).thenReturn(true);
    when(b1.topics()).thenReturn(broker1Topics);

    // Setup replicas for broker 1.
    b1r1 = mock(Replica.class);
    b1r2 = mock(Replica.class);
    when(b1.replicas()).thenReturn(new HashSet<>(asList(b1r1, b1r2)));
    // matches is Mockito's regex matcher; each broker reports one replica per topic, so t2 adds up
    // to 2 across the cell.
    when(b1.numReplicasOfTopicInBroker(matches("t1"))).thenReturn(1);
    when(b1.numReplicasOfTopicInBroker(matches("t2"))).thenReturn(1);

    // Setup capacities for broker 1.
    when(b1.capacityFor(DISK)).thenReturn(10.0);
    when(b1.capacityFor(CPU)).thenReturn(100.0);
    when(b1.capacityFor(NW_IN)).thenReturn(1000.0);
    when(b1.capacityFor(NW_OUT)).thenReturn(1000.0);

    // Built from the stubbed values so that Capacity.from sees the same figures that capacityFor
    // returns.
    Map<Resource, Double> capacityMap = new HashMap<>();
    capacityMap.put(DISK, b1.capacityFor(DISK));
    capacityMap.put(CPU, b1.capacityFor(CPU));
    capacityMap.put(NW_IN, b1.capacityFor(NW_IN));
    capacityMap.put(NW_OUT, b1.capacityFor(NW_OUT));
    Capacity b1Capacity = Capacity.from(b1, new BrokerCapacityInfo(capacityMap));
    // testCapacityFor expects per-resource sums over both brokers: DISK 10+10=20, CPU 100+200=300,
    // NW_IN and NW_OUT 1000+1000=2000.
    doReturn(b1Capacity).when(b1).capacity();

    // Setup load for broker 1.
    AggregatedMetricValues b1LoadMetrics = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(
        150000.0, 150000.0, 150000.0, 100000.0);
    // A single window, 1L, is used; the metric order is cpu, nwIn, nwOut, disk, so b1 carries
    // 150000 on each network and CPU value and 100000 on disk.
    b1Load.addMetricValues(b1LoadMetrics, Collections.singletonList(1L));
    when(b1.load()).thenReturn(b1Load);

    // Setup the load to the cell such that it is linked with broker 1.
    cell.setReplicaLoad(b1, b1LoadMetrics, Collections.singletonList(1L));

    // Setup broker 2.
    b2 = mock(Broker.class);
    when(b2.id()).thenReturn(2);
    when(b2.isAlive()).thenReturn(true);
    when(b2.state()).thenReturn(Broker.State.ALIVE);
    when(b2.isEligibleDestination()).thenReturn(true);
    when(b2.topics()).thenReturn(broker2Topics);

    // Setup replicas for broker 2.
    b2r1 = mock(Replica.class);
    when(b2.replicas()).thenReturn(Collections.singleton(b2r1));
    when(b2.numReplicasOfTopicInBroker(matches("t2"))).thenReturn(1);
    when(b2.numReplicasOfTopicInBroker(matches("t3"))).thenReturn(1);

    // Setup capacities for broker 2.
    when(b2.capacityFor(DISK)).thenReturn(10.0);
    when(b2.capacityFor(CPU)).thenReturn(200.0);
    when(b2.capacityFor(NW_IN)).thenReturn(1000.0);
    when(b2.capacityFor(NW_OUT)).thenReturn(1000.0);

    capacityMap = new HashMap<>();
    capacityMap.put(DISK, b2.capacityFor(DISK));
    capacityMap.put(CPU, b2.capacityFor(CPU));
    capacityMap.put(NW_IN, b2.capacityFor(NW_IN));
    capacityMap.put(NW_OUT, b2.capacityFor(NW_OUT));
    Capacity b2Capacity = Capacity.from(b2, new BrokerCapacityInfo(capacityMap));
    doReturn(b2Capacity).when(b2).capacity();

    // Setup load for broker 2.
    AggregatedMetricValues b2LoadMetrics = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(
        75000.0, 75000.0, 75000.0, 50000.0);
    // b2's metrics are half of b1's, so the cell total is 225000 for CPU and network and 150000
    // for disk, which is what testLoad expects.
    b2Load.addMetricValues(b2LoadMetrics, Collections.singletonList(1L));
    when(b2.load()).thenReturn(b2Load);

    // Setup the load to the cell such that it is linked with broker 2.
    cell.setReplicaLoad(b2, b2LoadMetrics, Collections.singletonList(1L));

    // Add both brokers to the cell.
    cell.addBroker(b1);
    // testGetBrokers expects exactly these two brokers in the cell.
    cell.addBroker(b2);
  }

  @Test
  public void testCellEquality() {
    // Create an equal cell with the same ID
    Cell cellCopy = new Cell(cell.id());

    // Assert both cells are the same via different equality checks.
    assertEquals(cell, cellCopy);
    // The list and HashSet checks also need hashCode to agree with equals; cellCopy holds no
    // brokers, so equality here rests on the id alone.
    assertEquals(Collections.singletonList(cell), Collections.singletonList(cellCopy));
    Set<Cell> cellSet = new HashSet<>();
    cellSet.add(cell);
    assertTrue(cellSet.contains(cellCopy));
  }

  @Test
  public void testLoad() {
    // Prepare the "expectedLoadMetrics".
    AggregatedMetricValues expectedLoadMetrics = KafkaCruiseControlUnitTestUtils.getAggregatedMetricValues(
        225000.0, 225000.0, 225000.0, 150000.0);
    // Built the same way as the broker loads, and compared through getJsonStructure rather than
    // through Load equality.
    Load expectedLoad = new Load();
    expectedLoad.addMetricValues(expectedLoadMetrics, Collections.singletonList(1L));
    assertEquals(expectedLoad.getJsonStructure(), cell.load().getJsonStructure());
  }

  @Test
  public void testGetBrokers() {
    assertEquals(new HashSet<>(asList(b1, b2)), new HashSet<>(cell.brokers()));
  }

  @Test
  public void testGetAliveBrokers() {
    // Restubbed after setup, so aliveBrokers must read each broker's state when it is called; b1
    // is expected to be the only broker left.
    when(b2.isAlive()).thenReturn(false);
    Iterator<Broker> aliveBrokersIt = cell.aliveBrokers().iterator();
    assertEquals(b1, aliveBrokersIt.next());
    assertFalse(aliveBrokersIt.hasNext());
  }

  @Test
  public void testGetBroker() {
    assertEquals(b1, cell.broker(1));
    assertEquals(b2, cell.broker(2));
  }

  @Test
  public void testGetTopics() {
    Set<String> allTopics = new HashSet<>(broker1Topics);
    allTopics.addAll(broker2Topics);
    assertEquals(allTopics, cell.topics());
  }

  @Test
  public void testGetReplicas() {
    // Compared as sets, so the order in which the cell returns replicas does not matter.
    assertEquals(new HashSet<>(asList(b1r1, b1r2, b2r1)), new HashSet<>(cell.replicas()));
  }

  @Test
  public void testGetNumTopicReplicas() {
    // t2 sits on both brokers with one replica each, giving 2; t1 and t3 each sit on a single
    // broker.
    assertEquals(2L, cell.numTopicReplicas("t2"));
    assertEquals(1L, cell.numTopicReplicas("t1"));
    assertEquals(1L, cell.numTopicReplicas("t3"));
  }

  @Test
  public void testGetNumReplicas() {
    assertEquals(3, cell.numReplicas());
  }

  @Test
  public void testCapacityFor() {
    assertEquals(20.0, cell.capacityFor(DISK));
    assertEquals(300.0, cell.capacityFor(CPU));
    assertEquals(2000.0, cell.capacityFor(NW_OUT));
    assertEquals(2000.0, cell.capacityFor(NW_IN));
  }

  @Test
  public void testIsCellAlive() {
    assertTrue(cell.isCellAlive());
    // Restubbing mid-test checks that isCellAlive reads broker state on every call, returning
    // false only once both brokers are dead.
    when(b1.isAlive()).thenReturn(false);
    assertTrue(cell.isCellAlive(), "Expected the cell to be alive as b2 is still alive");
    when(b2.isAlive()).thenReturn(false);
    assertFalse(cell.isCellAlive(), "Expected the cell to NOT be alive as all brokers in it are dead");
  }

  @Test
  public void testIsCellEligible() {
    assertTrue(cell.isCellEligible());
    // As in the alive test, the cell stays eligible until the last eligible broker is switched
    // off.
    when(b1.isEligibleDestination()).thenReturn(false);
    assertTrue(cell.isCellEligible(), "Expected the cell to be eligible as b2 is still eligible");
    when(b2.isEligibleDestination()).thenReturn(false);
    assertFalse(cell.isCellEligible(), "Expected the cell to NOT be eligible as no brokers in it are eligible");
  }
}
