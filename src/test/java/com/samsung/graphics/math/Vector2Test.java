/*
 * Checks that Vector2.mul overwrites a preset output with the scaled vector, for example (1, 2)
 * times -2 gives (-2, -4), and times 0 gives (0, 0).
 */
package com.samsung.graphics.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector2Test {

    @Test
    public void mulWritesTheProductForZeroAndNegativeFactors() {
        // Starting at (5, 5) makes any mul that left out untouched fail.
        Vector2 out = new Vector2(5f, 5f);
        Vector2.mul(new Vector2(1f, 2f), -2f, out);
        assertEquals(-2f, out.x, 0f);
        assertEquals(-4f, out.y, 0f);

        Vector2.mul(new Vector2(1f, 2f), 0f, out);
        assertEquals(0f, out.x, 0f);
        assertEquals(0f, out.y, 0f);
    }
}
