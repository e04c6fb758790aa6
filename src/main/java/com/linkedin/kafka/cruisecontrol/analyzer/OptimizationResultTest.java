/*
 * Checks that OptimizationResult turns an optimizer result into an EvenClusterLoadPlanInternal
 * whose fields mirror the optimizer's figures. The single test builds Mockito mocks for the
 * optimizer result, its replica movements, the cluster model statistics and the before and after
 * broker statistics, and stubs each getter with a fixed value. It then wraps the mock in
 * OptimizationResult, calls toEvenClusterLoadPlan once, and compares every section of the plan
 * with the stubbed inputs: movement, broker, cluster, balancedness and per-goal statistics. Two
 * private helpers assert the per-resource values and the per-broker load entries.
 */
package com.linkedin.kafka.cruisecontrol.analyzer;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.ProposalStats;
import com.linkedin.kafka.cruisecontrol.common.Resource;
import com.linkedin.kafka.cruisecontrol.common.Statistic;
import com.linkedin.kafka.cruisecontrol.model.Broker;
import com.linkedin.kafka.cruisecontrol.model.ClusterModelStats;
import com.linkedin.kafka.cruisecontrol.monitor.BrokerStats;
import com.linkedin.kafka.cruisecontrol.monitor.SingleBrokerStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import kafka.common.EvenClusterLoadPlanBrokerStats;
import kafka.common.EvenClusterLoadPlanInternal;
import kafka.common.EvenClusterLoadPlanResources;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

public class OptimizationResultTest {
  /**
   * Every input is a mock or a plain collection, so the plan can only hold values that pass
   * through OptimizationResult's mapping. Distinct numbers per field let each assertion show which
   * getter a plan field was copied from.
   */
  @Test
  public void testConversionOfOptimizationResultToEvenClusterLoadPlanInternal() {
    // Only the getters stubbed below return data; any other call on these mocks gets Mockito's
    // default of zero, false, null or an empty collection.
    OptimizerResultReplicaMovements optimizerResultReplicaMovements = mock(OptimizerResultReplicaMovements.class);
    ClusterModelStats clusterModelStats = mock(ClusterModelStats.class);
    BrokerStats brokerStatsBefore = mock(BrokerStats.class);
    BrokerStats brokerStatsAfter = mock(BrokerStats.class);
    OptimizerResult optimizerResult = mock(OptimizerResult.class);

    // Only the inter-broker move count, the leadership move count and the inter-broker data amount
    // are asserted later; the intra-broker values are still stubbed so the conversion reads
    // defined numbers.
    int numInterBrokerReplicaMoves = 15;
    int numIntraBrokerReplicaMoves = 0;
    int leadershipMoves = 5;
    long interBrokerDataToMove = 15000L;
    long intraBrokerDataToMove = 0L;
    // TreeSet iterates in ascending order, so the lists expected later are [14, 15] and [5, 6];
    // the plan's lists must come out in that same order for the list equality to hold.
    Set<Integer> excludedBrokersForLeadership = new TreeSet<>(Arrays.asList(14, 15));
    Set<Integer> excludedBrokersForReplicaMove = new TreeSet<>();
    SortedSet<Integer> newBrokers = new TreeSet<>(Arrays.asList(5, 6));
    SortedSet<Integer> deadOrRemovedBrokers = new TreeSet<>();
    // Cluster-wide figures that the plan's clusterRelatedStats section must report unchanged.
    int recentWindows = 1;
    double monitoredPartitionPercentage = 90.2;
    Set<String> excludedTopics = new TreeSet<>();
    int numBrokers = 10;
    int numReplicas = 200;
    int numTopics = 15;
    double balancednessBefore = 75.2;
    double balancedessAfter = 92.5;
    double resourceUsageGoalStatsCpu = 40.1;
    double resourceUsageNetworkIn = 30.5;
    // Dividing by 3 gives 30.5 / 3 ≈ 10.17 and 35.5 / 3 ≈ 11.83, which differ from every other
    // resource value, so a producer or consumer field mapped to the wrong resource fails its
    // assertion.
    double resourceUsageProducerIn = resourceUsageNetworkIn / 3;
    double resourceUsageNetworkOut = 35.5;
    double resourceUsageConsumerOut = resourceUsageNetworkOut / 3;
    double resourceUsageDisk = 20.5;
    // Apart from the broker ids, the same per-broker figures are used for both brokers and for
    // both the pre and post snapshots.
    int broker0IdPre = 0;
    String broker0HostPre = "host0";
    double broker0diskUtilPre = 11;
    double broker0CpuUtilPre = 10;
    double broker0LeaderBytesInRatePre = 10000;
    double broker0FollowerBytesInRatePre = 20000;
    double broker0BytesOutRatePre = 8000;
    double broker0PotentialBytesOutPre = 60000;
    int broker0ReplicasPre = 200;
    int broker0LeadersPre = 20;
    double broker0CapacityPre = 100;
    int broker1IdPre = 1;
    String broker1HostPre = "host0";
    double broker1diskUtilPre = 11;
    double broker1CpuUtilPre = 10;
    double broker1LeaderBytesInRatePre = 10000;
    double broker1FollowerBytesInRatePre = 20000;
    double broker1BytesOutRatePre = 8000;
    double broker1PotentialBytesOutPre = 60000;
    int broker1ReplicasPre = 200;
    int broker1LeadersPre = 20;
    double broker1CapacityPre = 100;
    int broker0IdPost = 0;
    String broker0HostPost = "host0";
    double broker0diskUtilPost = 11;
    double broker0CpuUtilPost = 10;
    double broker0LeaderBytesInRatePost = 10000;
    double broker0FollowerBytesInRatePost = 20000;
    double broker0BytesOutRatePost = 8000;
    double broker0PotentialBytesOutPost = 60000;
    int broker0ReplicasPost = 200;
    int broker0LeadersPost = 20;
    double broker0CapacityPost = 100;
    int broker1IdPost = 1;
    String broker1HostPost = "host0";
    double broker1diskUtilPost = 11;
    double broker1CpuUtilPost = 10;
    double broker1LeaderBytesInRatePost = 10000;
    double broker1FollowerBytesInRatePost = 20000;
    double broker1BytesOutRatePost = 8000;
    double broker1PotentialBytesOutPost = 60000;
    int broker1ReplicasPost = 200;
    int broker1LeadersPost = 20;
    double broker1CapacityPost = 100;
    // Potential outbound network figures keyed by statistic; each of the four has its own value so
    // the avg, max, min and standard deviation entries of the plan can be told apart.
    double avgPotentialNetworkOut = 15.5;
    double maxPotentialNetworkOut = 23.3;
    double minPotentialNetworkOut = 5.5;
    double stdPotentialNetworkOut = 10.1;
    int avgLeaderReplica = 20;
    int maxLeaderReplica = 30;
    int minLeaderReplica = 10;
    int stdLeaderReplica = 12;
    int avgTopicReplica = 22;
    int maxTopicReplica = 35;
    int minTopicReplica = 9;
    int stdTopicReplica = 10;
    // Number of ReplicaDistributionGoal proposals that DiskCapacityGoal rejected; the plan must
    // list it as a rejecting goal with this count.
    int diskCapacityRejectingGoalCountForReplicaDistributionCount = 500;
    String diskCapacityGoalName = "DiskCapacityGoal";
    String replicaDistributionGoalName = "ReplicaDistributionGoal";
    // The goal is put in the violated-before set and left out of the violated-after set, and the
    // plan must report this status for it.
    String replicaDistributionStatus = "FIXED";
    int replicaDistributionProposalsGenerated = 200;
    int replicaDistributionProposalsRejected = 500;
    // The expected percentages equal the counts divided by the generated count: 500 / 200 = 2.5
    // rejected and 9 / 200 = 0.045 accepted.
    double replicaDistributionProposalsRejectedPercent = 2.5;
    int replicaDistributionProposalsAccepted = 9;
    double replicaDistributionProposalsAcceptedPercent = 0.045;
    int replicaDistributionProposalsMovesAccepted = 4;
    int replicaDistributionProposalsSwapsAccepted = 3;
    int replicaDistributionProposalsPartitionMovesAccepted = 2;
    Set<String> violatedGoalsBefore = new TreeSet<>();
    Set<String> violatedGoalsAfter = new TreeSet<>();
    // One goal that produced proposals; it is the only key of both the per-goal statistics map and
    // the proposal statistics map.
    List<String> movementGeneratingGoals = Collections.singletonList(replicaDistributionGoalName);

    // The optimizer mock hands out the cluster statistics mock and the movements mock, so the
    // conversion reaches the stubbed numbers through these two objects.
    when(optimizerResult.clusterModelStats()).thenReturn(clusterModelStats);
    when(optimizerResult.replicaMovements()).thenReturn(optimizerResultReplicaMovements);
    when(optimizerResultReplicaMovements.numInterBrokerReplicaMovements()).thenReturn(numInterBrokerReplicaMoves);
    when(optimizerResultReplicaMovements.numIntraBrokerReplicaMovements()).thenReturn(numIntraBrokerReplicaMoves);
    when(optimizerResultReplicaMovements.numLeadershipMovements()).thenReturn(leadershipMoves);
    when(optimizerResultReplicaMovements.interBrokerDataToMove()).thenReturn(interBrokerDataToMove);
    when(optimizerResultReplicaMovements.intraBrokerDataToMove()).thenReturn(intraBrokerDataToMove);
    when(optimizerResult.excludedBrokersForLeadership()).thenReturn(excludedBrokersForLeadership);
    when(optimizerResult.excludedBrokersForReplicaMove()).thenReturn(excludedBrokersForReplicaMove);
    // brokersWithState is stubbed per strategy argument, so NEW yields {5, 6} and DEAD yields the
    // empty set; calls with other strategies fall back to Mockito's default.
    when(optimizerResult.brokersWithState(Broker.Strategy.NEW)).thenReturn(newBrokers);
    when(optimizerResult.brokersWithState(Broker.Strategy.DEAD)).thenReturn(deadOrRemovedBrokers);
    when(clusterModelStats.numSnapshotWindows()).thenReturn(recentWindows);
    when(clusterModelStats.monitoredPartitionsPercentage()).thenReturn(monitoredPartitionPercentage);
    when(optimizerResult.excludedTopics()).thenReturn(excludedTopics);
    when(clusterModelStats.numBrokers()).thenReturn(numBrokers);
    when(clusterModelStats.numReplicasInCluster()).thenReturn(numReplicas);
    when(clusterModelStats.numTopics()).thenReturn(numTopics);
    when(optimizerResult.onDemandBalancednessScoreBefore()).thenReturn(balancednessBefore);
    when(optimizerResult.onDemandBalancednessScoreAfter()).thenReturn(balancedessAfter);
    when(optimizerResult.brokerStatsBeforeOptimization()).thenReturn(brokerStatsBefore);

    // Arguments follow the order host, id, state, disk, CPU, leader bytes in, follower bytes in,
    // bytes out, potential bytes out, replicas, leaders, then the remaining flag, capacity and
    // last argument; the helper at the end reads them back from the plan in that order.
    when(brokerStatsBefore.stats()).thenReturn(Arrays.asList(
        new SingleBrokerStats(broker0HostPre, broker0IdPre, Broker.Strategy.ALIVE, broker0diskUtilPre, broker0CpuUtilPre, broker0LeaderBytesInRatePre, broker0FollowerBytesInRatePre,
                              broker0BytesOutRatePre, broker0PotentialBytesOutPre, broker0ReplicasPre, broker0LeadersPre, false, broker0CapacityPre, null),
        new SingleBrokerStats(broker1HostPre, broker1IdPre, Broker.Strategy.ALIVE, broker1diskUtilPre, broker1CpuUtilPre, broker1LeaderBytesInRatePre, broker1FollowerBytesInRatePre,
                              broker1BytesOutRatePre, broker1PotentialBytesOutPre, broker1ReplicasPre, broker1LeadersPre, false, broker1CapacityPre, null)));

    when(optimizerResult.brokerStatsAfterOptimization()).thenReturn(brokerStatsAfter);
    when(brokerStatsAfter.stats()).thenReturn(Arrays.asList(
        new SingleBrokerStats(broker0HostPost, broker0IdPost, Broker.Strategy.ALIVE, broker0diskUtilPost, broker0CpuUtilPost, broker0LeaderBytesInRatePost, broker0FollowerBytesInRatePost,
                              broker0BytesOutRatePost, broker0PotentialBytesOutPost, broker0ReplicasPost, broker0LeadersPost, false, broker0CapacityPost, null),
        new SingleBrokerStats(broker1HostPost, broker1IdPost, Broker.Strategy.ALIVE, broker1diskUtilPost, broker1CpuUtilPost, broker1LeaderBytesInRatePost, broker1FollowerBytesInRatePost,
                              broker1BytesOutRatePost, broker1PotentialBytesOutPost, broker1ReplicasPost, broker1LeadersPost, false, broker1CapacityPost, null)));

    // goalNamesWithProposals receives a new TreeSet built from the singleton list, and the plan's
    // movementGeneratingGoals is compared with that list.
    when(optimizerResult.goalNamesWithProposals()).thenReturn(new TreeSet<>(movementGeneratingGoals));

    // The stub returns this map object itself, so entries put into it after stubbing are seen by
    // the conversion; LinkedHashMap keeps insertion order, which makes goalStats index 0 the
    // replica distribution goal.
    LinkedHashMap<String, ClusterModelStats> clusterModelStatsByGoalName = new LinkedHashMap<>();
    when(optimizerResult.clusterStatsByGoalName()).thenReturn(clusterModelStatsByGoalName);

    // The same ClusterModelStats mock is both the whole-cluster statistics and this goal's
    // statistics, so the per-goal resources, potential network out and replica counts all come
    // from the stubs set on it below.
    clusterModelStatsByGoalName.put(replicaDistributionGoalName, clusterModelStats);

    Map<Statistic, Map<Resource, Double>> resourceUtilizationStats = new HashMap<>();
    // A spy is used so that get can be stubbed on a real map; the original empty map is not used
    // again.
    Map<Statistic, Map<Resource, Double>> resourceUtilizationStatsSpy = spy(resourceUtilizationStats);
    HashMap<Resource, Double> resourceUsages = new HashMap<>();
    resourceUsages.put(Resource.CPU, resourceUsageGoalStatsCpu);
    resourceUsages.put(Resource.NW_IN, resourceUsageNetworkIn);
    resourceUsages.put(Resource.PRODUCE_IN, resourceUsageProducerIn);
    resourceUsages.put(Resource.CONSUME_OUT, resourceUsageConsumerOut);
    resourceUsages.put(Resource.NW_OUT, resourceUsageNetworkOut);
    resourceUsages.put(Resource.DISK, resourceUsageDisk);
    // Any Statistic key returns the same resource map, so the average, maximum, minimum and
    // standard deviation resource blocks all hold identical values; this is why four identical
    // assertResourcesMatch calls follow.
    when(resourceUtilizationStatsSpy.get(any(Statistic.class))).thenReturn(resourceUsages);
    when(clusterModelStats.resourceUtilizationStats()).thenReturn(resourceUtilizationStatsSpy);
    Map<Statistic, Double> potentialNwOut = new HashMap<>();
    potentialNwOut.put(Statistic.AVG, avgPotentialNetworkOut);
    potentialNwOut.put(Statistic.MAX, maxPotentialNetworkOut);
    potentialNwOut.put(Statistic.MIN, minPotentialNetworkOut);
    potentialNwOut.put(Statistic.ST_DEV, stdPotentialNetworkOut);
    when(clusterModelStats.potentialNwOutUtilizationStats()).thenReturn(potentialNwOut);
    // Values are Number because the map type declares them so; Integer values are stored here and
    // compared as ints later.
    Map<Statistic, Number> leaderReplica = new HashMap<>();
    leaderReplica.put(Statistic.AVG, avgLeaderReplica);
    leaderReplica.put(Statistic.MAX, maxLeaderReplica);
    leaderReplica.put(Statistic.MIN, minLeaderReplica);
    leaderReplica.put(Statistic.ST_DEV, stdLeaderReplica);
    when(clusterModelStats.leaderReplicaStats()).thenReturn(leaderReplica);
    Map<Statistic, Number> topicReplica = new HashMap<>();
    topicReplica.put(Statistic.AVG, avgTopicReplica);
    topicReplica.put(Statistic.MAX, maxTopicReplica);
    topicReplica.put(Statistic.MIN, minTopicReplica);
    topicReplica.put(Statistic.ST_DEV, stdTopicReplica);
    when(clusterModelStats.topicReplicaStats()).thenReturn(topicReplica);

    // One proposal-statistics entry, built by the shared test utility from generated, rejected,
    // accepted, moves, swaps and partition-move counts plus the map of rejecting goals with their
    // counts.
    Map<String, ProposalStats> proposalStatsByGoalName = new HashMap<>();
    Map<String, Integer> rejectingGoalCountForReplicaDistribution = new HashMap<>();
    rejectingGoalCountForReplicaDistribution.put(diskCapacityGoalName, diskCapacityRejectingGoalCountForReplicaDistributionCount);
    proposalStatsByGoalName.put(replicaDistributionGoalName, KafkaCruiseControlUnitTestUtils
                                .generateProposalStats(replicaDistributionProposalsGenerated, replicaDistributionProposalsRejected, replicaDistributionProposalsAccepted,
                                                       replicaDistributionProposalsMovesAccepted, replicaDistributionProposalsSwapsAccepted,
                                                       replicaDistributionProposalsPartitionMovesAccepted, rejectingGoalCountForReplicaDistribution));
    when(optimizerResult.proposalStatsByGoalName()).thenReturn(proposalStatsByGoalName);
    // The set is filled before the getter below is stubbed to return this same set object, so the
    // plan sees one violated goal before optimization and none after.
    violatedGoalsBefore.add(replicaDistributionGoalName);
    when(optimizerResult.violatedGoalsBeforeOptimization()).thenReturn(violatedGoalsBefore);
    when(optimizerResult.violatedGoalsAfterOptimization()).thenReturn(violatedGoalsAfter);
    // The conversion runs once; all assertions below inspect this single plan object.
    OptimizationResult optimizationResult = new OptimizationResult(optimizerResult);
    EvenClusterLoadPlanInternal plan = optimizationResult.toEvenClusterLoadPlan();
    // Movement counts and data amount must match the movements mock's stubs.
    assertEquals(numInterBrokerReplicaMoves, plan.movementStats().interBrokerMoves());
    assertEquals(leadershipMoves, plan.movementStats().leadershipMoves());
    assertEquals(interBrokerDataToMove, plan.movementStats().interBrokerMovesMB());
    // Sets are copied into ArrayLists because the plan exposes lists; list equality compares order
    // too, so each plan list must follow the sorted set order.
    assertEquals(new ArrayList<>(excludedBrokersForLeadership), plan.brokerRelatedStats().brokersExcludedForLeadership());
    assertEquals(new ArrayList<>(excludedBrokersForReplicaMove), plan.brokerRelatedStats().brokersExcludedForReplicaMove());
    assertEquals(new ArrayList<>(newBrokers), plan.brokerRelatedStats().newBrokers());
    assertEquals(new ArrayList<>(deadOrRemovedBrokers), plan.brokerRelatedStats().deadOrRemovedBrokers());
    assertEquals(recentWindows, plan.clusterRelatedStats().recentWindows());
    assertEquals(monitoredPartitionPercentage, plan.clusterRelatedStats().partitionCoveragePercent());
    assertEquals(new ArrayList<>(excludedTopics), plan.clusterRelatedStats().excludedTopics());
    assertEquals(numBrokers, plan.clusterRelatedStats().totalBrokers());
    assertEquals(numReplicas, plan.clusterRelatedStats().totalReplicas());
    assertEquals(numTopics, plan.clusterRelatedStats().totalTopics());
    // Scores pass through unchanged: 75.2 before and 92.5 after.
    assertEquals(balancednessBefore, plan.clusterBalancedness().balancednessScorePreRebalance());
    assertEquals(balancedessAfter, plan.clusterBalancedness().balancednessScorePostRebalance());
    // Assert the size of pre-rebalance balancedness stats
    assertEquals(2, plan.clusterBalancedness().clusterLoadPreRebalance().size());

    // Assert the first broker's pre-rebalance balancedness stats
    assertBrokersInClusterBalancedness(plan.clusterBalancedness().clusterLoadPreRebalance(), broker0IdPre, broker0HostPre, broker0diskUtilPre, broker0CpuUtilPre, broker0LeaderBytesInRatePre,
                                 broker0FollowerBytesInRatePre, broker0BytesOutRatePre, broker0PotentialBytesOutPre, broker0ReplicasPre, broker0LeadersPre, broker0diskUtilPre);

    // Assert the second broker's pre-rebalance balancedness stats
    assertBrokersInClusterBalancedness(plan.clusterBalancedness().clusterLoadPreRebalance(), broker1IdPre, broker1HostPre, broker1diskUtilPre, broker1CpuUtilPre, broker1LeaderBytesInRatePre,
                                       broker1FollowerBytesInRatePre, broker1BytesOutRatePre, broker1PotentialBytesOutPre, broker1ReplicasPre, broker1LeadersPre, broker1diskUtilPre);

    // Assert the first broker's post-rebalance balancedness stats
    assertBrokersInClusterBalancedness(plan.clusterBalancedness().clusterLoadPostRebalance(), broker0IdPost, broker0HostPost, broker0diskUtilPost, broker0CpuUtilPost, broker0LeaderBytesInRatePost,
                                       broker0FollowerBytesInRatePost, broker0BytesOutRatePost, broker0PotentialBytesOutPost, broker0ReplicasPost, broker0LeadersPost, broker0diskUtilPost);

    // Assert the second broker's post-rebalance balancedness stats
    assertBrokersInClusterBalancedness(plan.clusterBalancedness().clusterLoadPostRebalance(), broker1IdPost, broker1HostPost, broker1diskUtilPost, broker1CpuUtilPost, broker1LeaderBytesInRatePost,
                                       broker1FollowerBytesInRatePost, broker1BytesOutRatePost, broker1PotentialBytesOutPost, broker1ReplicasPost, broker1LeadersPost, broker1diskUtilPost);
    // The plan's movement-generating goals must equal the singleton list, and exactly one goal
    // entry must exist.
    assertEquals(movementGeneratingGoals, plan.goalRelatedStats().movementGeneratingGoals());
    assertEquals(1, plan.goalRelatedStats().goalStats().size());
    assertEquals(replicaDistributionGoalName, plan.goalRelatedStats().goalStats().get(0).goalName());

    // Each block must also report the cluster replica count of 200 as its replica figure,
    // alongside the six resource values from the shared map.
    assertResourcesMatch(plan.goalRelatedStats().goalStats().get(0).avgResources(), resourceUsageGoalStatsCpu, resourceUsageNetworkIn, resourceUsageProducerIn,
                         resourceUsageConsumerOut, resourceUsageNetworkOut, resourceUsageDisk, numReplicas);
    assertResourcesMatch(plan.goalRelatedStats().goalStats().get(0).maxResources(), resourceUsageGoalStatsCpu, resourceUsageNetworkIn, resourceUsageProducerIn,
                         resourceUsageConsumerOut, resourceUsageNetworkOut, resourceUsageDisk, numReplicas);
    assertResourcesMatch(plan.goalRelatedStats().goalStats().get(0).minResources(), resourceUsageGoalStatsCpu, resourceUsageNetworkIn, resourceUsageProducerIn,
                         resourceUsageConsumerOut, resourceUsageNetworkOut, resourceUsageDisk, numReplicas);
    assertResourcesMatch(plan.goalRelatedStats().goalStats().get(0).stdResources(), resourceUsageGoalStatsCpu, resourceUsageNetworkIn, resourceUsageProducerIn,
                         resourceUsageConsumerOut, resourceUsageNetworkOut, resourceUsageDisk, numReplicas);
    // Unlike the resource map, potential network out, leader replica and topic replica values
    // differ per statistic, so these checks confirm the plan maps avg, max, min and standard
    // deviation to the matching keys.
    assertEquals(avgPotentialNetworkOut, plan.goalRelatedStats().goalStats().get(0).avgResources().potentialNwOutKBps());
    assertEquals(maxPotentialNetworkOut, plan.goalRelatedStats().goalStats().get(0).maxResources().potentialNwOutKBps());
    assertEquals(minPotentialNetworkOut, plan.goalRelatedStats().goalStats().get(0).minResources().potentialNwOutKBps());
    assertEquals(stdPotentialNetworkOut, plan.goalRelatedStats().goalStats().get(0).stdResources().potentialNwOutKBps());
    assertEquals(avgLeaderReplica, plan.goalRelatedStats().goalStats().get(0).avgResources().leaderReplicas());
    assertEquals(maxLeaderReplica, plan.goalRelatedStats().goalStats().get(0).maxResources().leaderReplicas());
    assertEquals(minLeaderReplica, plan.goalRelatedStats().goalStats().get(0).minResources().leaderReplicas());
    assertEquals(stdLeaderReplica, plan.goalRelatedStats().goalStats().get(0).stdResources().leaderReplicas());
    assertEquals(avgTopicReplica, plan.goalRelatedStats().goalStats().get(0).avgResources().topicReplicas());
    assertEquals(maxTopicReplica, plan.goalRelatedStats().goalStats().get(0).maxResources().topicReplicas());
    assertEquals(minTopicReplica, plan.goalRelatedStats().goalStats().get(0).minResources().topicReplicas());
    assertEquals(stdTopicReplica, plan.goalRelatedStats().goalStats().get(0).stdResources().topicReplicas());

    // Goal overview fields are read back from the proposal statistics built by the test utility;
    // swaps expect 3 and moves expect 4.
    assertEquals(replicaDistributionStatus, plan.goalRelatedStats().goalStats().get(0).goalOverview().goalStatus());
    assertEquals(replicaDistributionProposalsGenerated, plan.goalRelatedStats().goalStats().get(0).goalOverview().proposalsGenerated());
    assertEquals(replicaDistributionProposalsRejected, plan.goalRelatedStats().goalStats().get(0).goalOverview().proposalsRejected());
    assertEquals(replicaDistributionProposalsRejectedPercent, plan.goalRelatedStats().goalStats().get(0).goalOverview().proposalsRejectedPercent());
    assertEquals(replicaDistributionProposalsAccepted, plan.goalRelatedStats().goalStats().get(0).goalOverview().proposalsAccepted());
    assertEquals(replicaDistributionProposalsAcceptedPercent, plan.goalRelatedStats().goalStats().get(0).goalOverview().proposalsAcceptedPercent());
    assertEquals(replicaDistributionProposalsSwapsAccepted, plan.goalRelatedStats().goalStats().get(0).goalOverview().swaps());
    assertEquals(replicaDistributionProposalsMovesAccepted, plan.goalRelatedStats().goalStats().get(0).goalOverview().moves());

    // The rejecting-goal map has one entry, so index 0 must be DiskCapacityGoal with its 500
    // rejections.
    assertEquals(diskCapacityGoalName, plan.goalRelatedStats().goalStats().get(0).goalOverview().rejectingGoals().get(0).goalName());
    assertEquals(diskCapacityRejectingGoalCountForReplicaDistributionCount, plan.goalRelatedStats().goalStats().get(0).goalOverview().rejectingGoals().get(0).proposalsRejected());

    // Expected lists are [ReplicaDistributionGoal] before optimization and empty after.
    assertEquals(new ArrayList<>(violatedGoalsBefore), plan.goalRelatedStats().violatedGoalsBeforeOptimization());
    assertEquals(new ArrayList<>(violatedGoalsAfter), plan.goalRelatedStats().violatedGoalsAfterOptimization());
  }
  /**
   * Asserts one statistic's resource block field by field; callers pass the same expected values
   * for each block because the stubbed resource map is shared across statistics.
   */
  private void assertResourcesMatch(EvenClusterLoadPlanResources resources, double expectedCpuUsage, double expectedNetworkIn,
                                    double expectedProducerNetworkIn, double expectedConsumerNetworkOut, double expectedNetworkOut,
                                    double expectedDisk, int expectedReplicas) {
    assertEquals(expectedCpuUsage, resources.cpuPercent());
    assertEquals(expectedNetworkIn, resources.networkInboundKBps());
    assertEquals(expectedProducerNetworkIn, resources.producerInboundKBps());
    assertEquals(expectedConsumerNetworkOut, resources.consumeOutboundKBps());
    assertEquals(expectedNetworkOut, resources.networkOutboundKBps());
    assertEquals(expectedDisk, resources.diskMB());
    assertEquals(expectedReplicas, resources.replicas());
  }

  /**
   * Asserts one broker load entry against the values that were given to SingleBrokerStats; the
   * last expected value is the disk figure passed by the caller.
   */
  private void assertBrokersInClusterBalancedness(List<EvenClusterLoadPlanBrokerStats> clusterBalancedness, int brokerId, String host, double diskPercent, double cpuPercent, double leaderBytesInRate,
                                            double followerBytesInRate, double bytesOutRate, double potentialBytesOutRate, int replicas, int leaders, double diskMB) {
    // The broker id is used as the list position, so the entry checked is the element at index
    // brokerId.
    assertEquals(brokerId, clusterBalancedness.get(brokerId).brokerId());
    assertEquals(host, clusterBalancedness.get(brokerId).host());
    assertEquals(diskPercent, clusterBalancedness.get(brokerId).diskPercent());
    assertEquals(cpuPercent, clusterBalancedness.get(brokerId).cpuPercent());
    assertEquals(leaderBytesInRate, clusterBalancedness.get(brokerId).leaderNetworkInKBps());
    assertEquals(followerBytesInRate, clusterBalancedness.get(brokerId).followerNetworkInKBps());
    assertEquals(bytesOutRate, clusterBalancedness.get(brokerId).networkOutKBps());
    assertEquals(potentialBytesOutRate, clusterBalancedness.get(brokerId).potentialNetworkOutKBps());
    assertEquals(replicas, clusterBalancedness.get(brokerId).replicas());
    assertEquals(leaders, clusterBalancedness.get(brokerId).leaders());
    assertEquals(diskMB, clusterBalancedness.get(brokerId).diskMB());
  }
}
