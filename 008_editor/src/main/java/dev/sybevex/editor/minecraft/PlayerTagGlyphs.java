/*
 * Gives each registered tag texture a private-use code point and serves it as a glyph through
 * wrapped glyph sources. reserveMarker hands out code points in increasing order, and add and
 * remove keep a texture map and a glyph-info map in step for each marker. wrap returns one cached
 * WrappedSource per delegate instance; it answers lookups for registered markers and passes every
 * other code point to the delegate. Glyph size and spacing come from PlayerTagLayoutRuntime each
 * time they are asked for, and the animation frame comes from the system clock, so layout edits
 * and animation show up without re-registering anything.
 */
package dev.sybevex.editor.minecraft;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_377;
import net.minecraft.class_379;
import net.minecraft.class_382;
import net.minecraft.class_383;

/**
 * Serves private-use tag glyphs by wrapping existing glyph providers; all other code points are
 * delegated to the wrapped provider.
 */
final class PlayerTagGlyphs {
    /**
     * Markers range from 0xF0000 through 0xFFFFD inclusive, which is 65534 code points.
     */
    private static final int FIRST_MARKER = 0xF0000;
    private static final int LAST_MARKER = 0xFFFFD;

    private static final Map<Integer, PlayerTagTexture> TEXTURES = new HashMap<>();
    private static final Map<Integer, class_379> INFOS = new HashMap<>();
    private static final Map<class_377, class_377> SOURCES = new IdentityHashMap<>();
    /**
     * Only clear resets this counter, so markers freed by remove are not handed out again.
     */
    private static int nextMarker = FIRST_MARKER;

    private PlayerTagGlyphs() {
    }

    static int reserveMarker() {
        // Throws once all 65534 markers have been issued since the last clear.
        if (nextMarker > LAST_MARKER) {
            throw new IllegalStateException("Tag glyph budget is full");
        }
        return nextMarker++;
    }

    static void add(PlayerTagTexture texture) {
        // Both maps are keyed by marker, so adding a texture with an existing marker replaces the
        // earlier one.
        TEXTURES.put(texture.marker(), texture);
        INFOS.put(texture.marker(), new GlyphInfo(texture.marker()));
    }

    static void remove(PlayerTagTexture texture) {
        TEXTURES.remove(texture.marker());
        INFOS.remove(texture.marker());
    }

    static class_377 wrap(class_377 delegate) {
        // Identity keys give each delegate instance exactly one wrapper, which clear later closes.
        return SOURCES.computeIfAbsent(delegate, WrappedSource::new);
    }

    static void clear() {
        TEXTURES.clear();
        INFOS.clear();
        for (class_377 wrapped : SOURCES.values()) {
            wrapped.close();
        }
        SOURCES.clear();
        // Resetting the counter lets markers start again from 0xF0000 after everything has been
        // dropped.
        nextMarker = FIRST_MARKER;
    }

    private static class_382 glyph(int codePoint) {
        PlayerTagTexture entry = TEXTURES.get(codePoint);
        if (entry == null) {
            // Null makes WrappedSource fall back to the delegate.
            return null;
        }
        Geometry geometry = geometry();
        // Current animation frame, counted in 50 ms ticks.
        long ticks = Math.floorDiv(System.nanoTime(), 50_000_000L);
        // Example: with ticksPerFrame 2 and frameCount 4, tick 13 gives floorDiv 6 and floorMod 2,
        // so the glyph uses the fraction range 0.5 to 0.75; floor operations keep the frame in
        // range.
        int frame = Math.floorMod(Math.floorDiv(ticks, entry.ticksPerFrame()), entry.frameCount());
        return new class_382(entry.renderTypes(), 0F,
                1F, (float) frame / entry.frameCount(),
                (float) (frame + 1) / entry.frameCount(),
                geometry.left(), geometry.right(), geometry.top(), geometry.bottom());
    }

    /**
     * Glyph box built from the fixed tag size and the current layout's offset and gap.
     */
    static Geometry geometry() {
        var layout = PlayerTagLayoutRuntime.layout();
        float size = PlayerTagLayoutRuntime.TAG_SIZE_PIXELS;
        // Example: with the default layout (offset 0, gap 1) the advance is 9, the box spans 0 to
        // 8 horizontally and 0 to 8 vertically.
        return new Geometry(size + layout.gapPixels(), 0F, size, layout.verticalOffsetPixels(),
                layout.verticalOffsetPixels() + size);
    }

    record Geometry(float advance, float left, float right, float top, float bottom) {
    }

    private record GlyphInfo(int marker) implements class_379 {
        public float getAdvance() {
            // Read on every call, so a changed gap shows up without re-adding the texture.
            return geometry().advance();
        }

        public class_382 bake(Function<class_383, class_382> stitch) {
            // stitch is not used; the result can be null if the marker's texture was removed after
            // this info was handed out.
            return glyph(marker);
        }
    }

    private static final class WrappedSource extends class_377 {
        private final class_377 delegate;

        private WrappedSource(class_377 delegate) {
            super(class_310.method_1551().method_1531(), PlayerTagTextureManager.tagFont());
            this.delegate = delegate;
        }

        @Override
        public class_382 method_2014(int codePoint) {
            // Registered markers are checked before the delegate, so a delegate glyph on the same
            // code point is shadowed.
            class_382 own = glyph(codePoint);
            return own == null ? delegate.method_2014(codePoint) : own;
        }

        @Override
        public class_379 method_2011(int codePoint, boolean filterFishy) {
            class_379 own = INFOS.get(codePoint);
            return own == null ? delegate.method_2011(codePoint, filterFishy) : own;
        }

        @Override
        public class_382 method_2013(class_379 info) {
            // These two calls are always forwarded unchanged.
            return delegate.method_2013(info);
        }

        @Override
        public class_382 method_22943() {
            return delegate.method_22943();
        }
    }
}
