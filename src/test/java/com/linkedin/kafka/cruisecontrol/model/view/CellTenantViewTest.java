/*
 * Checks a tenant view of a cell. The view sums its tenants' loads and replica counts, rates each
 * cell resource as usage over eligible capacity, and keeps those sums current as tenants are
 * moved, removed or copied. Every fixture comes from the cell and tenant helpers at the end, so
 * each figure follows from a tenant's replica count and per-replica CPU.
 */
package com.linkedin.kafka.cruisecontrol.model.view;

import com.linkedin.kafka.cruisecontrol.common.CellResource;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.config.BrokerCapacityInfo;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.Cell;
import com.linkedin.kafka.cruisecontrol.model.CellResourceLoad;
import com.linkedin.kafka.cruisecontrol.model.Load;
import com.linkedin.kafka.cruisecontrol.model.Tenant;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.CellState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CellTenantViewTest {
  /**
   * A cell's replica capacity is this value times its eligible brokers, so two brokers allow 20
   * replicas.
   */
  private static final long MAX_REPLICAS_PER_BROKER = 10L;
  /** Each broker: CPU 100, NW_IN and NW_OUT 1000, DISK 10000. */
  private static final BrokerCapacityInfo BROKER_CAPACITY = new BrokerCapacityInfo(
      Map.of(Resource.CPU, 100.0, Resource.NW_IN, 1000.0, Resource.NW_OUT, 1000.0, Resource.DISK, 10_000.0));

  @Test
  public void movingATenantCarriesItsLoadAndReplicasBetweenViews() {
    // The source holds a's 2 × 30 CPU plus b's 1 × 20, which makes 80; the destination starts with
    // c's 10.
    Cell source = cell(1, 2, tenant("a", 1, 2, 30.0), tenant("b", 1, 1, 20.0));
    Cell destination = cell(2, 2, tenant("c", 2, 1, 10.0));
    CellTenantView sourceView = new CellTenantView(source);
    CellTenantView destinationView = new CellTenantView(destination);
    assertEquals(80.0, sourceView.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(3, sourceView.numReplicas());

    // Uses the view's own tenant object, looked up by id, rather than a new Tenant("a"), even
    // though equality goes by id alone.
    Tenant moved = tenantOf(sourceView, "a");
    sourceView.removeTenant(moved);
    // The moved tenant's replicas are recorded under cell 1, so the source id is passed with it;
    // adding its 60 CPU and 2 replicas to c's 10 and 1 gives 70 and 3.
    destinationView.addTenant(moved, source.id());

    assertEquals(Set.of(new Tenant("b")), Set.copyOf(sourceView.tenants()));
    assertEquals(20.0, sourceView.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(1, sourceView.numReplicas());
    assertEquals(Set.of(new Tenant("a"), new Tenant("c")), Set.copyOf(destinationView.tenants()));
    assertEquals(70.0, destinationView.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(3, destinationView.numReplicas());
    // CPU 70 of 200 outweighs 3 of 20 replicas and the network and disk loads.
    assertEquals(0.35, destinationView.cellUtilRatio(MAX_REPLICAS_PER_BROKER), 1e-9);
    // The cell itself is not changed by its view.
    assertEquals(3, source.numReplicas());
  }

  @Test
  public void ratesTheCellByItsMostLoadedResource() {
    // Two brokers give 200 CPU, 2000 NW_IN, 20000 DISK and 20 replicas; a brings 2 × 60 CPU on 2
    // replicas, b 4 × 5 CPU on 4 replicas.
    CellTenantView view = new CellTenantView(cell(1, 2, tenant("a", 1, 2, 60.0), tenant("b", 1, 4, 5.0)));

    // CPU 140 of 200, replicas 6 of 20, network 140 of 2000, disk 1400 of 20000.
    assertEquals(0.7, view.cellUtilRatio(MAX_REPLICAS_PER_BROKER), 1e-9);
    // At a bound of 0.2, only CPU at 0.7 and replica count at 0.3 exceed it, listed in that order;
    // NW_IN and DISK at 0.07 stay below.
    assertEquals(List.of(new CellResourceLoad(CellResource.CPU, 0.7), new CellResourceLoad(CellResource.REPLICA_COUNT, 0.3)),
        view.detectOverload(0.2, MAX_REPLICAS_PER_BROKER).overloadedResources());
    assertEquals(1, view.detectOverload(0.2, MAX_REPLICAS_PER_BROKER).cellId());
    assertEquals(0.07, view.loadForResource(CellResource.NW_IN, MAX_REPLICAS_PER_BROKER).ratio(), 1e-9);
    // With an explicit usage, the ratio uses that figure in place of the view's load: 50 of 200
    // CPU is 0.25, and 10 of 20 allowed replicas is 0.5.
    assertEquals(0.25, view.loadForResource(CellResource.CPU, 50.0, MAX_REPLICAS_PER_BROKER).ratio(), 1e-9);
    assertEquals(0.5, view.loadForResource(CellResource.REPLICA_COUNT, 10.0, MAX_REPLICAS_PER_BROKER).ratio(), 1e-9);
    // Eligible capacity is summed over the brokers: DISK is 2 × 10000, and replicas are 2 ×
    // MAX_REPLICAS_PER_BROKER.
    assertEquals(20_000.0, view.getEligibleCapacity(CellResource.DISK, MAX_REPLICAS_PER_BROKER));
    assertEquals(20.0, view.getEligibleCapacity(CellResource.REPLICA_COUNT, MAX_REPLICAS_PER_BROKER));
  }

  @Test
  public void ordersTenantsByTheirFigureInTheCellSmallestFirst() {
    // Per-tenant CPU in the cell: big 1 × 50 = 50, many 5 × 2 = 10, small 2 × 1 = 2; the replica
    // counts are 1, 5 and 2.
    CellTenantView view = new CellTenantView(
        cell(1, 2, tenant("big", 1, 1, 50.0), tenant("many", 1, 5, 2.0), tenant("small", 1, 2, 1.0)));

    // Ascending CPU gives small, many, big; ascending replica count gives big, small, many, so the
    // two orders differ.
    assertEquals(List.of(new Tenant("small"), new Tenant("many"), new Tenant("big")),
        view.tenantsSortedByCellResource(CellResource.CPU));
    assertEquals(List.of(new Tenant("big"), new Tenant("small"), new Tenant("many")),
        view.tenantsSortedByCellResource(CellResource.REPLICA_COUNT));
  }

  @Test
  public void cellUtilRatioIsCappedAtOneAndIsOneWithoutBrokers() {
    // One broker of 100 CPU carrying 3 × 50 = 150 would rate 1.5 and is capped at 1.0; a cell with
    // no brokers has no eligible capacity and rates 1.0.
    assertEquals(1.0, new CellTenantView(cell(1, 1, tenant("a", 1, 3, 50.0))).cellUtilRatio(MAX_REPLICAS_PER_BROKER));
    assertEquals(1.0, new CellTenantView(cell(1, 0)).cellUtilRatio(MAX_REPLICAS_PER_BROKER));
  }

  @Test
  public void detectOverloadCountsOnlyRatiosStrictlyOverTheBound() {
    // One broker and one replica of 40 CPU give CPU 0.4, replicas 0.1, and NW_IN and DISK 0.04
    // each.
    CellTenantView view = new CellTenantView(cell(1, 1, tenant("a", 1, 1, 40.0)));

    // A ratio equal to the bound is not an overload; at 0.39 only CPU's 0.4 crosses it.
    assertTrue(view.detectOverload(0.4, MAX_REPLICAS_PER_BROKER).overloadedResources().isEmpty());
    assertEquals(List.of(new CellResourceLoad(CellResource.CPU, 0.4)),
        view.detectOverload(0.39, MAX_REPLICAS_PER_BROKER).overloadedResources());
  }

  @Test
  public void replicaCountIsRatedAgainstTheReplicasAllowedOnAllBrokers() {
    // 30 replicas on 4 brokers of 10 each rate 30 / 40 = 0.75, while CPU is only 3 of 400, so the
    // replica count sets the cell ratio.
    CellTenantView view = new CellTenantView(cell(1, 4, tenant("a", 1, 30, 0.1)));

    assertEquals(0.75, view.loadForResource(CellResource.REPLICA_COUNT, MAX_REPLICAS_PER_BROKER).ratio());
    assertEquals(0.75, view.cellUtilRatio(MAX_REPLICAS_PER_BROKER));
  }

  @Test
  public void removingATenantNotInTheViewChangesNothing() {
    CellTenantView view = new CellTenantView(cell(1, 2, tenant("a", 1, 2, 30.0)));
    // The stranger has replicas recorded in cell 1 but was never added to the view, so removing it
    // subtracts nothing and a's 2 × 30 CPU and 2 replicas remain.
    Tenant stranger = tenant("stranger", 1, 4, 10.0);

    view.removeTenant(stranger);

    assertEquals(60.0, view.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(2, view.numReplicas());
  }

  @Test
  public void aCopiedViewChangesIndependently() {
    CellTenantView original = new CellTenantView(cell(1, 2, tenant("a", 1, 2, 30.0), tenant("b", 1, 1, 20.0)));
    // The copy starts with the original's tenants and sums; removing a from the copy drops 60 CPU
    // and 2 replicas there only.
    CellTenantView copy = new CellTenantView(original);

    copy.removeTenant(tenantOf(copy, "a"));

    assertEquals(1, copy.tenants().size());
    assertEquals(20.0, copy.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(2, original.tenants().size());
    assertEquals(80.0, original.load().expectedUtilizationFor(Resource.CPU));
    assertEquals(3, original.numReplicas());
  }

  @Test
  public void deadAndIgnoredBrokersAddNoEligibleCapacity() {
    // Only the helper's ALIVE broker of 100 CPU counts; the DEAD and IGNORE brokers declare the
    // same capacity but add none, so 50 CPU rates 0.5 rather than 50 of 300.
    Cell cell = cell(1, 1, tenant("a", 1, 1, 50.0));
    cell.addBroker(new Broker(2, Broker.State.DEAD, BROKER_CAPACITY));
    cell.addBroker(new Broker(3, Broker.State.IGNORE, BROKER_CAPACITY));
    CellTenantView view = new CellTenantView(cell);

    assertEquals(100.0, view.getEligibleCapacity(CellResource.CPU, MAX_REPLICAS_PER_BROKER));
    assertEquals(0.5, view.loadForResource(CellResource.CPU, MAX_REPLICAS_PER_BROKER).ratio());
  }

  @Test
  public void aResourceWithoutEligibleCapacityIsRatedFullyUsed() {
    // The only broker declares CPU alone, so DISK and NW_OUT have no eligible capacity.
    Cell cell = new Cell(1, CellState.READY);
    cell.addBroker(new Broker(1, Broker.State.ALIVE, new BrokerCapacityInfo(Map.of(Resource.CPU, 100.0))));
    cell.addTenant(tenant("a", 1, 1, 10.0));
    CellTenantView view = new CellTenantView(cell);

    // A resource without eligible capacity rates 1.0 even when its usage is given as zero, while
    // CPU still rates 10 of 100.
    assertEquals(1.0, view.loadForResource(CellResource.DISK, MAX_REPLICAS_PER_BROKER).ratio());
    assertEquals(1.0, view.loadForResource(CellResource.NW_OUT, 0.0, MAX_REPLICAS_PER_BROKER).ratio());
    assertEquals(0.1, view.loadForResource(CellResource.CPU, MAX_REPLICAS_PER_BROKER).ratio());
  }

  /** A READY cell of alive brokers of {@link #BROKER_CAPACITY} holding the given tenants. */
  private static Cell cell(int id, int numBrokers, Tenant... tenants) {
    // Broker ids are the cell id times 100 plus an index, so cells 1 and 2 get distinct ids such
    // as 100 and 200.
    Cell cell = new Cell(id, CellState.READY);
    for (int i = 0; i < numBrokers; i++) {
      cell.addBroker(new Broker(id * 100 + i, Broker.State.ALIVE, BROKER_CAPACITY));
    }
    List.of(tenants).forEach(cell::addTenant);
    return cell;
  }

  /** A tenant with replicas in the cell, each of the given load on CPU and NW_IN and ten times that on DISK. */
  private static Tenant tenant(String tenantId, int cellId, int numReplicas, double cpuPerReplica) {
    Tenant tenant = new Tenant(tenantId);
    for (int i = 0; i < numReplicas; i++) {
      // Each replica gets a fresh Load; NW_OUT is never set and stays 0.
      Load load = new Load();
      load.setExpectedUtilizationFor(Resource.CPU, cpuPerReplica);
      load.setExpectedUtilizationFor(Resource.NW_IN, cpuPerReplica);
      load.setExpectedUtilizationFor(Resource.DISK, cpuPerReplica * 10);
      tenant.addReplica(cellId, load);
    }
    return tenant;
  }

  private static Tenant tenantOf(CellTenantView view, String tenantId) {
    // orElseThrow fails the test when the view lacks that tenant.
    return view.tenants().stream().filter(tenant -> tenant.tenantId().equals(tenantId)).findFirst().orElseThrow();
  }
}
