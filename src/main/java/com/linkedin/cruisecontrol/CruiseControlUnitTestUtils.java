package com.linkedin.cruisecontrol;

import com.linkedin.cruisecontrol.metricdef.MetricDef;
import com.linkedin.cruisecontrol.metricdef.MetricInfo;
import com.linkedin.cruisecontrol.model.Entity;
import com.linkedin.cruisecontrol.monitor.sampling.MetricSample;
import com.linkedin.cruisecontrol.monitor.sampling.aggregator.MetricSampleAggregator;
import com.linkedin.kafka.cruisecontrol.monitor.metricdefinition.KafkaMetricDef;

import java.util.Collections;
import java.util.Map;

/**
 * A helper util class for unit tests of Kafka Cruise Control monitor.
 */
public class CruiseControlUnitTestUtils {

  // Private constructor to avoid instantiating this class.
  private CruiseControlUnitTestUtils() { }

  /**
   * Populate metric samples for the given entity and add them to the aggregator.
   *
   * @param numWindows the number of windows to create
   * @param numSamplesPerWindow the number of samples per window
   * @param metricSampleAggregator the metric sample aggregator to store samples
   * @param entity the entity to add samples to
   * @param startingWindow starting window index
   * @param windowMs window size in milliseconds
   * @param metricDef Metric definition to use while populating metrics.
   * @param <E> the specific type of {@link Entity}
   */
  public static <E extends Entity> void populateSampleAggregator(int numWindows,
                                                                 int numSamplesPerWindow,
                                                                 MetricSampleAggregator<E> metricSampleAggregator,
                                                                 E entity,
                                                                 int startingWindow,
                                                                 long windowMs,
                                                                 MetricDef metricDef) {

    // Delegates with an empty override map, so every metric gets the generated value i * 10 + j.
    populateSampleAggregator(numWindows, numSamplesPerWindow, metricSampleAggregator, entity, startingWindow, windowMs,
                             metricDef, Collections.emptyMap());
  }

  /**
   * Populate metric samples for the given entity and add them to the aggregator.
   *
   * @param numWindows the number of windows to create
   * @param numSamplesPerWindow the number of samples per window
   * @param metricSampleAggregator the metric sample aggregator to store samples
   * @param entity the entity to add samples to
   * @param startingWindow starting window index
   * @param windowMs window size in milliseconds
   * @param metricDef Metric definition to use while populating metrics.
   * @param valueOverridePerMetric Metric values to be overridden while populating.
   * @param <E> the specific type of {@link Entity}
   */
  public static <E extends Entity> void populateSampleAggregator(int numWindows,
                                                                 int numSamplesPerWindow,
                                                                 MetricSampleAggregator<E> metricSampleAggregator,
                                                                 E entity,
                                                                 int startingWindow,
                                                                 long windowMs,
                                                                 MetricDef metricDef,
                                                                 Map<KafkaMetricDef, Double> valueOverridePerMetric) {
    // Windows run from startingWindow inclusive to startingWindow + numWindows exclusive. For
    // example, startingWindow 2 and numWindows 3 give windows 2, 3 and 4. A numWindows of zero or
    // less adds no samples.
    for (int i = startingWindow; i < numWindows + startingWindow; i++) {
      for (int j = 0; j < numSamplesPerWindow; j++) {
        MetricSample<E> sample = new MetricSample<>(entity);
        // Each sample opens at the start of its window. For example, window 3 with windowMs 1000
        // opens at 3000.
        sample.open(i * windowMs);
        for (MetricInfo metricInfo : metricDef.all()) {
          KafkaMetricDef kMetricDef = metricInfo.kafkaMetricDef();
          double sampleValue;
          // An override applies to that metric in every window and every sample. Metrics without
          // an override keep the generated value.
          if (valueOverridePerMetric.containsKey(kMetricDef)) {
            sampleValue = valueOverridePerMetric.get(kMetricDef);
          } else {
            // For example, window 3, sample 2 records 32. Values stay distinct only while
            // numSamplesPerWindow is at most 10. Window 3, sample 12 would record 42, the same
            // value as window 4, sample 2.
            sampleValue = i * 10 + j;
          }
          sample.record(metricInfo, sampleValue);
        }
        // Close the sample just after it was opened.
        sample.close(i * windowMs + 1);
        // Each sample is closed before it is handed to the aggregator.
        metricSampleAggregator.addSample(sample);
      }
    }
  }

  /**
   * Populate metric sample with the generated values and specified opening/closing times.
   *
   * @param sample The metric sample to be populated
   * @param openingTime Opening time of the metric sample
   * @param closingTime Closing time of the metric sample
   * @param <E> The type of {@link Entity} to be used with the {@link MetricSample}
   */
  public static <E extends Entity> void populateSampleTimes(MetricSample<E> sample, long openingTime, long closingTime) {
    // The sample is opened before any value is recorded and closed only after all metrics are
    // recorded.
    sample.open(openingTime);
    for (MetricInfo metricInfo : getMetricDef().all()) {
      double sampleValue = 20.0;
      // Every metric records 20.0 except CPU_USAGE, which records 20.0 / 100.0 = 0.2.
      if (metricInfo.kafkaMetricDef().equals(KafkaMetricDef.CPU_USAGE)) {
        sampleValue /= 100.0; // Normalized into [0.0, 1.0]
      }
      sample.record(metricInfo, sampleValue);
    }
    sample.close(closingTime);
  }

  /**
   * Return the metric definition used by unit tests.
   */
  public static MetricDef getMetricDef() {
    // populateSampleTimes also uses this definition, so samples built either way cover the same
    // metrics.
    return KafkaMetricDef.commonMetricDef();
  }
}
