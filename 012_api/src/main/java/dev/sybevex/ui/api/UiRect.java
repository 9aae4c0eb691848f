/*
 * Immutable rectangle math for UI layout: edges, half-open hit tests, overlap, intersection,
 * insetting and growing. Derived rectangles clamp width and height at zero where shrinking could
 * make them negative, but the record itself checks none of its components.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

/** Immutable rectangle in UI units, from its top-left corner. */
public record UiRect(double x, double y, double width, double height) {
    public double right() {
        return x + width;
    }

    public double bottom() {
        return y + height;
    }

    /**
     * Half-open, like the screens' pixel rectangles: the left and top edges hit, the right and
     * bottom edges do not.
     */
    public boolean contains(double pointX, double pointY) {
        return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
    }

    /** True when the two rectangles share some area; touching edges do not count. */
    public boolean intersects(UiRect other) {
        Objects.requireNonNull(other, "other");
        // Strict less-than on both axes means that a rectangle ending at x 40 and one starting at
        // x 40 share only an edge and do not intersect.
        return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
    }

    /** The shared area. Disjoint rectangles give an empty rectangle instead of throwing. */
    public UiRect intersection(UiRect other) {
        Objects.requireNonNull(other, "other");
        double left = Math.max(x, other.x);
        double top = Math.max(y, other.y);
        // Example: (10,20,30,40) with (100,100,5,5) gives left 100 and top 100, and width max(0,
        // min(40,105) - 100) = 0, so disjoint rectangles give a zero-size rectangle at the far
        // corner.
        return new UiRect(left, top,
                Math.max(0.0D, Math.min(right(), other.right()) - left),
                Math.max(0.0D, Math.min(bottom(), other.bottom()) - top));
    }

    /** Shrinks each side by the insets; padding wider than the rectangle leaves zero size. */
    public UiRect inset(Insets insets) {
        Objects.requireNonNull(insets, "insets");
        return new UiRect(x + insets.left(), y + insets.top(),
                Math.max(0.0D, width - insets.left() - insets.right()),
                Math.max(0.0D, height - insets.top() - insets.bottom()));
    }

    /** Grows every side by the margin. */
    public UiRect expand(double margin) {
        // A negative margin shrinks the rectangle, and unlike inset, width and height are not
        // clamped here.
        return new UiRect(x - margin, y - margin, width + margin * 2.0D, height + margin * 2.0D);
    }
}
