/*
 * Pins UiRect's edge rules on a single rectangle (10,20,30,40), whose right and bottom edges lie
 * at 40 and 60, and checks that derived rectangles never get a negative size.
 */
package dev.sybevex.ui.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UiRectTest {
    private final UiRect rect = new UiRect(10, 20, 30, 40);

    @Test
    void hitTestsAreHalfOpen() {
        assertTrue(rect.contains(10, 20));
        assertFalse(rect.contains(40, 30));
        assertFalse(rect.contains(20, 60));
        // Rectangles that only touch share no area.
        assertFalse(rect.intersects(new UiRect(40, 20, 5, 5)));
        assertTrue(rect.intersects(new UiRect(39, 59, 5, 5)));
    }

    @Test
    void derivedRectanglesNeverGoNegative() {
        assertEquals(new UiRect(20, 30, 20, 30), rect.intersection(new UiRect(20, 30, 100, 100)));
        UiRect disjoint = rect.intersection(new UiRect(100, 100, 5, 5));
        assertEquals(0, disjoint.width());
        assertFalse(disjoint.contains(100, 100));
        // Insets run top, right, bottom, left: x 10 + 4, y 20 + 1, width 30 - 4 - 2 = 24, height
        // 40 - 1 - 3 = 36.
        assertEquals(new UiRect(14, 21, 24, 36), rect.inset(new Insets(1, 2, 3, 4)));
        // Padding of 50 on every side exceeds both sizes, so the corner moves to (60,70) and both
        // sizes clamp to 0.
        assertEquals(new UiRect(60, 70, 0, 0), rect.inset(Insets.all(50)));
        assertEquals(new UiRect(5, 15, 40, 50), rect.expand(5));
    }
}
