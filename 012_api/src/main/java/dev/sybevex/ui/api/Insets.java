/*
 * Holds box padding as four double sides. The compact constructor rejects NaN, infinite and
 * negative values, so ZERO, all() and every other instance has finite sides of zero or more.
 */
package dev.sybevex.ui.api;

/** Padding of a box, side by side in the order top, right, bottom, left. */
public record Insets(double top, double right, double bottom, double left) {
    /** No padding. */
    public static final Insets ZERO = new Insets(0.0D, 0.0D, 0.0D, 0.0D);

    public Insets {
        side("top", top);
        side("right", right);
        side("bottom", bottom);
        side("left", left);
    }

    /** The same padding on all four sides. */
    public static Insets all(double value) {
        return new Insets(value, value, value, value);
    }

    private static void side(String label, double value) {
        // NaN needs its own test, because every comparison with NaN is false and value < 0.0D
        // alone would let it through.
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(label + " inset must be finite and non-negative");
        }
    }
}
