/*
 * Unit tests for ProposalStats and its Builder cover tracking accepted and rejected proposals,
 * sealing into stats, and rendering the stats as text. The verbose test feeds detailed results for
 * three brokers into a builder with observability tracking on. It then checks that
 * generateString(true) includes every result's toString, while generateString(false) and toString
 * include none. The other tests use DISABLED tracking with empty optionals to check the counters,
 * that seal can be repeated and gives an equal instance, and that tracking after seal throws
 * IllegalStateException.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.DetailedProposal.Result;
import com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ProposalObservabilityTrackingOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.largestDetailedProposal;
import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.mediumDetailedProposal;
import static com.linkedin.kafka.cruisecontrol.KafkaCruiseControlUnitTestUtils.smallestDetailedProposal;
import static com.linkedin.kafka.cruisecontrol.analyzer.ActionType.INTER_BROKER_REPLICA_MOVEMENT;
import static com.linkedin.kafka.cruisecontrol.analyzer.goals.internals.ProposalObservabilityTrackingOptions.DISABLED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProposalStatsTest {

  @Test
  public void testGenerateVerboseString() {
    // Tracking is enabled with 2 as the second argument. The results tracked below are what the
    // verbose string is searched for.
    ProposalStats.Builder builder = new ProposalStats.Builder(new ProposalObservabilityTrackingOptions(true, 2));

    // Brokers 1 and 3 mix proposal sizes and outcomes, while broker 2 has only rejections, so the
    // string must also cover a broker with no accepted entry.
    Result firstAcceptedResultBroker1 = largestDetailedProposal(1, true);
    Result secondAcceptedResultBroker1 = mediumDetailedProposal(1, true);
    Result rejectedResultBroker1 = smallestDetailedProposal(1, false);

    Result firstRejectedResultBroker2 = mediumDetailedProposal(2, false);
    Result secondRejectedResultBroker2 = largestDetailedProposal(2, false);

    Result firstAcceptedResultBroker3 = largestDetailedProposal(3, true);
    Result secondAcceptedResultBroker3 = mediumDetailedProposal(3, true);

    Result firstRejectedResultBroker3 = mediumDetailedProposal(3, false);
    Result secondRejectedResultBroker3 = smallestDetailedProposal(3, false);

    List<Result> acceptedResults = Arrays.asList(
        firstAcceptedResultBroker1,
        secondAcceptedResultBroker1,
        firstAcceptedResultBroker3,
        secondAcceptedResultBroker3
    );

    List<Result> rejectedResults = Arrays.asList(
        rejectedResultBroker1,
        firstRejectedResultBroker2,
        secondRejectedResultBroker2,
        firstRejectedResultBroker3,
        secondRejectedResultBroker3
    );

    // Every accepted proposal is tracked before any rejected one.
    for (Result acceptedResult : acceptedResults) {
      builder.trackProposalAccepted(INTER_BROKER_REPLICA_MOVEMENT, Optional.of(acceptedResult));
    }

    for (Result rejectedResult : rejectedResults) {
      // Each rejection is attributed to the goal name diskGoal.
      builder.trackProposalRejected(Optional.of("diskGoal"), Optional.of(rejectedResult));
    }

    // Nine results in all, four accepted and five rejected; each must appear in the verbose string
    // and none in the plain one.
    List<Result> allResults = new ArrayList<>();
    allResults.addAll(acceptedResults);
    allResults.addAll(rejectedResults);

    for (Boolean isVerbose : Arrays.asList(true, false)) {
      // seal runs on both passes, and the second call finds the builder already sealed.
      // testBuilder shows that a repeat seal returns an equal instance instead of throwing.
      ProposalStats stats = builder.seal();
      String generatedString = stats.generateString(isVerbose);
      for (Result r : allResults) {
        if (isVerbose) {
          assertTrue(generatedString.contains(r.toString()),
              "Expected the generated verbose string to contain the proposal from the leaderboard");
        } else {
          assertFalse(generatedString.contains(r.toString()),
              "Expected the generated string to NOT contain the proposal from the leaderboard");
        }
      }
    }

    // toString is checked on its own and, like the non-verbose form, must leave out every
    // individual proposal.
    ProposalStats stats = builder.seal();
    String generatedString = stats.toString();
    for (Result r : allResults) {
      assertFalse(generatedString.contains(r.toString()),
          "Expected the toString result to NOT contain the proposal from the leaderboard");
    }
  }

  @Test
  public void testBuilder() {
    ProposalStats.Builder statsBuilder = new ProposalStats.Builder(DISABLED);
    // An empty Optional is passed for the result because tracking is DISABLED, so only the
    // counters are checked.
    statsBuilder.trackProposalAccepted(INTER_BROKER_REPLICA_MOVEMENT, Optional.empty());
    ProposalStats stats = statsBuilder.seal();

    assertEquals(1, stats.proposalsAccepted());
    assertEquals(0, stats.proposalsRejected());

    // A second seal does not throw and yields stats equal to the first.
    ProposalStats stats2 = statsBuilder.seal();
    assertEquals(stats, stats2, "The builder should return the same instance once built.");
  }

  @Test
  public void testBuilderThrowsWhenClosed() {
    ProposalStats.Builder statsBuilder = new ProposalStats.Builder(DISABLED);
    statsBuilder.trackProposalAccepted(INTER_BROKER_REPLICA_MOVEMENT, Optional.empty());
    statsBuilder.seal();

    // Each of the three tracking methods is checked separately, including trackProposalGenerated,
    // which takes no arguments, so sealing must block every one of them.
    assertThrows(IllegalStateException.class, () ->
        statsBuilder.trackProposalAccepted(INTER_BROKER_REPLICA_MOVEMENT, Optional.empty()));
    assertThrows(IllegalStateException.class, statsBuilder::trackProposalGenerated);
    assertThrows(IllegalStateException.class, () ->
        statsBuilder.trackProposalRejected(Optional.empty(), Optional.empty()));

  }

}
