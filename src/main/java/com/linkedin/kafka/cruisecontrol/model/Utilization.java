package com.linkedin.kafka.cruisecontrol.model;

/**
 * The utilization of an entity, held as its total load.
 */
public class Utilization {
  private final Load totalUtilization;

  private Utilization(Load totalUtilization) {
    this.totalUtilization = totalUtilization;
  }

  /**
   * @return a utilization whose total is the given load.
   */
  public static Utilization from(Load load) {
    return new Utilization(load);
  }

  public Load totalUtilization() {
    return totalUtilization;
  }

  /**
   * @return an independent copy.
   */
  public Utilization newInstance() {
    Load copy = new Load();
    copy.addLoad(totalUtilization);
    return from(copy);
  }

  /**
   * Adds the other utilization's total to this one.
   */
  public void addUtilization(Utilization other) {
    totalUtilization.addLoad(other.totalUtilization);
  }

  /**
   * Subtracts the other utilization's total from this one.
   */
  public void subtractUtilization(Utilization other) {
    totalUtilization.subtractLoad(other.totalUtilization);
  }

  @Override
  public String toString() {
    return "Utilization{total=" + totalUtilization + '}';
  }
}
