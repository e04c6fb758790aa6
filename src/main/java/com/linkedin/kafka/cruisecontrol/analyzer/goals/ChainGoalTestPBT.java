/*
 * Runs a fixed chain of goals over one generated cluster model and, after each goal optimizes it,
 * checks that goal's own invariant. setUp fills three static tables once per container: the shared
 * goal configs, the goal constructors in run order, and a map from goal class to the invariant
 * object that judges that goal. Each property run builds the goals by reflection in list order,
 * tells each one which goals already ran, and checks the model with the invariant found by the
 * goal's runtime class.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.OptimizationOptions;
import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.model.ClusterModel;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelGeneratorFlag;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelPBTUtils;
import com.linkedin.kafka.cruisecontrol.model.ClusterModels;
import com.linkedin.kafka.cruisecontrol.model.ReplicaLoadStrategy;

import io.confluent.pbt.DiskCapacityConstraintInvariant;
import io.confluent.pbt.Invariant;
import io.confluent.pbt.InvariantStatus;
import io.confluent.pbt.NetworkInboundInvariant;
import io.confluent.pbt.NetworkOutboundInvariant;
import io.confluent.pbt.RackEvenReplicaDistributionInvariant;
import io.confluent.pbt.ReplicaCapacityConstraintInvariant;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jqwik.api.Arbitrary;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.api.Tag;
import net.jqwik.api.lifecycle.BeforeContainer;
import net.jqwik.api.statistics.Histogram;
import net.jqwik.api.statistics.StatisticsReport;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Disabled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag("propertybased")
public class ChainGoalTestPBT {

  private static final Logger LOG = LoggerFactory.getLogger(ChainGoalTestPBT.class);
  /**
   * The goal configuration from ClusterModelPBTUtils; the same map configures every goal and also
   * builds the KafkaCruiseControlConfig handed to the invariants.
   */
  private static Map<String, ?> configs;
  /**
   * Keyed by exact goal class, since lookups use goal.getClass(); a goal whose class has no entry
   * here makes get return null and the test fails with a NullPointerException.
   */
  private static Map<Class<? extends Goal>, Invariant> invariantObjects;
  /**
   * The order of this list is the order the goals run in, and each later goal receives the earlier
   * ones as already optimized.
   */
  private static List<Constructor<? extends Goal>> constructors;

  @BeforeContainer
  public static void setUp() throws Exception {
    configs = ClusterModelPBTUtils.getConfig();
    constructors = new LinkedList<>();
    // Only no-argument constructors are stored, because the property calls newInstance() with no
    // arguments and configures each goal afterwards.
    constructors.add(RackAwareGoal.class.getDeclaredConstructor());
    constructors.add(ReplicaCapacityGoal.class.getDeclaredConstructor());
    constructors.add(DiskCapacityGoal.class.getDeclaredConstructor());
    constructors.add(NetworkInboundCapacityGoal.class.getDeclaredConstructor());
    constructors.add(NetworkOutboundCapacityGoal.class.getDeclaredConstructor());

    KafkaCruiseControlConfig kccConfig = new KafkaCruiseControlConfig(configs, false);
    invariantObjects = new HashMap<>();
    invariantObjects.put(
        RackAwareGoal.class,
        RackEvenReplicaDistributionInvariant.class.newInstance());
    invariantObjects.put(
        ReplicaCapacityGoal.class,
        ReplicaCapacityConstraintInvariant.class.getDeclaredConstructor(KafkaCruiseControlConfig.class).newInstance(kccConfig));
    invariantObjects.put(
        DiskCapacityGoal.class,
        DiskCapacityConstraintInvariant.class.getDeclaredConstructor(KafkaCruiseControlConfig.class).newInstance(kccConfig));
    invariantObjects.put(
        NetworkInboundCapacityGoal.class,
        NetworkInboundInvariant.class.getDeclaredConstructor(KafkaCruiseControlConfig.class).newInstance(kccConfig));
    invariantObjects.put(
        NetworkOutboundCapacityGoal.class,
        NetworkOutboundInvariant.class.getDeclaredConstructor(KafkaCruiseControlConfig.class).newInstance(kccConfig));
  }

  /**
   * Runs the goals one after another on the same cluster model and validates
   * the invariant of each goal right after its optimization.
   */
  @Property
  @Disabled
  @StatisticsReport(format = Histogram.class)
  public void testChainedGoalsInOrder(@ForAll("clusterModels")ClusterModels clusterModels) throws Exception {

    // Grows by one goal after each optimize call, so a goal only ever sees the goals that ran
    // before it, never itself.
    Set<Goal> optimizedGoals = new HashSet<>();

    ClusterModel clusterModel = clusterModels.getFreshCopy();

    for (Constructor<? extends Goal> constructor : constructors) {
      Goal goal = constructor.newInstance();
      goal.configure(configs);

      // blindly validate the cluster model just for logging purpose
      InvariantStatus invariantStatus = invariantObjects.get(goal.getClass()).invariantStatus(clusterModel);
      LOG.info(goal.name() + " Before Optimization status: " + invariantStatus);
      // Records for the histogram report whether the model already met this goal's invariant
      // before the goal ran.
      ClusterModelPBTUtils.collectStats("ValidClusterModel", !invariantStatus.isInvariantViolated());

      // Every goal works on the same clusterModel, and the invariant below is checked on that same
      // object, so each goal starts from the state the previous goal left.
      GoalOptimizationResult optimizationResult = goal.optimize(clusterModel, optimizedGoals,
          new OptimizationOptions(Collections.emptySet()));
      optimizedGoals.add(goal);
      // Success is read from the returned result rather than from an exception, and the message
      // includes the result to show why it failed.
      Assertions.assertTrue(optimizationResult.isSuccesful(), "Failed to optimize " + goal.name() + ": "
          + optimizationResult);

      // validate the goal's invariant on the optimized cluster model
      invariantObjects.get(goal.getClass()).validate(clusterModel);
      // The status is fetched again after validate only for the debug log line.
      invariantStatus = invariantObjects.get(goal.getClass()).invariantStatus(clusterModel);
      LOG.debug(goal.name() + " Post Optimization status: " + invariantStatus);
    }
  }

  @Provide
  public Arbitrary<ClusterModels> clusterModels() {
    return ClusterModelPBTUtils.ClusterModelProviderBuilder.builder()
        .generatorFlag(EnumSet.of(ClusterModelGeneratorFlag.RESOURCE_USAGE))
        .replicaLoadStrategy(ReplicaLoadStrategy.UNIFORM).build();
  }
}
