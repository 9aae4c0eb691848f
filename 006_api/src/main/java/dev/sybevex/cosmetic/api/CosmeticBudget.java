/*
 * Holds four per-cosmetic ceilings (nodes, vertices, triangles, materials) that are checked once
 * at construction and then only read through accessors.
 */
package dev.sybevex.cosmetic.api;

public final class CosmeticBudget {
    private final int maximumNodes;
    private final int maximumVertices;
    private final int maximumTriangles;
    private final int maximumMaterials;

    public CosmeticBudget(
            int maximumNodes,
            int maximumVertices,
            int maximumTriangles,
            int maximumMaterials
    ) {
        // Each limit must lie in 1 to its hard cap inclusive: nodes up to 512, vertices 8192,
        // triangles 16384 and materials 8. Zero, negative or larger values all throw.
        if (maximumNodes <= 0 || maximumNodes > 512
                || maximumVertices <= 0 || maximumVertices > 8192
                || maximumTriangles <= 0 || maximumTriangles > 16384
                || maximumMaterials <= 0 || maximumMaterials > 8) {
            throw new IllegalArgumentException("Cosmetic budget exceeds a client hard limit");
        }
        this.maximumNodes = maximumNodes;
        this.maximumVertices = maximumVertices;
        this.maximumTriangles = maximumTriangles;
        this.maximumMaterials = maximumMaterials;
    }

    /**
     * Returns a fresh instance on each call, with every value well inside the hard caps, e.g. 64
     * of the allowed 512 nodes.
     */
    public static CosmeticBudget conservativeDefault() {
        return new CosmeticBudget(64, 4096, 8192, 4);
    }

    public int maximumNodes() {
        return maximumNodes;
    }

    public int maximumVertices() {
        return maximumVertices;
    }

    public int maximumTriangles() {
        return maximumTriangles;
    }

    public int maximumMaterials() {
        return maximumMaterials;
    }
}
