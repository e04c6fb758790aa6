/*
 * Checks that proposals and their accept/reject results sort by ascending load, and that a result
 * carries its proposal, its outcome flag and an ACCEPTED or REJECTED label in its text.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals.internals;

import com.linkedin.kafka.cruisecontrol.analyzer.ActionType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DetailedProposalTest {

  @Test
  public void testComparable() {
    TopicPartition tp1 = new TopicPartition("topic", 1);
    // The three builders differ only in load (1.0, 2.0, 3.0), so the sort order can come from load
    // alone.
    DetailedProposal.Builder builder1 = DetailedProposal.builder(tp1, 1, 1.0, ActionType.LEADERSHIP_MOVEMENT);
    DetailedProposal.Builder builder2 = DetailedProposal.builder(tp1, 1, 2.0, ActionType.LEADERSHIP_MOVEMENT);
    DetailedProposal.Builder builder3 = DetailedProposal.builder(tp1, 1, 3.0, ActionType.LEADERSHIP_MOVEMENT);

    DetailedProposal p1 = builder1.build("rsn");
    DetailedProposal p2 = builder2.build("rsn");
    DetailedProposal p3 = builder3.build("rsn");

    // The natural ordering turns the input order p2, p1, p3 into p1, p2, p3.
    List<DetailedProposal> sortedProposals = Stream.of(p2, p1, p3).sorted().collect(Collectors.toList());
    assertEquals(Arrays.asList(p1, p2, p3), sortedProposals,
        "Expected the detailed proposals to be sorted ascendingly according to their resource load");

    DetailedProposal.Result pR1 = p1.result(true);
    DetailedProposal.Result pR2 = p2.result(true);
    DetailedProposal.Result pR3 = p3.result(false);

    // pR3 is rejected yet still sorts last because its load of 3.0 is the highest; the outcome
    // flag does not decide the order here.
    List<DetailedProposal.Result> sortedProposalsResults = Stream.of(pR2, pR1, pR3).sorted().collect(Collectors.toList());
    assertEquals(Arrays.asList(pR1, pR2, pR3), sortedProposalsResults,
        "Expected the detailed proposals results to be sorted ascendingly according to their resource load");
  }

  @Test
  public void testResult() {
    TopicPartition tp1 = new TopicPartition("topic", 1);
    DetailedProposal.Builder builder1 = DetailedProposal.builder(tp1, 1, 1.0, ActionType.LEADERSHIP_MOVEMENT);

    DetailedProposal p1 = builder1.build("rsn");
    DetailedProposal.Result p1Accepted = p1.result(true);
    DetailedProposal.Result p1Rejected = p1.result(false);

    // Both results come from the same p1, so their proposals compare equal and only the flag
    // differs.
    assertEquals(p1Accepted.proposal, p1Rejected.proposal);
    assertTrue(p1Accepted.isAccepted, "Expected the accepted result to be marked as accepted");
    assertFalse(p1Rejected.isAccepted, "Expected the accepted result to be marked as accepted");
    // toString marks the outcome with the uppercase words checked here.
    assertTrue(p1Accepted.toString().contains("ACCEPTED"), "Expected the accepted result string to contain keyword 'ACCEPTED'");
    assertTrue(p1Rejected.toString().contains("REJECTED"), "Expected the accepted result string to contain keyword 'REJECTED'");
  }
}
