/*
 * Rasterises rounded-square profile surfaces with a gradient fill and a one-texel gradient
 * outline, and keeps each result as a resident texture keyed by theme colours, tone and radius.
 * render looks up the key, rasterising and uploading on a miss, then blits the texture; the map is
 * kept in least-recently-used order and trimmed to maxEntries. beginFrame and endFrame bracket
 * drawing: textures evicted while a frame is open are queued and closed two frames later at a
 * beginFrame, while evictions outside a frame close at once. clear and close release both live and
 * queued textures.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;
import dev.sybevex.ui.api.UiEditorStyles;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_332;

/**
 * Resident raster cache for compact profile surfaces, keyed by theme colours and radius.
 *
 * <p>The rasteriser is deterministic and Minecraft-free. Only the explicit buffer
 * preparation path converts a finished ARGB array to a native texture. Textures
 * evicted while a frame is open are closed at a later frame boundary.</p>
 */
final class SybevexCompactProfileSurfaceTextureCache implements AutoCloseable {
    static final int GUI_SIZE = 28;
    /**
     * The raster is 56 texels square, two texels per GUI unit.
     */
    static final int PHYSICAL_SIZE = GUI_SIZE * 2;
    static final int HEAD_PADDING = 4;
    static final int OUTER_RADIUS = 16;
    static final int INNER_RADIUS = 15;
    static final int SUPERSAMPLING = 4;
    /**
     * Upper bound and default for the number of resident textures; the constructor rejects
     * anything outside 1 to 16.
     */
    static final int MAX_ENTRIES = 16;

    /**
     * A texture retired during frame n is closed by the beginFrame that starts frame n + 2.
     */
    private static final long DEFERRED_CLOSE_FRAMES = 2L;

    private final int maxEntries;
    private final Rasterizer rasterizer;
    private final ResidentFactory residentFactory;

    @FunctionalInterface
    interface Rasterizer {
        int[] rasterize(Key key);
    }

    @FunctionalInterface
    interface ResidentFactory {
        Resident create(Key key, int[] pixels);
    }

    interface Resident extends AutoCloseable {
        void blit(class_332 graphics, int left, int top, int right, int bottom);

        @Override
        void close();
    }

    /**
     * Themes that agree on all five colour and tone fields share a texture; radius is boxed so
     * null means the default corner radius, and record equality compares it with Double.equals.
     */
    record Key(
            int surfaceStartRgb,
            int surfaceEndRgb,
            int outlineStartRgb,
            int outlineEndRgb,
            SybevexSocialProfileTheme.Tone tone,
            Double radius) {
        static Key from(SybevexSocialProfileTheme.Theme theme) {
            return from(theme, null);
        }

        static Key from(SybevexSocialProfileTheme.Theme theme, Double radius) {
            // A non-null radius is checked here, so an invalid value fails before a key is built
            // or cached.
            if (radius != null) {
                UiEditorStyles.validateRadius(radius.doubleValue());
            }
            return new Key(
                    theme.surfaceStartRgb(),
                    theme.surfaceEndRgb(),
                    theme.outlineStartRgb(),
                    theme.outlineEndRgb(),
                    theme.tone(),
                    radius);
        }

        /**
         * Rebuilds a theme from the stored fields so the default rasteriser needs only the key.
         */
        SybevexSocialProfileTheme.Theme theme() {
            return new SybevexSocialProfileTheme.Theme(
                    surfaceStartRgb,
                    surfaceEndRgb,
                    outlineStartRgb,
                    outlineEndRgb,
                    tone);
        }
    }

    /**
     * closeAtFrame is the frame number at whose start the texture may be closed.
     */
    private record Retired(long closeAtFrame, Resident resident) {}

    /**
     * Access order true makes get move an entry to the end, so iteration starts at the least
     * recently drawn key.
     */
    private final LinkedHashMap<Key, Resident> residents =
            new LinkedHashMap<>(MAX_ENTRIES, 0.75F, true);
    /**
     * frame only grows and each entry is appended with frame + 2, so the queue stays sorted by
     * closeAtFrame.
     */
    private final Deque<Retired> retired = new ArrayDeque<>();
    private long frame;
    private boolean frameOpen;

    SybevexCompactProfileSurfaceTextureCache() {
        this(MAX_ENTRIES,
                key -> rasterize(key.theme(), key.radius()),
                SybevexCompactProfileSurfaceTextureCache::createTextureResident);
    }

    SybevexCompactProfileSurfaceTextureCache(
            int maxEntries,
            Rasterizer rasterizer,
            ResidentFactory residentFactory) {
        if (maxEntries < 1 || maxEntries > MAX_ENTRIES) {
            throw new IllegalArgumentException("maxEntries must be between 1 and " + MAX_ENTRIES);
        }
        this.maxEntries = maxEntries;
        this.rasterizer = Objects.requireNonNull(rasterizer, "rasterizer");
        this.residentFactory = Objects.requireNonNull(residentFactory, "residentFactory");
    }

    void beginFrame() {
        // The counter advances before release, so an entry queued in frame 5 with closeAtFrame 7
        // is closed when frame 7 begins.
        frame++;
        frameOpen = true;
        releaseRetiredTextures();
    }

    void endFrame() {
        frameOpen = false;
    }

    boolean frameOpen() {
        return frameOpen;
    }

    void render(
            class_332 graphics,
            int left,
            int top,
            int right,
            int bottom,
            SybevexSocialProfileTheme.Theme theme) {
        render(graphics, left, top, right, bottom, theme, null);
    }

    void render(
            class_332 graphics,
            int left,
            int top,
            int right,
            int bottom,
            SybevexSocialProfileTheme.Theme theme,
            Double radius) {
        Key key = Key.from(theme, radius);
        // A hit also refreshes the key's recency in the access-ordered map.
        Resident resident = residents.get(key);
        if (resident == null) {
            int[] pixels = rasterizer.rasterize(key);
            // Rejects a raster that is not 56 by 56, 3136 pixels, before any texture is made from
            // it.
            if (pixels.length != PHYSICAL_SIZE * PHYSICAL_SIZE) {
                throw new IllegalStateException("Compact profile raster has an invalid pixel count");
            }
            resident = Objects.requireNonNull(
                    residentFactory.create(key, pixels),
                    "residentFactory returned null");
            residents.put(key, resident);
            // The new entry is the most recent and at least one slot exists, so eviction removes
            // older keys and never the one about to be drawn.
            evictToBound();
        }
        resident.blit(graphics, left, top, right, bottom);
    }

    static int[] rasterize(SybevexSocialProfileTheme.Theme theme) {
        return rasterize(theme, null);
    }

    static int[] rasterize(SybevexSocialProfileTheme.Theme theme, Double radius) {
        // A null radius uses 16 texels; otherwise the value returned by validateRadius is scaled
        // by 48 and padded by 4, so 0.25 also gives 16.
        double resolvedOuterRadius = radius == null
                ? OUTER_RADIUS
                : 48.0D * UiEditorStyles.validateRadius(radius.doubleValue()) + HEAD_PADDING;
        int[] pixels = new int[PHYSICAL_SIZE * PHYSICAL_SIZE];
        for (int y = 0; y < PHYSICAL_SIZE; y++) {
            for (int x = 0; x < PHYSICAL_SIZE; x++) {
                int sampleCount = 0;
                double red = 0.0D;
                double green = 0.0D;
                double blue = 0.0D;
                for (int sy = 0; sy < SUPERSAMPLING; sy++) {
                    for (int sx = 0; sx < SUPERSAMPLING; sx++) {
                        double sampleX = x + (sx + 0.5D) / SUPERSAMPLING;
                        double sampleY = y + (sy + 0.5D) / SUPERSAMPLING;
                        // Samples outside the outer rounded square add nothing, which lowers the
                        // texel's alpha.
                        if (!insideRounded(sampleX, sampleY, 0.0D, 0.0D,
                                PHYSICAL_SIZE, PHYSICAL_SIZE, resolvedOuterRadius)) {
                            continue;
                        }
                        int color;
                        // Samples inside the shape inset by one texel, with a radius one smaller,
                        // take the surface gradient; the one-texel band between the two shapes
                        // takes the outline gradient.
                        if (insideRounded(sampleX, sampleY, 1.0D, 1.0D,
                                PHYSICAL_SIZE - 1.0D, PHYSICAL_SIZE - 1.0D,
                                resolvedOuterRadius - 1.0D)) {
                            color = gradientRgb(theme.surfaceEndRgb(), theme.surfaceStartRgb(),
                                    155.0D, sampleX, sampleY);
                        } else {
                            color = gradientRgb(theme.outlineStartRgb(), theme.outlineEndRgb(),
                                    135.0D, sampleX, sampleY);
                        }
                        red += (color >> 16) & 255;
                        green += (color >> 8) & 255;
                        blue += color & 255;
                        sampleCount++;
                    }
                }
                // Texels with no covered sample stay 0, fully transparent.
                if (sampleCount == 0) {
                    continue;
                }
                // Alpha is covered samples over 16 while colour averages covered samples only, so
                // an edge texel with 8 samples covered gets alpha 128 at full colour strength.
                int alpha = (int) Math.round(sampleCount * 255.0D
                        / (SUPERSAMPLING * SUPERSAMPLING));
                int redByte = (int) Math.round(red / sampleCount);
                int greenByte = (int) Math.round(green / sampleCount);
                int blueByte = (int) Math.round(blue / sampleCount);
                pixels[y * PHYSICAL_SIZE + x] =
                        (alpha << 24) | (redByte << 16) | (greenByte << 8) | blueByte;
            }
        }
        return pixels;
    }

    static double gradientRatio(double angleDegrees, double x, double y) {
        // 0 degrees points up, toward smaller y, and 90 degrees points right.
        double angle = Math.toRadians(angleDegrees);
        double directionX = Math.sin(angle);
        double directionY = -Math.cos(angle);
        double center = PHYSICAL_SIZE / 2.0D;
        // extent is half the square's length along the direction, so the ratio runs from 0 at the
        // rearmost corner to 1 at the foremost; at 90 degrees extent is 28, and x 0 and 56 give 0
        // and 1.
        double extent = (Math.abs(directionX) * PHYSICAL_SIZE
                + Math.abs(directionY) * PHYSICAL_SIZE) / 2.0D;
        double projection = (x - center) * directionX + (y - center) * directionY;
        return clamp(0.5D + projection / (2.0D * extent));
    }

    static int gradientRgb(
            int startRgb,
            int endRgb,
            double angleDegrees,
            double x,
            double y) {
        return interpolate(startRgb, endRgb, gradientRatio(angleDegrees, x, y));
    }

    int residentCount() {
        return residents.size();
    }

    int retiredCount() {
        return retired.size();
    }

    @Override
    public void close() {
        clear();
    }

    void clear() {
        frameOpen = false;
        RuntimeException failure = null;
        // Every texture is closed even if some throw: the first failure is kept, later ones are
        // suppressed onto it, and it is thrown only after both collections are emptied.
        for (Resident resident : residents.values()) {
            failure = closeResident(resident, failure);
        }
        residents.clear();
        while (!retired.isEmpty()) {
            failure = closeResident(retired.removeFirst().resident(), failure);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void evictToBound() {
        Iterator<Map.Entry<Key, Resident>> entries = residents.entrySet().iterator();
        // Removes through the iterator, from the least recently used end, until the size is back
        // within maxEntries.
        while (residents.size() > maxEntries && entries.hasNext()) {
            Resident resident = entries.next().getValue();
            entries.remove();
            retire(resident);
        }
    }

    private void retire(Resident resident) {
        // Inside an open frame the close is deferred by DEFERRED_CLOSE_FRAMES; outside one it
        // happens immediately.
        if (frameOpen) {
            retired.addLast(new Retired(frame + DEFERRED_CLOSE_FRAMES, resident));
        } else {
            resident.close();
        }
    }

    private void releaseRetiredTextures() {
        // Stops at the first entry not yet due, since later entries are due no sooner.
        while (!retired.isEmpty() && retired.peekFirst().closeAtFrame() <= frame) {
            retired.removeFirst().resident().close();
        }
    }

    private static RuntimeException closeResident(Resident resident, RuntimeException earlier) {
        try {
            resident.close();
        } catch (RuntimeException failure) {
            if (earlier == null) {
                return failure;
            }
            earlier.addSuppressed(failure);
        }
        return earlier;
    }

    private static Resident createTextureResident(Key key, int[] pixels) {
        class_1011 image = new class_1011(PHYSICAL_SIZE, PHYSICAL_SIZE, true);
        try {
            for (int y = 0; y < PHYSICAL_SIZE; y++) {
                for (int x = 0; x < PHYSICAL_SIZE; x++) {
                    NativePixels.set(image, x, y, pixels[y * PHYSICAL_SIZE + x]);
                }
            }
            class_1043 texture = new NativeDynamicTexture(
                    () -> "Sybevex Social compact profile surface", image);
            // Once the image is passed to the texture the local is cleared, so finally closes it
            // only if copying or construction throws.
            image = null;
            return new TextureResident(texture, PHYSICAL_SIZE, PHYSICAL_SIZE);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private static boolean insideRounded(
            double x,
            double y,
            double left,
            double top,
            double right,
            double bottom,
            double radius) {
        // Right and bottom are exclusive.
        if (x < left || x >= right || y < top || y >= bottom) {
            return false;
        }
        // The nearest point on the rectangle shrunk by radius drives the corner test: samples
        // along straight edges have zero distance, while corner samples must lie within radius of
        // the corner centre.
        double nearestX = clamp(x, left + radius, right - radius);
        double nearestY = clamp(y, top + radius, bottom - radius);
        double dx = x - nearestX;
        double dy = y - nearestY;
        return dx * dx + dy * dy <= radius * radius;
    }

    private static int interpolate(int start, int end, double ratio) {
        // Channels are mixed linearly and the result carries no alpha; ratio 0 gives start and 1
        // gives end.
        int red = (int) Math.round(((start >> 16) & 255) * (1.0D - ratio)
                + ((end >> 16) & 255) * ratio);
        int green = (int) Math.round(((start >> 8) & 255) * (1.0D - ratio)
                + ((end >> 8) & 255) * ratio);
        int blue = (int) Math.round((start & 255) * (1.0D - ratio)
                + (end & 255) * ratio);
        return (red << 16) | (green << 8) | blue;
    }

    private static double clamp(double value) {
        return Math.min(1.0D, Math.max(0.0D, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.min(maximum, Math.max(minimum, value));
    }

    private record TextureResident(class_1043 texture, int width, int height) implements Resident {
        @Override
        public void blit(class_332 graphics, int left, int top, int right, int bottom) {
            NativeGuiTextureBlit.blit(
                    graphics,
                    texture.method_4624(),
                    NativeTextureFilter.NEAREST,
                    left,
                    top,
                    right,
                    bottom,
                    0.0F,
                    1.0F,
                    0.0F,
                    1.0F);
        }

        @Override
        public void close() {
            texture.close();
        }
    }
}
