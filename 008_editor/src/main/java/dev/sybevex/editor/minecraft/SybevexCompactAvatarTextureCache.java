/*
 * Caches compact avatar textures and draws them. On a miss, the cache rasterizes a 52x52 pixel
 * array, uploads it through a resident factory and then draws it into the draw spec rectangle.
 * Entries are keyed by texture id, source identity, tone, appearance and optional radius. An
 * access-ordered map bounded by maxEntries evicts the least recently used entry. Entries evicted
 * while a frame is open are queued and closed at the second beginFrame after eviction; entries
 * evicted outside a frame close at once. Callers bracket drawing with beginFrame and endFrame, and
 * clear or close releases every texture.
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
import net.minecraft.class_2960;
import net.minecraft.class_332;

final class SybevexCompactAvatarTextureCache implements AutoCloseable {
    static final int PHYSICAL_SIZE = 52;

    /**
     * 52 / 2 gives 26, so each GUI unit covers two physical texture pixels.
     */
    static final int GUI_SIZE = PHYSICAL_SIZE / 2;
    /**
     * Upper bound accepted by the validating constructor, and the capacity the default constructor
     * uses.
     */
    static final int MAX_ENTRIES = 16;
    /**
     * The UVs span the whole texture, and V reuses the U bounds, so the full 52x52 image is drawn.
     */
    static final float SOURCE_U0 = 0.0F;
    static final float SOURCE_U1 = 1.0F;
    static final float SOURCE_V0 = SOURCE_U0;
    static final float SOURCE_V1 = SOURCE_U1;

    /**
     * A texture evicted during frame F is scheduled to close at frame F + 2.
     */
    private static final long DEFERRED_CLOSE_FRAMES = 2L;

    private final int maxEntries;
    private final StyledRasterizer rasterizer;
    private final ResidentFactory residentFactory;
    // Access-ordered, so iteration starts at the least recently used entry.
    private final LinkedHashMap<Key, Resident> residents = new LinkedHashMap<>(16, 0.75F, true);
    private final Deque<Retired> retired = new ArrayDeque<>();

    /**
     * Advanced only by beginFrame, so it counts frames and orders the retired queue.
     */
    private long frame;
    /**
     * Decides in retire whether an evicted texture must wait or can close immediately.
     */
    private boolean frameOpen;

    SybevexCompactAvatarTextureCache() {
        this(MAX_ENTRIES,
                (source, tone, appearance, radius) -> SybevexCompactAvatarRaster.rasterize(
                        source.pixels(), tone, appearance, radius),
                SybevexCompactAvatarTextureCache::createTextureResident);
    }

    /**
     * Adapts a rasterizer that takes no radius by dropping the radius argument.
     */
    SybevexCompactAvatarTextureCache(
            int maxEntries,
            Rasterizer rasterizer,
            ResidentFactory residentFactory
    ) {
        this(maxEntries, (source, tone, appearance, radius) -> rasterizer.rasterize(
                source, tone, appearance), residentFactory);
        // The lambda passed to the delegate is never null, so this check is what rejects a null
        // rasterizer.
        Objects.requireNonNull(rasterizer, "rasterizer");
    }

    SybevexCompactAvatarTextureCache(
            int maxEntries,
            StyledRasterizer rasterizer,
            ResidentFactory residentFactory
    ) {
        // Only 1 through 16 are accepted; a bound of zero would evict every new entry.
        if (maxEntries < 1 || maxEntries > MAX_ENTRIES) {
            throw new IllegalArgumentException("maxEntries must be between 1 and " + MAX_ENTRIES);
        }
        this.maxEntries = maxEntries;
        this.rasterizer = Objects.requireNonNull(rasterizer, "rasterizer");
        this.residentFactory = Objects.requireNonNull(residentFactory, "residentFactory");
    }

    /**
     * The frame advances before the release step, so textures scheduled for this frame number are
     * closed now.
     */
    void beginFrame() {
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
            SybevexCompactAvatarRaster.DrawSpec drawSpec,
            SybevexCompactSkinPixelsSource.Result source,
            SybevexSocialProfileTheme.Tone tone
    ) {
        render(graphics, drawSpec, source, tone, SybevexCompactAvatarRaster.Appearance.ONLINE);
    }

    void render(
            class_332 graphics,
            SybevexCompactAvatarRaster.DrawSpec drawSpec,
            SybevexCompactSkinPixelsSource.Result source,
            SybevexSocialProfileTheme.Tone tone,
            SybevexCompactAvatarRaster.Appearance appearance
    ) {
        render(graphics, drawSpec, source, tone, appearance, null);
    }

    void render(
            class_332 graphics,
            SybevexCompactAvatarRaster.DrawSpec drawSpec,
            SybevexCompactSkinPixelsSource.Result source,
            SybevexSocialProfileTheme.Tone tone,
            SybevexCompactAvatarRaster.Appearance appearance,
            Double radius
    ) {
        Objects.requireNonNull(drawSpec, "drawSpec");
        Objects.requireNonNull(source, "source");
        // A null radius forms its own key, distinct from any explicit radius value.
        Key key = new Key(source.textureId(), source.textureIdentity(), tone, appearance, radius);
        Resident resident = residents.get(key);
        if (resident == null) {
            int[] pixels = rasterizer.rasterize(source, tone, appearance, radius);
            // The raster must hold exactly 52 * 52 = 2704 pixels, read row by row when the texture
            // is filled.
            if (pixels == null || pixels.length != PHYSICAL_SIZE * PHYSICAL_SIZE) {
                throw new IllegalStateException("Compact avatar raster has an invalid pixel count");
            }
            resident = Objects.requireNonNull(
                    residentFactory.create(key, pixels), "residentFactory returned null");
            // The new entry is inserted before eviction, which makes it the most recently used.
            // Since maxEntries is at least 1, eviction never removes the entry that is about to be
            // drawn.
            residents.put(key, resident);
            evictToBound();
        }
        resident.blit(graphics, drawSpec);
    }

    /**
     * Maps a destination pixel to the centre of the source pixel it samples. For example, pixel 0
     * gives (0.5 / 52) * 1 * 52 = 0.5 and pixel 51 gives 51.5, so each destination pixel lines up
     * with exactly one source pixel.
     */
    static double sampledSourceCenter(int destinationPhysicalPixel) {
        if (destinationPhysicalPixel < 0 || destinationPhysicalPixel >= PHYSICAL_SIZE) {
            throw new IllegalArgumentException("destination pixel outside compact avatar texture");
        }
        double sourceU = SOURCE_U0
                + ((destinationPhysicalPixel + 0.5D) / PHYSICAL_SIZE)
                * (SOURCE_U1 - SOURCE_U0);
        return sourceU * PHYSICAL_SIZE;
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

    /**
     * Closes live and retired textures immediately, ignoring any deferral. Every close is
     * attempted even after a failure, and only then is the first failure thrown.
     */
    void clear() {
        frameOpen = false;
        RuntimeException failure = null;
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

    /**
     * Iteration begins at the least recently used entry. Removing through the iterator keeps the
     * map and the iterator consistent while the cache shrinks back to maxEntries.
     */
    private void evictToBound() {
        Iterator<Map.Entry<Key, Resident>> entries = residents.entrySet().iterator();
        while (residents.size() > maxEntries && entries.hasNext()) {
            Resident resident = entries.next().getValue();
            entries.remove();
            retire(resident);
        }
    }

    /**
     * An evicted texture may still be in use by drawing already issued this frame, so while a
     * frame is open it is queued instead of closed.
     */
    private void retire(Resident resident) {
        if (frameOpen) {
            retired.addLast(new Retired(frame + DEFERRED_CLOSE_FRAMES, resident));
        } else {
            resident.close();
        }
    }

    private void releaseRetiredTextures() {
        // Entries are appended with a non-decreasing frame + 2, so the queue is sorted by close
        // frame and can stop at the first entry that is not yet due.
        while (!retired.isEmpty() && retired.peekFirst().closeAtFrame() <= frame) {
            retired.removeFirst().resident().close();
        }
    }

    /**
     * Returns the first failure, with each later failure added to it as suppressed, so one failing
     * close does not stop the rest.
     */
    private static RuntimeException closeResident(
            Resident resident,
            RuntimeException earlier
    ) {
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

    /**
     * Copies the row-major pixel array into a native image and wraps it in a dynamic texture.
     */
    private static Resident createTextureResident(Key key, int[] pixels) {
        class_1011 image = new class_1011(PHYSICAL_SIZE, PHYSICAL_SIZE, true);
        try {
            for (int y = 0; y < PHYSICAL_SIZE; y++) {
                for (int x = 0; x < PHYSICAL_SIZE; x++) {
                    NativePixels.set(image, x, y, pixels[y * PHYSICAL_SIZE + x]);
                }
            }
            class_1043 texture = new NativeDynamicTexture(
                    () -> "Sybevex Social compact avatar " + key.textureId(),
                    image);
            // After this point the texture owns the image, so clearing the local reference keeps
            // the finally block from closing it. If the copy or the texture construction throws,
            // the image is closed instead.
            image = null;
            return new TextureResident(texture);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    @FunctionalInterface
    interface Rasterizer {
        int[] rasterize(
                SybevexCompactSkinPixelsSource.Result source,
                SybevexSocialProfileTheme.Tone tone,
                SybevexCompactAvatarRaster.Appearance appearance
        );
    }

    @FunctionalInterface
    interface StyledRasterizer {
        int[] rasterize(
                SybevexCompactSkinPixelsSource.Result source,
                SybevexSocialProfileTheme.Tone tone,
                SybevexCompactAvatarRaster.Appearance appearance,
                Double radius
        );
    }

    @FunctionalInterface
    interface ResidentFactory {
        Resident create(Key key, int[] pixels);
    }

    /**
     * Close is redeclared without a checked exception, so the cache can call it without try
     * blocks.
     */
    interface Resident extends AutoCloseable {
        void blit(class_332 graphics, SybevexCompactAvatarRaster.DrawSpec drawSpec);

        @Override
        void close();
    }

    record Key(
            class_2960 textureId,
            Object textureIdentity,
            SybevexSocialProfileTheme.Tone tone,
            SybevexCompactAvatarRaster.Appearance appearance,
            Double radius
    ) {
        /**
         * Builds the same key as a render call made without a radius.
         */
        Key(
                class_2960 textureId,
                Object textureIdentity,
                SybevexSocialProfileTheme.Tone tone,
                SybevexCompactAvatarRaster.Appearance appearance
        ) {
            this(textureId, textureIdentity, tone, appearance, null);
        }

        /**
         * Radius is validated only when present, and null stays a valid value.
         */
        Key {
            Objects.requireNonNull(textureId, "textureId");
            Objects.requireNonNull(textureIdentity, "textureIdentity");
            Objects.requireNonNull(tone, "tone");
            Objects.requireNonNull(appearance, "appearance");
            if (radius != null) {
                UiEditorStyles.validateRadius(radius);
            }
        }

        /**
         * Texture identity is compared by reference, so a new source object with an equal id still
         * misses the cache and gets a fresh raster.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Key key)) {
                return false;
            }
            return textureId.equals(key.textureId)
                    && textureIdentity == key.textureIdentity
                    && tone == key.tone
                    && appearance == key.appearance
                    && Objects.equals(radius, key.radius);
        }

        @Override
        public int hashCode() {
            int result = textureId.hashCode();
            // Uses the identity hash to match the reference comparison in equals.
            result = 31 * result + System.identityHashCode(textureIdentity);
            result = 31 * result + tone.hashCode();
            result = 31 * result + appearance.hashCode();
            return 31 * result + Objects.hashCode(radius);
        }
    }

    /**
     * Pairs a retired texture with the frame number at which releaseRetiredTextures may close it.
     */
    private record Retired(long closeAtFrame, Resident resident) {
    }

    private record TextureResident(class_1043 texture) implements Resident {
        @Override
        public void blit(class_332 graphics, SybevexCompactAvatarRaster.DrawSpec drawSpec) {
            // Draws with nearest filtering across the full UV range, stretching the texture over
            // the draw spec rectangle.
            NativeGuiTextureBlit.blit(
                    graphics,
                    texture.method_4624(),
                    NativeTextureFilter.NEAREST,
                    drawSpec.left(),
                    drawSpec.top(),
                    drawSpec.right(),
                    drawSpec.bottom(),
                    SOURCE_U0,
                    SOURCE_U1,
                    SOURCE_V0,
                    SOURCE_V1);
        }

        @Override
        public void close() {
            texture.close();
        }
    }
}
