/*
 * Holds the validated, immutable parameters of a virtualized vertical list or grid. These are an
 * item count of up to one million, 1 to 64 columns, a positive fixed slot height, non-negative
 * gaps and a non-null provider that builds each item subtree from its index. All checks run in the
 * constructor, so any holder of an instance can rely on these ranges.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

/** Immutable description of a virtualized grid/list. */
public final class VirtualListSpec {
    private final int itemCount;
    private final int columns;
    private final double itemHeight;
    private final double columnGap;
    private final double rowGap;
    private final VirtualItemProvider provider;

    /** Creates a virtualized vertical list or grid specification. */
    public VirtualListSpec(int itemCount, int columns, double itemHeight, double columnGap, double rowGap,
                           VirtualItemProvider provider) {
        // Zero items is accepted and describes an empty list.
        if (itemCount < 0 || itemCount > 1_000_000) {
            throw new IllegalArgumentException("itemCount must be between 0 and 1000000");
        }
        if (columns <= 0 || columns > 64) {
            throw new IllegalArgumentException("columns must be between 1 and 64");
        }
        this.itemCount = itemCount;
        this.columns = columns;
        // Positivity reuses nonNegative for the NaN, infinite and negative checks and then rejects
        // exactly zero. So 0 reports "must be positive", while -1 reports "finite and
        // non-negative".
        this.itemHeight = positive("itemHeight", itemHeight);
        this.columnGap = nonNegative("columnGap", columnGap);
        this.rowGap = nonNegative("rowGap", rowGap);
        // A null provider fails at construction with a NullPointerException naming "provider".
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    private static double positive(String label, double value) {
        nonNegative(label, value);
        if (value == 0) throw new IllegalArgumentException(label + " must be positive");
        return value;
    }

    private static double nonNegative(String label, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            throw new IllegalArgumentException(label + " must be finite and non-negative");
        }
        return value;
    }

    /** Number of virtual items. */
    public int itemCount() { return itemCount; }
    /** Number of columns. */
    public int columns() { return columns; }
    /** Height of every item slot. */
    public double itemHeight() { return itemHeight; }
    /** Gap between columns. */
    public double columnGap() { return columnGap; }
    /** Gap between rows. */
    public double rowGap() { return rowGap; }
    /** Item provider. */
    public VirtualItemProvider provider() { return provider; }
}
