/*
 * Exercises a leaderboard that files submitted proposal results into one per-broker leaderboard
 * keyed by broker id, using options that hold an enabled flag and a per-leaderboard cap. The
 * helper addBrokerProposals gives each broker five accepted and five rejected submissions.
 * assertBrokerProposals then checks that each list keeps the largest proposal, then the medium
 * one. finish() must return equal results when called twice, and further submissions must then
 * throw IllegalStateException. With tracking disabled, finish() returns an empty result whatever
 * was submitted.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProposalLeaderboardTest {
  private final int maxNumProposals = 2;

  @Test
  public void testResult() {
    // Tracking is enabled with a cap of 2, which the result reports back as
    // maxNumProposalsPerLeaderboard.
    ProposalObservabilityTrackingOptions options = new ProposalObservabilityTrackingOptions(true, 2);
    ProposalLeaderboard leaderboard = new ProposalLeaderboard(options);

    int brokerId1 = 1;
    int brokerId2 = 2;

    addBrokerProposals(leaderboard, brokerId1);
    addBrokerProposals(leaderboard, brokerId2);

    ProposalLeaderboard.Result result = leaderboard.finish();

    assertEquals(2, result.maxNumProposalsPerLeaderboard());
    // There is one entry per broker that received submissions, here brokers 1 and 2.
    assertEquals(2, result.leaderboardByBroker().size());
    // Each broker received three distinct proposals per outcome, so both lists are trimmed to the
    // cap of 2.
    assertEquals(2, result.leaderboardByBroker().get(brokerId1).topAcceptedProposals().size());
    assertEquals(2, result.leaderboardByBroker().get(brokerId1).topRejectedProposals().size());
    assertEquals(2, result.leaderboardByBroker().get(brokerId2).topAcceptedProposals().size());
    assertEquals(2, result.leaderboardByBroker().get(brokerId2).topRejectedProposals().size());
  }

  @Test
  public void testResultClosesLeaderboard() {
    ProposalObservabilityTrackingOptions options = new ProposalObservabilityTrackingOptions(true, 2);
    ProposalLeaderboard leaderboard = new ProposalLeaderboard(options);

    int brokerId1 = 1;
    int brokerId2 = 2;
    addBrokerProposals(leaderboard, brokerId1);
    addBrokerProposals(leaderboard, brokerId2);

    ProposalLeaderboard.Result result = leaderboard.finish();
    ProposalLeaderboard.Result result2 = leaderboard.finish();
    // assertEquals only checks equality, so this holds whether or not the same instance comes
    // back.
    assertEquals(result, result2, "The same instance should be returned after finish is called consecutively.");

    // Both results are checked for brokers 1 and 2 to show that the second call did not change
    // their contents.
    for (ProposalLeaderboard.Result r : Arrays.asList(result, result2)) {
      for (Integer brokerId: Arrays.asList(1, 2)) {
        assertBrokerProposals(r, brokerId);
      }
    }

    // After finish() the leaderboard is closed, so even a well-formed proposal for broker 2 is
    // refused.
    assertThrows(IllegalStateException.class, () ->
            leaderboard.submitProposal(KafkaCruiseControlUnitTestUtils.smallestDetailedProposal(2, false)),
        "Expected the proposal submission to throw since the leaderboard is closed.");
  }

  @Test
  public void testAddingToLeaderboard() {
    ProposalObservabilityTrackingOptions options = new ProposalObservabilityTrackingOptions(true, 2);
    ProposalLeaderboard leaderboard = new ProposalLeaderboard(options);
    List<Integer> brokers = Arrays.asList(1, 2, 3, 4);

    for (Integer broker: brokers) {
      addBrokerProposals(leaderboard, broker);
    }

    ProposalLeaderboard.Result result = leaderboard.finish();

    for (Integer broker: brokers) {
      assertBrokerProposals(result, broker);
    }
  }

  @Test
  public void testLeaderboardRejectsAllProposalsIfDisabled() {
    boolean isEnabled = false;
    ProposalObservabilityTrackingOptions options = new ProposalObservabilityTrackingOptions(isEnabled, 2);

    // A new leaderboard is built for each outcome, so accepted and rejected submissions are each
    // checked against a fresh disabled instance.
    for (Boolean isAccepted : Arrays.asList(false, true)) {
      ProposalLeaderboard leaderboard = new ProposalLeaderboard(options);
      DetailedProposal.Result smallestProposal = KafkaCruiseControlUnitTestUtils.smallestDetailedProposal(1, isAccepted);
      DetailedProposal.Result mediumProposal = KafkaCruiseControlUnitTestUtils.mediumDetailedProposal(1, isAccepted);
      DetailedProposal.Result largestProposal = KafkaCruiseControlUnitTestUtils.largestDetailedProposal(1, isAccepted);

      leaderboard.submitProposal(smallestProposal);
      leaderboard.submitProposal(mediumProposal);
      leaderboard.submitProposal(largestProposal);

      ProposalLeaderboard.Result result = leaderboard.finish();

      assertTrue(result.isEmpty(), "The leaderboard should be empty since it was disabled and rejected all proposals.");
    }
  }

  /**
   * Submits smallest, medium and largest results for one broker and outcome, then smallest and
   * medium again, so the leaderboard sees duplicates as well as more distinct proposals than the
   * cap of 2.
   */
  private void addBrokerProposals(ProposalLeaderboard leaderboard, int brokerId) {
    for (Boolean isAccepted : Arrays.asList(false, true)) {
      DetailedProposal.Result smallestProposal = KafkaCruiseControlUnitTestUtils.smallestDetailedProposal(brokerId, isAccepted);
      DetailedProposal.Result mediumProposal = KafkaCruiseControlUnitTestUtils.mediumDetailedProposal(brokerId, isAccepted);
      DetailedProposal.Result largestProposal = KafkaCruiseControlUnitTestUtils.largestDetailedProposal(brokerId, isAccepted);

      leaderboard.submitProposal(smallestProposal);
      leaderboard.submitProposal(mediumProposal);
      leaderboard.submitProposal(largestProposal);
      leaderboard.submitProposal(smallestProposal);
      leaderboard.submitProposal(mediumProposal);
    }
  }

  /**
   * Rebuilds the expected medium and largest results with the same utility calls; assertEquals
   * compares them by equality with what the leaderboard kept and expects the largest first.
   */
  private void assertBrokerProposals(ProposalLeaderboard.Result result, int brokerId) {
    for (Boolean isAccepted : Arrays.asList(false, true)) {
      DetailedProposal.Result mediumProposal = KafkaCruiseControlUnitTestUtils.mediumDetailedProposal(brokerId, isAccepted);
      DetailedProposal.Result largestProposal = KafkaCruiseControlUnitTestUtils.largestDetailedProposal(brokerId, isAccepted);

      assertTrue(result.leaderboardByBroker().containsKey(brokerId),
          "Expected the given proposal leaderboard to contain results for the given brokerId.");

      BrokerProposalLeaderboard.Result brokerLeaderboard = result.leaderboardByBroker().get(brokerId);

      assertEquals(Arrays.asList(largestProposal, mediumProposal), isAccepted
              ? brokerLeaderboard.topAcceptedProposals()
              : brokerLeaderboard.topRejectedProposals());
    }
  }
}
