/*
 * Bakes a small texture atlas of availability badges, one cell per availability colour and theme
 * tone, and draws one cell of it over a friend head. Drawing starts from drawSpec, which turns a
 * row origin into an 18-unit destination square and the UV rectangle of the matching cell. render
 * then builds the resident texture on first use by rasterising all six cells into one ARGB array
 * and handing it to the texture factory. That resident texture is the only mutable state; close
 * releases it, and a later render rebuilds it.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;

import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_332;

/** Baked dual-theme availability atlas for compact Social friend heads. */
final class SybevexCompactPresenceTextureAtlas implements AutoCloseable {
    static final int WRAPPER_SIZE = 24;
    static final int CELL_PADDING = 6;
    /**
     * Each cell is 36 texels square: the 24-texel wrapper plus 6 texels of padding on every side,
     * which keeps the shadow (reaching 16 texels below the cell centre) inside its own cell.
     */
    static final int CELL_SIZE = WRAPPER_SIZE + CELL_PADDING * 2;
    static final int GUI_SIZE = 12;
    /**
     * The padded cell is drawn 18 GUI units wide, the 12-unit wrapper grown by 3 on each side, so
     * 36 texels land on 18 units, two texels per unit.
     */
    static final int DRAW_GUI_SIZE = GUI_SIZE + CELL_PADDING;
    static final int DRAW_OFFSET_GUI = CELL_PADDING / 2;
    static final int ATLAS_COLUMNS = 3;
    static final int ATLAS_ROWS = 2;
    /**
     * The atlas is 108 by 72 texels: three availability columns by two tone rows.
     */
    static final int ATLAS_WIDTH = CELL_SIZE * ATLAS_COLUMNS;
    static final int ATLAS_HEIGHT = CELL_SIZE * ATLAS_ROWS;
    /**
     * Diameters are in texels; the ring is the band between radius 7 and radius 10 around the cell
     * centre at (18, 18).
     */
    static final int OUTER_DIAMETER = 20;
    static final int INNER_DIAMETER = 14;
    static final int OUTER_RADIUS = OUTER_DIAMETER / 2;
    static final int INNER_RADIUS = INNER_DIAMETER / 2;
    /**
     * These alphas equal the high bytes of the two ring colours returned by ringArgb.
     */
    static final int RING_ALPHA_DARK = 0xE6;
    static final int RING_ALPHA_LIGHT = 0xE0;

    /**
     * Each texel is sampled on a 4 by 4 grid, 16 samples, to anti-alias the circle edges.
     */
    private static final int SUPERSAMPLING = 4;
    private static final double SHADOW_OPACITY = 0.10D;

    private final TextureFactory textureFactory;
    /**
     * Created lazily on the first render and cleared by close; null means no texture is held.
     */
    private Resident resident;

    @FunctionalInterface
    interface TextureFactory {
        Resident create(int[] pixels);
    }

    interface Resident extends AutoCloseable {
        void blit(class_332 graphics, int left, int top, int right, int bottom, AtlasUv uv);

        @Override
        void close();
    }

    record Layout(int left, int top, int right, int bottom, int centerX, int centerY) {}

    record AtlasUv(float u0, float u1, float v0, float v1) {}

    record DrawSpec(int left, int top, int right, int bottom, AtlasUv uv, Layout wrapper) {}

    SybevexCompactPresenceTextureAtlas() {
        this(SybevexCompactPresenceTextureAtlas::createTextureResident);
    }

    SybevexCompactPresenceTextureAtlas(TextureFactory textureFactory) {
        this.textureFactory = Objects.requireNonNull(textureFactory, "textureFactory");
    }

    /**
     * Places the 12-unit wrapper at a fixed offset of 17 from the row origin; row (100, 40) gives
     * left 117, top 57, right 129, bottom 69 and centre (123, 63).
     */
    static Layout layout(int rowLeft, int rowTop) {
        return new Layout(rowLeft + 17, rowTop + 17,
                rowLeft + 17 + GUI_SIZE,
                rowTop + 17 + GUI_SIZE,
                rowLeft + 17 + GUI_SIZE / 2,
                rowTop + 17 + GUI_SIZE / 2);
    }

    static DrawSpec drawSpec(
            int rowLeft,
            int rowTop,
            SybevexSocialRuntime.Availability availability,
            SybevexSocialProfileTheme.Theme theme) {
        // The draw rectangle is the wrapper grown by DRAW_OFFSET_GUI on every side, so the badge
        // stays centred on the wrapper while its padding and shadow extend past it.
        Layout wrapper = layout(rowLeft, rowTop);
        return new DrawSpec(
                wrapper.left() - DRAW_OFFSET_GUI,
                wrapper.top() - DRAW_OFFSET_GUI,
                wrapper.right() + DRAW_OFFSET_GUI,
                wrapper.bottom() + DRAW_OFFSET_GUI,
                atlasUv(availability, theme.tone()),
                wrapper);
    }

    /** Maps a padded destination pixel back to its topology-independent source-cell position. */
    static double sampledSourceCenter(int destinationPhysicalPixel) {
        // Accepts 0 to 35 only; the result is the texel centre scaled by CELL_SIZE over CELL_SIZE,
        // so 5 maps to 5.5.
        if (destinationPhysicalPixel < 0 || destinationPhysicalPixel >= CELL_SIZE) {
            throw new IllegalArgumentException("destination pixel is outside the padded cell");
        }
        return (destinationPhysicalPixel + 0.5D) * CELL_SIZE / (double) CELL_SIZE;
    }

    void render(class_332 graphics, DrawSpec spec) {
        // Builds the atlas texture on first use, so no native texture exists until something is
        // drawn.
        ensureResident();
        resident.blit(graphics, spec.left(), spec.top(), spec.right(), spec.bottom(), spec.uv());
    }

    static int compactAvailabilityColor(SybevexSocialRuntime.Availability availability) {
        // IN_GAME shares the SAME_SERVER colour; the high byte is zero because alpha comes from
        // coverage when the cell is rasterised.
        return switch (availability) {
            case SAME_SERVER, IN_GAME -> 0x0000D294;
            case IDLE -> 0x00FCBB00;
            case OFFLINE -> 0x0071717B;
        };
    }

    static int ringArgb(SybevexSocialProfileTheme.Tone tone) {
        return tone == SybevexSocialProfileTheme.Tone.LIGHT
                ? 0xE0FFFFFF
                : 0xE609090B;
    }

    static AtlasUv atlasUv(
            SybevexSocialRuntime.Availability availability,
            SybevexSocialProfileTheme.Tone tone) {
        int column = availabilityIndex(availability);
        // Any tone other than LIGHT uses the top row.
        int row = tone == SybevexSocialProfileTheme.Tone.LIGHT ? 1 : 0;
        // UVs are fractions of the atlas; IDLE in the LIGHT tone, column 1 and row 1, gives u from
        // 36/108 to 72/108 and v from 36/72 to 1.
        return new AtlasUv(
                column * CELL_SIZE / (float) ATLAS_WIDTH,
                (column + 1) * CELL_SIZE / (float) ATLAS_WIDTH,
                row * CELL_SIZE / (float) ATLAS_HEIGHT,
                (row + 1) * CELL_SIZE / (float) ATLAS_HEIGHT);
    }

    static int[] rasterizeAtlas() {
        int[] atlas = new int[ATLAS_WIDTH * ATLAS_HEIGHT];
        // Only three columns are baked; IN_GAME draws from the SAME_SERVER column because
        // availabilityIndex maps both to 0.
        SybevexSocialRuntime.Availability[] states = {
                SybevexSocialRuntime.Availability.SAME_SERVER,
                SybevexSocialRuntime.Availability.IDLE,
                SybevexSocialRuntime.Availability.OFFLINE
        };
        SybevexSocialProfileTheme.Tone[] tones = {
                SybevexSocialProfileTheme.Tone.DARK,
                SybevexSocialProfileTheme.Tone.LIGHT
        };
        for (int row = 0; row < tones.length; row++) {
            for (int column = 0; column < states.length; column++) {
                int[] cell = rasterizeCell(states[column], tones[row]);
                for (int y = 0; y < CELL_SIZE; y++) {
                    // Copies the cell one 36-texel row at a time because cell rows are not
                    // contiguous in the wider atlas; cell row y of column c lands on atlas row
                    // r*36+y at offset c*36.
                    System.arraycopy(cell, y * CELL_SIZE,
                            atlas, (row * CELL_SIZE + y) * ATLAS_WIDTH + column * CELL_SIZE,
                            CELL_SIZE);
                }
            }
        }
        return atlas;
    }

    static int[] rasterizeCell(
            SybevexSocialRuntime.Availability availability,
            SybevexSocialProfileTheme.Tone tone) {
        int[] pixels = new int[CELL_SIZE * CELL_SIZE];
        int fillRgb = compactAvailabilityColor(availability);
        int ring = ringArgb(tone);
        // The ring colour is split so its alpha can be scaled by how much of each texel lies
        // inside the outer circle.
        int ringRgb = ring & 0x00FFFFFF;
        int ringAlpha = ring >>> 24;
        for (int y = 0; y < CELL_SIZE; y++) {
            for (int x = 0; x < CELL_SIZE; x++) {
                int outerSamples = 0;
                int innerSamples = 0;
                double shadowAlpha = 0.0D;
                for (int sy = 0; sy < SUPERSAMPLING; sy++) {
                    double sampleY = y + (sy + 0.5D) / SUPERSAMPLING;
                    for (int sx = 0; sx < SUPERSAMPLING; sx++) {
                        double sampleX = x + (sx + 0.5D) / SUPERSAMPLING;
                        double distance = distanceFromCenter(sampleX, sampleY);
                        if (distance <= OUTER_RADIUS) {
                            outerSamples++;
                        }
                        if (distance <= INNER_RADIUS) {
                            innerSamples++;
                        }
                        // Shadow is gathered only from samples outside the outer circle, yet it is
                        // divided by all 16 samples below.
                        if (distance > OUTER_RADIUS) {
                            shadowAlpha += shadowAt(sampleX, sampleY);
                        }
                    }
                }
                double sampleCount = SUPERSAMPLING * SUPERSAMPLING;
                double outerCoverage = outerSamples / sampleCount;
                double innerCoverage = innerSamples / sampleCount;
                // Layers are composited bottom to top: black shadow, then the ring scaled by outer
                // coverage, then the fill at alpha 255 scaled by inner coverage, so a texel fully
                // inside radius 7 ends fully opaque in the fill colour.
                int argb = shadowArgb(shadowAlpha / sampleCount);
                argb = sourceOver(argb, ringRgb, ringAlpha * outerCoverage);
                argb = sourceOver(argb, fillRgb, 255.0D * innerCoverage);
                pixels[y * CELL_SIZE + x] = argb;
            }
        }
        return pixels;
    }

    int residentCount() {
        // Reports 0 or 1, whether the atlas texture is currently held.
        return resident == null ? 0 : 1;
    }

    @Override
    public void close() {
        if (resident == null) {
            return;
        }
        // The field is cleared before closing so a close that throws still leaves the atlas empty
        // and the next render rebuilds it.
        Resident closing = resident;
        resident = null;
        closing.close();
    }

    private void ensureResident() {
        if (resident != null) {
            return;
        }
        // Rasterises all six cells and hands the array to the factory in one step; a null result
        // is rejected and leaves the field null.
        resident = Objects.requireNonNull(textureFactory.create(rasterizeAtlas()), "textureFactory returned null");
    }

    private static Resident createTextureResident(int[] pixels) {
        class_1011 image = new class_1011(ATLAS_WIDTH, ATLAS_HEIGHT, true);
        try {
            for (int y = 0; y < ATLAS_HEIGHT; y++) {
                for (int x = 0; x < ATLAS_WIDTH; x++) {
                    NativePixels.set(image, x, y, pixels[y * ATLAS_WIDTH + x]);
                }
            }
            class_1043 texture = new NativeDynamicTexture(
                    () -> "Sybevex Social compact presence atlas", image);
            // Clearing the local hands the image to the texture, so the finally block closes it
            // only when copying or texture construction throws.
            image = null;
            return new TextureResident(texture);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private static int availabilityIndex(SybevexSocialRuntime.Availability availability) {
        return switch (availability) {
            case SAME_SERVER, IN_GAME -> 0;
            case IDLE -> 1;
            case OFFLINE -> 2;
        };
    }

    private static double distanceFromCenter(double x, double y) {
        double dx = x - CELL_SIZE / 2.0D;
        double dy = y - CELL_SIZE / 2.0D;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static double shadowAt(double x, double y) {
        double first = blurredCircleShadow(x, y, 4.0D, 6.0D, 6.0D);
        double second = blurredCircleShadow(x, y, 2.0D, 4.0D, 5.0D);
        // The two shadows combine as 1 - (1 - a)(1 - b), which stays at or below 1; with both at
        // their 0.10 maximum the result is 0.19.
        return 1.0D - (1.0D - first) * (1.0D - second);
    }

    private static double blurredCircleShadow(
            double x,
            double y,
            double offsetY,
            double blur,
            double radius) {
        double dx = x - CELL_SIZE / 2.0D;
        // The shadow circle sits offsetY texels below the cell centre.
        double dy = y - (CELL_SIZE / 2.0D + offsetY);
        double distance = Math.sqrt(dx * dx + dy * dy);
        // edge is 1 inside radius and falls to 0 at radius + blur, then is smoothed as 3e^2 -
        // 2e^3; for the first shadow at distance 8 from its shifted centre, edge is 4/6, smoothed
        // to about 0.741, giving about 0.074.
        double edge = clamp((radius + blur - distance) / blur);
        return SHADOW_OPACITY * edge * edge * (3.0D - 2.0D * edge);
    }

    private static int shadowArgb(double coverage) {
        // Produces black with alpha from coverage; 0.19 gives alpha 48.
        int alpha = (int) Math.round(clamp(coverage) * 255.0D);
        return alpha << 24;
    }

    private static int sourceOver(int destination, int sourceRgb, double sourceAlpha) {
        // sourceAlpha is on the 0 to 255 scale; it is clamped and rounded, and a zero result
        // returns the destination unchanged.
        int alpha = (int) Math.round(clamp(sourceAlpha / 255.0D) * 255.0D);
        if (alpha == 0) {
            return destination;
        }
        int destinationAlpha = destination >>> 24;
        // Over operator on straight, non-premultiplied colours: output alpha is a + d(255 -
        // a)/255, and each channel is weighted by its share of that alpha; over a transparent
        // texel a ring at alpha 230 keeps its own colour.
        int outputAlpha = alpha + (int) Math.round(destinationAlpha * (255 - alpha) / 255.0D);
        if (outputAlpha == 0) {
            return 0;
        }
        double sourceWeight = alpha / (double) outputAlpha;
        double destinationWeight = destinationAlpha * (255 - alpha) / (255.0D * outputAlpha);
        int red = (int) Math.round(((sourceRgb >> 16) & 0xFF) * sourceWeight
                + ((destination >> 16) & 0xFF) * destinationWeight);
        int green = (int) Math.round(((sourceRgb >> 8) & 0xFF) * sourceWeight
                + ((destination >> 8) & 0xFF) * destinationWeight);
        int blue = (int) Math.round((sourceRgb & 0xFF) * sourceWeight
                + (destination & 0xFF) * destinationWeight);
        return (outputAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static double clamp(double value) {
        return Math.min(1.0D, Math.max(0.0D, value));
    }

    private record TextureResident(class_1043 texture) implements Resident {
        @Override
        public void blit(class_332 graphics, int left, int top, int right, int bottom, AtlasUv uv) {
            NativeGuiTextureBlit.blit(
                    graphics,
                    texture.method_4624(),
                    NativeTextureFilter.LINEAR,
                    left,
                    top,
                    right,
                    bottom,
                    uv.u0(),
                    uv.u1(),
                    uv.v0(),
                    uv.v1());
        }

        @Override
        public void close() {
            texture.close();
        }
    }
}
