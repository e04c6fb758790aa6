package com.linkedin.kafka.cruisecontrol.model;

import com.linkedin.kafka.cruisecontrol.model.view.CellTenantView;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell and the resource loads of it that were over the bound.
 */
public record OverloadedCell(int cellId, List<CellResourceLoad> overloadedResources) {

  /**
   * @return a builder for the given cell, with no overloaded resources yet.
   */
  public static Builder builder(CellTenantView cell) {
    return new Builder(cell.id());
  }

  /**
   * Collects the overloaded resource loads of one cell.
   */
  public static class Builder {
    private final int cellId;
    private final List<CellResourceLoad> overloadedResources = new ArrayList<>();

    private Builder(int cellId) {
      this.cellId = cellId;
    }

    public Builder addOverloadedResource(CellResourceLoad cellResourceLoad) {
      overloadedResources.add(cellResourceLoad);
      return this;
    }

    public OverloadedCell build() {
      return new OverloadedCell(cellId, List.copyOf(overloadedResources));
    }
  }
}
