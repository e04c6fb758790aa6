/*
 * Checks the trailing window kept per broker and resource, the ordering rule for supplies, and
 * averaging across brokers.
 */
package com.linkedin.kafka.cruisecontrol.monitor.sampling;

import com.linkedin.kafka.cruisecontrol.common.Resource;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class TrailingFanoutTotalCapacityProcessorTest {

  @Test
  public void averagesTheValuesInsideTheWindowEndingAtEachNewestSupply() {
    TrailingFanoutTotalCapacityProcessor processor = new TrailingFanoutTotalCapacityProcessor(1000L);
    processor.supply(1, Resource.PRODUCE_IN, 100, 0L);
    processor.supply(1, Resource.PRODUCE_IN, 200, 500L);
    // At 1500 the window starts at 500, so the value at 0 is dropped while the one at exactly 500
    // stays, and PRODUCE_IN averages 200 and 300 to 250.
    processor.supply(1, Resource.PRODUCE_IN, 300, 1500L);
    // CONSUME_OUT's own newest supply ends its window, so its old value stays.
    processor.supply(1, Resource.CONSUME_OUT, 600, 0L);
    processor.supply(1, Resource.CONSUME_OUT, 800, 1000L);

    // Broker 2 got no supply and is left out of the result.
    assertEquals(Map.of(1, Map.of(Resource.PRODUCE_IN, 250.0, Resource.CONSUME_OUT, 700.0)),
        processor.capacitiesForBrokers(List.of(1, 2)));
  }

  @Test
  public void rejectsASupplyOlderThanTheNewestOfItsBrokerAndResource() {
    TrailingFanoutTotalCapacityProcessor processor = new TrailingFanoutTotalCapacityProcessor(1000L);
    processor.supply(1, Resource.PRODUCE_IN, 100, 500L);
    // An equal timestamp is accepted; other brokers and resources keep their own order, so earlier
    // times there are fine.
    processor.supply(1, Resource.PRODUCE_IN, 200, 500L);
    processor.supply(2, Resource.PRODUCE_IN, 300, 100L);
    processor.supply(1, Resource.CONSUME_OUT, 300, 100L);

    assertThrows(IllegalArgumentException.class, () -> processor.supply(1, Resource.PRODUCE_IN, 400, 499L));
    // The rejected value was never kept, so the average stays at (100 + 200) / 2.
    assertEquals(150.0, processor.capacitiesForBrokers(List.of(1)).get(1).get(Resource.PRODUCE_IN));
  }

  @Test
  public void averageAllResourcesAveragesOverTheBrokersThatHaveEachResource() {
    // CONSUME_OUT is averaged over broker 1 alone, which gives 300, not 150.
    assertEquals(Map.of(Resource.PRODUCE_IN, 200.0, Resource.CONSUME_OUT, 300.0),
        TrailingFanoutTotalCapacityProcessor.averageAllResources(Map.of(
            1, Map.of(Resource.PRODUCE_IN, 100.0, Resource.CONSUME_OUT, 300.0), 2, Map.of(Resource.PRODUCE_IN, 300.0))));
  }
}
