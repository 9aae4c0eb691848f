/*
 * Immutable text style: a font role name, size, numeric weight, line height and letter spacing.
 * The constructor checks them in that order and throws IllegalArgumentException on the first bad
 * value, or NullPointerException for a null role.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

public final class Typography {
    private final String fontRole;
    private final double size;
    private final int weight;
    private final double lineHeight;
    private final double letterSpacing;

    public Typography(
        String fontRole,
        double size,
        int weight,
        double lineHeight,
        double letterSpacing
    ) {
        this.fontRole = Objects.requireNonNull(fontRole, "fontRole");
        // Length counts UTF-16 chars, so 1 to 64 chars; an empty role is rejected.
        if (fontRole.isEmpty() || fontRole.length() > 64) {
            throw new IllegalArgumentException("fontRole must be 1-64 characters");
        }
        this.size = positive("size", size);
        // Any int from 100 to 900 inclusive passes, including values that are not multiples of
        // 100, such as 450.
        if (weight < 100 || weight > 900) {
            throw new IllegalArgumentException("weight must be between 100 and 900");
        }
        this.weight = weight;
        this.lineHeight = positive("lineHeight", lineHeight);
        // Unlike size and line height, letter spacing may be zero or negative; it only has to be
        // finite.
        if (Double.isNaN(letterSpacing) || Double.isInfinite(letterSpacing)) {
            throw new IllegalArgumentException("letterSpacing must be finite");
        }
        this.letterSpacing = letterSpacing;
    }

    /**
     * Zero is rejected along with negatives, NaN and infinities.
     */
    private static double positive(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(label + " must be finite and positive");
        }
        return value;
    }

    public String fontRole() { return this.fontRole; }
    public double size() { return this.size; }
    public int weight() { return this.weight; }
    public double lineHeight() { return this.lineHeight; }
    public double letterSpacing() { return this.letterSpacing; }
}
