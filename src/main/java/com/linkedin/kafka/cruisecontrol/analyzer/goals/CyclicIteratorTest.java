/*
 * Tests EntityCombinator's iterators. CyclicIterator restarts its source iterable once a pass ends
 * and notifies observers as it rolls over. CompositeIterator pairs each list from an outer
 * iterator with every list from one pass of a cyclic inner iterator and concatenates them.
 * singleEntityListIterable supplies the r-element combinations of a list in order, which the
 * expected sequences rely on. Nesting composites gives a nested loop, and wrapping a composite
 * factory in a CyclicIterator makes the whole product repeat. Empty sources are rejected with
 * IllegalArgumentException, as are the CompositeIterable set-ups tried.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class CyclicIteratorTest {

  /**
   * Injected by MockitoExtension and stubbed per test, so each test controls what every iterator()
   * call returns.
   */
  @Mock
  Iterable<List<Integer>> mockIterable;

  /**
   * <pre>
   * Primitive Circular iterator. I.e. [2, 7, 13], r=2. Expected Result sequence: [2, 7], [2, 13], [7, 13], [2, 7]
   * </pre>
   */
  @Test
  public void testCyclicIterator() {
    EntityCombinator.CyclicIterator<Integer> cyclicIterator =
        new EntityCombinator.CyclicIterator<>(
            EntityCombinator.singleEntityListIterable(Arrays.asList(2, 7, 13), 2));
    // Counts rollovers through the observer; after six next calls, which are two passes over the
    // three pairs, the count is expected to be 2.
    AtomicInteger numIteratorRolls = new AtomicInteger(0);
    cyclicIterator.addObserver((observer, arg) -> numIteratorRolls.incrementAndGet());
    Assertions.assertTrue(cyclicIterator.hasNext(), "Cyclic iterator has no elements!");

    List<List<Integer>> expectedList = Arrays.asList(
        Arrays.asList(2, 7),
        Arrays.asList(2, 13),
        Arrays.asList(7, 13),
        Arrays.asList(2, 7),
        Arrays.asList(2, 13),
        Arrays.asList(7, 13)
    );

    List<List<Integer>> actualList = new LinkedList<>();
    for (int i = 0; i < 6; i++) {
      actualList.add(cyclicIterator.next());
    }

    Assertions.assertEquals(expectedList, actualList);
    Assertions.assertEquals(2, numIteratorRolls.get());
    // Unlike a plain iterator, hasNext stays true after a full pass because the source is
    // restarted.
    Assertions.assertTrue(cyclicIterator.hasNext(), "Cyclic iterator has no elements!");
  }

  @Test
  public void testCyclicIteratorErrors() {
    List<List<Integer>> emptyList = Collections.emptyList();
    // An empty list fails at construction, before any next call.
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.CyclicIterator<>(emptyList));

    // An Iterable that yields only empty iterators is also rejected at construction.
    Iterable<List<Integer>> iteratorSupplier = Collections::emptyIterator;
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.CyclicIterator<>(iteratorSupplier));

    Iterator<List<Integer>> singleElementIterator = EntityCombinator.singleEntityListIterable(Collections.singletonList(3), 1).iterator();
    // The first iterator() call returns one element and the next returns none, so construction
    // succeeds and the failure is expected from next once the source comes back empty.
    Mockito.when(mockIterable.iterator())
        .thenReturn(singleElementIterator)
        .thenReturn(iteratorSupplier.iterator());
    EntityCombinator.CyclicIterator<Integer> cyclicIterator =
        new EntityCombinator.CyclicIterator<>(mockIterable);
    Assertions.assertThrows(IllegalArgumentException.class, cyclicIterator::next);
  }

  /**
   * <pre>
   * Simple for loop composition of 2 iterators, wrapped in a circular iterator.
   * Circular iterator 1: [22, 27, 213], r=2
   * Iterator 2: [12, 17, 113], r=2
   * Embed iterator 1 in the for loop of iterator 2. Expected Result sequence:
   * [12 17 22 27], [12 17 22 213], [12 17 27 213], [12 113 22 27], [12 113 22 213], [12 113 27 213], [17 113 22 27], ....
   * </pre>
   */
  @Test
  public void testCompositeIterator() {
    EntityCombinator.CyclicIterator<Integer> cyclicIterator1 =
        new EntityCombinator.CyclicIterator<>(
            EntityCombinator.singleEntityListIterable(Arrays.asList(22, 27, 213), 2));
    Iterable<List<Integer>> singleListIterable =
        EntityCombinator.singleEntityListIterable(Arrays.asList(12, 17, 113), 2);
    // The lambda builds a new CompositeIterator over a fresh outer iterator on each pass, while
    // cyclicIterator1 is shared across passes.
    EntityCombinator.CyclicIterator<Integer> cyclicIterator2 =
        new EntityCombinator.CyclicIterator<>(
            () -> new EntityCombinator.CompositeIterator<>(singleListIterable.iterator(), cyclicIterator1));

    List<List<Integer>> actualList = new LinkedList<>();
    // 18 calls cover two passes: 3 outer pairs times 3 inner pairs gives 9 per pass.
    for (int i = 0; i < 18; i++) {
      actualList.add(cyclicIterator2.next());
    }

    List<List<Integer>> oneIterationResult = Arrays.asList(
        Arrays.asList(12, 17, 22, 27),
        Arrays.asList(12, 17, 22, 213),
        Arrays.asList(12, 17, 27, 213),
        Arrays.asList(12, 113, 22, 27),
        Arrays.asList(12, 113, 22, 213),
        Arrays.asList(12, 113, 27, 213),
        Arrays.asList(17, 113, 22, 27),
        Arrays.asList(17, 113, 22, 213),
        Arrays.asList(17, 113, 27, 213)
    );
    // The second pass repeats the first exactly because each outer pair consumes one full inner
    // cycle of 3, so cyclicIterator1 is back at [22, 27] when the pass restarts.
    List<List<Integer>> expectedList = new ArrayList<>(oneIterationResult);
    expectedList.addAll(oneIterationResult);
    Assertions.assertEquals(expectedList, actualList);
    Assertions.assertTrue(cyclicIterator2.hasNext(), "Composite iterator has no elements!");
  }

  /**
   * <pre>
   * Simple for loop composition of 2 iterators.
   * Iterator 1: [12, 17, 113], r=2
   * Circular iterator 2: [22, 27, 213], r=2
   * Embed iterator 2 in the for loop of iterator 1. Expected Result sequence:
   * [12 17 22 27], [12 17 22 213], [12 17 27 213], [12 113 22 27], [12 113 22 213], [12 113 27 213], ...
   * </pre>
   */
  @Test
  public void testCompositeIterator2() {
    Iterator<List<Integer>> singleIterator =
        EntityCombinator.singleEntityListIterable(Arrays.asList(12, 17, 113), 2).iterator();
    EntityCombinator.CyclicIterator<Integer> cyclicIterator =
        new EntityCombinator.CyclicIterator<>(
            EntityCombinator.singleEntityListIterable(Arrays.asList(22, 27, 213), 2));
    // The outer iterator is not cyclic, so the composite ends after its 9 combinations.
    EntityCombinator.CompositeIterator<Integer> compositeIterator =
        new EntityCombinator.CompositeIterator<>(singleIterator, cyclicIterator);
    Assertions.assertTrue(compositeIterator.hasNext(), "Composite iterator has no elements!");

    List<List<Integer>> actualList = new LinkedList<>();
    compositeIterator.forEachRemaining(actualList::add);

    List<List<Integer>> expectedList = Arrays.asList(
        Arrays.asList(12, 17, 22, 27),
        Arrays.asList(12, 17, 22, 213),
        Arrays.asList(12, 17, 27, 213),
        Arrays.asList(12, 113, 22, 27),
        Arrays.asList(12, 113, 22, 213),
        Arrays.asList(12, 113, 27, 213),
        Arrays.asList(17, 113, 22, 27),
        Arrays.asList(17, 113, 22, 213),
        Arrays.asList(17, 113, 27, 213)
    );
    Assertions.assertEquals(expectedList, actualList);
    Assertions.assertFalse(compositeIterator.hasNext(), "Composite iterator has more elements!");
    // Once exhausted, the composite follows the Iterator contract and throws
    // NoSuchElementException.
    Assertions.assertThrows(NoSuchElementException.class, compositeIterator::next);
  }

  /**
   * <pre>
   * Nested for loop composition of 3 iterators.
   * Iterator 1: [[2], [5]]
   * Circular iterator 2: [[12], [17]]
   * Circular iterator 3: [[152], [327]]
   * Embed iterator 2 in the for loop of iterator 1, and iterator 3 in the for loop of that composition.
   * Expected Result sequence:
   * [2 12 152], [2 12 327], [2 17 152], [2 17 327], [5 12 152], [5 12 327], [5 17 152], [5 17 327]
   * </pre>
   */
  @Test
  public void testCompositeIterator3() {
    Iterator<List<Integer>> singleIterator =
        EntityCombinator.singleEntityListIterable(Arrays.asList(2, 5), 1).iterator();
    EntityCombinator.CyclicIterator<Integer> cyclicIterator1 =
        new EntityCombinator.CyclicIterator<>(
            EntityCombinator.singleEntityListIterable(Arrays.asList(12, 17), 1));
    EntityCombinator.CompositeIterator<Integer> compositeIterator =
        new EntityCombinator.CompositeIterator<>(singleIterator, cyclicIterator1);
    EntityCombinator.CyclicIterator<Integer> cyclicIterator2 =
        new EntityCombinator.CyclicIterator<>(
            EntityCombinator.singleEntityListIterable(Arrays.asList(152, 327), 1));
    // Using one composite as the outer iterator of another gives a three-level loop of 2 x 2 x 2 =
    // 8 lists, with the last-added iterator varying fastest.
    EntityCombinator.CompositeIterator<Integer> compositeIterator2 =
        new EntityCombinator.CompositeIterator<>(compositeIterator, cyclicIterator2);
    Assertions.assertTrue(compositeIterator.hasNext(), "Composite iterator has no elements!");
    Assertions.assertTrue(compositeIterator2.hasNext(), "Composite iterator has no elements!");

    List<List<Integer>> actualList = new LinkedList<>();
    compositeIterator2.forEachRemaining(actualList::add);

    List<List<Integer>> expectedList = Arrays.asList(
        Arrays.asList(2, 12, 152),
        Arrays.asList(2, 12, 327),
        Arrays.asList(2, 17, 152),
        Arrays.asList(2, 17, 327),
        Arrays.asList(5, 12, 152),
        Arrays.asList(5, 12, 327),
        Arrays.asList(5, 17, 152),
        Arrays.asList(5, 17, 327)
    );
    Assertions.assertEquals(expectedList, actualList);
    // Draining the outer composite also exhausts the inner composite it was built from, since each
    // outer step consumes it.
    Assertions.assertFalse(compositeIterator.hasNext(), "Composite iterator has more elements!");
    Assertions.assertFalse(compositeIterator2.hasNext(), "Composite iterator has more elements!");
  }

  @Test
  public void testCompositeIteratorErrors() {
    // The stub is needed only to build a valid cyclic inner iterator for the checks below.
    Mockito.when(mockIterable.iterator()).thenReturn(Collections.singleton(Arrays.asList(2, 3)).iterator());
    EntityCombinator.CyclicIterator<Integer> cyclicIterator =
        new EntityCombinator.CyclicIterator<>(mockIterable);
    // An empty outer iterator is rejected when the composite is built.
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.CompositeIterator<>(Collections.emptyIterator(), cyclicIterator));

    Set<List<Integer>> listIterable = Collections.singleton(Arrays.asList(1, 2, 5));
    // For CompositeIterable the rejection comes when iterator() is called, both for plain Set
    // iterables and for iterables that return the same cyclic iterator.
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.CompositeIterable<>(listIterable, listIterable).iterator());
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.CompositeIterable<>(() -> cyclicIterator, () -> cyclicIterator).iterator());
  }
}
