/*
 * Writes prepared cosmetic triangle batches into Minecraft vertex consumers, either as one model
 * mirrored on Y and raised to a fixed origin height, or as a scene of props each placed by its own
 * transform. Both entry points funnel into submitBatches. For each batch it may queue a glow pass,
 * then emits the main geometry with a render type chosen from the batch's surface and flags, then
 * an optional glint pass over the same triangles. Vertex emission writes each triangle as four
 * vertices, swaps winding when the pose is mirrored, and picks per-vertex smoothed or flat face
 * normals. Every pose change is bracketed by paired calls closed in finally blocks, so the
 * caller's pose stack comes back balanced.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;

import org.joml.Quaternionf;

/** Renders prepared cosmetic batches through Minecraft's current entity render pipeline. */
final class NativePreparedGeometryRenderer {
    /**
     * Vertical offset applied before the Y flip in submitModel, so the model origin sits this far
     * above the incoming pose origin.
     */
    private static final float MODEL_ORIGIN_HEIGHT = 1.5F;
    private static final int GLOW_PURPLE_RGB = 0x8f6bff;

    private NativePreparedGeometryRenderer() {
    }

    static void submitModel(
        class_4587 poseStack,
        class_4597 collector,
        int packedLight,
        NativeCosmeticRenderData renderData
    ) {
        // This call and the one in finally bracket every change below, so the translation and flip
        // never leak to the caller even if a batch throws.
        poseStack.method_22903();
        try {
            poseStack.method_46416(0.0F, MODEL_ORIGIN_HEIGHT, 0.0F);
            // Scaling Y by -1 mirrors the geometry, which reverses the apparent winding of every
            // triangle; submitBatches is therefore told reflectedWinding is true so it swaps
            // vertex order back.
            poseStack.method_22905(1.0F, -1.0F, 1.0F);
            submitBatches(poseStack, collector, packedLight, renderData, true);
        } finally {
            poseStack.method_22909();
        }
    }

    static void submitScene(
        class_4587 poseStack,
        class_4597 collector,
        int packedLight,
        EmotePreviewRenderRegistry.SceneSubmission scene
    ) {
        poseStack.method_22903();
        try {
            // Offset and uniform scale apply to all props of the scene; each prop then gets its
            // own nested bracket so one prop's transform never carries into the next.
            poseStack.method_22904(scene.primaryXOffset(), 0.0, 0.0);
            poseStack.method_22905(scene.scale(), scene.scale(), scene.scale());
            for (EmotePreviewRenderRegistry.PropSubmission prop : scene.props()) {
                poseStack.method_22903();
                try {
                    applySceneTransform(poseStack, prop.transform());
                    // Scene props are not mirrored, so the prepared winding is kept as is.
                    submitBatches(poseStack, collector, packedLight, prop.data(), false);
                } finally {
                    poseStack.method_22909();
                }
            }
        } finally {
            poseStack.method_22909();
        }
    }

    /**
     * Applies translation, then rotation, then scale to the pose, so a vertex is scaled first,
     * rotated second and moved last; with identity rotation, scale 2 and translation (1,0,0), a
     * vertex at (1,0,0) ends at (3,0,0). Rotation and scale components pass through checkedFloat,
     * while translation goes in as doubles.
     */
    static void applySceneTransform(class_4587 poseStack, Transform transform) {
        Vector3 translation = transform.translation();
        Quaternion rotation = transform.rotation();
        Vector3 scale = transform.scale();
        poseStack.method_22904(translation.x(), translation.y(), translation.z());
        poseStack.method_22907(
            new Quaternionf(
                EmotePreviewRenderRegistry.checkedFloat(rotation.x()),
                EmotePreviewRenderRegistry.checkedFloat(rotation.y()),
                EmotePreviewRenderRegistry.checkedFloat(rotation.z()),
                EmotePreviewRenderRegistry.checkedFloat(rotation.w())
            )
        );
        poseStack.method_22905(
            EmotePreviewRenderRegistry.checkedFloat(scale.x()),
            EmotePreviewRenderRegistry.checkedFloat(scale.y()),
            EmotePreviewRenderRegistry.checkedFloat(scale.z())
        );
    }

    /**
     * Handles batches in list order. Smooth normals are computed once per batch and shared by the
     * main and glint passes. A glow pass is queued first when the batch has an outline colour, and
     * the glint pass reuses the same triangles, light and normals.
     */
    private static void submitBatches(
        class_4587 poseStack,
        class_4597 collector,
        int packedLight,
        NativeCosmeticRenderData renderData,
        boolean reflectedWinding
    ) {
        for (NativeCosmeticRenderData.Batch batch : renderData.batches()) {
            List<NativeCosmeticRenderData.Triangle> triangles = batch.triangles();
            // Surfaces without smooth shading get an empty map, so every vertex falls back to its
            // triangle's face normal in submitTriangles.
            Map<NativeCosmeticRenderData.Vertex, Normal> normals = usesSmoothShading(batch)
                ? smoothNormals(triangles)
                : Map.of();
            // outlineColor only decides whether glow runs; the glow colour itself always comes
            // from glowColor().
            if (batch.outlineColor() != 0) {
                submitGlow(poseStack, batch, reflectedWinding);
            }
            class_1921 renderType = renderType(batch);
            // Emissive batches ignore the caller's packed light and use a fixed constant instead.
            int light = batch.emissive() ? 15728880 : packedLight;
            NativeRenderStates.geometry(
                poseStack,
                collector,
                renderType,
                (pose, vertices) -> submitTriangles(
                    pose,
                    vertices,
                    triangles,
                    light,
                    reflectedWinding,
                    batch.color(),
                    batch.sprite(),
                    normals
                )
            );
            // The glint pass draws the same triangles a second time under its own render type; -1
            // sets every colour bit and a null sprite keeps the raw UVs.
            if (batch.glint()) {
                NativeRenderStates.geometry(
                    poseStack,
                    collector,
                    class_1921.method_27949(),
                    (pose, vertices) -> submitTriangles(
                        pose,
                        vertices,
                        triangles,
                        light,
                        reflectedWinding,
                        -1,
                        null,
                        normals
                    )
                );
            }
        }
    }

    private static void submitGlow(
        class_4587 poseStack,
        NativeCosmeticRenderData.Batch batch,
        boolean reflectedWinding
    ) {
        // The glow pass takes the batch texture and writes only position, UV and colour per
        // vertex, with no light or normal.
        SybevexGlowPipeline.submit(
            poseStack,
            batch.texture(),
            (pose, vertices) -> submitGlowTriangles(
                pose,
                vertices,
                batch.triangles(),
                reflectedWinding,
                glowColor(),
                batch.sprite()
            )
        );
    }

    /**
     * Returns the mask render type that SybevexGlowGpu gives for the batch texture.
     */
    static class_1921 glowRenderType(NativeCosmeticRenderData.Batch batch) {
        return SybevexGlowGpu.maskType(batch.texture());
    }

    /**
     * ARGB colour with full alpha used for every glow pass, whatever the batch's outlineColor.
     */
    static int glowColor() {
        return 0xff8f6bff;
    }

    /**
     * Checks run in a fixed order and the first match wins. The three armor surfaces come before
     * any flag, the depth-offset cutout case before emissive, and emissive before translucent, so
     * a batch both emissive and translucent gets the emissive type. ARMOR_TRIM and
     * ARMOR_TRIM_DECAL differ only in the boolean passed to method_48480 and do not use the batch
     * texture.
     */
    private static class_1921 renderType(NativeCosmeticRenderData.Batch batch) {
        if (batch.surface() == NativeCosmeticRenderData.Surface.ARMOR) {
            return class_1921.method_25448(batch.texture());
        }
        if (batch.surface() == NativeCosmeticRenderData.Surface.ARMOR_TRIM) {
            return class_4722.method_48480(false);
        }
        if (batch.surface() == NativeCosmeticRenderData.Surface.ARMOR_TRIM_DECAL) {
            return class_4722.method_48480(true);
        }
        if (usesCutoutDepthOffset(batch)) {
            return class_1921.method_28116(batch.texture());
        }
        if (batch.emissive()) {
            return class_1921.method_42600(batch.texture());
        }
        if (batch.translucent()) {
            return class_1921.method_23580(batch.texture());
        }
        return class_1921.method_23576(batch.texture());
    }

    /**
     * True only for batches that are neither emissive nor translucent and whose surface is
     * PLAYER_SKIN_OUTER or PRECISE_ACCESSORY.
     */
    static boolean usesCutoutDepthOffset(NativeCosmeticRenderData.Batch batch) {
        return !batch.emissive()
            && !batch.translucent()
            && (
                batch.surface() == NativeCosmeticRenderData.Surface.PLAYER_SKIN_OUTER
                    || batch.surface() == NativeCosmeticRenderData.Surface.PRECISE_ACCESSORY
            );
    }

    /**
     * The switch expression has no default, so adding a Surface constant fails to compile until it
     * is placed in one of these groups.
     */
    static boolean usesSmoothShading(NativeCosmeticRenderData.Batch batch) {
        return switch (batch.surface()) {
            case PLAYER_SKIN, PLAYER_SKIN_OUTER, ARMOR, ARMOR_TRIM, ARMOR_TRIM_DECAL -> true;
            case ENTITY, PRECISE_ACCESSORY -> false;
        };
    }

    /**
     * Emits each triangle as four vertices with the third written twice, giving a collapsed
     * four-corner primitive per triangle.
     */
    private static void submitTriangles(
        class_4587.class_4665 pose,
        class_4588 vertices,
        List<NativeCosmeticRenderData.Triangle> triangles,
        int packedLight,
        boolean reflectedWinding,
        int color,
        class_1058 sprite,
        Map<NativeCosmeticRenderData.Vertex, Normal> normals
    ) {
        for (NativeCosmeticRenderData.Triangle triangle : triangles) {
            NativeCosmeticRenderData.Vertex first = triangle.first();
            NativeCosmeticRenderData.Vertex preparedSecond = triangle.second();
            NativeCosmeticRenderData.Vertex preparedThird = triangle.third();
            // With reflectedWinding set, second and third swap places so the triangle still faces
            // its intended side after the pose mirror.
            NativeCosmeticRenderData.Vertex second = reflectedWinding ? preparedThird : preparedSecond;
            NativeCosmeticRenderData.Vertex third = reflectedWinding ? preparedSecond : preparedThird;
            // The face normal uses the prepared order, not the swapped one, so it points the same
            // way as the smoothed normals that smoothNormals builds from the same order.
            Normal normal = Normal.of(first, preparedSecond, preparedThird);
            submitVertex(pose, vertices, first, normals.getOrDefault(first, normal), packedLight, color, sprite);
            submitVertex(pose, vertices, second, normals.getOrDefault(second, normal), packedLight, color, sprite);
            submitVertex(pose, vertices, third, normals.getOrDefault(third, normal), packedLight, color, sprite);
            // Repeating the third vertex fills the fourth slot.
            submitVertex(pose, vertices, third, normals.getOrDefault(third, normal), packedLight, color, sprite);
        }
    }

    /**
     * Same winding swap and repeated third vertex as submitTriangles, but with one fixed colour
     * and no light, overlay or normal.
     */
    private static void submitGlowTriangles(
        class_4587.class_4665 pose,
        class_4588 vertices,
        List<NativeCosmeticRenderData.Triangle> triangles,
        boolean reflectedWinding,
        int color,
        class_1058 sprite
    ) {
        for (NativeCosmeticRenderData.Triangle triangle : triangles) {
            NativeCosmeticRenderData.Vertex second = reflectedWinding ? triangle.third() : triangle.second();
            NativeCosmeticRenderData.Vertex third = reflectedWinding ? triangle.second() : triangle.third();
            submitGlowVertex(pose, vertices, triangle.first(), color, sprite);
            submitGlowVertex(pose, vertices, second, color, sprite);
            submitGlowVertex(pose, vertices, third, color, sprite);
            submitGlowVertex(pose, vertices, third, color, sprite);
        }
    }

    private static void submitGlowVertex(
        class_4587.class_4665 pose,
        class_4588 output,
        NativeCosmeticRenderData.Vertex vertex,
        int color,
        class_1058 sprite
    ) {
        float u = sprite == null ? vertex.u() : sprite.method_4580(vertex.u());
        // V is flipped before any sprite mapping, so a prepared v of 0.25 becomes 0.75; with a
        // sprite, both u and v are then mapped through it, and without one they are written
        // directly.
        float normalizedV = 1.0F - vertex.v();
        float v = sprite == null ? normalizedV : sprite.method_4570(normalizedV);
        output
            .method_56824(pose, vertex.x(), vertex.y(), vertex.z())
            .method_22913(u, v)
            .method_39415(color);
    }

    /**
     * Adds the unit face normal of every triangle into each of its three vertices, then normalizes
     * each sum, so every face counts equally regardless of its area. Vertices merge only when
     * equal as map keys. For a vertex shared by faces with normals (1,0,0) and (0,1,0), the sum
     * (1,1,0) becomes about (0.707,0.707,0); two opposite faces cancel to zero and get the upward
     * fallback from Normal.normalized. The result is an unmodifiable copy.
     */
    static Map<NativeCosmeticRenderData.Vertex, Normal> smoothNormals(
        List<NativeCosmeticRenderData.Triangle> triangles
    ) {
        Map<NativeCosmeticRenderData.Vertex, NormalSum> sums = new HashMap<>();
        for (NativeCosmeticRenderData.Triangle triangle : triangles) {
            Normal normal = Normal.of(triangle.first(), triangle.second(), triangle.third());
            sums.computeIfAbsent(triangle.first(), ignored -> new NormalSum()).add(normal);
            sums.computeIfAbsent(triangle.second(), ignored -> new NormalSum()).add(normal);
            sums.computeIfAbsent(triangle.third(), ignored -> new NormalSum()).add(normal);
        }
        Map<NativeCosmeticRenderData.Vertex, Normal> result = new HashMap<>();
        sums.forEach((vertex, sum) -> result.put(vertex, sum.normalized()));
        return Map.copyOf(result);
    }

    private static void submitVertex(
        class_4587.class_4665 pose,
        class_4588 output,
        NativeCosmeticRenderData.Vertex vertex,
        Normal normal,
        int packedLight,
        int color,
        class_1058 sprite
    ) {
        // Same UV handling as submitGlowVertex, followed by overlay, light and normal.
        float u = sprite == null ? vertex.u() : sprite.method_4580(vertex.u());
        float normalizedV = 1.0F - vertex.v();
        float v = sprite == null ? normalizedV : sprite.method_4570(normalizedV);
        output
            .method_56824(pose, vertex.x(), vertex.y(), vertex.z())
            .method_39415(color)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(packedLight)
            .method_60831(pose, normal.x(), normal.y(), normal.z());
    }

    /**
     * Unit normal. of() takes the cross product of the two edges leaving first, so its direction
     * follows the order in which the vertices are passed.
     */
    record Normal(float x, float y, float z) {
        private static final float MINIMUM_LENGTH_SQUARED = 1.0E-12F;

        static Normal of(
            NativeCosmeticRenderData.Vertex first,
            NativeCosmeticRenderData.Vertex second,
            NativeCosmeticRenderData.Vertex third
        ) {
            float ax = second.x() - first.x();
            float ay = second.y() - first.y();
            float az = second.z() - first.z();
            float bx = third.x() - first.x();
            float by = third.y() - first.y();
            float bz = third.z() - first.z();
            float x = (ay * bz) - (az * by);
            float y = (az * bx) - (ax * bz);
            float z = (ax * by) - (ay * bx);
            return normalized(x, y, z);
        }

        /**
         * A sum whose squared length is not finite or is below MINIMUM_LENGTH_SQUARED, such as a
         * triangle with collinear points, becomes (0,1,0) instead of being divided by a near-zero
         * length. The inverse square root is taken in double before narrowing to float.
         */
        static Normal normalized(float x, float y, float z) {
            float lengthSquared = (x * x) + (y * y) + (z * z);
            if (!Float.isFinite(lengthSquared) || lengthSquared < MINIMUM_LENGTH_SQUARED) {
                return new Normal(0.0F, 1.0F, 0.0F);
            }
            float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
            return new Normal(x * inverseLength, y * inverseLength, z * inverseLength);
        }
    }

    /**
     * Mutable per-vertex accumulator used only while smoothNormals runs; it starts at zero and is
     * normalized once at the end.
     */
    private static final class NormalSum {
        private float x;
        private float y;
        private float z;

        void add(Normal normal) {
            x += normal.x();
            y += normal.y();
            z += normal.z();
        }

        Normal normalized() {
            return Normal.normalized(x, y, z);
        }
    }
}
