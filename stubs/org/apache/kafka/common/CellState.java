/*
 * Stand-in for the CellState enum of the cluster's own Kafka build, which no registry here serves.
 * It holds only the states this project names.
 */
package org.apache.kafka.common;

/**
 * The state of a cell of brokers.
 */
public enum CellState {
  READY, EXCLUDED
}
