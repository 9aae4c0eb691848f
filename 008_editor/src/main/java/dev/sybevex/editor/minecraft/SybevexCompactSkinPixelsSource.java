/*
 * Turns the texture id taken from a class_8685 into a checked copy of its 64x64 pixel array, for
 * callers on the render thread. resolve first looks up the live texture and reads its pixels when
 * it is a class_1043 whose image is still allocated and 64x64. Otherwise it opens the texture's
 * resource and decodes it with class_1011.method_4309. Both paths go through success, which
 * rejects any other size, and only accepted results are stored in an access-ordered map of at most
 * 16 entries. The lookup, resource, decoder and thread-check steps are injected, so tests can
 * build the class without a running client.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.mixin.NativeImagePixelsAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_8685;

/**
 * Resolves the 64x64 pixels of a skin texture, first from its dynamic texture and otherwise from
 * the texture's resource. Only successful resolutions are kept, in a bounded most-recently-used
 * cache keyed by texture id and texture identity. Results hold their own pixel copies and no
 * Minecraft GPU resources.
 */
final class SybevexCompactSkinPixelsSource {
    static final int SKIN_SIZE = 64;
    static final int PIXEL_COUNT = SKIN_SIZE * SKIN_SIZE;
    /**
     * Bound on cached successes; once a seventeenth entry is added, remember evicts the least
     * recently used one.
     */
    static final int MAX_CACHED_SUCCESSES = 16;

    @FunctionalInterface
    interface TextureLookup {
        ManagedTexture lookup(class_2960 textureId);
    }

    @FunctionalInterface
    interface RenderThreadGuard {
        void assertOnRenderThread();
    }

    /**
     * identity is the object that the cache key compares by reference, and a null identity makes
     * resolve return empty. pixels may return null or a wrongly sized TexturePixels, and success
     * rejects both.
     */
    interface ManagedTexture {
        Object identity();
        TexturePixels pixels();
    }

    /**
     * pixels is expected to hold width*height entries; a null array marks a size that was read
     * without reading its pixels.
     */
    record TexturePixels(int width, int height, int[] pixels) {}

    @FunctionalInterface
    interface ResourceLookup {
        InputStream open(class_2960 textureId) throws IOException;
    }

    @FunctionalInterface
    interface ResourceDecoder {
        DecodedPixels decode(InputStream input) throws IOException;
    }

    /**
     * resourceCopy calls close after success has copied the pixels into a Result, so an
     * implementation may free its backing image there.
     */
    interface DecodedPixels extends AutoCloseable {
        int width();
        int height();
        int[] pixels();

        @Override
        void close();
    }

    /**
     * Keeps its own 4096-entry copy and hands out copies from pixels(), so callers cannot change
     * cached data through it.
     */
    static final class Result {
        private final class_2960 textureId;
        private final Object textureIdentity;
        private final int[] pixels;
        /**
         * Null until first requested; SybevexSocialProfileTheme.headLuminance then computes it
         * once, and the value is kept.
         */
        private Double headLuminance;

        private Result(class_2960 textureId, Object textureIdentity, int[] pixels) {
            this.textureId = Objects.requireNonNull(textureId, "textureId");
            this.textureIdentity = textureIdentity; this.pixels = Arrays.copyOf(pixels, PIXEL_COUNT);
        }

        class_2960 textureId() { return textureId; }
        Object textureIdentity() { return textureIdentity; }
        int[] pixels() { return Arrays.copyOf(pixels, pixels.length); }
        double headLuminance() {
            if (headLuminance == null) headLuminance = SybevexSocialProfileTheme.headLuminance(pixels);
            return headLuminance;
        }
    }

    private final TextureLookup textureLookup;
    private final ResourceLookup resourceLookup;
    private final ResourceDecoder resourceDecoder;
    private final RenderThreadGuard renderThreadGuard;
    /**
     * Access-ordered because the third argument is true. Each get in resolve moves a hit to the
     * end, so the first key in iteration is always the least recently used.
     */
    private final LinkedHashMap<CacheKey, Result> successes = new LinkedHashMap<>(
            MAX_CACHED_SUCCESSES, 0.75F, true);

    /**
     * Wires the real lookups from the client returned by class_310.method_1551() and asserts the
     * render thread on every resolve.
     */
    SybevexCompactSkinPixelsSource() {
        this(class_310.method_1551());
    }

    private SybevexCompactSkinPixelsSource(class_310 minecraft) {
        this(textureLookup(minecraft), resourceLookup(minecraft.method_1478()),
                SybevexCompactSkinPixelsSource::decodeNativeImage, RenderSystem::assertOnRenderThread);
    }

    /**
     * Uses a no-op thread guard, for callers off the render thread such as tests.
     */
    SybevexCompactSkinPixelsSource(
            TextureLookup textureLookup, ResourceLookup resourceLookup, ResourceDecoder resourceDecoder
    ) {
        this(textureLookup, resourceLookup, resourceDecoder, () -> {});
    }

    SybevexCompactSkinPixelsSource(
            TextureLookup textureLookup, ResourceLookup resourceLookup, ResourceDecoder resourceDecoder,
            RenderThreadGuard renderThreadGuard
    ) {
        this.textureLookup = Objects.requireNonNull(textureLookup, "textureLookup");
        this.resourceLookup = Objects.requireNonNull(resourceLookup, "resourceLookup");
        this.resourceDecoder = Objects.requireNonNull(resourceDecoder, "resourceDecoder");
        this.renderThreadGuard = Objects.requireNonNull(renderThreadGuard, "renderThreadGuard");
    }

    /**
     * A null skin or a null id from comp_1626() throws NullPointerException instead of returning
     * empty.
     */
    Optional<Result> resolve(class_8685 skin) {
        class_8685 checkedSkin = Objects.requireNonNull(skin, "skin");
        class_2960 textureId = Objects.requireNonNull(Objects.requireNonNull(checkedSkin.comp_1626(),
                "skin.body"), "skin.body.texturePath");
        return resolve(textureId);
    }

    Optional<Result> resolve(class_2960 textureId) {
        // The guard runs first, so a call on the wrong thread fails before the texture registry is
        // touched.
        renderThreadGuard.assertOnRenderThread(); class_2960 checkedId = Objects.requireNonNull(textureId, "textureId");
        // A lookup that throws is treated like a missing texture.
        ManagedTexture managed = null; try { managed = textureLookup.lookup(checkedId); } catch (RuntimeException ignored) {}
        // Without an identity there is no cache key, so resolve returns empty without trying the
        // resource path.
        Object identity = managed == null ? null : managed.identity(); if (identity == null) return Optional.empty();
        // Keys compare identity by reference, so a new texture object under the same id misses the
        // cache and is read again; the old entry stays until it is evicted.
        CacheKey key = new CacheKey(checkedId, identity); Result cached = successes.get(key);
        if (cached != null) return Optional.of(cached);
        // The live texture is tried before the resource. A null read, a wrongly sized read or a
        // thrown exception falls through to the resource path.
        if (managed != null) {
            try {
                Result dynamic = success(checkedId, identity, managed.pixels());
                if (dynamic != null) return Optional.of(remember(key, dynamic));
            } catch (RuntimeException ignored) {}
        }
        // Failures are never stored, so an id that cannot be resolved is retried in full on every
        // call.
        Result resource = resourceCopy(checkedId, identity); return resource == null ? Optional.empty() : Optional.of(remember(key, resource));
    }

    int successCacheSize() { return successes.size(); }

    /**
     * Returns null on a null stream, a null decode, a wrong size, or any IOException or
     * RuntimeException.
     */
    private Result resourceCopy(class_2960 textureId, Object identity) {
        try {
            InputStream input = resourceLookup.open(textureId); if (input == null) return null;
            // Listing input as a resource closes it even when decode throws. A null decoded value
            // is allowed because try-with-resources skips null resources, and the decoded image is
            // closed only after success has copied its pixels.
            try (InputStream stream = input; DecodedPixels decoded = resourceDecoder.decode(input)) {
                if (decoded == null) return null;
                return success(textureId, identity, new TexturePixels(decoded.width(), decoded.height(), decoded.pixels()));
            }
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    private Result remember(CacheKey key, Result result) {
        // put on an existing key replaces its value and, with access ordering, moves the entry to
        // the end.
        successes.put(key, result);
        while (successes.size() > MAX_CACHED_SUCCESSES) successes.remove(successes.keySet().iterator().next());
        return result;
    }

    private static Result success(
            class_2960 textureId, Object identity, TexturePixels source
    ) {
        // Example: a 64x32 texture fails here and yields null, so the dynamic path hands over to
        // the resource path, which rejects it the same way.
        if (identity == null || source == null || source.width() != SKIN_SIZE || source.height() != SKIN_SIZE) return null;
        // Also rejects an array whose length is not 4096, even when width and height both say 64.
        int[] pixels = source.pixels(); if (pixels == null || pixels.length != PIXEL_COUNT) return null;
        return new Result(textureId, identity, pixels);
    }

    /**
     * Wraps a registered texture and uses the texture object itself as its identity. Pixels are
     * read only from class_1043 instances whose method_4525 image is present and still allocated.
     */
    private static ManagedTexture dynamicTexture(class_1044 texture) {
        return new ManagedTexture() {
            @Override public Object identity() { return texture; }
            @Override public TexturePixels pixels() {
                if (!(texture instanceof class_1043 dynamic)) return null;
                class_1011 image = dynamic.method_4525();
                // A zero native pointer means the image has already been freed.
                if (image == null || ((NativeImagePixelsAccessor) (Object) image).sybevex$pixels() == 0L)
                    return null;
                // A wrong size is reported with a null array, so success rejects it without any
                // pixels being read.
                if (image.method_4307() != SKIN_SIZE || image.method_4323() != SKIN_SIZE)
                    return new TexturePixels(image.method_4307(), image.method_4323(), null);
                return new TexturePixels(SKIN_SIZE, SKIN_SIZE, NativePixels.pixels(image));
            }
        };
    }

    /**
     * The returned lookup asks method_1531() for the texture on every call, so it sees a texture
     * that later replaces the same id.
     */
    private static TextureLookup textureLookup(class_310 minecraft) {
        Objects.requireNonNull(minecraft, "minecraft");
        return textureId -> {
            class_1044 texture = minecraft.method_1531().method_4619(textureId);
            return texture == null ? null : dynamicTexture(texture);
        };
    }

    private static ResourceLookup resourceLookup(class_3300 resourceManager) {
        Objects.requireNonNull(resourceManager, "resourceManager"); return resourceManager::open;
    }

    /**
     * Decodes the stream into a class_1011 at once, and the wrapper owns that image until close.
     */
    private static DecodedPixels decodeNativeImage(InputStream input) throws IOException {
        class_1011 image = class_1011.method_4309(input);
        return new DecodedPixels() {
            private class_1011 current = image;
            @Override public int width() { return current.method_4307(); }
            @Override public int height() { return current.method_4323(); }
            @Override public int[] pixels() { return NativePixels.pixels(current); }
            // Calling close more than once is harmless: current is cleared before the image is
            // closed, so later calls return early.
            @Override public void close() {
                if (current == null) return; class_1011 closing = current;
                current = null; closing.close();
            }
        };
    }

    /**
     * The identity half is compared with == and hashed with System.identityHashCode, so it matches
     * the same object rather than an equal one.
     */
    private static final class CacheKey {
        private final class_2960 textureId;
        private final Object textureIdentity;

        private CacheKey(class_2960 textureId, Object textureIdentity) {
            this.textureId = textureId;
            this.textureIdentity = textureIdentity;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CacheKey key)) return false;
            return textureId.equals(key.textureId) && textureIdentity == key.textureIdentity;
        }

        @Override
        public int hashCode() {
            return 31 * textureId.hashCode() + System.identityHashCode(textureIdentity);
        }
    }
}
