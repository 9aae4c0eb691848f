/*
 * Turns imported particle appearances into renderable bindings, keyed by the SHA-256 of their PNG
 * bytes so identical sheets share one registered dynamic texture. binding and guiBinding both go
 * through the TEXTURES cache, which loads and registers a texture on first use. binding also
 * caches one sprite per UV region and picks a pipeline from the material and whether a shader pack
 * is active. clear closes every cached sprite's contents, releases each texture identifier and
 * empties both this cache and NativeParticleRenderTypes, so later calls rebuild everything from
 * the PNG bytes.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticEffects;
import dev.sybevex.editor.minecraft.compat.NativeBlend;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativePipeline;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7368;
import net.minecraft.class_7764;
import net.minecraft.class_7771;

/**
 * Owns CPU-backed dynamic textures for imported particle sheets.
 *
 * <h2>Invariant</h2>
 * Every PNG byte array is the immutable source of one dynamic texture. Runtime
 * maps are discarded or closed together.
 */
final class SybevexParticleTextureRuntime {
    /**
     * Texture cache keyed by hex digest. An entry stays until clear, so a sheet imported many
     * times is decoded and registered once.
     */
    private static final Map<String, TextureEntry> TEXTURES = new LinkedHashMap<>();
    private static final NativePipeline ADDITIVE_PARTICLE =
            particlePipeline(additiveParticlePipelineLocation(), true, NativeBlend.LIGHTNING);
    private static final NativePipeline BLENDED_PARTICLE =
            particlePipeline(blendedParticlePipelineLocation(), false, null);
    /**
     * Resolved once at class load. The returned supplier is asked again on each call, so a shader
     * pack switched on or off takes effect on the next binding.
     */
    private static final BooleanSupplier SHADER_PACK_IN_USE = detectShaderPackInUse();

    private SybevexParticleTextureRuntime() {
    }

    /**
     * Resolves a particle's sprite and render layer. The ordinal wraps over the appearance's UV
     * regions, so any int, including a negative one, picks a valid region.
     */
    static SpriteBinding binding(
            CosmeticEffects.ParticleAppearance appearance,
            int ordinal
    ) {
        String digest = sha256(appearance.texturePng());
        // If loadTexture throws, computeIfAbsent stores nothing and the exception reaches the
        // caller, so a later call tries the decode again.
        TextureEntry texture = TEXTURES.computeIfAbsent(digest, ignored -> loadTexture(digest, appearance));
        // floorMod keeps the index in range for negative ordinals: with 3 regions, ordinal -1
        // gives 2 and ordinal 4 gives 1.
        int regionIndex = Math.floorMod(ordinal, appearance.uvRegions().size());
        CosmeticEffects.UvRegion region = appearance.uvRegions().get(regionIndex);
        String spriteKey = region.x() + ":" + region.y()
                + ":" + region.width() + ":" + region.height();
        // Regions with equal x, y, width and height share one sprite within a texture, even when
        // they come from different appearances that carry the same PNG.
        class_1058 sprite = texture.sprites.computeIfAbsent(spriteKey, ignored -> sprite(texture, region));
        // The layer is requested from NativeParticleRenderTypes on every call rather than kept
        // here; that class is cleared together with this cache in clear.
        NativePipeline pipeline = pipeline(appearance.material(), SHADER_PACK_IN_USE.getAsBoolean());
        return new SpriteBinding(sprite, NativeParticleRenderTypes.create(texture.identifier, pipeline));
    }

    /**
     * Runs while the cache is still populated: each sprite's contents are closed and each texture
     * identifier is passed to method_4615 before the maps are emptied, since afterwards this class
     * no longer reaches those objects.
     */
    static void clear() {
        class_310 minecraft = class_310.method_1551();
        for (TextureEntry entry : TEXTURES.values()) {
            for (class_1058 sprite : entry.sprites.values()) {
                sprite.method_45851().close();
            }
            minecraft.method_1531().method_4615(entry.identifier);
        }
        TEXTURES.clear();
        NativeParticleRenderTypes.clear();
    }

    /**
     * Decodes the PNG, checks it against the width and height recorded on the appearance, and
     * registers it as a dynamic texture under an identifier built from "sybevex" and "particle/"
     * plus the digest.
     */
    private static TextureEntry loadTexture(
            String digest,
            CosmeticEffects.ParticleAppearance appearance
    ) {
        try {
            class_1011 image = class_1011.method_49277(appearance.texturePng());
            // A size mismatch closes the decoded image before throwing, so nothing is registered
            // and the image is not left open.
            if (image.method_4307() != appearance.textureWidth()
                    || image.method_4323() != appearance.textureHeight()) {
                image.close();
                throw new IllegalArgumentException("Decoded particle texture dimensions changed after import");
            }
            class_2960 identifier = class_2960.method_60655("sybevex", "particle/" + digest);
            class_1043 texture = new NativeDynamicTexture(() -> "SYBEVEX particle " + digest, image);
            class_310.method_1551().method_1531().method_4616(identifier, texture);
            // The entry records the appearance's dimensions, which equal the decoded ones once the
            // check above has passed.
            return new TextureEntry(identifier, appearance.textureWidth(), appearance.textureHeight());
        } catch (IOException failure) {
            throw new IllegalArgumentException("Could not decode the imported particle PNG", failure);
        }
    }

    /**
     * Builds a sprite whose own pixel buffer is a new region-sized image rather than pixels copied
     * from the sheet. The sheet width, height and region origin passed to ParticleSprite place it
     * within the registered texture.
     */
    private static class_1058 sprite(TextureEntry texture, CosmeticEffects.UvRegion region) {
        class_1011 pixels = new class_1011(region.width(), region.height(), true);
        class_7764 contents = new class_7764(
                texture.identifier.method_48331("/" + region.x() + "_" + region.y()
                        + "_" + region.width() + "_" + region.height()),
                new class_7771(region.width(), region.height()),
                pixels,
                class_7368.field_38688
        );
        return new ParticleSprite(texture.identifier, contents, texture.width, texture.height, region.x(), region.y());
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest. The same string serves as the
     * cache key and as part of the texture identifier's path.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static NativePipeline particlePipeline(
            class_2960 location,
            boolean cull,
            NativeBlend blendFunction
    ) {
        // Only the blend function selects the shared pipeline; location and cull are not used.
        return blendFunction == NativeBlend.LIGHTNING ? NativePipeline.ADDITIVE_PARTICLE : NativePipeline.BLENDED_PARTICLE;
    }

    static NativeBlend additiveParticleBlendFunction() {
        return NativeBlend.LIGHTNING;
    }

    static class_2960 additiveParticlePipelineLocation() {
        return class_2960.method_60655("sybevex", "pipeline/additive_particle");
    }

    static class_2960 blendedParticlePipelineLocation() {
        return class_2960.method_60655("sybevex", "pipeline/blended_particle");
    }

    static boolean additiveParticlePipelineCull() {
        return ADDITIVE_PARTICLE.isCull();
    }

    static boolean blendedParticlePipelineCull() {
        return BLENDED_PARTICLE.isCull();
    }

    /**
     * Uses the same cache and region wrap as binding but creates no sprite or layer. It returns
     * the region and the sheet size, from which UVs follow: a region at x 16 on a 64-wide sheet
     * starts at u = 0.25.
     */
    static GuiBinding guiBinding(
            CosmeticEffects.ParticleAppearance appearance,
            int ordinal
    ) {
        String digest = sha256(appearance.texturePng());
        TextureEntry texture = TEXTURES.computeIfAbsent(digest, ignored -> loadTexture(digest, appearance));
        CosmeticEffects.UvRegion region = appearance.uvRegions()
                .get(Math.floorMod(ordinal, appearance.uvRegions().size()));
        return new GuiBinding(
                texture.identifier,
                region.x(),
                region.y(),
                region.width(),
                region.height(),
                texture.width,
                texture.height
        );
    }

    /**
     * An active shader pack overrides the material and yields TRANSLUCENT_PARTICLE. Otherwise
     * ADDITIVE maps to the additive pipeline and every other material to the blended one.
     */
    static NativePipeline pipeline(CosmeticEffects.ParticleMaterial material, boolean shaderPackInUse) {
        if (shaderPackInUse) {
            return NativePipeline.TRANSLUCENT_PARTICLE;
        }
        return material == CosmeticEffects.ParticleMaterial.ADDITIVE ? ADDITIVE_PARTICLE : BLENDED_PARTICLE;
    }

    static boolean shaderPackInUse() {
        return SHADER_PACK_IN_USE.getAsBoolean();
    }

    /**
     * Looks up the IrisApi class and its two methods reflectively, so this code runs without that
     * library. If the class or either method is missing, the supplier always reports false.
     */
    private static BooleanSupplier detectShaderPackInUse() {
        try {
            Class<?> apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method getInstance = apiType.getMethod("getInstance");
            Method isShaderPackInUse = apiType.getMethod("isShaderPackInUse");
            // A reflective failure at call time, or any result other than Boolean.TRUE, counts as
            // no shader pack.
            return () -> {
                try {
                    return Boolean.TRUE.equals(isShaderPackInUse.invoke(getInstance.invoke(null)));
                } catch (ReflectiveOperationException | LinkageError unavailable) {
                    return false;
                }
            };
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return () -> false;
        }
    }

    record SpriteBinding(class_1058 sprite, class_1921 layer) {
    }

    record GuiBinding(
            class_2960 texture,
            int u,
            int v,
            int width,
            int height,
            int textureWidth,
            int textureHeight
    ) {
    }

    /**
     * One registered sheet: its identifier, the dimensions used for sprite placement and GUI UVs,
     * and the sprites cut from it, which clear closes.
     */
    private static final class TextureEntry {
        private final class_2960 identifier;
        private final int width;
        private final int height;
        private final Map<String, class_1058> sprites = new LinkedHashMap<>();

        private TextureEntry(class_2960 identifier, int width, int height) {
            this.identifier = identifier;
            this.width = width;
            this.height = height;
        }
    }

    private static final class ParticleSprite extends class_1058 {
        private ParticleSprite(class_2960 atlasLocation, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y) {
            super(atlasLocation, contents, atlasWidth, atlasHeight, x, y);
        }
    }
}
