/*
 * Holds one triangle mesh as flat arrays of xyz positions, uv pairs and triangle indices, plus the
 * id of its material. The constructor copies each array and validates the copies, and every array
 * accessor returns a new copy, so the stored data cannot change after validation.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.core.Identifier;

import java.util.Objects;

public final class MeshData {
    private final Identifier id;
    private final float[] positions;
    private final float[] textureCoordinates;
    private final int[] indices;
    private final Identifier materialId;

    public MeshData(
            Identifier id,
            float[] positions,
            float[] textureCoordinates,
            int[] indices,
            Identifier materialId
    ) {
        this.id = Objects.requireNonNull(id, "id");
        // Copying before validate() means the checked arrays are the stored ones, and a caller
        // editing its own array afterwards affects nothing.
        this.positions = Objects.requireNonNull(positions, "positions").clone();
        this.textureCoordinates = Objects.requireNonNull(textureCoordinates, "textureCoordinates").clone();
        this.indices = Objects.requireNonNull(indices, "indices").clone();
        this.materialId = Objects.requireNonNull(materialId, "materialId");
        validate();
    }

    private void validate() {
        if (positions.length == 0 || positions.length % 3 != 0) {
            throw new IllegalArgumentException("Positions must contain complete xyz vertices");
        }
        // For example, 12 position floats give 4 vertices, so exactly 8 uv floats are required and
        // every index must be in 0 to 3.
        int vertices = positions.length / 3;
        if (textureCoordinates.length != vertices * 2) {
            throw new IllegalArgumentException("Each vertex needs one uv coordinate pair");
        }
        if (indices.length == 0 || indices.length % 3 != 0) {
            throw new IllegalArgumentException("Indices must contain complete triangles");
        }
        for (float value : positions) {
            // NaN and both infinities are rejected, and the same rule holds for the uv values
            // below.
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new IllegalArgumentException("Position values must be finite");
            }
        }
        for (float value : textureCoordinates) {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new IllegalArgumentException("Texture coordinates must be finite");
            }
        }
        for (int index : indices) {
            if (index < 0 || index >= vertices) {
                throw new IllegalArgumentException("Mesh index is outside the vertex array: " + index);
            }
        }
    }

    public Identifier id() {
        return id;
    }

    public int vertexCount() {
        return positions.length / 3;
    }

    public int triangleCount() {
        return indices.length / 3;
    }

    /**
     * Each call allocates a fresh copy, so callers that only need sizes should use vertexCount or
     * triangleCount.
     */
    public float[] positions() {
        return positions.clone();
    }

    public float[] textureCoordinates() {
        return textureCoordinates.clone();
    }

    public int[] indices() {
        return indices.clone();
    }

    public Identifier materialId() {
        return materialId;
    }
}
