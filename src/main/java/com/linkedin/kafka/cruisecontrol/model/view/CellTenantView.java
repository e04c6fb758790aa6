/*
 * Tracks one cell's tenants, capacity, utilization and replica count as a mutable view for moving
 * tenants between cells. Both constructors fill it with new Tenant objects and newInstance()
 * results rather than the source's own objects. addTenant and removeTenant keep the tenant set,
 * the summed utilization and numReplicas in step. The ratio methods turn those totals into
 * per-resource loads: against capacity, or against a replica ceiling of maxReplicasPerBroker times
 * numBrokers.
 */
package com.linkedin.kafka.cruisecontrol.model.view;

import com.linkedin.kafka.cruisecontrol.common.CellResource;
import com.linkedin.kafka.cruisecontrol.model.Capacity;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.CellResourceLoad;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelHelper;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.linkedin.kafka.cruisecontrol.model.OverloadedCell;
import com.linkedin.kafka.cruisecontrol.model.Tenant;
import com.linkedin.kafka.cruisecontrol.model.Utilization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.CellState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellTenantView {
  private static final Logger LOG = LoggerFactory.getLogger(CellTenantView.class);

  private final int id;
  private final int numBrokers;
  private final Set<Tenant> tenants;
  private final Capacity capacity;
  private final Utilization utilization;
  private final CellState state;
  /**
   * The only non-final field, because the replica total moves with every addTenant and
   * removeTenant call.
   */
  private int numReplicas;

  public CellTenantView(Cell cell) {
    this.id = cell.id();
    this.numBrokers = cell.brokers().size();
    this.tenants = new HashSet<>();
    for (Tenant tenant : cell.tenants()) {
      tenants.add(new Tenant(tenant));
    }
    this.capacity = cell.capacity().newInstance();
    this.utilization = cell.utilization().newInstance();
    this.state = cell.state();
    this.numReplicas = cell.numReplicas();
  }

  public CellTenantView(CellTenantView other) {
    this.id = other.id;
    this.numBrokers = other.numBrokers;
    this.tenants = new HashSet<>();
    for (Tenant tenant : other.tenants) {
      tenants.add(new Tenant(tenant));
    }
    this.capacity = other.capacity.newInstance();
    this.utilization = other.utilization.newInstance();
    this.state = other.state;
    this.numReplicas = other.numReplicas;
  }

  public int id() {
    return id;
  }

  public Capacity capacity() {
    return capacity;
  }

  public Load load() {
    return utilization.totalUtilization();
  }

  public Collection<Tenant> tenants() {
    return tenants;
  }

  public CellState state() {
    return state;
  }

  public int numReplicas() {
    return numReplicas;
  }

  public int numBrokers() {
    return numBrokers;
  }

  /**
   * The tenant's utilization and replica count are read for sourceCellId, the cell it is leaving,
   * because those figures are kept per cell. There is no membership check: re-adding a tenant
   * already in the set leaves the set unchanged but still adds its load and replicas again.
   */
  public void addTenant(Tenant tenant, int sourceCellId) {
    tenants.add(tenant);
    utilization.addUtilization(tenant.utilization(sourceCellId));
    numReplicas += tenant.replicaCount(sourceCellId);
    LOG.debug("Added Tenant {} to Cell {}", tenant, id);
  }

  /**
   * Subtracts the figures recorded under this cell's own id, so they must match what was added for
   * this cell. Removing a tenant that is not in the set only logs a warning and changes nothing.
   */
  public void removeTenant(Tenant tenant) {
    if (tenants.contains(tenant)) {
      tenants.remove(tenant);
      utilization.subtractUtilization(tenant.utilization(id()));
      numReplicas -= tenant.replicaCount(id());
      LOG.debug("Removed Tenant {} from Cell {}", tenant, id);
    } else {
      LOG.warn("Didn't remove Tenant {} from Cell {} because Tenant {} didn't exist in Cell {}", tenant, id,
          tenant.tenantId(), id);
    }
  }

  /**
   * The raw cell load is the ratio of the most impacted cell resource utilization to the given
   * cell resource capacity threshold.
   * @param maxReplicasPerBroker max allowed number of replicas per broker.
   * @return raw cell load, capped at 1.0
   */
  public double cellUtilRatio(long maxReplicasPerBroker) {
    // A cell with no brokers counts as fully loaded. This also keeps the replica ratio from
    // dividing by zero.
    if (numBrokers == 0) {
      // TODO: add logic to handle when all brokers are dead
      return 1.0;
    }

    // The busiest resource decides the cell's load. For example, ratios of 0.4 and 0.7 give 0.7,
    // and a ratio of 1.3 is cut to 1.0 on return.
    double rawCellLoad = CellResource.cachedValues()
        .stream()
        .map(resource -> loadForResource(resource, maxReplicasPerBroker).ratio())
        .max(Double::compare)
        .orElseThrow(() -> new IllegalStateException("Failed to calculate RawCellLoad because CellResource enum "
            + "doesn't contain any resources."));
    return Math.min(1.0, rawCellLoad);
  }

  /**
   * Collects every cell resource whose load ratio exceeds <code>cellLoadUpperBound</code>.
   *
   * @param cellLoadUpperBound the maximum acceptable load for this cell for each resource.
   * @param maxReplicasPerBroker max allowed number of replicas per broker.
   * @return An {@link OverloadedCell} built from the overloaded resources of this cell.
   */
  public OverloadedCell detectOverload(double cellLoadUpperBound, long maxReplicasPerBroker) {
    OverloadedCell.Builder overloadedCellBuilder = OverloadedCell.builder(this);
    for (CellResource resource : CellResource.cachedValues()) {
      CellResourceLoad cellResourceLoad = loadForResource(resource, maxReplicasPerBroker);
      // The comparison is strict, so a ratio exactly equal to cellLoadUpperBound is not reported
      // as overloaded.
      if (cellResourceLoad.ratio() > cellLoadUpperBound) {
        overloadedCellBuilder.addOverloadedResource(cellResourceLoad);
      }
    }
    return overloadedCellBuilder.build();
  }

  public CellResourceLoad loadForResource(final CellResource cellResource, final long maxReplicasPerBroker) {
    final double ratio;
    if (cellResource == CellResource.REPLICA_COUNT) {
      // The replica ceiling is computed as a long before the division. For example, 300 replicas
      // with a limit of 100 per broker on 4 brokers gives 300 / 400 = 0.75.
      ratio = (double) numReplicas / (maxReplicasPerBroker * numBrokers);
    } else {
      // When the helper returns no ratio for the resource, the resource is treated as fully loaded
      // at 1.0.
      ratio = ClusterModelHelper.utilizationRatioForResource(utilization, capacity, cellResource.resource())
          .orElse(1.0d);
    }
    return new CellResourceLoad(cellResource, ratio);
  }

  /**
   * Applies the same rules as the method above to a usage figure the caller passes in, instead of
   * the cell's own utilization and replica count.
   */
  public CellResourceLoad loadForResource(final CellResource cellResource, double resourceUsage,
      final long maxReplicasPerBroker) {
    final double ratio;
    if (cellResource == CellResource.REPLICA_COUNT) {
      ratio = resourceUsage / (maxReplicasPerBroker * numBrokers);
    } else {
      ratio = ClusterModelHelper.utilizationRatioForResource(resourceUsage, capacity,
          cellResource.resource()).orElse(1.0d);
    }
    return new CellResourceLoad(cellResource, ratio);
  }

  /**
   * Get the list of tenants sorted by the tenant utilization comparator of the given cell resource.
   */
  public List<Tenant> tenantsSortedByCellResource(CellResource cellResource) {
    List<Tenant> sortedTenants = new ArrayList<>(tenants);
    // The comparator receives this cell's id, so tenants are ranked by their usage within this
    // cell.
    sortedTenants.sort(cellResource.tenantResourceUtilComparator(id));
    return sortedTenants;
  }

  /**
   * For REPLICA_COUNT this is the same ceiling used as the replica ratio's denominator. For any
   * other resource, the capacity object supplies the amount it allows as destination capacity.
   */
  public double getEligibleCapacity(CellResource cellResource, long maxReplicasPerBroker) {
    return cellResource.equals(CellResource.REPLICA_COUNT)
        ? maxReplicasPerBroker * numBrokers
        : capacity.eligibleDestinationCapacityFor(cellResource.resource());
  }

  @Override
  public String toString() {
    return "CellTenantView{"
        + "id=" + id
        + ", numBrokers=" + numBrokers
        + ", tenants=" + tenants
        + ", capacity=" + capacity
        + ", utilization=" + utilization
        + ", numReplicas=" + numReplicas
        + '}';
  }
}
