/*
 * Immutable scroll settings: an axis, a wheel multiplier that must be finite and above zero, and a
 * finite, non-negative overscan in pixels. Bad numbers throw IllegalArgumentException, and a null
 * axis throws NullPointerException.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

public final class ScrollSpec {
    private final ScrollAxis axis;
    private final double wheelMultiplier;
    private final double overscanPixels;

    public ScrollSpec(
        ScrollAxis axis,
        double wheelMultiplier,
        double overscanPixels
    ) {
        this.axis = Objects.requireNonNull(axis, "axis");
        this.wheelMultiplier = positive("wheelMultiplier", wheelMultiplier);
        this.overscanPixels = nonNegative("overscanPixels", overscanPixels);
    }

    /**
     * Reuses nonNegative, so NaN, infinity and negatives get the "non-negative" message; only zero
     * reaches the "positive" error. -0.0 equals 0.0, so it is rejected too.
     */
    private static double positive(String label, double value) {
        nonNegative(label, value);
        if (value == 0.0D) {
            throw new IllegalArgumentException(label + " must be positive");
        }
        return value;
    }

    private static double nonNegative(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(label + " must be finite and non-negative");
        }
        return value;
    }

    /**
     * Multiplier 1 and 160 pixels of overscan.
     */
    public static ScrollSpec vertical() {
        return new ScrollSpec(ScrollAxis.VERTICAL, 1.0D, 160.0D);
    }

    public ScrollAxis axis() { return this.axis; }
    public double wheelMultiplier() { return this.wheelMultiplier; }
    public double overscanPixels() { return this.overscanPixels; }
}
