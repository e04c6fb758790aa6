/*
 * Unit tests pin down how EntityCombinator.singleEntityListIterable yields fixed-size subsets of
 * an entity list. They check how many subsets come out for a given list and size, and which inputs
 * are rejected with IllegalArgumentException. They also check that each call to iterator() keeps
 * its own independent position.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import com.linkedin.kafka.cruisecontrol.model.Broker;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.linkedin.kafka.cruisecontrol.analyzer.goals.EntityCombinator.singleEntityListIterable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

class SingleEntityListCombinatorTest {
  @Test
  public void testEmtpySingleList() {
    // A subset size of zero is accepted only for an empty list, and it yields no subsets at all
    // rather than one empty subset.
    Iterable<List<Broker>> iterable = singleEntityListIterable(Collections.emptyList(), 0);
    Iterator<List<Broker>> listIterator = iterable.iterator();

    assertFalse(listIterator.hasNext(), "Iterator has non-zero elements: " + listIterator);

    for (List<Broker> brokerList : iterable) {
      fail("Iterator returned non-empty broker list: " + brokerList);
    }
  }

  @Test
  public void testInvalidSubsetCount() {
    assertThrows(IllegalArgumentException.class, () -> singleEntityListIterable(Collections.emptyList(), 1));
    assertThrows(IllegalArgumentException.class, () -> singleEntityListIterable(Collections.singletonList(1), 2));
    // For a non-empty list the size must lie between 1 and the list length, so both 0 and 2 fail
    // on a one-element list.
    assertThrows(IllegalArgumentException.class, () -> singleEntityListIterable(Collections.singletonList(1), 0));
  }

  @Test
  public void testNullEntityList() {
    assertThrows(IllegalArgumentException.class, () -> singleEntityListIterable(null, 2));
  }

  @Test
  public void testSingleElementList() {
    Iterable<List<Integer>> subsets = singleEntityListIterable(Collections.singletonList(1), 1);

    int count = 0;
    for (List<Integer> ignored : subsets) {
      count++;
    }
    assertEquals(1, count);
  }

  @Test
  public void testSingleSubsetList() {
    Iterable<List<Integer>> subsets = singleEntityListIterable(Arrays.asList(1, 2, 3), 3);

    int count = 0;
    for (List<Integer> ignore : subsets) {
      count++;
    }
    assertEquals(1, count);
  }

  @Test
  public void testMultipleSubsetList() {
    // Choosing 2 of 3 elements gives 3 subsets, matching 3!/(2!·1!) = 3.
    Iterable<List<Integer>> subsets = singleEntityListIterable(Arrays.asList(1, 2, 3), 2);

    int count = 0;
    for (List<Integer> ignore : subsets) {
      count++;
    }
    assertEquals(3, count);
  }

  @Test
  public void testMultipleIterators() {
    // With size 1, each element comes out alone, in list order.
    Iterable<List<Integer>> iterable = singleEntityListIterable(Arrays.asList(1, 2, 3), 1);
    Iterator<List<Integer>> iterator1 = iterable.iterator();
    Iterator<List<Integer>> iterator2 = iterable.iterator();

    assertEquals(Collections.singletonList(1), iterator1.next());
    assertEquals(Collections.singletonList(1), iterator2.next());

    while (iterator1.hasNext()) {
      iterator1.next();
    }

    // Draining iterator1 leaves iterator2 where it stopped, so the two iterators share no cursor.
    assertEquals(Collections.singletonList(2), iterator2.next());
    assertEquals(Collections.singletonList(3), iterator2.next());
    assertFalse(iterator2.hasNext(), "Iterator has more elements.");
  }
}
