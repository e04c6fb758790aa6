package com.linkedin.kafka.cruisecontrol.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.CellState;

/**
 * A cell: a group of brokers and the tenants placed on them.
 */
public class Cell {
  private final int id;
  private final CellState state;
  private final List<Broker> brokers = new ArrayList<>();
  private final Set<Tenant> tenants = new HashSet<>();

  public Cell(int id, CellState state) {
    this.id = id;
    this.state = state;
  }

  public void addBroker(Broker broker) {
    brokers.add(broker);
  }

  public void addTenant(Tenant tenant) {
    tenants.add(tenant);
  }

  public int id() {
    return id;
  }

  public CellState state() {
    return state;
  }

  public List<Broker> brokers() {
    return brokers;
  }

  public Set<Tenant> tenants() {
    return tenants;
  }

  /**
   * @return the sum of its brokers' capacities.
   */
  public Capacity capacity() {
    Capacity capacity = new Capacity();
    brokers.forEach(broker -> capacity.addCapacity(Capacity.from(broker, broker.capacityInfo())));
    return capacity;
  }

  /**
   * @return the sum of its tenants' utilization in this cell.
   */
  public Utilization utilization() {
    Utilization utilization = Utilization.from(new Load());
    tenants.forEach(tenant -> utilization.addUtilization(tenant.utilization(id)));
    return utilization;
  }

  /**
   * @return the sum of its tenants' replica counts in this cell.
   */
  public int numReplicas() {
    return tenants.stream().mapToInt(tenant -> tenant.replicaCount(id)).sum();
  }
}
