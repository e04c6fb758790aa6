package com.linkedin.kafka.cruisecontrol.model;

/**
 * The type of a cluster model.
 */
public enum ClusterModelType {
    /**
     * Declaration order fixes each constant's ordinal(), so reordering changes those values.
     */
    CCLOUD, ONPREM, NORACK
}
