/*
 * Unit tests for Tenant: two instances built from the same id, cell and placement strategy must be
 * equal, and construction must reject an empty or null tenant id. Each test gets a fresh cell and
 * tenant from setUp.
 */
package com.linkedin.kafka.cruisecontrol.model;

import java.util.Collections;
import java.util.Set;

import org.apache.kafka.common.PartitionPlacementStrategy;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TenantTest {
    private Tenant tenant;
    private Cell cell;

    @BeforeEach
    public void setUp() {
        cell = new Cell(1);
        tenant = new Tenant("lkc-123", cell, PartitionPlacementStrategy.TENANT_IN_CELL);
    }

    @Test
    public void testTenantEquality() {
        // Create another Tenant object with the same values
        Tenant tenantCopy = new Tenant(tenant.tenantId(), tenant.cell(), tenant.placementPolicy());

        // Check equality
        Assertions.assertEquals(tenant, tenantCopy);

        Set<Tenant> tenantSet = Collections.singleton(tenant);
        // The set holds only the original instance, so this passes only when equality with a
        // separately built Tenant holds through Set.contains.
        Assertions.assertTrue(tenantSet.contains(tenantCopy));
    }

    @Test
    public void testEmptyOrNullTenantIdThrowsException() {
        // An empty id is expected to fail with NullPointerException, the same exception as a null
        // id.
        Assertions.assertThrows(NullPointerException.class,
                () -> new Tenant("", cell, PartitionPlacementStrategy.TENANT_IN_CELL));
        // The null case uses a different placement strategy, so the rejection is checked under
        // both strategies.
        Assertions.assertThrows(NullPointerException.class,
                () -> new Tenant(null, cell, PartitionPlacementStrategy.PARTITION_IN_CELL));
    }
}
