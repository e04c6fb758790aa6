/*
 * Builds fixed broker capacity descriptions for goal tests, plus a helper that predicts
 * cluster-wide totals from them. The two constants B1_CAPACITY and B2_CAPACITY go through the
 * private createCapacity, which fills one map covering all six resources and sets a core count.
 * brokerCapacityInfoWith1GbDisks builds a third variant that also maps its whole disk to one log
 * directory. expectedCapacity sums the capacities of whichever of these brokers it is given,
 * scaling CPU by each broker's core count.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static com.linkedin.kafka.cruisecontrol.common.Resource.CONSUME_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.CPU;
import static com.linkedin.kafka.cruisecontrol.common.Resource.DISK;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_IN;
import static com.linkedin.kafka.cruisecontrol.common.Resource.NW_OUT;
import static com.linkedin.kafka.cruisecontrol.common.Resource.PRODUCE_IN;

public class GoalsTestUtils {
  private static final double B1_DISK_SIZE = 10.0;
  private static final double B1_CPU_CAPACITY = 100.0;
  private static final double B1_NW_IN_CAPACITY =  1000.0;
  private static final double B1_NW_OUT_CAPACITY = 1000.0;
  private static final double B1_PRODUCE_IN_CAPACITY = 500.0;
  private static final double B1_CONSUME_OUT_CAPACITY = 500.0;
  /**
   * B1 has one core, so it adds exactly its per-core CPU value of 100 to any expectedCapacity
   * total.
   */
  public static final BrokerCapacityInfo B1_CAPACITY = createCapacity(
      B1_DISK_SIZE, B1_CPU_CAPACITY, B1_NW_IN_CAPACITY, B1_NW_OUT_CAPACITY,
      B1_PRODUCE_IN_CAPACITY, B1_CONSUME_OUT_CAPACITY, (short) 1);

  // Broker 2
  private static final double B2_DISK_SIZE = 5.0;
  private static final double B2_CPU_CAPACITY = 100.0;
  private static final double B2_NW_IN_CAPACITY =  500.0;
  private static final double B2_NW_OUT_CAPACITY = 500.0;
  private static final double B2_PRODUCE_IN_CAPACITY = 500.0;
  private static final double B2_CONSUME_OUT_CAPACITY = 500.0;
  private static final short B2_CORE_COUNT = 2;
  /**
   * With two cores, B2 adds 100 * 2 = 200 CPU. expectedCapacity(B1_CAPACITY, B2_CAPACITY)
   * therefore gives 300 for CPU and 10 + 5 = 15 for DISK.
   */
  public static final BrokerCapacityInfo B2_CAPACITY = createCapacity(
      B2_DISK_SIZE, B2_CPU_CAPACITY, B2_NW_IN_CAPACITY, B2_NW_OUT_CAPACITY,
      B2_PRODUCE_IN_CAPACITY, B2_CONSUME_OUT_CAPACITY, B2_CORE_COUNT);

  private static final int REPLICATION_FACTOR = 3;

  /**
   * The brokers all with 1 GBytes disk capacity.
   */
  public static BrokerCapacityInfo brokerCapacityInfoWith1GbDisks() {
    Map<Resource, Double> capacity = new HashMap<>();
    // The product 1073741824 is computed in int arithmetic, which fits below Integer.MAX_VALUE,
    // and is then widened to double. One more factor of 1024 would overflow before the widening.
    double diskSizeInBytes = 1024 * 1024 * 1024;
    capacity.put(DISK, diskSizeInBytes);
    capacity.put(CPU, 100.0);
    capacity.put(NW_IN, 300000.0);
    capacity.put(PRODUCE_IN, 100000.0);
    capacity.put(NW_OUT, 300000.0);
    capacity.put(CONSUME_OUT, 100000.0);
    // The single log directory is given the full disk size, so the per-directory capacity and the
    // broker-wide DISK capacity agree.
    Map<String, Double> capacityByLogDir = Collections.singletonMap("/mnt/data/log", diskSizeInBytes);
    return BrokerCapacityInfo.builder()
        .capacity(capacity)
        .diskCapacityByLogDir(capacityByLogDir)
        .build();
  }

  /**
   * Returns a function to determine the capacity for a resource with total capacity for a non-CPU resource
   * being the sum of their capacities whereas the capacity for CPU being sum of capacities across all CPU cores.
   *
   * @param brokerCapacityInfos Broker capacity information.
   * @return A function that calculates the expected CPU capacities across all CPU cores based on broker capacity information,
   * or the total capacity for a non-CPU resource.
   */
  public static Function<Resource, Double> expectedCapacity(BrokerCapacityInfo... brokerCapacityInfos) {
    // The returned function does nothing until it is applied to a resource. For each broker it
    // multiplies that resource's capacity by numCpuCores for CPU only, then sums from 0.0, so an
    // empty argument list yields 0.0. If a broker's map lacks the resource, unboxing the null from
    // get throws NullPointerException.
    return resource -> Arrays.stream(brokerCapacityInfos)
        .map(brokerCapacityInfo -> brokerCapacityInfo.capacity().get(resource) * (resource.equals(CPU) ? brokerCapacityInfo.numCpuCores() : 1))
        .reduce(0.0, Double::sum);
  }

  /**
   * Unlike brokerCapacityInfoWith1GbDisks, this sets no per-log-directory disk map and always sets
   * an explicit core count.
   */
  private static BrokerCapacityInfo createCapacity(double diskSize, double cpuCapacity, double nwInCapacity,
      double nwOutCapacity, double produceInCapacity, double consumeOutCapacity, short numCpuCores) {
    Map<Resource, Double> capacityMap = new HashMap<>();
    capacityMap.put(DISK, diskSize);
    capacityMap.put(CPU, cpuCapacity);
    capacityMap.put(NW_IN, nwInCapacity);
    capacityMap.put(PRODUCE_IN, produceInCapacity);
    capacityMap.put(CONSUME_OUT, consumeOutCapacity);
    capacityMap.put(NW_OUT, nwOutCapacity);
    return BrokerCapacityInfo.builder()
        .capacity(capacityMap)
        .numCpuCores(numCpuCores)
        .build();
  }
}
