/*
 * Checks rumi's exit codes: no arguments or an unknown command print usage and give 1, while help
 * gives 0.
 */
package com.prilavia.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RumiTest {

    @Test
    public void noCommandOrAnUnknownOnePrintsUsageAndFails() {
        final CliRun none = CliRun.rumi();
        assertEquals(1, none.exit);
        assertTrue(none.out, none.out.contains("Usage: rumi"));
        assertEquals(1, CliRun.rumi("nosuch").exit);
        assertEquals(0, CliRun.rumi("help").exit);
    }
}
