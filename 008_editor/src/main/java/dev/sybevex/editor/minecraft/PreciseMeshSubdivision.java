/*
 * Splits each triangle of a cosmetic mesh into a fixed number of smaller triangles by repeatedly
 * halving its longest edge. The public subdivide copies and checks its input, then runs the
 * recursive overload once per triangle. That overload halves the remaining multiplier at each
 * split until it reaches one. Each child triangle keeps its parent's player anchor and source
 * node.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class PreciseMeshSubdivision {
    private PreciseMeshSubdivision() {
    }

    static List<NativeCosmeticRenderData.Triangle> subdivide(
            List<NativeCosmeticRenderData.Triangle> triangles,
            int multiplier
    ) {
        // List.copyOf rejects a null element with a NullPointerException, and the copy is taken
        // before the multiplier is checked.
        List<NativeCosmeticRenderData.Triangle> checked = List.copyOf(Objects.requireNonNull(triangles, "triangles"));
        requireMultiplier(multiplier);
        if (multiplier == 1 || checked.isEmpty()) {
            return checked;
        }
        // Each input triangle yields multiplier outputs, so 3 triangles at multiplier 4 give 12.
        // multiplyExact throws ArithmeticException instead of sizing the list from an overflowed
        // count.
        List<NativeCosmeticRenderData.Triangle> output =
                new ArrayList<>(Math.multiplyExact(checked.size(), multiplier));
        for (NativeCosmeticRenderData.Triangle triangle : checked) {
            subdivide(output, triangle, multiplier);
        }
        return List.copyOf(output);
    }

    private static void subdivide(
            List<NativeCosmeticRenderData.Triangle> output,
            NativeCosmeticRenderData.Triangle triangle,
            int multiplier
    ) {
        // Each call splits once and passes multiplier / 2 to both halves, so with 8 the recursion
        // runs 8, 4, 2, 1 and leaves 8 triangles.
        if (multiplier == 1) {
            output.add(triangle);
            return;
        }
        NativeCosmeticRenderData.Vertex first = triangle.first();
        NativeCosmeticRenderData.Vertex second = triangle.second();
        NativeCosmeticRenderData.Vertex third = triangle.third();
        // Squared lengths order the edges the same way lengths do, so no square root is needed. On
        // ties the >= tests prefer first-second, then second-third.
        float firstSecond = distanceSquared(first, second);
        float secondThird = distanceSquared(second, third);
        float thirdFirst = distanceSquared(third, first);
        int next = multiplier / 2;
        // Split the longest edge at its midpoint.
        if (firstSecond >= secondThird && firstSecond >= thirdFirst) {
            // In all three branches both children list their vertices in the parent's order, which
            // keeps their winding the same as the parent's.
            NativeCosmeticRenderData.Vertex midpoint = midpoint(first, second);
            subdivide(output, triangle(first, midpoint, third, triangle), next);
            subdivide(output, triangle(midpoint, second, third, triangle), next);
        } else if (secondThird >= thirdFirst) {
            NativeCosmeticRenderData.Vertex midpoint = midpoint(second, third);
            subdivide(output, triangle(first, second, midpoint, triangle), next);
            subdivide(output, triangle(first, midpoint, third, triangle), next);
        } else {
            NativeCosmeticRenderData.Vertex midpoint = midpoint(third, first);
            subdivide(output, triangle(first, second, midpoint, triangle), next);
            subdivide(output, triangle(midpoint, second, third, triangle), next);
        }
    }

    private static NativeCosmeticRenderData.Triangle triangle(
            NativeCosmeticRenderData.Vertex first,
            NativeCosmeticRenderData.Vertex second,
            NativeCosmeticRenderData.Vertex third,
            NativeCosmeticRenderData.Triangle source
    ) {
        return new NativeCosmeticRenderData.Triangle(
                first,
                second,
                third,
                source.playerAnchor(),
                source.sourceNode()
        );
    }

    private static NativeCosmeticRenderData.Vertex midpoint(
            NativeCosmeticRenderData.Vertex first,
            NativeCosmeticRenderData.Vertex second
    ) {
        // Texture coordinates are averaged along with position, so halving an edge from u 0 to u 1
        // puts the new vertex at u 0.5.
        return new NativeCosmeticRenderData.Vertex(
                (first.x() + second.x()) * 0.5F,
                (first.y() + second.y()) * 0.5F,
                (first.z() + second.z()) * 0.5F,
                (first.u() + second.u()) * 0.5F,
                (first.v() + second.v()) * 0.5F
        );
    }

    private static float distanceSquared(
            NativeCosmeticRenderData.Vertex first,
            NativeCosmeticRenderData.Vertex second
    ) {
        float x = first.x() - second.x();
        float y = first.y() - second.y();
        float z = first.z() - second.z();
        return x * x + y * y + z * z;
    }

    private static void requireMultiplier(int multiplier) {
        // The allowed values are decided by the settings store; only the error text lists them
        // here.
        if (!LocalClientSettingsStore.isValidPreciseEmoteVertexMultiplier(multiplier)) {
            throw new IllegalArgumentException(
                    "Precise mesh subdivision multiplier must be 1, 2, 4, 8, or 16"
            );
        }
    }
}
