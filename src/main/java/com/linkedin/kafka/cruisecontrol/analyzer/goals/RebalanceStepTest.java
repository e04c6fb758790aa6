/*
 * Unit tests for chaining rebalance steps with onFailureThen, using mocks that call the real
 * method. The combined step runs the first step and then the second when the first returns false.
 * It skips the second when the first returns true, and an exception from the first step's
 * doBalance propagates without running the second.
 */
package com.linkedin.kafka.cruisecontrol.analyzer.goals;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.Mockito;

class RebalanceStepTest {

    @Test
    public void testHandlerChain() {
        RebalanceStep first = Mockito.mock(RebalanceStep.class);
        RebalanceStep second = Mockito.mock(RebalanceStep.class);

        // Only onFailureThen is real here, and an unstubbed mock balance returns false, so the
        // chain falls through to the second step.
        Mockito.when(first.onFailureThen(second)).thenCallRealMethod();

        first.onFailureThen(second).balance();

        InOrder inOrder = Mockito.inOrder(first, second);
        inOrder.verify(first).balance();
        inOrder.verify(second).balance();
    }

    @Test
    public void testShortCircuit() {
        RebalanceStep first = Mockito.mock(RebalanceStep.class);
        RebalanceStep second = Mockito.mock(RebalanceStep.class);

        Mockito.when(first.onFailureThen(second)).thenCallRealMethod();
        Mockito.when(first.balance()).thenReturn(true);

        first.onFailureThen(second).balance();

        Mockito.verify(first).balance();
        Mockito.verify(second, Mockito.never()).balance();
    }

    @Test
    public void testHandlerThrows() {
        RebalanceStep first = Mockito.mock(RebalanceStep.class);
        RebalanceStep second = Mockito.mock(RebalanceStep.class);

        Mockito.when(first.onFailureThen(second)).thenCallRealMethod();
        // Making balance real routes the call into the stubbed doBalance, which throws.
        Mockito.when(first.balance()).thenCallRealMethod();
        Mockito.when(first.doBalance()).thenThrow(new RuntimeException("test exception"));

        Assertions.assertThrows(RuntimeException.class,
                () -> first.onFailureThen(second).balance());

        Mockito.verify(first).balance();
        Mockito.verify(second, Mockito.never()).balance();
    }
}
