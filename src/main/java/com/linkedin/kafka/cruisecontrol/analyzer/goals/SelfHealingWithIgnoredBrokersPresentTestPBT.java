package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.analyzer.PBTUtils;
import com.linkedin.kafka.cruisecontrol.exception.OptimizationFailureException;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;

import io.confluent.pbt.BrokerPartitionInvariant;
import io.confluent.pbt.BrokerRackInvariant;
import io.confluent.pbt.ExcludedTopicsInvariant;
import io.confluent.pbt.Invariant;
import io.confluent.pbt.NoIllegalMovementsForBrokersOfStateInvariant;
import io.confluent.pbt.RackAwareGoalOnlyImprovedInvariant;
import io.confluent.pbt.ReplicaCapacityGoalOnlyImprovedInvariant;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jqwik.api.Arbitrary;
import net.jqwik.api.Disabled;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.lifecycle.BeforeContainer;
import net.jqwik.api.statistics.Histogram;
import net.jqwik.api.statistics.Statistics;
import net.jqwik.api.statistics.StatisticsReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify the post-optimization invariants when self-healing is performed on cluster models that contain brokers
 * in the IGNORE state.
 */
@Tag("propertybased")
class SelfHealingWithIgnoredBrokersPresentTestPBT {
  private static final Logger LOG = LoggerFactory.getLogger(SelfHealingWithIgnoredBrokersPresentTestPBT.class);
  /**
   * Filled once per container in setUp; each property builds new goal instances from these
   * constructors so no goal state is shared between tries.
   */
  private static List<Constructor<? extends Goal>> goalConstructors;
  /**
   * Shared, mutable config map: properties overwrite "max.replicas" before configuring goals, so
   * each try sets its own limit first.
   */
  private static Map<String, Object> configs;

  @BeforeContainer
  public static void setUp() throws Exception {
    configs = ClusterModelPBTUtils.getConfig();
    goalConstructors = PBTUtils.getGoalConstructors(true, Collections.emptySet());
  }

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testSelfHealingWithIgnoredBrokersPresentWithoutReplicaPlacements(
      @ForAll(value = "clusterModels") ClusterModels clusterModels) throws Exception {

    testSelfHealingWithIgnoredBrokersPresent(clusterModels);

  }

  @Property
  @Disabled
  @StatisticsReport(format = Histogram.class)
  public void testSelfHealingWithIgnoredBrokersPresentWithReplicaPlacements(
      @ForAll(value = "clusterModelsWithReplicaPlacements") ClusterModels clusterModels) throws Exception {
    testSelfHealingWithIgnoredBrokersPresent(clusterModels);
  }


  /**
   * Sets the replica limit, optimizes the chain of goals on a copy and reports the last goal reached.
   *
   * @param clusterModels copies of the cluster model to optimize
   * @throws Exception if a goal cannot be created or the invariants fail
   */
  public void testSelfHealingWithIgnoredBrokersPresent(ClusterModels clusterModels) throws Exception {

    // Stays empty only if there are no goal constructors; otherwise the finally block records each
    // goal's name.
    String lastGoalReached = "";
    // Must be set before any goal is configured, because goal.configure reads this shared map.
    configs.put("max.replicas", clusterModels.perBrokerReplicaLimit());

    // Untouched baseline that the invariants compare the optimized model against; it must not be
    // the copy that gets optimized.
    ClusterModel originalClusterModel = clusterModels.getFreshCopy();

    List<Invariant> invariants = initializeStandardPostOptimizationInvariants(originalClusterModel);

    Set<Goal> optimizedGoals = new HashSet<>();

    // One model is reused across the whole chain, so each goal starts from the moves of the goals
    // before it.
    ClusterModel chainClusterModel = clusterModels.getFreshCopy();
    for (Constructor<? extends Goal> constructor : goalConstructors) {
      Goal goal = constructor.newInstance();
      try {
        // With throwing enabled, a goal failure ends the chain here, before that goal's invariants
        // are checked.
        optimizeGoalAndValidateInvariants(optimizedGoals, goal, chainClusterModel, invariants, true, clusterModels.excludedTopics());
        optimizedGoals.add(goal);
      } catch (OptimizationFailureException e) {
        // A failed goal stops the chain but does not fail the property; the failure only shows up
        // in the statistics.
        break;
      } finally {
        // Runs on break too, so the goal that failed is the one recorded as reached.
        lastGoalReached = goal.getClass().getSimpleName();
      }
    }
    // Histogram of how far the goal chain got across generated models.
    Statistics.collect(lastGoalReached);

  }

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testSelfHealingWithIgnoredBrokersPresentForRackAwareGoal(
      @ForAll(value = "clusterModels") ClusterModels clusterModels) throws Exception {
    ClusterModel originalClusterModel = clusterModels.getFreshCopy();

    List<Invariant> invariants = initializeStandardPostOptimizationInvariants(originalClusterModel);
    invariants.add(new RackAwareGoalOnlyImprovedInvariant(originalClusterModel));
    RackAwareGoal goal = new RackAwareGoal();
    // Failures are only logged here, so the invariants are still checked on whatever the goal
    // managed to do.
    optimizeGoalAndValidateInvariants(Collections.emptySet(), goal, clusterModels.getFreshCopy(), invariants, false, clusterModels.excludedTopics());

  }

  @Property
  @StatisticsReport(format = Histogram.class)
  public void testSelfHealingWithIgnoredBrokersPresentForReplicaCapacityGoal(
      @ForAll(value = "clusterModels") ClusterModels clusterModels) throws Exception {

    long maxReplicasPerBroker = clusterModels.perBrokerReplicaLimit();
    configs.put("max.replicas", maxReplicasPerBroker);

    ClusterModel originalClusterModel = clusterModels.getFreshCopy();
    List<Invariant> invariants = initializeStandardPostOptimizationInvariants(originalClusterModel);
    // Uses the same limit that was written to the config, so the goal and the invariant agree on
    // the cap.
    invariants.add(new ReplicaCapacityGoalOnlyImprovedInvariant(originalClusterModel, maxReplicasPerBroker));

    ReplicaCapacityGoal goal = new ReplicaCapacityGoal();
    optimizeGoalAndValidateInvariants(Collections.emptySet(), goal, clusterModels.getFreshCopy(), invariants, false, clusterModels.excludedTopics());

  }

  /**
   * Optimize the goal and validate the invariants hold.
   *
   * @param optimizedGoals                 previously optimized goals
   * @param goal                           goal to optimize
   * @param clusterModel                   clusterModel to optimize the goal for
   * @param invariants                     list of invariants to check post-optimization
   * @param throwIfOptimizationFails       whether or not to throw when goal optimization fails
   * @param excludedTopics                 which topics to exclude from optimization
   * @throws OptimizationFailureException if optimization fails and throwIfOptimizationFails is set
   */
  private void optimizeGoalAndValidateInvariants(Set<Goal> optimizedGoals, Goal goal, ClusterModel clusterModel, List<Invariant> invariants, boolean throwIfOptimizationFails, List<String> excludedTopics)
      throws OptimizationFailureException {
    // Configured just before optimizing so the current values in the shared map, including
    // "max.replicas", take effect.
    goal.configure(configs);
    try {
      goal.optimize(clusterModel, optimizedGoals, new OptimizationOptions(new HashSet<>(excludedTopics)));
    } catch (OptimizationFailureException e) {
      if (throwIfOptimizationFails) {
        // Only the message is carried over; the original exception is not attached as the cause.
        throw new OptimizationFailureException(e.getMessage());
      }
      // The failure is swallowed and the invariants below still run on the partly optimized model.
      LOG.debug(e.getMessage());
    }
    for (Invariant invariant : invariants) {
      invariant.validate(clusterModel);
    }
  }

  /**
   * Initialize Invariants that we expect to always hold post-optimization. Because this test is run on the ability for
   * a set of goals to successfully "self-heal" broken brokers, that includes making sure that ignored brokers are not involved in any way during the optimization.
   *
   * These invariants expect that there are ignored brokers in the cluster model. These brokers should have no
   * movements to or from them.
   *
   * @param originalClusterModel cluster model before optimization
   * @return list of initialized invariants
   */
  private List<Invariant> initializeStandardPostOptimizationInvariants(ClusterModel originalClusterModel) {
    List<Invariant> invariants = new ArrayList<>();
    // Dead brokers may still give up replicas, but none may be moved onto them.
    invariants.add(new NoIllegalMovementsForBrokersOfStateInvariant(originalClusterModel, Broker.Strategy.DEAD, NoIllegalMovementsForBrokersOfStateInvariant.MovementDirection.TO));
    // Ignored brokers may take part in no movement in either direction.
    invariants.add(new NoIllegalMovementsForBrokersOfStateInvariant(originalClusterModel, Broker.Strategy.IGNORE, NoIllegalMovementsForBrokersOfStateInvariant.MovementDirection.ANY));
    invariants.add(new BrokerPartitionInvariant());
    invariants.add(new BrokerRackInvariant());
    invariants.add(new ExcludedTopicsInvariant(originalClusterModel));
    return invariants;

  }


  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    // Two copies per sample: one kept as the baseline, one to optimize.
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder().copies(2).generatorFlag(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .specialStates(EnumSet.of(Broker.Strategy.IGNORE)).build();
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModelsWithReplicaPlacements() {
    // Same as clusterModels, but also generates replica placements.
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder().copies(2).generatorFlag(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE, ClusterModelGeneratorFlag.REPLICA_PLACEMENT))
        .specialStates(EnumSet.of(Broker.Strategy.IGNORE)).build();
  }


}
