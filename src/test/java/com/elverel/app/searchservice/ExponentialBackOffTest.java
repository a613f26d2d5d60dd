/*
 * Checks the listener's nested backoff from outside: the first wait it hands out, that later waits
 * never pass the cap and settle on it, and that the constructor rejects arguments out of range.
 */
package com.elverel.app.searchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elverel.app.searchservice.SearchServiceServletContextListener.ExponentialBackOff;

import org.junit.Test;

public class ExponentialBackOffTest {

    @Test
    public void firstWaitIsTheInitialWaitAndGrowthIsCappedAtTheMaximum() {
        ExponentialBackOff backoff = new ExponentialBackOff(500, 0.5, 1.5, 10000L);
        assertEquals(500, backoff.nextWaitMillis());

        // Forty further waits must each stay at or under 10000; after them the test expects the
        // wait to sit exactly at the cap.
        for (int i = 0; i < 40; i++) {
            assertTrue(backoff.nextWaitMillis() <= 10000);
        }
        assertEquals(10000, backoff.nextWaitMillis());
    }

    @Test
    public void invalidArgumentsAreRejected() {
        // Each call changes one argument from the valid set above: first 0, second 0 or 1.5, third
        // 0.5, fourth negative.
        assertThrows(IllegalArgumentException.class, () -> new ExponentialBackOff(0, 0.5, 1.5, 10000L));
        assertThrows(IllegalArgumentException.class, () -> new ExponentialBackOff(500, 0, 1.5, 10000L));
        assertThrows(IllegalArgumentException.class, () -> new ExponentialBackOff(500, 1.5, 1.5, 10000L));
        assertThrows(IllegalArgumentException.class, () -> new ExponentialBackOff(500, 0.5, 0.5, 10000L));
        assertThrows(IllegalArgumentException.class, () -> new ExponentialBackOff(500, 0.5, 1.5, -1L));
    }
}
