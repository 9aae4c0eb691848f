/*
 * Builds a 52x52 ARGB avatar for a friend row: a see-through ring drawn as a rounded rectangle
 * and, one pixel further in, the player's head sampled from a 72x72 headshot made by
 * SybevexPlayerHeadRaster. Edges are smoothed by counting 4x4 subsamples inside each rounded
 * rectangle, and both layers are blended source-over onto a transparent pixel. Offline avatars get
 * a gray, more transparent pass over the finished pixels. drawSpec places the result as a 26-pixel
 * square one pixel inside the row, so the canvas is drawn at half size.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.ui.api.UiEditorStyles;

import java.util.Objects;

/** Friend avatar shaping and rounded ring compositing for compact rows. */
final class SybevexCompactAvatarRaster {
    /**
     * Canvas is the 48 px head plus a 2 px border on every side.
     */
    static final int CANVAS_SIZE = 52;
    static final int HEAD_SIZE = 48;
    static final int HEAD_RADIUS = 12;
    /**
     * Ring rectangle spans 50 px, one pixel outside the head on each side.
     */
    static final int OUTER_SIZE = HEAD_SIZE + 2;
    static final int OUTER_RADIUS = 13;
    static final int SKIN_SIZE = 64;
    static final int FACE_SOURCE_X = 8;
    static final int FACE_SOURCE_Y = 8;
    static final int HAT_SOURCE_X = 40;
    static final int HAT_SOURCE_Y = 8;
    static final int GUI_DRAW_SIZE = 26;
    /**
     * 4x4 = 16 samples per pixel for edge coverage.
     */
    private static final int SUPERSAMPLING = 4;

    private SybevexCompactAvatarRaster() {}

    enum Appearance { ONLINE, OFFLINE }

    record DrawSpec(int left, int top, int right, int bottom) {}

    /** Screen rectangle of the avatar inside a friend row. */
    static DrawSpec drawSpec(int rowLeft, int rowTop) {
        // One pixel inset from the row corner, 26 px square.
        return new DrawSpec(rowLeft + 1, rowTop + 1, rowLeft + 1 + GUI_DRAW_SIZE, rowTop + 1 + GUI_DRAW_SIZE);
    }

    /** Online avatar with the default corner radii. */
    static int[] rasterize(int[] skin, SybevexSocialProfileTheme.Tone tone) {
        return rasterize(skin, tone, Appearance.ONLINE);
    }

    /** Avatar with the default corner radii. */
    static int[] rasterize(int[] skin, SybevexSocialProfileTheme.Tone tone, Appearance appearance) {
        return rasterize(skin, tone, appearance, null);
    }

    /**
     * Avatar with an optional corner radius relative to the head size; null keeps the default radii.
     * The ring and the head each get their own rounded mask.
     */
    static int[] rasterize(int[] skin, SybevexSocialProfileTheme.Tone tone, Appearance appearance, Double radius) {
        Objects.requireNonNull(appearance, "appearance");
        // A given radius is a fraction of the head size after UiEditorStyles.validateRadius: 0.25
        // gives 12 px, the default. The ring gets one more pixel, capped at 25 (half of 50), so
        // 0.5 gives head 24 and ring 25.
        double headRadius = radius == null ? HEAD_RADIUS
                : HEAD_SIZE * UiEditorStyles.validateRadius(radius.doubleValue());
        double outerRadius = radius == null ? OUTER_RADIUS : Math.min(OUTER_SIZE / 2.0, headRadius + 1.0);
        int[] headshot = compositeFace(skin);
        int[] pixels = new int[CANVAS_SIZE * CANVAS_SIZE];
        int ring = ringArgb(tone);
        // Ring colour is split so coverage can scale its alpha; the dark tone's alpha is 230.
        int ringRgb = ring & 0x00FF_FFFF;
        int ringAlpha = ring >>> 24;

        for (int y = 0; y < CANVAS_SIZE; y++) for (int x = 0; x < CANVAS_SIZE; x++) {
            // Ring covers 1..51 and head 2..50 in canvas pixels, each with its own rounded
            // corners.
            double outerCoverage = roundedCoverage(x, y, 1, 1, CANVAS_SIZE - 1, CANVAS_SIZE - 1, outerRadius);
            double headCoverage = roundedCoverage(x, y, 2, 2, CANVAS_SIZE - 2, CANVAS_SIZE - 2, headRadius);
            // Ring over transparent with coverage-scaled alpha: a corner pixel 8/16 covered gets
            // alpha 115 from 230.
            int argb = sourceOver(0, ringRgb, ringAlpha * outerCoverage);
            // Every pixel samples the face, including those outside the head; zero head coverage
            // there makes the face add nothing.
            int faceArgb = headshot[faceTexelIndex(x, y)];
            argb = sourceOver(argb, faceArgb, (faceArgb >>> 24) * headCoverage);
            pixels[y * CANVAS_SIZE + x] = argb;
        }
        // Applied after compositing, so the ring turns gray too.
        if (appearance == Appearance.OFFLINE) for (int index = 0; index < pixels.length; index++) pixels[index] = offlineArgb(pixels[index]);
        return pixels;
    }

    /** Grayscale by luminance with alpha reduced to 55 percent. */
    static int offlineArgb(int onlineArgb) {
        int alpha = onlineArgb >>> 24;
        // Fully transparent pixels stay 0.
        if (alpha == 0) return 0;
        int red = onlineArgb >> 16 & 0xff, green = onlineArgb >> 8 & 0xff, blue = onlineArgb & 0xff;
        // Luma weights for red, green and blue; pure red 255 gives gray 54.
        int gray = (int) Math.round(0.2126 * red + 0.7152 * green + 0.0722 * blue);
        // Integer 55 percent: alpha 230 becomes 126.
        int offlineAlpha = alpha * 55 / 100;
        return offlineAlpha << 24 | gray << 16 | gray << 8 | gray;
    }

    /** Delegates to the shared player head raster. */
    static int[] compositeFace(int[] skin) { return SybevexPlayerHeadRaster.render(skin); }

    static int faceTexelIndex(int physicalX, int physicalY) {
        // Skip the two-pixel border, then map pixel centers of the 48x48 head onto the 72x72 headshot.
        int x = Math.max(0, Math.min(47, physicalX - 2));
        int y = Math.max(0, Math.min(47, physicalY - 2));
        // Scale is 72/48 = 1.5 measured at pixel centres: x 0 gives 0, x 10 gives 15, x 47 gives
        // 71, the last column.
        int sourceX = (2 * x + 1) * 72 / 96;
        int sourceY = (2 * y + 1) * 72 / 96;
        return sourceY * 72 + sourceX;
    }

    static int ringArgb(SybevexSocialProfileTheme.Tone tone) {
        // Light tone gets a near-white ring; every other tone a near-black one.
        return tone == SybevexSocialProfileTheme.Tone.LIGHT ? 0xe0ffffff : 0xe6090a0b;
    }

    static int sourceOver(int destination, int source) { return SybevexPlayerHeadRaster.sourceOver(destination, source); }

    private static int sourceOver(int destination, int sourceRgb, double sourceAlpha) {
        // Coverage-scaled alpha is clamped to 0..255 and rounded before packing.
        int alpha = (int) Math.round(clamp(sourceAlpha / 255.0) * 255.0);
        return sourceOver(destination, alpha << 24 | (sourceRgb & 0x00FFFFFF));
    }

    private static double roundedCoverage(int pixelX, int pixelY, double left, double top, double right, double bottom,
            double radius) {
        int covered = 0;
        for (int sy = 0; sy < SUPERSAMPLING; sy++) {
            // Samples sit at subpixel centres, offsets 0.125, 0.375, 0.625 and 0.875.
            double y = pixelY + (sy + 0.5) / SUPERSAMPLING;
            for (int sx = 0; sx < SUPERSAMPLING; sx++)
                if (insideRoundedRect(pixelX + (sx + 0.5) / SUPERSAMPLING, y, left, top, right, bottom, radius)) covered++;
        }
        // Fraction of samples inside; 12 of 16 gives 0.75.
        return covered / (double) (SUPERSAMPLING * SUPERSAMPLING);
    }

    private static boolean insideRoundedRect(double x, double y, double left, double top, double right, double bottom,
            double radius) {
        // Bounds are half-open, so right and bottom edges are excluded.
        if (x < left || x >= right || y < top || y >= bottom) return false;
        // The point is compared with the nearest point of the rectangle shrunk by radius: along
        // straight edges the distance is 0, and only corner samples further than radius away are
        // outside. Radius 0 gives a plain rectangle.
        double closestX = Math.max(left + radius, Math.min(x, right - radius));
        double closestY = Math.max(top + radius, Math.min(y, bottom - radius));
        double dx = x - closestX, dy = y - closestY;
        return dx * dx + dy * dy <= radius * radius;
    }

    private static double clamp(double value) { return Math.min(1.0, Math.max(0.0, value)); }
}
