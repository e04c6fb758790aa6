/*
 * Pins down, through JUnit 5 assertions, which combinations EntityCombinator produces and in what
 * order. The map-based iterable takes an insertion-ordered LinkedHashMap from an entity list to a
 * pick count and yields one subset from each list, concatenated. The balanced iterable takes a
 * list of lists and a total size, and spreads that size over the lists as evenly as their lengths
 * allow in the cases shown. Each happy-path test drains an iterable into a LinkedList and compares
 * it with a fully written-out expected list, so ordering is asserted as well as membership.
 * Invalid input must throw IllegalArgumentException from the factory call itself, before any
 * iteration.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Test {@link EntityCombinator}.
 */
public class MultiEntityListIteratorTest {

  /**
   * Each lambda only calls the factory and never iterates, so every check here requires validation
   * to happen when the iterable is built.
   */
  @Test
  public void testErrorCases() {
    // Null list of entity count map.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(null));
    // Empty list of entity count map.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(new LinkedHashMap<>()));

    // One map is reused and cleared between cases, so each assertion sees only the entries put
    // just before it.
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // Empty list of entities.
    entitiesWithCount.put(Collections.emptyList(), 1);
    // A single entry with an empty entity list is rejected, even though its pick count of 1 is
    // positive.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(entitiesWithCount));

    List<Integer> singletonList = asList(1, 2, 3);
    entitiesWithCount.clear();
    // A single entity list.
    entitiesWithCount.put(singletonList, 1);
    // A map with one entry is rejected although a count of 1 out of 3 elements would be valid, so
    // at least two entity lists are required.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(entitiesWithCount));

    entitiesWithCount.clear();
    // Zero combo length -- illegal argument exception.
    entitiesWithCount.put(asList(2, 3, 4), 0);
    entitiesWithCount.put(asList(1, 3), 1);
    // One zero count is enough for rejection; the second entry, 1 of 2, is valid on its own.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(entitiesWithCount));

    entitiesWithCount.clear();
    // One of the list of combo length is greater than the entity list size.
    entitiesWithCount.put(asList(2, 3, 4), 1);
    entitiesWithCount.put(asList(1, 3), 3);
    // A count of 3 exceeds the two-element list [1, 3], while the first entry alone would pass.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListIterable(entitiesWithCount));
  }

  @Test
  public void testTwoLists() {
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // Worked count: C(3,2)=3 pairs from the first list times C(4,3)=4 triples from the second
    // gives the 12 expected lists.
    entitiesWithCount.put(asList(1, 2, 3), 2);
    entitiesWithCount.put(asList(25, 50, 75, 89), 3);

    List<List<Integer>> actualCombinations = new LinkedList<>();
    // forEach walks the iterable's iterator, and LinkedList keeps that order, so assertEquals
    // checks both contents and sequence.
    EntityCombinator.multiEntityListIterable(entitiesWithCount).forEach(actualCombinations::add);

    // The first list's subset changes slowest and the last list's fastest. Within a list, subsets
    // come in lexicographic index order, such as 1,2 then 1,3 then 2,3, and each keeps the list's
    // element order.
    List<List<Integer>> expectedCombinations = asList(asList(1, 2, 25, 50, 75), asList(1, 2, 25, 50, 89),
                                                      asList(1, 2, 25, 75, 89), asList(1, 2, 50, 75, 89),
                                                      asList(1, 3, 25, 50, 75), asList(1, 3, 25, 50, 89),
                                                      asList(1, 3, 25, 75, 89), asList(1, 3, 50, 75, 89),
                                                      asList(2, 3, 25, 50, 75), asList(2, 3, 25, 50, 89),
                                                      asList(2, 3, 25, 75, 89), asList(2, 3, 50, 75, 89));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testTwoListsWithDifferentCount() {
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // Counts may differ per list: C(3,2)=3 times C(3,1)=3 yields 9 results.
    entitiesWithCount.put(asList(1, 2, 3), 2);
    entitiesWithCount.put(asList(25, 50, 75), 1);

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListIterable(entitiesWithCount).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 2, 25), asList(1, 2, 50), asList(1, 2, 75),
                                                      asList(1, 3, 25), asList(1, 3, 50), asList(1, 3, 75),
                                                      asList(2, 3, 25), asList(2, 3, 50), asList(2, 3, 75));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testThreeLists() {
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // 2 * C(2,2) * 2 = 4. A count equal to a list's size takes the whole list, so 25, 50 appears
    // in every result.
    entitiesWithCount.put(asList(1, 2), 1);
    entitiesWithCount.put(asList(25, 50), 2);
    entitiesWithCount.put(asList(341, 834), 1);

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListIterable(entitiesWithCount).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 341), asList(1, 25, 50, 834),
                                                      asList(2, 25, 50, 341), asList(2, 25, 50, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testThreeListsWithDifferentCount() {
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // The first two lists are taken whole, leaving only the last list's two choices: 1 * 1 * 2 =
    // 2.
    entitiesWithCount.put(asList(1, 2), 2);
    entitiesWithCount.put(asList(25, 50), 2);
    entitiesWithCount.put(asList(341, 834), 1);

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListIterable(entitiesWithCount).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 2, 25, 50, 341), asList(1, 2, 25, 50, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testFourLists() {
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    // 2 * 1 * 2 * 1 = 4. The fully taken fourth list keeps its given order 7894, 3857 rather than
    // being sorted.
    entitiesWithCount.put(asList(1, 2), 1);
    entitiesWithCount.put(asList(25, 50), 2);
    entitiesWithCount.put(asList(341, 834), 1);
    entitiesWithCount.put(asList(7894, 3857), 2);

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListIterable(entitiesWithCount).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 341, 7894, 3857),
                                                      asList(1, 25, 50, 834, 7894, 3857),
                                                      asList(2, 25, 50, 341, 7894, 3857),
                                                      asList(2, 25, 50, 834, 7894, 3857));
    assertEquals(expectedCombinations, actualCombinations);
  }

  // Balanced iterator tests.
  @Test
  public void testBalancedDistributionTest_SameNumberOfElementsFromEachList() {
    // A total of 4 over four lists takes exactly one element from each, giving 2^4 = 16 results in
    // odometer order, with the last list varying fastest.
    List<List<Integer>> list = asList(asList(1, 2), asList(25, 50), asList(341, 834), asList(7894, 3857));
    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 4).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 341, 7894), asList(1, 25, 341, 3857),
                                                      asList(1, 25, 834, 7894), asList(1, 25, 834, 3857),
                                                      asList(1, 50, 341, 7894), asList(1, 50, 341, 3857),
                                                      asList(1, 50, 834, 7894), asList(1, 50, 834, 3857),
                                                      asList(2, 25, 341, 7894), asList(2, 25, 341, 3857),
                                                      asList(2, 25, 834, 7894), asList(2, 25, 834, 3857),
                                                      asList(2, 50, 341, 7894), asList(2, 50, 341, 3857),
                                                      asList(2, 50, 834, 7894), asList(2, 50, 834, 3857));
    assertEquals(expectedCombinations, actualCombinations);
  }

  /**
   * Same eager validation as the map-based factory. The cast gives null the static type
   * List<List<Integer>>. A total of 10 fails because the three lists hold only six entities.
   */
  @Test
  public void testBalancedDistributionTest_ErrorCases() {
    // Null list of entities.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable((List<List<Integer>>) null, 2));
    // Empty list of entities.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(Collections.emptyList(), 2));
    // Empty list of a list element.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(asList(Collections.emptyList(), asList(1, 2)), 2));
    // A single entity list.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(Collections.singletonList(asList(1, 2)), 2));
    // Zero combo length -- illegal argument exception.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(asList(asList(1, 2), asList(25, 50), asList(341, 834)), 0));
    // Combo length greater than the total number of entities.
    assertThrows(IllegalArgumentException.class, () -> EntityCombinator.multiEntityListBalancedIterable(asList(asList(1, 2), asList(25, 50), asList(341, 834)), 10));
  }

  @Test
  public void testBalancedDistributionTest_LessNumberOfElementsThanLists() {
    // A total of 2 is smaller than the number of lists, so each result draws one element from each
    // of two lists. List pairs come as (0,1), (0,2), (1,2), with 2 * 2 = 4 results per pair, 12 in
    // all.
    List<List<Integer>> list = asList(asList(1, 2), asList(25, 50), asList(341, 834));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 2).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25), asList(1, 50), asList(2, 25), asList(2, 50),
                                                      asList(1, 341), asList(1, 834), asList(2, 341), asList(2, 834),
                                                      asList(25, 341), asList(25, 834), asList(50, 341), asList(50, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists() {
    // A total of 3 over two lists splits as 2 and 1. The split 2,1 comes before 1,2, and each
    // gives 1 * 2 = 2 results.
    List<List<Integer>> list = asList(asList(1, 2), asList(25, 50));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 3).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 2, 25), asList(1, 2, 50), asList(1, 25, 50),
                                                      asList(2, 25, 50));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists2() {
    // A total of 5 over three lists of two gives the splits 2,2,1, then 2,1,2, then 1,2,2. Each
    // yields 2 results, 6 in total.
    List<List<Integer>> list = asList(asList(1, 2), asList(25, 50), asList(341, 834));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 5).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 2, 25, 50, 341), asList(1, 2, 25, 50, 834),
                                                      asList(1, 2, 25, 341, 834), asList(1, 2, 50, 341, 834),
                                                      asList(1, 25, 50, 341, 834), asList(2, 25, 50, 341, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists_UnevenLists() {
    // The first list holds one element, so the split 2,1,1 cannot be filled. Only 1,2,1 and 1,1,2
    // remain, each with 2 results.
    List<List<Integer>> list = asList(Collections.singletonList(1), asList(25, 50), asList(341, 834));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 4).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 341), asList(1, 25, 50, 834),
                                                      asList(1, 25, 341, 834), asList(1, 50, 341, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists_UnevenLists2() {
    // For a total of 5 only the split 1,2,2 appears, giving C(3,2)=3 results. The splits 2,2,1 and
    // 2,1,2 exceed the first list's size. 1,1,3 sums to 5 but is not produced, since it is less
    // even.
    List<List<Integer>> list = asList(Collections.singletonList(1), asList(25, 50), asList(341, 571, 834));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 5).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 341, 571), asList(1, 25, 50, 341, 834),
                                                      asList(1, 25, 50, 571, 834));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists_UnevenLists3() {
    // For a total of 7, the first list is capped at 1 and the second at 2, which pushes the
    // remaining 4 into the third list. The split is 1,2,4 with C(5,4)=5 results; 1,1,5 also sums
    // to 7 but is absent.
    List<List<Integer>> list = asList(Collections.singletonList(1), asList(25, 50), asList(121, 341, 571, 834, 982));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 7).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 121, 341, 571, 834),
                                                      asList(1, 25, 50, 121, 341, 571, 982),
                                                      asList(1, 25, 50, 121, 341, 834, 982),
                                                      asList(1, 25, 50, 121, 571, 834, 982),
                                                      asList(1, 25, 50, 341, 571, 834, 982));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testBalancedDistributionTest_MoreNumberOfElementsThanLists_UnevenLists4() {
    // The split 1,3 gives C(4,3)=4 results. The split 0,4, which would yield 25, 50, 75, 100, is
    // not produced, so both lists contribute here.
    List<List<Integer>> list = asList(Collections.singletonList(1), asList(25, 50, 75, 100));

    List<List<Integer>> actualCombinations = new LinkedList<>();
    EntityCombinator.multiEntityListBalancedIterable(list, 4).forEach(actualCombinations::add);

    List<List<Integer>> expectedCombinations = asList(asList(1, 25, 50, 75), asList(1, 25, 50, 100),
                                                      asList(1, 25, 75, 100), asList(1, 50, 75, 100));
    assertEquals(expectedCombinations, actualCombinations);
  }

  @Test
  public void testMultipleIterators() {
    // C(2,1)=2 times C(3,2)=3 gives six combinations, which each iterator should walk through on
    // its own.
    LinkedHashMap<List<Integer>, Integer> entitiesWithCount = new LinkedHashMap<>();
    entitiesWithCount.put(asList(1, 2), 1);
    entitiesWithCount.put(asList(25, 50, 75), 2);

    Iterable<List<Integer>> iterable = EntityCombinator.multiEntityListIterable(entitiesWithCount);
    Iterator<List<Integer>> iterator1 = iterable.iterator();
    // Two iterators from the same iterable must keep separate positions; both start at 1, 25, 50.
    Iterator<List<Integer>> iterator2 = iterable.iterator();

    // Test different iterators are independent.
    assertEquals(asList(1, 25, 50), iterator1.next());
    assertEquals(asList(1, 25, 50), iterator2.next());

    // Draining iterator1 completely must neither advance nor end iterator2.
    while (iterator1.hasNext()) {
      iterator1.next();
    }

    // iterator2 resumes right after its first element, showing that iterator1's traversal left its
    // state untouched.
    assertEquals(asList(1, 25, 75), iterator2.next());
    assertEquals(asList(1, 50, 75), iterator2.next());
    assertEquals(asList(2, 25, 50), iterator2.next());
    assertEquals(asList(2, 25, 75), iterator2.next());
    assertEquals(asList(2, 50, 75), iterator2.next());
    // After its sixth element, iterator2 reports no more, matching the 2 * 3 combinations.
    assertFalse(iterator2.hasNext(), "Iterator has more elements.");
  }
}
