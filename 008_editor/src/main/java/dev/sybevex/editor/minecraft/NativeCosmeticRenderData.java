/*
 * Turns imported cosmetic geometry and player surface triangles into immutable render data:
 * triangles grouped into batches that share texture, lighting and surface settings, plus a running
 * triangle count used for size limits. The prepare methods move each preview vertex out of the
 * sampled player root's space and group triangles by material and texture. The combine, composite
 * and layer factories merge or wrap existing batch lists without touching their triangles. The
 * with methods and warpedForPreciseEmote derive new instances that keep the batch order.
 * warpedForPreciseEmote first subdivides triangles, caching the result per multiplier pair, then
 * reshapes them for the given pose.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.MaterialDefinition;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.core.PreviewTriangle;
import dev.sybevex.editor.core.PreviewVertex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.UnaryOperator;

import net.minecraft.class_1058;
import net.minecraft.class_2960;

/// Material batches for Minecraft-native cosmetic rendering.
public final class NativeCosmeticRenderData {
    /**
     * Cap on source triangles for one prepared cosmetic, on the sum across combined cosmetics, and
     * on player skin meshes.
     */
    static final int MAXIMUM_TRIANGLES = 16_384;
    /**
     * Cap on the triangle count after subdivision, and on the cosmetic part of a player composite.
     */
    private static final int MAXIMUM_PRECISE_COSMETIC_TRIANGLES = 262_144;
    /**
     * Cap on armor, trim and other player layers, checked per layer and summed again in
     * playerComposite.
     */
    private static final int MAXIMUM_TRUSTED_PLAYER_TRIANGLES = 32_768;
    /**
     * Limit on the absolute value of each vertex coordinate, checked in the Vertex constructor.
     */
    private static final double MAXIMUM_ABSOLUTE_COORDINATE = 1_000_000.0;
    /**
     * Smallest absolute root scale that may be inverted; a smaller scale would give a reciprocal
     * above 1e8.
     */
    private static final double MINIMUM_ROOT_SCALE = 1e-8;

    /**
     * Immutable, because the constructor copies it; batch order is kept by every method that
     * derives a new instance.
     */
    private final List<Batch> batches;
    /**
     * Stored rather than summed from the batches, so factories can check limits before any batch
     * is built.
     */
    private final int triangleCount;
    /**
     * Subdivided forms of this instance, one per multiplier pair, filled lazily; each derived
     * instance starts with an empty cache.
     */
    private final ConcurrentMap<WarpingMultipliers, NativeCosmeticRenderData> preciseSubdivisions =
            new ConcurrentHashMap<>();

    private NativeCosmeticRenderData(List<Batch> batches, int triangleCount) {
        this.batches = List.copyOf(batches);
        this.triangleCount = triangleCount;
    }

    /**
     * Uses the default texture variant; otherwise the same as the six-argument overload.
     */
    static NativeCosmeticRenderData prepare(
            ImportedCosmetic cosmetic,
            PreviewGeometry geometry,
            Transform sampledRoot,
            Map<ContentHash, class_2960> textureIdentifiers,
            class_2960 fallbackTexture
    ) {
        return prepare(
                cosmetic,
                geometry,
                sampledRoot,
                ImportedTextureVariant.defaultVariant(),
                textureIdentifiers,
                fallbackTexture
        );
    }

    static NativeCosmeticRenderData prepare(
            ImportedCosmetic cosmetic,
            PreviewGeometry geometry,
            Transform sampledRoot,
            ImportedTextureVariant textureVariant,
            Map<ContentHash, class_2960> textureIdentifiers,
            class_2960 fallbackTexture
    ) {
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(sampledRoot, "sampledRoot");
        Objects.requireNonNull(textureVariant, "textureVariant");
        Objects.requireNonNull(textureIdentifiers, "textureIdentifiers");
        Objects.requireNonNull(fallbackTexture, "fallbackTexture");
        // The limit is checked on the source count before any vertex is converted, so oversized
        // geometry fails without extra work.
        List<PreviewTriangle> source = geometry.triangles();
        if (source.size() > MAXIMUM_TRIANGLES) {
            throw new IllegalArgumentException("Native cosmetic preview exceeds 16384 triangles");
        }
        RootInverse rootInverse = RootInverse.of(sampledRoot);

        // LinkedHashMap keeps batches in the order their first triangle appears in the source.
        Map<BatchKey, List<Triangle>> grouped = new LinkedHashMap<>();
        for (PreviewTriangle triangle : source) {
            // A material id with no definition gives null, which makes the triangle non-emissive
            // and translucent.
            MaterialDefinition material = cosmetic.definition().materials().get(triangle.materialId());
            boolean emissive = material != null && material.emissive();
            boolean translucent = material == null || material.translucent();
            // The variant may swap the triangle's texture hash before the lookup; a hash missing
            // from the map falls back to fallbackTexture.
            ContentHash textureHash = textureVariant.resolve(triangle.textureHash());
            class_2960 texture = textureIdentifiers.getOrDefault(textureHash, fallbackTexture);
            // hasTexture is part of the key, so fallback triangles form their own batch even when
            // the fallback texture equals a mapped texture.
            BatchKey key = new BatchKey(
                    texture,
                    textureIdentifiers.containsKey(textureHash),
                    emissive,
                    translucent
            );
            // Vertex positions go from the sampled root into root-local space; u and v are copied
            // unchanged.
            Vertex first = rootInverse.apply(triangle.first());
            Vertex second = rootInverse.apply(triangle.second());
            Vertex third = rootInverse.apply(triangle.third());
            // The anchor and source node ride along on each triangle so later stages can tell
            // which node produced it.
            Identifier playerAnchor = cosmetic.playerAnchorForNode(triangle.nodeId());
            Triangle prepared = new Triangle(first, second, third, playerAnchor, triangle.nodeId());
            grouped.computeIfAbsent(key, unused -> new ArrayList<>()).add(prepared);
        }

        List<Batch> batches = new ArrayList<>(grouped.size());
        for (Map.Entry<BatchKey, List<Triangle>> entry : grouped.entrySet()) {
            BatchKey key = entry.getKey();
            // Each new batch has outline color 0, color -1, the ENTITY surface, no sprite, no
            // glint and the default ACCESSORY category.
            batches.add(new Batch(
                    key.texture(),
                    key.hasTexture(),
                    key.emissive(),
                    key.translucent(),
                    0,
                    -1,
                    Surface.ENTITY,
                    null,
                    false,
                    List.copyOf(entry.getValue())
            ));
        }
        // The count equals the source size, because every source triangle lands in exactly one
        // batch.
        return new NativeCosmeticRenderData(batches, source.size());
    }

    static NativeCosmeticRenderData combine(List<NativeCosmeticRenderData> cosmetics) {
        List<Batch> batches = new ArrayList<>();
        int triangles = 0;
        // Copying the argument list rejects null entries before any count is added.
        for (NativeCosmeticRenderData cosmetic : List.copyOf(cosmetics)) {
            // addExact throws on int overflow, and the limit check after each addition stops at
            // the first cosmetic that pushes the sum over. For example, counts 10000 and 7000 fail
            // on the second one, at 17000.
            triangles = Math.addExact(triangles, cosmetic.triangleCount);
            if (triangles > MAXIMUM_TRIANGLES) {
                throw new IllegalArgumentException("Equipped cosmetics exceed 16384 total triangles");
            }
            batches.addAll(cosmetic.batches);
        }
        return new NativeCosmeticRenderData(batches, triangles);
    }

    /**
     * One textured, non-emissive, opaque ENTITY batch holding every given triangle, even when the
     * list is empty.
     */
    static NativeCosmeticRenderData playerSkin(class_2960 texture, List<Triangle> triangles) {
        List<Triangle> checked = List.copyOf(Objects.requireNonNull(triangles, "triangles"));
        if (checked.size() > MAXIMUM_TRIANGLES) {
            throw new IllegalArgumentException("Precise player skin exceeds 16384 triangles");
        }
        return new NativeCosmeticRenderData(List.of(new Batch(
                Objects.requireNonNull(texture, "texture"),
                true,
                false,
                false,
                0,
                -1,
                Surface.ENTITY,
                null,
                false,
                checked
        )), checked.size());
    }

    /**
     * Base and outer triangles share one limit on their sum and become separate PLAYER_SKIN and
     * PLAYER_SKIN_OUTER batches.
     */
    static NativeCosmeticRenderData precisePlayerSkin(
            class_2960 texture,
            List<Triangle> baseTriangles,
            List<Triangle> outerTriangles
    ) {
        class_2960 checkedTexture = Objects.requireNonNull(texture, "texture");
        List<Triangle> checkedBase = List.copyOf(Objects.requireNonNull(baseTriangles, "baseTriangles"));
        List<Triangle> checkedOuter = List.copyOf(Objects.requireNonNull(outerTriangles, "outerTriangles"));
        // addExact makes an overflowing sum throw instead of wrapping to a small value that would
        // pass the limit check.
        int triangles = Math.addExact(checkedBase.size(), checkedOuter.size());
        if (triangles > MAXIMUM_TRIANGLES) {
            throw new IllegalArgumentException("Precise player skin exceeds 16384 triangles");
        }
        List<Batch> batches = new ArrayList<>(2);
        addPlayerSkinBatch(batches, checkedTexture, Surface.PLAYER_SKIN, checkedBase);
        addPlayerSkinBatch(batches, checkedTexture, Surface.PLAYER_SKIN_OUTER, checkedOuter);
        return new NativeCosmeticRenderData(batches, triangles);
    }

    private static void addPlayerSkinBatch(
            List<Batch> output,
            class_2960 texture,
            Surface surface,
            List<Triangle> triangles
    ) {
        // An empty list adds no batch, so a skin with no outer layer yields one batch, and two
        // empty lists yield none and a count of zero.
        if (triangles.isEmpty()) {
            return;
        }
        output.add(new Batch(
                texture,
                true,
                false,
                false,
                0,
                -1,
                surface,
                null,
                false,
                triangles
        ));
    }

    static NativeCosmeticRenderData equipmentLayer(
            class_2960 texture,
            List<Triangle> triangles,
            int color,
            boolean glint
    ) {
        // The caller's color and glint flag are kept on the batch; no sprite is attached, which
        // the ARMOR surface allows.
        return specializedLayer(Objects.requireNonNull(texture, "texture"), triangles, color,
                Surface.ARMOR, null, glint);
    }

    static NativeCosmeticRenderData equipmentTrim(
            class_1058 sprite,
            boolean decal,
            List<Triangle> triangles
    ) {
        // The trim batch takes its texture from the sprite's method_45852 result and keeps the
        // sprite itself, which trim surfaces require.
        class_1058 checkedSprite = Objects.requireNonNull(sprite, "sprite");
        return specializedLayer(checkedSprite.method_45852(), triangles, -1,
                decal ? Surface.ARMOR_TRIM_DECAL : Surface.ARMOR_TRIM, checkedSprite, false);
    }

    private static NativeCosmeticRenderData specializedLayer(
            class_2960 texture,
            List<Triangle> triangles,
            int color,
            Surface surface,
            class_1058 sprite,
            boolean glint
    ) {
        // Player layers use the larger per-layer limit, not MAXIMUM_TRIANGLES.
        List<Triangle> checked = List.copyOf(Objects.requireNonNull(triangles, "triangles"));
        if (checked.size() > MAXIMUM_TRUSTED_PLAYER_TRIANGLES) {
            throw new IllegalArgumentException("Trusted player layer exceeds 32768 triangles");
        }
        return new NativeCosmeticRenderData(List.of(new Batch(texture, true, false, false, 0,
                color, surface, sprite, glint, checked)), checked.size());
    }

    static NativeCosmeticRenderData playerComposite(
            List<NativeCosmeticRenderData> trustedPlayerLayers,
            NativeCosmeticRenderData cosmetics
    ) {
        List<Batch> batches = new ArrayList<>();
        int trustedTriangles = 0;
        // Layers are summed and checked one at a time, like combine, but against the per-layer
        // cap.
        for (NativeCosmeticRenderData layer : List.copyOf(trustedPlayerLayers)) {
            trustedTriangles = Math.addExact(trustedTriangles, layer.triangleCount);
            if (trustedTriangles > MAXIMUM_TRUSTED_PLAYER_TRIANGLES) {
                throw new IllegalArgumentException("Trusted player surfaces exceed 32768 triangles");
            }
            batches.addAll(layer.batches);
        }
        int triangles = trustedTriangles;
        // cosmetics may be null, which gives a composite of the layers alone; its batches come
        // after all layer batches.
        if (cosmetics != null) {
            // The cosmetic count is checked on its own; the combined total is only guarded against
            // int overflow.
            if (cosmetics.triangleCount > MAXIMUM_PRECISE_COSMETIC_TRIANGLES) {
                throw new IllegalArgumentException(
                        "Subdivided Precise cosmetics exceed 262144 total triangles");
            }
            triangles = Math.addExact(triangles, cosmetics.triangleCount);
            batches.addAll(cosmetics.batches);
        }
        return new NativeCosmeticRenderData(batches, triangles);
    }

    /**
     * Only textured batches get the outline color; untextured ones get 0. The triangles and the
     * count are reused as they are.
     */
    NativeCosmeticRenderData withOutline(int color) {
        List<Batch> outlined = batches.stream().map(batch -> new Batch(
                batch.texture,
                batch.hasTexture,
                batch.emissive,
                batch.translucent,
                batch.hasTexture ? color : 0,
                batch.color,
                batch.surface,
                batch.sprite,
                batch.glint,
                batch.warpingCategory,
                batch.triangles
        )).toList();
        return new NativeCosmeticRenderData(outlined, triangleCount);
    }

    /**
     * Tags every batch with one category, which later picks the multiplier and the setting key
     * used during emote warping.
     */
    NativeCosmeticRenderData withWarpingCategory(WarpingCategory category) {
        Objects.requireNonNull(category, "category");
        List<Batch> categorized = batches.stream().map(batch -> new Batch(
                batch.texture,
                batch.hasTexture,
                batch.emissive,
                batch.translucent,
                batch.outlineColor,
                batch.color,
                batch.surface,
                batch.sprite,
                batch.glint,
                category,
                batch.triangles
        )).toList();
        return new NativeCosmeticRenderData(categorized, triangleCount);
    }

    NativeCosmeticRenderData warpedForPreciseEmote(Pose pose) {
        // With both multipliers at 1, the subdivision step returns this instance unchanged, so
        // only warping applies.
        return warpedForPreciseEmote(pose, 1, 1);
    }

    NativeCosmeticRenderData warpedForPreciseEmote(
            Pose pose,
            int vertexMultiplier
    ) {
        return warpedForPreciseEmote(pose, vertexMultiplier, vertexMultiplier);
    }

    NativeCosmeticRenderData warpedForPreciseEmote(
            Pose pose,
            int accessoryWarpingMultiplier,
            int morphWarpingMultiplier
    ) {
        Objects.requireNonNull(pose, "pose");
        NativeCosmeticRenderData subdivided = subdividedForPreciseEmote(
                accessoryWarpingMultiplier,
                morphWarpingMultiplier
        );
        // The warper is built once per call and applied to every triangle of every batch that is
        // warped.
        UnaryOperator<Triangle> warper = PrecisePlayerMesh.accessoryWarper(pose);
        // The setting is looked up per batch at call time. A batch whose setting reads "Disabled"
        // keeps its subdivided triangles and its surface, while the other batches are warped and
        // move from ENTITY to PRECISE_ACCESSORY.
        List<Batch> warped = subdivided.batches.stream().map(batch -> "Disabled".equals(
                        LocalClientSettingsRuntime.preference(batch.warpingCategory
                                == WarpingCategory.MORPH
                                ? "emotes.morph_warping"
                                : "emotes.accessory_warping")) ? batch
                : new Batch(
                batch.texture,
                batch.hasTexture,
                batch.emissive,
                batch.translucent,
                batch.outlineColor,
                batch.color,
                batch.surface == NativeCosmeticRenderData.Surface.ENTITY
                        ? NativeCosmeticRenderData.Surface.PRECISE_ACCESSORY
                        : batch.surface,
                batch.sprite,
                batch.glint,
                batch.warpingCategory,
                batch.triangles.stream().map(warper).toList()
        )).toList();
        // The warped result is not cached, so each call warps again. The count comes from the
        // subdivided instance, since warping maps triangles one to one.
        return new NativeCosmeticRenderData(warped, subdivided.triangleCount);
    }

    private NativeCosmeticRenderData subdividedForPreciseEmote(
            int accessoryWarpingMultiplier,
            int morphWarpingMultiplier
    ) {
        // Building the record checks both multipliers, so invalid values throw even on the (1, 1)
        // shortcut path.
        WarpingMultipliers multipliers = new WarpingMultipliers(
                accessoryWarpingMultiplier,
                morphWarpingMultiplier
        );
        // Multipliers of 1 need no subdivision, so they skip both the cache and the copy.
        if (multipliers.accessory() == 1 && multipliers.morph() == 1) {
            return this;
        }
        // computeIfAbsent builds each multiplier pair at most once per instance; a build that
        // throws leaves no entry, so the next call tries again.
        return preciseSubdivisions.computeIfAbsent(multipliers, this::createPreciseSubdivision);
    }

    private NativeCosmeticRenderData createPreciseSubdivision(WarpingMultipliers multipliers) {
        // The count is worked out before any subdivision, as each batch size times its category
        // multiplier. For example, 100 accessory and 50 morph triangles with multipliers 4 and 2
        // give 400 + 100 = 500.
        int subdividedTriangleCount = 0;
        for (Batch batch : batches) {
            subdividedTriangleCount = Math.addExact(
                    subdividedTriangleCount,
                    Math.multiplyExact(
                            batch.triangles.size(),
                            multipliers.forCategory(batch.warpingCategory)
                    )
            );
        }
        // Oversized results fail before PreciseMeshSubdivision does any work.
        if (subdividedTriangleCount > MAXIMUM_PRECISE_COSMETIC_TRIANGLES) {
            throw new IllegalArgumentException(
                    "Subdivided Precise cosmetics exceed 262144 total triangles");
        }
        // Every batch field is kept; only the triangle list is replaced by the subdivided one.
        List<Batch> subdivided = batches.stream().map(batch -> new Batch(
                batch.texture,
                batch.hasTexture,
                batch.emissive,
                batch.translucent,
                batch.outlineColor,
                batch.color,
                batch.surface,
                batch.sprite,
                batch.glint,
                batch.warpingCategory,
                PreciseMeshSubdivision.subdivide(
                        batch.triangles,
                        multipliers.forCategory(batch.warpingCategory)
                )
        )).toList();
        return new NativeCosmeticRenderData(subdivided, subdividedTriangleCount);
    }

    public int triangleCount() {
        return triangleCount;
    }

    /**
     * Based on the stored count, so it is true when the count is zero even if batches exist.
     */
    public boolean isEmpty() {
        return triangleCount == 0;
    }

    /**
     * Callers get the immutable list built in the constructor.
     */
    List<Batch> batches() {
        return batches;
    }

    record Batch(
            class_2960 texture,
            boolean hasTexture,
            boolean emissive,
            boolean translucent,
            int outlineColor,
            int color,
            Surface surface,
            class_1058 sprite,
            boolean glint,
            WarpingCategory warpingCategory,
            List<Triangle> triangles
    ) {
        /**
         * Gives the ACCESSORY category to batches built without one.
         */
        Batch(
                class_2960 texture,
                boolean hasTexture,
                boolean emissive,
                boolean translucent,
                int outlineColor,
                int color,
                Surface surface,
                class_1058 sprite,
                boolean glint,
                List<Triangle> triangles
        ) {
            this(texture, hasTexture, emissive, translucent, outlineColor, color, surface,
                    sprite, glint, WarpingCategory.ACCESSORY, triangles);
        }

        /**
         * The explicit canonical constructor validates its inputs and copies the triangle list, so
         * later changes to the caller's list do not reach the batch.
         */
        Batch(
                class_2960 texture,
                boolean hasTexture,
                boolean emissive,
                boolean translucent,
                int outlineColor,
                int color,
                Surface surface,
                class_1058 sprite,
                boolean glint,
                WarpingCategory warpingCategory,
                List<Triangle> triangles
        ) {
            Objects.requireNonNull(texture, "texture");
            Objects.requireNonNull(surface, "surface");
            Objects.requireNonNull(warpingCategory, "warpingCategory");
            // Trim surfaces cannot be built without an atlas sprite; other surfaces accept null.
            if ((surface == Surface.ARMOR_TRIM || surface == Surface.ARMOR_TRIM_DECAL)
                    && sprite == null) {
                throw new IllegalArgumentException("Armor trim batches require an atlas sprite");
            }
            triangles = List.copyOf(triangles);
            this.texture = texture;
            this.hasTexture = hasTexture;
            this.emissive = emissive;
            this.translucent = translucent;
            this.outlineColor = outlineColor;
            this.color = color;
            this.surface = surface;
            this.sprite = sprite;
            this.glint = glint;
            this.warpingCategory = warpingCategory;
            this.triangles = triangles;
        }
    }

    enum WarpingCategory {
        ACCESSORY,
        MORPH
    }

    /**
     * The pair serves as the cache key, so equal multipliers share one subdivided instance.
     */
    private record WarpingMultipliers(int accessory, int morph) {
        WarpingMultipliers {
            // Validity is decided by LocalClientSettingsStore; the message lists 1, 2, 4, 8 and
            // 16.
            if (!LocalClientSettingsStore.isValidEmoteWarpingMultiplier(accessory)
                    || !LocalClientSettingsStore.isValidEmoteWarpingMultiplier(morph)) {
                throw new IllegalArgumentException("Cosmetic warping multipliers must be 1, 2, 4, 8, or 16");
            }
        }

        int forCategory(WarpingCategory category) {
            // Any category other than MORPH, including ACCESSORY, uses the accessory multiplier.
            return category == WarpingCategory.MORPH ? morph : accessory;
        }
    }

    enum Surface {
        ENTITY,
        PLAYER_SKIN,
        PLAYER_SKIN_OUTER,
        PRECISE_ACCESSORY,
        ARMOR,
        ARMOR_TRIM,
        ARMOR_TRIM_DECAL
    }

    /**
     * playerAnchor and sourceNode may be null; only the three vertices are required.
     */
    record Triangle(Vertex first, Vertex second, Vertex third, Identifier playerAnchor, Identifier sourceNode) {
        Triangle(Vertex first, Vertex second, Vertex third) {
            this(first, second, third, null, null);
        }

        Triangle(Vertex first, Vertex second, Vertex third, Identifier playerAnchor) {
            this(first, second, third, playerAnchor, null);
        }

        Triangle {
            Objects.requireNonNull(first, "first");
            Objects.requireNonNull(second, "second");
            Objects.requireNonNull(third, "third");
        }
    }

    record Vertex(float x, float y, float z, float u, float v) {
        /**
         * All five values must be finite; the bound is applied only to x, y and z, not to u and v.
         */
        Vertex {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                    || !Float.isFinite(u) || !Float.isFinite(v)) {
                throw new IllegalArgumentException("Native cosmetic vertex values must be finite");
            }
            if (Math.abs(x) > MAXIMUM_ABSOLUTE_COORDINATE
                    || Math.abs(y) > MAXIMUM_ABSOLUTE_COORDINATE
                    || Math.abs(z) > MAXIMUM_ABSOLUTE_COORDINATE) {
                throw new IllegalArgumentException("Native cosmetic vertex exceeds coordinate bounds");
            }
        }
    }

    /**
     * Grouping key for prepare; record equality merges triangles whose four values all match.
     */
    private record BatchKey(class_2960 texture, boolean hasTexture, boolean emissive, boolean translucent) {
    }

    private record RootInverse(
            Vector3 translation,
            Quaternion inverseRotation,
            Vector3 inverseScale
    ) {
        /**
         * The conjugate quaternion reverses the rotation when the root rotation has unit length.
         * The inverse undoes the root in reverse order: subtract translation, rotate back, divide
         * by scale.
         */
        static RootInverse of(Transform transform) {
            Vector3 scale = transform.scale();
            requireInvertibleScale(scale.x(), "x");
            requireInvertibleScale(scale.y(), "y");
            requireInvertibleScale(scale.z(), "z");
            Quaternion rotation = transform.rotation();
            Quaternion inverseRotation = new Quaternion(-rotation.x(), -rotation.y(),
                    -rotation.z(), rotation.w());
            // For example, translation (0, 1, 0), identity rotation and scale 2 map the point (2,
            // 3, 4) to (2, 2, 4) times 0.5, giving (1, 1, 2).
            return new RootInverse(transform.translation(), inverseRotation,
                    new Vector3(1.0 / scale.x(), 1.0 / scale.y(), 1.0 / scale.z()));
        }

        Vertex apply(PreviewVertex source) {
            Vector3 translated = new Vector3(
                    source.x() - translation.x(),
                    source.y() - translation.y(),
                    source.z() - translation.z()
            );
            // The order matters: scaling before rotating would be wrong when the scale is not
            // uniform and the rotation is not the identity.
            Vector3 local = inverseRotation.rotate(translated).multiply(inverseScale);
            return new Vertex(
                    checkedFloat(local.x()),
                    checkedFloat(local.y()),
                    checkedFloat(local.z()),
                    source.u(),
                    source.v()
            );
        }

        private static void requireInvertibleScale(double scale, String axis) {
            // NaN and infinite scales fail isFinite; a scale near zero fails the size check.
            if (!Double.isFinite(scale) || Math.abs(scale) < MINIMUM_ROOT_SCALE) {
                throw new IllegalArgumentException(
                        "Sampled player root " + axis + " scale is not invertible"
                );
            }
        }

        private static float checkedFloat(double value) {
            // A finite double beyond float range casts to infinity, so a value such as 1e39 throws
            // here with its own message, before the Vertex bound check.
            float converted = (float) value;
            if (!Float.isFinite(converted)) {
                throw new IllegalArgumentException("Native cosmetic vertex cannot be represented as float");
            }
            return converted;
        }
    }

}
