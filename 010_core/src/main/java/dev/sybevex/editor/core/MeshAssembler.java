/*
 * Builds a single MeshData for one mesh and material id from faces added one at a time. Each
 * addQuad or addPolygon call appends its own corners and UVs to growing float lists, plus fan
 * triangles that index them, and build packs the lists into arrays. Faces never share vertices, so
 * build reflects every face added so far, whenever it is called.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.MeshData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects the faces of one element that share a material and builds one indexed mesh. Every face
 * gets its own vertices; polygons are fanned from their first corner in the order given.
 */
final class MeshAssembler {
    private final Identifier meshId;
    private final Identifier materialId;
    private final List<Float> positions = new ArrayList<>();
    private final List<Float> textureCoordinates = new ArrayList<>();
    private final List<Integer> indices = new ArrayList<>();

    MeshAssembler(Identifier meshId, Identifier materialId) {
        this.meshId = Objects.requireNonNull(meshId, "meshId");
        this.materialId = Objects.requireNonNull(materialId, "materialId");
    }

    /** Adds four corners with their UVs, paired index by index, as two triangles. */
    void addQuad(double[][] corners, double[][] uv) {
        addPolygon(List.of(corners), List.of(uv));
    }

    void addPolygon(List<double[]> polygon, List<double[]> uv) {
        if (polygon.size() < 3 || polygon.size() != uv.size()) {
            throw new IllegalArgumentException("A face needs at least three corners, each with one UV");
        }
        // Each vertex takes three floats, so this is the index the first new corner will get;
        // after one quad (12 floats) the next face starts at vertex 4.
        int first = positions.size() / 3;
        for (int index = 0; index < polygon.size(); index++) {
            double[] corner = polygon.get(index);
            double[] coordinate = uv.get(index);
            positions.add((float) corner[0]);
            positions.add((float) corner[1]);
            positions.add((float) corner[2]);
            textureCoordinates.add((float) coordinate[0]);
            textureCoordinates.add((float) coordinate[1]);
        }
        // A polygon with n corners gives n - 2 triangles, all sharing the first corner; a quad
        // starting at vertex 0 gives 0,1,2 and 0,2,3.
        for (int index = 1; index + 1 < polygon.size(); index++) {
            indices.add(first);
            indices.add(first + index);
            indices.add(first + index + 1);
        }
    }

    MeshData build() {
        float[] packedPositions = new float[positions.size()];
        for (int index = 0; index < packedPositions.length; index++) {
            packedPositions[index] = positions.get(index);
        }
        float[] packedUv = new float[textureCoordinates.size()];
        for (int index = 0; index < packedUv.length; index++) {
            packedUv[index] = textureCoordinates.get(index);
        }
        // The indices come out in the order the faces were added, three per triangle.
        int[] packedIndices = indices.stream().mapToInt(Integer::intValue).toArray();
        return new MeshData(meshId, packedPositions, packedUv, packedIndices, materialId);
    }
}
