/*
 * Holds one preview's triangles as an immutable copy and works out the box that encloses them when
 * asked. bounds visits every vertex on each call and caches nothing.
 */
package dev.sybevex.editor.core;

import java.util.List;

/**
 * The triangles of one planned preview in command order, and the count of render commands that
 * passed the model and side filters.
 */
public record PreviewGeometry(List<PreviewTriangle> triangles, int renderCommandCount) {
    public PreviewGeometry {
        // List.copyOf rejects null elements and detaches the record from the caller's list.
        triangles = List.copyOf(triangles);
        if (renderCommandCount < 0) {
            throw new IllegalArgumentException("Render command count cannot be negative");
        }
    }

    /** The box around every vertex; geometry without triangles has an empty box at the origin. */
    public PreviewBounds bounds() {
        if (triangles.isEmpty()) {
            return new PreviewBounds(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        // Starting at the infinities lets the first vertex set every bound; one triangle with x
        // values 1, -2 and 3 gives minX -2, maxX 3 and width 5.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (PreviewTriangle triangle : triangles) {
            for (PreviewVertex vertex : List.of(triangle.first(), triangle.second(), triangle.third())) {
                minX = Math.min(minX, vertex.x());
                minY = Math.min(minY, vertex.y());
                minZ = Math.min(minZ, vertex.z());
                maxX = Math.max(maxX, vertex.x());
                maxY = Math.max(maxY, vertex.y());
                maxZ = Math.max(maxZ, vertex.z());
            }
        }
        return new PreviewBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
