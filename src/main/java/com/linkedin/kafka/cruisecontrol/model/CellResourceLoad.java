package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.common.CellResource;

/**
 * The load ratio of a cell for one cell resource.
 */
public record CellResourceLoad(CellResource cellResource, double ratio) {
}
