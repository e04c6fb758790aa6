/*
 * Exercises a per-broker leaderboard that keeps the highest-load accepted and rejected proposal
 * results in two separate lists, each capped at the size given to the constructor. The tests
 * submit results built from three proposals on one broker, with loads 10.1, 10.2 and 10.3, then
 * read the lists back from finish(). They expect each list in descending load order with no
 * repeated entries. They also expect IllegalArgumentException for a proposal naming another broker
 * and for a cap that is not positive, and equal results from repeated finish() calls.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;

import java.util.Arrays;
import java.util.List;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class BrokerProposalLeaderboardTest {
  private final TopicPartition tp1 = new TopicPartition("topic", 1);
  private final TopicPartition tp2 = new TopicPartition("topic", 2);
  private final TopicPartition tp3 = new TopicPartition("topic", 3);
  /**
   * Every proposal below targets this broker, the same id the leaderboard is built for, so its
   * submissions pass the broker check.
   */
  private final int brokerToBalance = 1;
  private final double load = 10.1;
  private final double load2 = 10.2;
  private final double load3 = 10.3;
  private final DetailedProposal dp1 = new DetailedProposal(tp1, brokerToBalance, load, ActionType.LEADERSHIP_MOVEMENT, "1");
  private final DetailedProposal dp2 = new DetailedProposal(tp2, brokerToBalance, load2, ActionType.INTER_BROKER_REPLICA_MOVEMENT, "2");
  private final DetailedProposal dp3 = new DetailedProposal(tp3, brokerToBalance, load3, ActionType.INTER_BROKER_REPLICA_MOVEMENT, "3");
  private final DetailedProposal.Result acceptedDp1 = new DetailedProposal.Result(dp1, true);
  private final DetailedProposal.Result acceptedDp2 = new DetailedProposal.Result(dp2, true);
  private final DetailedProposal.Result acceptedDp3 = new DetailedProposal.Result(dp3, true);
  private final DetailedProposal.Result rejectedDp1 = new DetailedProposal.Result(dp1, false);
  private final DetailedProposal.Result rejectedDp2 = new DetailedProposal.Result(dp2, false);
  private final DetailedProposal.Result rejectedDp3 = new DetailedProposal.Result(dp3, false);
  private final int maxNumProposals = 2;
  /**
   * With JUnit Jupiter's default per-method lifecycle each test gets a fresh instance, so this
   * leaderboard starts empty in every test.
   */
  private final BrokerProposalLeaderboard leaderboard = new BrokerProposalLeaderboard(brokerToBalance, maxNumProposals);

  @Test
  public void testSubmitProposal() {
    leaderboard.submitProposal(acceptedDp1);
    leaderboard.submitProposal(acceptedDp2);
    leaderboard.submitProposal(acceptedDp3);

    // Resubmitting dp1 and dp2 must not add second copies: the expected list holds dp2 only once.
    leaderboard.submitProposal(acceptedDp1);
    leaderboard.submitProposal(acceptedDp2);

    // A cap of 2 keeps the two largest loads, 10.3 then 10.2, so dp1 at 10.1 is dropped.
    List<DetailedProposal.Result> expectedAcceptedProposals = Arrays.asList(acceptedDp3, acceptedDp2);

    // Rejected results go to their own list and do not push accepted ones out.
    leaderboard.submitProposal(rejectedDp1);
    leaderboard.submitProposal(rejectedDp2);
    leaderboard.submitProposal(rejectedDp3);

    leaderboard.submitProposal(rejectedDp1);
    leaderboard.submitProposal(rejectedDp2);

    List<DetailedProposal.Result> expectedRejectedProposals = Arrays.asList(rejectedDp3, rejectedDp2);
    BrokerProposalLeaderboard.Result result = leaderboard.finish();

    assertEquals(expectedAcceptedProposals, result.topAcceptedProposals());
    assertEquals(expectedRejectedProposals, result.topRejectedProposals());
  }

  @Test
  public void testSubmitProposalOtherBrokerIdShouldThrow() {
    // Broker 210 differs from the leaderboard's broker 1.
    int invalidBrokerId = brokerToBalance + 209;
    DetailedProposal invalidDp = new DetailedProposal(
        tp1, invalidBrokerId, load, ActionType.LEADERSHIP_MOVEMENT, "1");

    assertThrows(IllegalArgumentException.class, () -> leaderboard.submitProposal(new DetailedProposal.Result(invalidDp, true)));
  }

  @Test
  public void testThrowsWithInvalidMaxNumProposals() {
    // Zero, -1 and Integer.MIN_VALUE are all refused, so the cap must be at least one.
    assertThrows(IllegalArgumentException.class, () -> new BrokerProposalLeaderboard(1, 0));
    assertThrows(IllegalArgumentException.class, () -> new BrokerProposalLeaderboard(1, -1));
    assertThrows(IllegalArgumentException.class, () -> new BrokerProposalLeaderboard(1, Integer.MIN_VALUE));
  }

  @Test
  public void testFinish() {
    leaderboard.submitProposal(acceptedDp1);
    leaderboard.submitProposal(acceptedDp2);

    BrokerProposalLeaderboard.Result result = leaderboard.finish();
    BrokerProposalLeaderboard.Result result2 = leaderboard.finish();

    assertEquals(result2, result, "Calling finish twice should return the same result.");
    assertEquals(brokerToBalance, result.brokerId());
    assertEquals(maxNumProposals, result.topAcceptedProposals().size());
    // Exactly two accepted results fill the cap of 2, so both stay, ordered 10.2 before 10.1; no
    // rejected result was submitted, so that list is empty.
    assertEquals(Arrays.asList(acceptedDp2, acceptedDp1), result.topAcceptedProposals());
    assertEquals(0, result.topRejectedProposals().size());
  }
}
