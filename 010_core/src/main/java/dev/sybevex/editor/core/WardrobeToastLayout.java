/*
 * Validates toast placement and timing; the constructor rejects fractions outside 0 to 1 and
 * durations outside their maxima.
 */
package dev.sybevex.editor.core;

/** Toast position as normalized screen fractions plus its visible and fade durations. */
public record WardrobeToastLayout(double centerX, double topY, int visibleMillis, int fadeMillis) {
    public static final int MAXIMUM_VISIBLE_MILLIS = 10_000;
    public static final int MAXIMUM_FADE_MILLIS = 5_000;
    public static final WardrobeToastLayout DEFAULT = new WardrobeToastLayout(0.5, 0.94, 3_000, 600);

    public WardrobeToastLayout {
        // Finiteness is checked first because NaN fails every comparison and would otherwise slip
        // past the range tests.
        if (!Double.isFinite(centerX) || !Double.isFinite(topY)
                || centerX < 0.0 || centerX > 1.0 || topY < 0.0 || topY > 1.0
                || visibleMillis < 0 || visibleMillis > MAXIMUM_VISIBLE_MILLIS
                || fadeMillis < 0 || fadeMillis > MAXIMUM_FADE_MILLIS) {
            throw new IllegalArgumentException("Toast position and timing must fit their bounded ranges");
        }
    }
}
