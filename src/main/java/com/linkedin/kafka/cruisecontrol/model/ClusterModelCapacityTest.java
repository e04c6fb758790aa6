package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.monitor.ModelGeneration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks how broker strategies split cluster capacity into total, eligible-destination and
 * ignored-destination parts. As asserted here, ALIVE capacity counts toward total and eligible,
 * IGNORE toward total and ignored, and DEAD toward none.
 */
public class ClusterModelCapacityTest {
  private static final double B1_DISK_SIZE = 10;
  private static final double B1_CPU_CAPACITY = 100.0;
  private static final double B1_NW_IN_CAPACITY = 1000.0;
  private static final double B1_NW_OUT_CAPACITY = 1000.0;
  /**
   * Only broker 2 is built with this core count, and every expected CPU value for broker 2 is its
   * configured CPU times 2.
   */
  private static final short B2_CORE_COUNT = 2;
  private static BrokerCapacityInfo broker1CapacityInfo;

  private static final double B2_DISK_SIZE = 5;
  private static final double B2_CPU_CAPACITY = 100.0;
  private static final double B2_NW_IN_CAPACITY = 500.0;
  private static final double B2_NW_OUT_CAPACITY = 500.0;
  private static BrokerCapacityInfo broker2CapacityInfo;

  private final String rack1Id = "rack-1";
  private final String rack2Id = "rack-2";
  private final String host1Id = "host-1";
  private final String host2Id = "host-2";
  private final String cellId = "cell-1";
  private final int broker1Id = 1;
  private final int broker2Id = 2;


  /**
   * BeforeAll needs a static method; the two capacity infos are built once and not modified by any
   * test.
   */
  @BeforeAll
  public static void setup() {
    Map<Resource, Double> capacityMap = new HashMap<>();
    capacityMap.put(Resource.DISK, B1_DISK_SIZE);
    capacityMap.put(Resource.CPU, B1_CPU_CAPACITY);
    capacityMap.put(Resource.NW_IN, B1_NW_IN_CAPACITY);
    capacityMap.put(Resource.NW_OUT, B1_NW_OUT_CAPACITY);

    broker1CapacityInfo = new BrokerCapacityInfo(capacityMap);

    capacityMap = new HashMap<>();
    capacityMap.put(Resource.DISK, B2_DISK_SIZE);
    capacityMap.put(Resource.CPU, B2_CPU_CAPACITY);
    capacityMap.put(Resource.NW_IN, B2_NW_IN_CAPACITY);
    capacityMap.put(Resource.NW_OUT, B2_NW_OUT_CAPACITY);

    // The core count is what doubles broker 2's expected CPU capacity: 100.0 configured, 200.0
    // expected.
    broker2CapacityInfo = new BrokerCapacityInfo(capacityMap, B2_CORE_COUNT);
  }

  @Test
  public void testAliveBrokersCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    // The cell and both racks are set up before the brokers that refer to them by id.
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two live brokers, each on separate rack.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    // Worked numbers: CPU 100 + 100 * 2 = 300, NW_IN 1000 + 500 = 1500, DISK 10 + 5 = 15. Both
    // brokers are alive, so eligible equals total and ignored is zero.
    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource)
        + broker2CapacityInfo.capacity().get(resource) * (resource.equals(Resource.CPU) ? 2 : 1);
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one live and one dead, each on separate rack.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.DEAD);

    // The dead broker 2 adds nothing, so every part equals broker 1 alone, for example CPU 100 and
    // DISK 10.
    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndDeadBrokersCapacity2() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one live and one dead, each on separate rack.
    // The only difference from previous test is that here we make broker 1 dead and broker 2 alive to make sure that
    // position of brokers does not matter.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.DEAD);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    // Only broker 2 counts, with CPU doubled by its core count: CPU 200, NW_IN 500, DISK 5.
    Function<Resource, Double> expectedCapacity = resource -> broker2CapacityInfo.capacity().get(resource) *
        (resource.equals(Resource.CPU) ? 2 : 1);
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, expectedCapacity, r -> 0.0);
  }

  @Test
  public void testAliveAndIgnoreBrokersCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one live and one being excluded for replica move, each on separate rack.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.ALIVE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedAliveCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    Function<Resource, Double> expectedIgnoredCapacity = resource -> broker2CapacityInfo.capacity().get(resource) *
        (resource.equals(Resource.CPU) ? 2 : 1);
    // Total is the sum of both parts, for example CPU 100 alive plus 200 ignored gives 300; the
    // ignored broker still counts toward total capacity.
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(),
                   resource -> expectedAliveCapacity.apply(resource) + expectedIgnoredCapacity.apply(resource),
                   expectedAliveCapacity,
                   expectedIgnoredCapacity);
  }

  @Test
  public void testAliveAndIgnoreBrokersCapacity2() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one live and one being excluded for replica move, each on separate rack.
    // The only difference from previous test is that here we make broker 1 ignored and broker 2 alive to make sure
    // that position of the brokers does not matter.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.ALIVE);

    Function<Resource, Double> expectedAliveCapacity = resource -> broker2CapacityInfo.capacity().get(resource) *
        (resource.equals(Resource.CPU) ? 2 : 1);
    Function<Resource, Double> expectedIgnoredCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    // Here the alive part is CPU 200 and the ignored part CPU 100, so total CPU is still 300.
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(),
                   resource -> expectedAliveCapacity.apply(resource) + expectedIgnoredCapacity.apply(resource),
                   expectedAliveCapacity,
                   expectedIgnoredCapacity);
  }

  @Test
  public void testIgnoredBrokerCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, each on separate rack, and exclude both for replica move.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedCapacity = resource -> (broker1CapacityInfo.capacity().get(resource)
        + broker2CapacityInfo.capacity().get(resource) * (resource.equals(Resource.CPU) ? 2 : 1));
    // With no alive broker the eligible part is zero while the total and ignored parts hold
    // everything.
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one excluded for replica move and one dead, each on separate rack.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.IGNORE);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.DEAD);

    Function<Resource, Double> expectedCapacity = resource -> broker1CapacityInfo.capacity().get(resource);
    // Dead capacity is dropped and ignored capacity kept, so total and ignored both equal broker
    // 1's values.
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testIgnoredAndDeadBrokerCapacity2() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two brokers, one excluded for replica move and one dead, each on separate rack.
    // The only difference from previous test is that here we make broker 1 dead and broker 2 ignored to make sure
    // that position of brokers does not matter.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.DEAD);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.IGNORE);

    Function<Resource, Double> expectedCapacity = resource -> broker2CapacityInfo.capacity().get(resource) *
        (resource.equals(Resource.CPU) ? 2 : 1);
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), expectedCapacity, r -> 0.0, expectedCapacity);
  }

  @Test
  public void testDeadBrokerCapacity() {
    // Create empty cluster.
    ClusterModel model = new ClusterModel(new ModelGeneration(0, 0L), 100);
    model.createCellIfAbsent(Optional.of(cellId));
    model.createRackIfAbsent(rack1Id);
    model.createRackIfAbsent(rack2Id);

    // Create two dead brokers, each on separate rack.
    model.createBroker(rack1Id, cellId, host1Id, broker1Id, broker1CapacityInfo, false, Broker.Strategy.DEAD);
    model.createBroker(rack2Id, cellId, host2Id, broker2Id, broker2CapacityInfo, false, Broker.Strategy.DEAD);

    // With every broker dead the cluster reports zero for all three parts, whereas a host whose
    // only broker is dead reports -1.0.
    KafkaCruiseControlUnitTestUtils.assertCapacity(model.capacity(), r -> 0.0, r -> 0.0, r -> 0.0);
  }
}
