package com.linkedin.kafka.cruisecontrol.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tenant and the loads of its replicas, per cell.
 */
public class Tenant {
  private final String tenantId;
  private final Map<Integer, List<Load>> replicaLoadsByCell = new HashMap<>();

  /**
   * @throws NullPointerException when the tenant id is null or empty.
   */
  public Tenant(String tenantId) {
    if (tenantId == null || tenantId.isEmpty()) {
      throw new NullPointerException("The tenant id must be neither null nor empty.");
    }
    this.tenantId = tenantId;
  }

  /**
   * Copies the tenant with its own record of replicas.
   */
  public Tenant(Tenant other) {
    this.tenantId = other.tenantId;
    other.replicaLoadsByCell.forEach((cellId, loads) -> replicaLoadsByCell.put(cellId, new ArrayList<>(loads)));
  }

  public String tenantId() {
    return tenantId;
  }

  /**
   * Records one replica of this tenant in the given cell, with that replica's load.
   */
  public void addReplica(int cellId, Load load) {
    replicaLoadsByCell.computeIfAbsent(cellId, id -> new ArrayList<>()).add(load);
  }

  /**
   * @return the utilization of this tenant's replicas in the given cell, empty where it has none.
   */
  public Utilization utilization(int cellId) {
    Load total = new Load();
    replicaLoadsByCell.getOrDefault(cellId, List.of()).forEach(total::addLoad);
    return Utilization.from(total);
  }

  /**
   * @return the number of this tenant's replicas in the given cell.
   */
  public int replicaCount(int cellId) {
    return replicaLoadsByCell.getOrDefault(cellId, List.of()).size();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (o instanceof Tenant && tenantId.equals(((Tenant) o).tenantId));
  }

  @Override
  public int hashCode() {
    return tenantId.hashCode();
  }

  @Override
  public String toString() {
    return "Tenant{" + tenantId + '}';
  }
}
