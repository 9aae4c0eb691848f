/*
 * Loads the textures of one set of imported cosmetics into the texture manager taken in the
 * constructor, under identifiers unique to this registry, and passes them to
 * NativeCosmeticRenderData for single items, wearable sets and emote prop scenes. Each public
 * prepare call runs on the render thread. It reuses the loaded set only when it receives the very
 * same cosmetic instances in the same order; otherwise it releases everything and loads again. The
 * strict load drops the whole set on any failure. The best-effort load keeps per-cosmetic
 * availability and failures in lists indexed like the input. Cape previews take shared animation
 * leases, which are closed together with the other owned textures.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Transform;
import dev.sybevex.cosmetic.api.MaterialDefinition;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTexture;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativePixels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Owns the decoded textures used by the native viewport. The loaded set is replaced whenever the
 * requested cosmetics differ from the loaded ones, and all owned textures are released together.
 */
public final class NativeCosmeticTextureRegistry implements AutoCloseable {

    /**
     * Upper bound on cosmetics in one wearable set, checked by both prepareWearables paths before
     * anything is released or loaded; package-visible so other code in this package can apply the
     * same limit.
     */
    static final int MAXIMUM_WEARABLE_RENDER_ITEMS = 24;

    /**
     * Shared by all instances; each registry takes the next value, so identifier paths built by
     * different registries differ.
     */
    private static final AtomicInteger NEXT_REGISTRY_ID = new AtomicInteger();
    /**
     * Budget for the summed width × height of the distinct textures in one load, counted once per
     * content hash. For example, two 2048×2048 textures total 8,388,608 and pass, because the
     * check is strictly greater; one more 1×1 texture then fails.
     */
    private static final long MAXIMUM_DECODED_TEXTURE_PIXELS = 8_388_608;
    /**
     * Colour of the single pixel in the fallback texture that is registered at the start of every
     * load.
     */
    private static final int FALLBACK_MATERIAL_ARGB = 0xFF_AD_B8_E0;

    private final class_1060 textureManager;
    /**
     * Embedded in every identifier path through dynamicIdentifier, so registry 3 builds
     * "dynamic/native_preview_3/fallback".
     */
    private final int registryId;
    /**
     * Every identifier registered with the texture manager, in registration order. loadBestEffort
     * undoes a failed cosmetic by removing entries from the end down to a saved size, so entries
     * must only ever be appended.
     */
    private final List<class_2960> ownedIdentifiers = new ArrayList<>();
    /**
     * Maps each content hash to its registered identifier. A hash shared by several cosmetics is
     * validated each time, but decoded, counted and registered only once.
     */
    private final Map<ContentHash, class_2960> textureIdentifiers = new LinkedHashMap<>();
        /**
         * Filled only for 64×32 textures, with the result of the elytra pixel check made while
         * decoding.
         */
        private final Map<ContentHash, Boolean> visibleElytraPixels = new LinkedHashMap<>();
    /**
     * One cape animation lease per texture hash; later prepareCape calls reuse it, and it is
     * closed whenever owned textures are released.
     */
    private final Map<ContentHash, CapeAnimationTextureManager.Lease> capeLeases = new LinkedHashMap<>();
    /**
     * The cosmetic instances the current textures were loaded for; they are compared by reference
     * and in order to decide whether a reload is needed.
     */
    private List<ImportedCosmetic> loadedCosmetics = List.of();
    /**
     * Parallel to loadedCosmetics and tells whether each cosmetic's textures registered. Strict
     * loads set every entry true; best-effort loads set false for the cosmetics that failed.
     */
    private List<Boolean> loadedTextureAvailability = List.of();
    /**
     * Texture-phase failures from the last best-effort load, reported again each time the same set
     * is prepared without reloading.
     */
    private List<WearableFailure> loadedTextureFailures = List.of();
    /**
     * Null whenever no textures are registered, which registeredFor treats as not loaded.
     */
    private class_2960 fallbackIdentifier;
    private boolean closed;

    public NativeCosmeticTextureRegistry(class_310 minecraft) {
        // Only captures the texture manager and an id; nothing is registered until a prepare call.
        this.textureManager = Objects.requireNonNull(minecraft, "minecraft").method_1531();
        this.registryId = NEXT_REGISTRY_ID.getAndIncrement();
    }

        /**
     * Prepares one cosmetic with its default texture variant.
     */
    public synchronized NativeCosmeticRenderData prepare(
            ImportedCosmetic cosmetic,
            PreviewGeometry geometry,
            Transform sampledRoot
    ) {
        return prepare(cosmetic, geometry, sampledRoot, ImportedTextureVariant.defaultVariant());
    }

    /** Returns the shared, frame-aware texture lease for a cape preview material. */
    public synchronized CapeTexture prepareCape(
        ImportedCosmetic cosmetic,
        ImportedTextureVariant textureVariant
    ) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(textureVariant, "textureVariant");
        // Accepts only a "cape" asset with exactly one material, because that single material's
        // texture is the one leased below.
        if (!"cape".equals(cosmetic.assetKind())
            || cosmetic.definition().materials().size() != 1) {
            throw new IllegalArgumentException(
                "Cape texture requested for a non-cape cosmetic");
        }
        // A different cosmetic releases all registered textures and leases, then records this cape
        // as loaded without a fallback. The next non-cape prepare therefore sees registeredFor as
        // false and reloads.
        if (!matchesLoadedCosmetics(List.of(cosmetic))) {
            releaseOwnedTextures();
            loadedCosmetics = List.of(cosmetic);
            loadedTextureAvailability = List.of(Boolean.TRUE);
            loadedTextureFailures = List.of();
        }
        MaterialDefinition material = cosmetic.definition().materials().values().iterator()
            .next();
        ContentHash textureHash = textureVariant.resolve(material.texture());
        ImportedTexture texture = cosmetic.textures().get(textureHash);
        // The texture chosen by the variant must be in the cosmetic's map and must carry cape
        // animation metadata.
        if (texture == null || texture.capeAnimation() == null) {
            throw new IllegalArgumentException("Sybevex Cape texture metadata is unavailable");
        }
        // Acquired once per hash while this cosmetic stays loaded; repeated calls wrap the same
        // lease in a new CapeTexture.
        CapeAnimationTextureManager.Lease lease = capeLeases.computeIfAbsent(
            textureHash,
            ignored -> CapeAnimationTextureManager.instance().acquire(texture)
        );
        return new CapeTexture(lease);
    }

    /** Prepares one cosmetic with the given texture variant. */
    public synchronized NativeCosmeticRenderData prepare(
            ImportedCosmetic cosmetic,
            PreviewGeometry geometry,
            Transform sampledRoot,
            ImportedTextureVariant textureVariant
    ) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(sampledRoot, "sampledRoot");

        // Reloads when the cosmetic instance differs or nothing is registered for it; the
        // comparison is by reference, not by contents.
        if (!registeredFor(List.of(cosmetic))) {
            load(List.of(cosmetic));
        }
        return NativeCosmeticRenderData.prepare(
                cosmetic,
                geometry,
                sampledRoot,
                textureVariant,
                textureIdentifiers,
                fallbackIdentifier
        );
    }

    /** Prepares one cosmetic at the identity root transform. */
    public NativeCosmeticRenderData prepare(ImportedCosmetic cosmetic, PreviewGeometry geometry) {
        return prepare(cosmetic, geometry, Transform.identity());
    }

    /** Loads and prepares one equipped wearable set using each cosmetic's default texture variant. */
    public synchronized NativeCosmeticRenderData prepareWearables(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries,
            Transform sampledRoot
    ) {
        // Looks up each cosmetic's variant named "default", unlike single-item prepare, which uses
        // ImportedTextureVariant.defaultVariant().
        return prepareWearables(cosmetics, geometries, sampledRoot, cosmetics.stream()
                .map(cosmetic -> cosmetic.textureVariant("default"))
                .toList());
    }

    /** Loads and prepares up to 24 equipped wearables, treating each as an accessory. */
    public synchronized NativeCosmeticRenderData prepareWearables(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries,
            Transform sampledRoot,
            List<ImportedTextureVariant> textureVariants
    ) {
        // Every item gets the "accessory" type, which warpingCategory maps to ACCESSORY.
        return prepareWearables(
                cosmetics,
                geometries,
                sampledRoot,
                textureVariants,
                Collections.nCopies(cosmetics.size(), "accessory")
        );
    }

    /** Prepares a wearable set with each cosmetic's caller-selected Warping category. */
    public synchronized NativeCosmeticRenderData prepareWearables(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries,
            Transform sampledRoot,
            List<ImportedTextureVariant> textureVariants,
            List<String> cosmeticTypes
    ) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        // The copies fix the inputs for this call, and List.copyOf throws NullPointerException for
        // a null list or a null element. All checks below run before any loaded state is released,
        // so rejected input leaves the current textures in place.
        List<ImportedCosmetic> checkedCosmetics = List.copyOf(cosmetics);
        List<PreviewGeometry> checkedGeometries = List.copyOf(geometries);
        List<ImportedTextureVariant> checkedTextureVariants = List.copyOf(textureVariants);
        List<String> checkedCosmeticTypes = List.copyOf(cosmeticTypes);
        if (checkedCosmetics.isEmpty() || checkedCosmetics.size() > MAXIMUM_WEARABLE_RENDER_ITEMS) {
            throw new IllegalArgumentException("A wearable set needs one through 24 cosmetics");
        }
        if (checkedCosmetics.size() != checkedGeometries.size()
            || checkedCosmetics.size() != checkedTextureVariants.size()
            || checkedCosmetics.size() != checkedCosmeticTypes.size()) {
            throw new IllegalArgumentException(
                "Wearable assets, geometry, texture variants, and types must have equal size");
        }

        // load either registers every texture or throws after releasing everything, so past this
        // point each cosmetic's textures are present.
        if (!registeredFor(checkedCosmetics)) {
            load(checkedCosmetics);
        }
        List<NativeCosmeticRenderData> preparedItems = new ArrayList<>(checkedCosmetics.size());
        for (int index = 0; index < checkedCosmetics.size(); index++) {
            // All items share the same sampledRoot and identifier map; the per-item type only sets
            // the warping category.
            preparedItems.add(NativeCosmeticRenderData.prepare(
                    checkedCosmetics.get(index),
                    checkedGeometries.get(index),
                    sampledRoot,
                    checkedTextureVariants.get(index),
                    textureIdentifiers,
                    fallbackIdentifier
            ).withWarpingCategory(warpingCategory(checkedCosmeticTypes.get(index))));
        }
        return NativeCosmeticRenderData.combine(preparedItems);
    }

    /** Prepares every wearable whose package and textures can be loaded, reporting individual failures. */
    public synchronized WearableResult prepareWearablesBestEffort(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries,
            Transform sampledRoot,
            List<ImportedTextureVariant> textureVariants
    ) {
        return prepareWearablesBestEffort(cosmetics, geometries, sampledRoot, textureVariants, Collections.nCopies(cosmetics.size(), "accessory"));
    }

    /** Best-effort wearable preparation with explicit equipment categories for Warping. */
    public synchronized WearableResult prepareWearablesBestEffort(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries,
            Transform sampledRoot,
            List<ImportedTextureVariant> textureVariants,
            List<String> cosmeticTypes
    ) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        List<ImportedCosmetic> checkedCosmetics = List.copyOf(cosmetics);
        List<PreviewGeometry> checkedGeometries = List.copyOf(geometries);
        List<ImportedTextureVariant> checkedTextureVariants = List.copyOf(textureVariants);
        List<String> checkedCosmeticTypes = List.copyOf(cosmeticTypes);
        if (checkedCosmetics.isEmpty()
            || checkedCosmetics.size() > MAXIMUM_WEARABLE_RENDER_ITEMS) {
            throw new IllegalArgumentException("A wearable set needs one through 24 cosmetics");
        }
        if (checkedCosmetics.size() != checkedGeometries.size()
            || checkedCosmetics.size() != checkedTextureVariants.size()
            || checkedCosmetics.size() != checkedCosmeticTypes.size()) {
            throw new IllegalArgumentException(
                "Wearable assets, geometry, texture variants, and types must have equal size");
        }

        // A reused set keeps the availability and failures recorded by whichever load built it; a
        // strict load left every entry available and no failures.
        if (!registeredFor(checkedCosmetics)) {
            loadBestEffort(checkedCosmetics);
        }
        // Starts from the texture failures, so the result lists texture failures before mesh
        // failures.
        List<WearableFailure> failures = new ArrayList<>(loadedTextureFailures);
        List<NativeCosmeticRenderData> preparedItems = new ArrayList<>(checkedCosmetics.size());
        NativeCosmeticRenderData combined = null;
        for (int index = 0; index < checkedCosmetics.size(); index++) {
            // Skips cosmetics whose textures failed; they already appear in failures with phase
            // TEXTURE.
            if (!loadedTextureAvailability.get(index)) {
                continue;
            }
            try {
                NativeCosmeticRenderData item = NativeCosmeticRenderData.prepare(
                        checkedCosmetics.get(index),
                        checkedGeometries.get(index),
                        sampledRoot,
                        checkedTextureVariants.get(index),
                        textureIdentifiers,
                        fallbackIdentifier
                ).withWarpingCategory(warpingCategory(checkedCosmeticTypes.get(index)));
                // The candidate is combined before the item joins preparedItems, so if prepare or
                // combine throws, both preparedItems and combined keep the last good set. For
                // example, if items 0 and 2 succeed and item 1 fails, combined holds 0 and 2 and
                // failures holds index 1 as MESH.
                List<NativeCosmeticRenderData> candidate = new ArrayList<>(preparedItems.size() + 1);
                candidate.addAll(preparedItems);
                candidate.add(item);
                combined = NativeCosmeticRenderData.combine(candidate);
                preparedItems.add(item);
            } catch (RuntimeException failure) {
                // Only a RuntimeException counts as a per-item failure; an Error propagates.
                failures.add(new WearableFailure(index, FailurePhase.MESH, failure));
            }
        }
        // renderData is null when no cosmetic could be prepared.
        return new WearableResult(combined, failures);
    }

    private static NativeCosmeticRenderData.WarpingCategory warpingCategory(String cosmeticType) {
        // Only the exact string "morph" selects MORPH; any other type, such as "accessory", gives
        // ACCESSORY.
        return "morph".equals(cosmeticType)
            ? NativeCosmeticRenderData.WarpingCategory.MORPH
            : NativeCosmeticRenderData.WarpingCategory.ACCESSORY;
    }

    /** Prepares up to six emote props, each at the identity root transform. */
    public synchronized List<NativeCosmeticRenderData> prepareScene(
            List<ImportedCosmetic> cosmetics,
            List<PreviewGeometry> geometries
    ) {
        RenderSystem.assertOnRenderThread();
        ensureOpen();
        List<ImportedCosmetic> checkedCosmetics = List.copyOf(Objects.requireNonNull(cosmetics, "cosmetics"));
        List<PreviewGeometry> checkedGeometries = List.copyOf(Objects.requireNonNull(geometries, "geometries"));
        // Scenes allow at most six assets, a limit separate from the 24 allowed for wearables.
        if (checkedCosmetics.isEmpty() || checkedCosmetics.size() > 6) {
            throw new IllegalArgumentException("An emote prop scene needs one through six assets");
        }
        if (checkedCosmetics.size() != checkedGeometries.size()) {
            throw new IllegalArgumentException("Emote prop assets and geometry must have equal size");
        }
        if (!registeredFor(checkedCosmetics)) {
            load(checkedCosmetics);
        }

        List<NativeCosmeticRenderData> children = new ArrayList<>(checkedCosmetics.size());
        for (int index = 0; index < checkedCosmetics.size(); index++) {
            // Each prop is prepared at the identity root and without a variant argument.
            children.add(NativeCosmeticRenderData.prepare(
                    checkedCosmetics.get(index),
                    checkedGeometries.get(index),
                    Transform.identity(),
                    textureIdentifiers,
                    fallbackIdentifier
            ));
        }
        return List.copyOf(children);
    }

    /** Releases all state currently being shown while keeping the registry reusable. */
    public synchronized void clear() {
        // Unlike close, this leaves closed unset and skips ensureOpen, so later prepare calls
        // simply load again.
        RenderSystem.assertOnRenderThread();
        releaseOwnedTextures();
        loadedCosmetics = List.of();
        loadedTextureAvailability = List.of();
        loadedTextureFailures = List.of();
    }

    private void load(List<ImportedCosmetic> cosmetics) {
        // State is emptied before loading, so a throw below leaves the registry showing nothing
        // rather than a partial set.
        releaseOwnedTextures();
        loadedCosmetics = List.of();
        loadedTextureAvailability = List.of();
        loadedTextureFailures = List.of();
        try {
            // The fallback is registered first. The release above cleared the previous one, so the
            // same "fallback" path is registered again on every load.
            fallbackIdentifier = registerFallbackTexture();
            long decodedPixels = 0;
            for (ImportedCosmetic cosmetic : cosmetics) {
                for (Map.Entry<ContentHash, ImportedTexture> entry : cosmetic.textures().entrySet()) {
                    ContentHash hash = entry.getKey();
                    ImportedTexture texture = entry.getValue();
                    // Validation runs before the duplicate check, so every cosmetic's map is
                    // checked even when its hashes are already registered.
                    validateTextureIdentity(hash, texture);
                    if (textureIdentifiers.containsKey(hash)) {
                        continue;
                    }
                    // multiplyExact and addExact throw ArithmeticException on long overflow, which
                    // the catch below handles like any other failure.
                    decodedPixels = Math.addExact(
                            decodedPixels,
                            Math.multiplyExact((long) texture.width(), texture.height())
                    );
                    if (decodedPixels > MAXIMUM_DECODED_TEXTURE_PIXELS) {
                        throw new IllegalArgumentException("Decoded cosmetic textures exceed "
                                + MAXIMUM_DECODED_TEXTURE_PIXELS + " pixels");
                    }
                    textureIdentifiers.put(hash, registerTexture(texture));
                }
            }
            // Recorded only after every texture has registered, so registeredFor succeeds only for
            // a complete load.
            loadedCosmetics = List.copyOf(cosmetics);
            loadedTextureAvailability = Collections.nCopies(cosmetics.size(), Boolean.TRUE);
            loadedTextureFailures = List.of();
        } catch (RuntimeException | Error failure) {
            // Drops every texture registered so far, including the fallback, before rethrowing.
            releaseOwnedTextures();
            throw failure;
        }
    }

    private void loadBestEffort(List<ImportedCosmetic> cosmetics) {
        releaseOwnedTextures();
        loadedCosmetics = List.of();
        loadedTextureAvailability = List.of();
        loadedTextureFailures = List.of();
        // Outside the per-cosmetic try, so a fallback failure propagates with the loaded lists
        // already empty.
        fallbackIdentifier = registerFallbackTexture();
        long decodedPixels = 0;
        List<Boolean> availability = new ArrayList<>(cosmetics.size());
        List<WearableFailure> failures = new ArrayList<>();
        for (int index = 0; index < cosmetics.size(); index++) {
            // The checkpoints let one failing cosmetic undo only its own registrations and pixel
            // count.
            int identifierCheckpoint = ownedIdentifiers.size();
            long pixelCheckpoint = decodedPixels;
            List<ContentHash> addedHashes = new ArrayList<>();
            try {
                for (Map.Entry<ContentHash, ImportedTexture> entry : cosmetics.get(index)
                        .textures().entrySet()) {
                    ContentHash hash = entry.getKey();
                    ImportedTexture texture = entry.getValue();
                    validateTextureIdentity(hash, texture);
                    if (textureIdentifiers.containsKey(hash)) {
                        continue;
                    }
                    decodedPixels = Math.addExact(
                            decodedPixels,
                            Math.multiplyExact((long) texture.width(), texture.height())
                    );
                    if (decodedPixels > MAXIMUM_DECODED_TEXTURE_PIXELS) {
                        throw new IllegalArgumentException("Decoded cosmetic textures exceed "
                                + MAXIMUM_DECODED_TEXTURE_PIXELS + " pixels");
                    }
                    class_2960 identifier = registerTexture(texture);
                    textureIdentifiers.put(hash, identifier);
                    addedHashes.add(hash);
                }
                availability.add(Boolean.TRUE);
            } catch (RuntimeException failure) {
                // Restoring the count keeps a failed cosmetic from using up the budget. For
                // example, with 8,000,000 pixels used, cosmetic B adds 1,000,000 and fails; the
                // count returns to 8,000,000, so cosmetic C with 300,000 still fits.
                decodedPixels = pixelCheckpoint;
                // Hashes first registered by earlier cosmetics are not in addedHashes, so their
                // identifiers survive the rollback.
                rollbackTextures(identifierCheckpoint, addedHashes, failure);
                availability.add(Boolean.FALSE);
                failures.add(new WearableFailure(index, FailurePhase.TEXTURE, failure));
            }
        }
        // The lists are indexed like the input, so prepareWearablesBestEffort can read
        // availability by position.
        loadedCosmetics = List.copyOf(cosmetics);
        loadedTextureAvailability = List.copyOf(availability);
        loadedTextureFailures = List.copyOf(failures);
    }

    private void rollbackTextures(
            int identifierCheckpoint,
            List<ContentHash> addedHashes,
            RuntimeException originalFailure
    ) {
        // Unmaps only the hashes that the failing cosmetic newly added.
        for (ContentHash hash : addedHashes) {
            textureIdentifiers.remove(hash);
            visibleElytraPixels.remove(hash);
        }
        // Walks backwards from the end to the checkpoint, releasing only identifiers registered
        // after it.
        for (int index = ownedIdentifiers.size() - 1; index >= identifierCheckpoint; index--) {
            class_2960 identifier = ownedIdentifiers.remove(index);
            try {
                textureManager.method_4615(identifier);
            } catch (RuntimeException releaseFailure) {
                // Release errors are suppressed onto the original failure, so the reported cause
                // stays the one that made the cosmetic fail.
                originalFailure.addSuppressed(releaseFailure);
            }
        }
    }

    /** prepareCape loads cosmetics without registering their textures (no fallback identifier). */
    private boolean registeredFor(List<ImportedCosmetic> cosmetics) {
        return matchesLoadedCosmetics(cosmetics) && fallbackIdentifier != null;
    }

    private boolean matchesLoadedCosmetics(List<ImportedCosmetic> cosmetics) {
        // Two empty lists match, but registeredFor also requires a fallback.
        if (loadedCosmetics.size() != cosmetics.size()) {
            return false;
        }
        for (int index = 0; index < cosmetics.size(); index++) {
            if (loadedCosmetics.get(index) != cosmetics.get(index)) {
                return false;
            }
        }
        return true;
    }

    private class_2960 registerTexture(ImportedTexture texture) {
        byte[] pngBytes = texture.pngBytes();
        class_1011 image;
        try {
            image = class_1011.method_49277(pngBytes);
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "Minecraft could not decode cosmetic texture " + texture.hash(), exception);
        }
        // The decoded size must equal the width and height stored at import, which the pixel
        // budget was computed from; the image is closed before throwing.
        if (image.method_4307() != texture.width() || image.method_4323() != texture.height()) {
            image.close();
            throw new IllegalArgumentException(
                    "Decoded cosmetic texture dimensions changed after import for " + texture.hash());
        }
        Boolean elytraPixels = null;
        // The elytra pixel check reads the decoded image and runs only for 64×32 textures; other
        // sizes leave no entry.
        if (texture.width() == 64 && texture.height() == 32) {
            elytraPixels = PlayerCapeTextureRuntime.hasVisibleElytraPixels(
                    texture.width(), texture.height(), (x, y) -> NativePixels.get(image, x, y));
        }
        // The path comes from the hash hex, so the same content gives the same identifier within
        // one registry.
        class_2960 identifier = dynamicIdentifier("texture/" + texture.hash().hex());
        class_1043 dynamicTexture = createDynamicTexture(
            image,
            () -> "Sybevex cosmetic " + texture.hash());
        // The elytra result is stored only after registration has succeeded.
        registerOwned(identifier, dynamicTexture);
        if (elytraPixels != null) {
            visibleElytraPixels.put(texture.hash(), elytraPixels);
        }
        return identifier;
    }

    private class_2960 registerFallbackTexture() {
        // A one-pixel image, coloured below, that NativeCosmeticRenderData receives as the
        // fallback.
        class_1011 image = new class_1011(1, 1, true);
        NativePixels.set(
                image,
                0,
                0,
                FALLBACK_MATERIAL_ARGB
        );
        class_2960 identifier = dynamicIdentifier("fallback");
        class_1043 dynamicTexture = createDynamicTexture(
            image,
            () -> "Sybevex cosmetic fallback material");
        registerOwned(identifier, dynamicTexture);
        return identifier;
    }

    private static class_1043 createDynamicTexture(class_1011 image, Supplier<String> label) {
        // On success the image belongs to the texture; on failure it is closed here, because
        // nothing else holds it.
        try {
            return new NativeDynamicTexture(label, image);
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
    }

    private void registerOwned(class_2960 identifier, class_1043 texture) {
        boolean registered = false;
        try {
            textureManager.method_4616(identifier, texture);
            // The identifier is recorded only after registration succeeds, so later releases only
            // target identifiers that were registered.
            ownedIdentifiers.add(identifier);
            registered = true;
        } finally {
            // Closes the texture when registration fails, because no identifier was recorded to
            // release it later.
            if (!registered) {
                texture.close();
            }
        }
    }

    private class_2960 dynamicIdentifier(String suffix) {
        return SybevexResourceIds.id("dynamic/native_preview_" + registryId + "/" + suffix);
    }

    private static void validateTextureIdentity(ContentHash key, ImportedTexture texture) {
        // Makes two checks: the map key must equal the texture's own hash, and a fresh SHA-256 of
        // the PNG bytes must equal the key, which catches bytes changed since import.
        if (!key.equals(texture.hash())) {
            throw new IllegalArgumentException("Imported texture map contains a mismatched hash key");
        }
        ContentHash actualHash = ContentHash.sha256(texture.pngBytes());
        if (!key.equals(actualHash)) {
            throw new IllegalArgumentException("Imported texture bytes no longer match " + key);
        }
    }

    private void releaseOwnedTextures() {
        RuntimeException failure = null;
        // Attempts every release even after one fails; the first failure is thrown at the end,
        // with later ones suppressed onto it.
        for (class_2960 identifier : ownedIdentifiers) {
            try {
                textureManager.method_4615(identifier);
            } catch (RuntimeException releaseFailure) {
                if (failure == null) {
                    failure = releaseFailure;
                } else {
                    failure.addSuppressed(releaseFailure);
                }
            }
        }
        // The collections are cleared before any rethrow, so the registry counts as empty even
        // when a release failed.
        ownedIdentifiers.clear();
        textureIdentifiers.clear();
        visibleElytraPixels.clear();
        for (CapeAnimationTextureManager.Lease lease : capeLeases.values()) {
            try {
                lease.close();
            } catch (RuntimeException releaseFailure) {
                if (failure == null) {
                    failure = releaseFailure;
                } else {
                    failure.addSuppressed(releaseFailure);
                }
            }
        }
        capeLeases.clear();
        // Null makes registeredFor false, which forces the next prepare to load again.
        fallbackIdentifier = null;
        if (failure != null) {
            throw failure;
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Native cosmetic texture registry is closed");
        }
    }

    @Override
    public synchronized void close() {
        RenderSystem.assertOnRenderThread();
        // A second close does nothing; if the release throws, closed stays false.
        if (closed) {
            return;
        }
        releaseOwnedTextures();
        loadedCosmetics = List.of();
        loadedTextureAvailability = List.of();
        loadedTextureFailures = List.of();
        // From here on, every method that calls ensureOpen throws IllegalStateException; clear
        // does not check.
        closed = true;
    }

    public enum FailurePhase {
    TEXTURE,
    MESH
    }

    /**
     * index is the cosmetic's position in the input list; TEXTURE failures come from loading, MESH
     * failures from prepare or combine.
     */
    public record WearableFailure(
    int index,
    FailurePhase phase,
    RuntimeException failure
    ) {
    public WearableFailure {
    if (index < 0) {
    throw new IllegalArgumentException("Failure index is negative");
    }
    Objects.requireNonNull(phase, "phase");
    Objects.requireNonNull(failure, "failure");
    }
    }

    /**
     * renderData may be null; failures is copied, and the copy cannot be modified.
     */
    public record WearableResult(
    NativeCosmeticRenderData renderData,
    List<WearableFailure> failures
    ) {
    public WearableResult {
    failures = List.copyOf(Objects.requireNonNull(failures, "failures"));
    }
    }

        /**
         * Holds either a fixed texture from the public constructor or a lease from prepareCape; a
         * null lease selects fixed mode.
         */
        public static final class CapeTexture {
        private final class_2960 fixedTexture;
        private final boolean fixedElytraPixels;
        private final CapeAnimationTextureManager.Lease lease;

        public CapeTexture(class_2960 texture, boolean hasVisibleElytraPixels) {
            this.fixedTexture = Objects.requireNonNull(texture, "texture");
            this.fixedElytraPixels = hasVisibleElytraPixels;
            this.lease = null;
        }

        private CapeTexture(CapeAnimationTextureManager.Lease lease) {
            this.fixedTexture = null;
            this.fixedElytraPixels = false;
            this.lease = Objects.requireNonNull(lease, "lease");
        }

        public class_2960 markVisible(double distanceSquared) {
            // Fixed mode ignores the distance and always returns the same identifier; lease mode
            // passes the squared distance on to the lease.
            return lease == null ? fixedTexture : lease.markVisible(distanceSquared);
        }

        public boolean hasVisibleElytraPixels() {
            return lease == null ? fixedElytraPixels : lease.hasVisibleElytraPixels();
        }
    }
}
