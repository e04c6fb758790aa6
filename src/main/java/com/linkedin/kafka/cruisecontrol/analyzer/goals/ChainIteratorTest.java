/*
 * Unit tests for EntityCombinator.ChainIterator, which draws iterators of integer lists from a
 * supplier that returns Optional.empty() to mark the end. Two Mockito mocks stand in for the
 * supplier and are stubbed with consecutive answers, so each get() call hands out the next
 * iterator in order. The tests fix the expected contract: a null supplier is rejected, a chain of
 * only empty iterators has no element, and lists come back in the order the supplier and each
 * iterator produce them.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class ChainIteratorTest {

  /**
   * Mocked so each test can script a sequence of get() results; MockitoExtension gives each test
   * method fresh mocks.
   */
  @Mock
  Supplier<Optional<Iterator<List<Integer>>>> mockIteratorSupplier1;
  @Mock
  Supplier<Optional<Iterator<List<Integer>>>> mockIteratorSupplier2;

  @Test
  public void testErrorCases() {
    // Null supplier should fail
    Assertions.assertThrows(IllegalArgumentException.class,
        () -> new EntityCombinator.ChainIterator<Integer>(null));

    // Supplier that supplies an empty Optional should throw NSEE on next
    Supplier<Optional<Iterator<List<Integer>>>> emptyIteratorSupplier =
        () -> Optional.empty();
    // Building over a supplier that is already at its end must not throw; only next() reports that
    // there is no element.
    Assertions.assertDoesNotThrow(() -> new EntityCombinator.ChainIterator<Integer>(emptyIteratorSupplier));
    Assertions.assertThrows(NoSuchElementException.class,
        () -> new EntityCombinator.ChainIterator<Integer>(emptyIteratorSupplier).next());

    // Supplier that supplies single Empty Iterator should throw NSEE
    Mockito.when(mockIteratorSupplier1.get())
        .thenReturn(Optional.of(Collections.emptyIterator()))
        .thenReturn(Optional.empty());
    // Once the stubbed answers run out, Mockito keeps returning the last one, Optional.empty(), so
    // the second iterator built from this mock also finds no lists, whatever calls the first
    // construction made.
    Assertions.assertDoesNotThrow(() -> new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier1));
    Assertions.assertThrows(NoSuchElementException.class,
        () -> new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier1).next());

    // Supplier that supplies multiple empty Iterators should throw NSEE
    Mockito.when(mockIteratorSupplier2.get())
        .thenReturn(Optional.of(Collections.emptyIterator()))
        .thenReturn(Optional.of(Collections.emptyIterator()))
        .thenReturn(Optional.of(Collections.emptyIterator()))
        .thenReturn(Optional.empty());
    // Three empty iterators before the end still yield no element, so next() must throw instead of
    // returning a value.
    Assertions.assertDoesNotThrow(() -> new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier2));
    Assertions.assertThrows(NoSuchElementException.class,
        () -> new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier2).next());
  }

  @Test
  public void testSingleIterator() {
    List<Integer> primes = Arrays.asList(2, 3, 5, 7, 11);
    // The values only serve as two distinct list contents; assertEquals compares lists element by
    // element, so any two unequal lists would do.
    List<Integer> sumOfCubes = Arrays.asList(2, 9, 28, 35, 65, 72);

    // Supplier that supplies a single Iterator with a single List, works as expected
    Mockito.when(mockIteratorSupplier1.get())
        .thenReturn(Optional.of(Collections.singleton(primes).iterator()))
        .thenReturn(Optional.empty());
    EntityCombinator.ChainIterator<Integer> it = new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier1);
    Assertions.assertTrue(it.hasNext());
    Assertions.assertEquals(primes, it.next());
    // After the single list is taken, the supplier's next answer is Optional.empty(), so hasNext()
    // must report false.
    Assertions.assertFalse(it.hasNext());

    // Supplier that supplies a single Iterator with two Lists, works as expected
    Mockito.when(mockIteratorSupplier2.get())
        .thenReturn(Optional.of(Arrays.asList(primes, sumOfCubes).iterator()))
        .thenReturn(Optional.empty());
    // One iterator holding two lists must give both, in list order, before the chain ends.
    it = new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier2);
    Assertions.assertTrue(it.hasNext());
    Assertions.assertEquals(primes, it.next());
    Assertions.assertTrue(it.hasNext());
    Assertions.assertEquals(sumOfCubes, it.next());
    Assertions.assertFalse(it.hasNext());
  }

  @Test
  public void testMultipleIterators() {
    List<Integer> primes = Arrays.asList(2, 3, 5, 7, 11);
    List<Integer> sumOfCubes = Arrays.asList(2, 9, 28, 35, 65, 72);

    // Supplier that supplies multiple Iterators, each with a single List that is not empty works as expected
    Mockito.when(mockIteratorSupplier1.get())
        .thenReturn(Optional.of(Collections.singleton(primes).iterator()))
        .thenReturn(Optional.of(Collections.singleton(sumOfCubes).iterator()))
        .thenReturn(Optional.empty());
    // Each get() call here yields a new one-list iterator, so the chain has to move on to the
    // supplier's next iterator once the current one is drained.
    EntityCombinator.ChainIterator<Integer> it = new EntityCombinator.ChainIterator<Integer>(mockIteratorSupplier1);
    Assertions.assertTrue(it.hasNext());
    Assertions.assertEquals(primes, it.next());
    Assertions.assertTrue(it.hasNext());
    Assertions.assertEquals(sumOfCubes, it.next());
    Assertions.assertFalse(it.hasNext());
  }
}
