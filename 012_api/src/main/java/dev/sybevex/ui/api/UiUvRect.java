/*
 * Describes a texture sub-region in normalized coordinates. Each coordinate lies between 0 and 1,
 * and the minimum is strictly below the maximum on both axes; the constructor enforces this, so
 * every instance is valid and immutable. fromPixels checks its pixel inputs, divides the edges by
 * the texture size and passes the result to the constructor, which checks range and order again.
 * Equality compares all four coordinates with Double.compare, consistent with the hash.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

/** Normalized texture rectangle. */
public final class UiUvRect {
    /** Entire texture. */
    public static final UiUvRect FULL = new UiUvRect(0, 1, 0, 1);
    private final double u0;
    private final double u1;
    private final double v0;
    private final double v1;

    /** Creates a normalized rectangle from minimum and maximum texture coordinates. */
    public UiUvRect(double u0, double u1, double v0, double v1) {
        // Each coordinate is range-checked before the ordering checks below, so an out-of-range
        // value is reported first even when the order is also wrong.
        this.u0 = coordinate("u0", u0);
        this.u1 = coordinate("u1", u1);
        this.v0 = coordinate("v0", v0);
        this.v1 = coordinate("v1", v1);
        // Strict less-than rejects zero-width or zero-height rectangles, so u0 equal to u1 fails.
        if (u0 >= u1) throw new IllegalArgumentException("u0 must be less than u1");
        if (v0 >= v1) throw new IllegalArgumentException("v0 must be less than v1");
    }

    /** Converts a pixel rectangle in a texture to normalized UV bounds. */
    public static UiUvRect fromPixels(double left, double top, double width, double height,
                                      double textureWidth, double textureHeight) {
        finiteNonNegative("left", left);
        finiteNonNegative("top", top);
        positive("width", width);
        positive("height", height);
        positive("textureWidth", textureWidth);
        positive("textureHeight", textureHeight);
        // Edges may touch the texture border: left 48 plus width 16 on a 64-wide texture equals 64
        // and passes, giving u1 exactly 1.
        if (left + width > textureWidth || top + height > textureHeight) {
            throw new IllegalArgumentException("Pixel region must be inside the texture");
        }
        // Example: left 16, top 0, width 16, height 16 on a 64 by 32 texture gives u from 0.25 to
        // 0.5 and v from 0 to 0.5.
        return new UiUvRect(left / textureWidth, (left + width) / textureWidth,
                top / textureHeight, (top + height) / textureHeight);
    }

    private static double coordinate(String label, double value) {
        // NaN fails every ordered comparison, so it needs the explicit isNaN check to be rejected.
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException(label + " must be between 0 and 1");
        }
        return value;
    }

    private static void finiteNonNegative(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            throw new IllegalArgumentException(label + " must be finite and non-negative");
        }
    }

    private static void positive(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0) {
            throw new IllegalArgumentException(label + " must be finite and positive");
        }
    }

    /** Left U coordinate. */
    public double u0() {
        return u0;
    }

    /** Right U coordinate. */
    public double u1() {
        return u1;
    }

    /** Top V coordinate. */
    public double v0() {
        return v0;
    }

    /** Bottom V coordinate. */
    public double v1() {
        return v1;
    }

    /** Normalized width. */
    public double width() {
        return u1 - u0;
    }

    /** Normalized height. */
    public double height() {
        return v1 - v0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UiUvRect that)) return false;
        return Double.compare(u0, that.u0) == 0 && Double.compare(u1, that.u1) == 0
                && Double.compare(v0, that.v0) == 0 && Double.compare(v1, that.v1) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(u0, u1, v0, v1);
    }
}
