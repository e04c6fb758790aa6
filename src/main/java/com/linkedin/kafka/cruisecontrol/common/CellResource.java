package com.linkedin.kafka.cruisecontrol.common;

import com.linkedin.kafka.cruisecontrol.model.Tenant;

import java.util.Comparator;
import java.util.List;

/**
 * The resources a cell's load is rated by: four broker resources and the replica count.
 */
public enum CellResource {
  CPU(Resource.CPU), NW_IN(Resource.NW_IN), NW_OUT(Resource.NW_OUT), DISK(Resource.DISK), REPLICA_COUNT(null);

  private static final List<CellResource> CACHED_VALUES = List.of(values());
  private final Resource resource;

  CellResource(Resource resource) {
    this.resource = resource;
  }

  /**
   * @return the resource of the same name, or null for {@link #REPLICA_COUNT}.
   */
  public Resource resource() {
    return resource;
  }

  /**
   * @return all values, as one cached list.
   */
  public static List<CellResource> cachedValues() {
    return CACHED_VALUES;
  }

  /**
   * @return a comparator that orders tenants by their figure in the given cell for this resource,
   * smallest first: the replica count for {@link #REPLICA_COUNT}, else the total load for the resource.
   */
  public Comparator<Tenant> tenantResourceUtilComparator(int cellId) {
    if (this == REPLICA_COUNT) {
      return Comparator.comparingInt(tenant -> tenant.replicaCount(cellId));
    }
    return Comparator.comparingDouble(tenant -> tenant.utilization(cellId).totalUtilization().expectedUtilizationFor(resource));
  }
}
