package com.linkedin.kafka.cruisecontrol.monitor;

import org.apache.kafka.common.Node;

/**
 * Helpers for the load monitor.
 */
public final class MonitorUtils {

  private MonitorUtils() {
  }

  /**
   * @return the rack of the node, or the empty string when the node has no rack; never null.
   */
  public static String getRackHandleNull(Node node) {
    return node.hasRack() ? node.rack() : "";
  }
}
