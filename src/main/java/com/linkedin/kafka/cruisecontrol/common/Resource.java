package com.linkedin.kafka.cruisecontrol.common;

/**
 * The resources that brokers, cells and tenants are measured and balanced by.
 */
public enum Resource {
  CPU, NW_IN, NW_OUT, DISK, PRODUCE_IN, CONSUME_OUT, MIRROR_IN, RACK_BASED_CONSUME_OUT, RACK_LESS_CONSUME_OUT,
  REPLICATION_IN
}
