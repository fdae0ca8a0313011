/*
 * Checks that PriorityMapping turns each d_2 constant into an integer and back, and refuses
 * integers outside that mapping.
 */
package app.priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import W0.d_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {
    @Test
    public void mapsBothWays() {
        // DEFAULT, VERY_LOW and HIGHEST must map to 0, 1 and 2 in that order, and back.
        int expected = 0;
        for (d_2 priority : new d_2[] {d_2.DEFAULT, d_2.VERY_LOW, d_2.HIGHEST}) {
            assertEquals(expected, PriorityMapping.toValue(priority));
            assertEquals(priority, PriorityMapping.fromValue(expected));
            expected++;
        }
    }

    @Test
    public void refusesUnknownValue() {
        try {
            // 3 is the first value past the three mapped ones.
            PriorityMapping.fromValue(3);
            fail("accepted an unknown value");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown Priority for value 3", e.getMessage());
        }
    }
}
