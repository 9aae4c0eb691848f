/*
 * Box extents: each size is max minus min along one axis, so a box around a single point has all
 * sizes zero.
 */
package dev.sybevex.editor.core;

/** Axis-aligned box around preview geometry, in the same space as its vertices. */
public record PreviewBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public double width() {
        return maxX - minX;
    }

    public double height() {
        return maxY - minY;
    }

    public double depth() {
        return maxZ - minZ;
    }
}
