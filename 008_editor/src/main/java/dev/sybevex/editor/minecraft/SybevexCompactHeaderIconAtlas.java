/*
 * Builds a 72 by 20 ARGB atlas holding three small header icons, one per 24 by 20 cell, and draws
 * them through a texture created on first use. rasterizeAtlas asks rasterizeCell for each Icon.
 * The chevron is filled from a character bitmap, and the other two icons come from supersampled
 * stroke coverage of circles, cubic curves and segments; each cell is then copied into its column.
 * The first render hands that array to the TextureFactory and keeps the returned Resident until
 * close releases it, and later renders reuse it. drawSpec and atlasUv turn an icon's cell-local
 * bounds into a screen rectangle and normalized texture coordinates for the blit.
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

/**
 * Holds at most one Resident, from the first render until close; a render after close builds a new
 * one.
 */
final class SybevexCompactHeaderIconAtlas implements AutoCloseable {
    /**
     * Each icon occupies one cell, and the arrays from rasterizeCell are CELL_WIDTH * CELL_HEIGHT
     * pixels, row-major.
     */
    static final int CELL_WIDTH = 24;
    static final int CELL_HEIGHT = 20;
    static final int ATLAS_COLUMNS = 3;
    /**
     * Cells sit side by side in one row, so the atlas is 72 by 20 pixels and a column index times
     * CELL_WIDTH gives a cell's x offset.
     */
    static final int ATLAS_WIDTH = CELL_WIDTH * ATLAS_COLUMNS;
    static final int ATLAS_HEIGHT = CELL_HEIGHT;
    static final int CHEVRON_REGION_WIDTH = 4;
    static final int CHEVRON_REGION_HEIGHT = 6;
    /**
     * The chevron bitmap's rightmost column has no '#', so only 3 of its 4 region columns carry
     * colour.
     */
    static final int CHEVRON_OPAQUE_WIDTH = 3;
    static final int CHEVRON_OPAQUE_HEIGHT = 6;
    static final int FRIENDS_REGION_WIDTH = 20;
    static final int FRIENDS_REGION_HEIGHT = CELL_HEIGHT;
    /**
     * Stroke icons are authored in a 24-unit square space that rasterizeStrokeCell scales onto the
     * 20-pixel region, 1.2 units per pixel.
     */
    static final int FRIENDS_VIEWBOX_SIZE = 24;
    /**
     * Samples per axis per pixel; 4 gives 16 coverage samples per pixel.
     */
    static final int FRIENDS_SUPERSAMPLING = 4;
    /**
     * Measured in viewbox units; a sample counts as inked when it lies within half of this, 1.0
     * unit, of the outline.
     */
    static final double FRIENDS_STROKE_WIDTH = 2.0d;
    static final int USER_ADD_REGION_WIDTH = 20;
    static final int USER_ADD_REGION_HEIGHT = CELL_HEIGHT;
    static final int USER_ADD_VIEWBOX_SIZE = 24;
    static final int USER_ADD_SUPERSAMPLING = 4;
    static final double USER_ADD_STROKE_WIDTH = 2.0d;
    /**
     * Colours are ARGB; the chevron is written with the full value, while stroke icons keep only
     * the RGB part and replace alpha with coverage.
     */
    static final int CHEVRON_COLOR = 0xFF6C6C73;
    static final int FRIENDS_COLOR = 0xFFC4B5FD;
    static final int USER_ADD_COLOR = 0xFFF4F4F5;

    /**
     * Each constant places its icon in an atlas column and gives its region and opaque area in
     * cell-local pixels; rasterizeAtlas walks values() in declaration order.
     */
    enum Icon {
        CHEVRON(0, 10, 7, CHEVRON_REGION_WIDTH, CHEVRON_REGION_HEIGHT, 0, 0, CHEVRON_OPAQUE_WIDTH,
                CHEVRON_OPAQUE_HEIGHT, CHEVRON_COLOR),
        FRIENDS(1, 2, 0, FRIENDS_REGION_WIDTH, FRIENDS_REGION_HEIGHT, 0, 0, FRIENDS_REGION_WIDTH,
                FRIENDS_REGION_HEIGHT, FRIENDS_COLOR),
        USER_ADD(2, 2, 0, USER_ADD_REGION_WIDTH, USER_ADD_REGION_HEIGHT, 0, 0, USER_ADD_REGION_WIDTH,
                USER_ADD_REGION_HEIGHT, USER_ADD_COLOR);

        private final int column;
        private final Bounds bounds;
        private final Bounds opaqueBounds;
        private final int color;

        /**
         * left and top place the region inside the cell, and the opaque offsets are relative to
         * that region. For CHEVRON, bounds become (10, 7, 14, 13) and opaqueBounds become (10, 7,
         * 13, 13).
         */
        Icon(int column, int left, int top, int regionWidth, int regionHeight, int opaqueLeft,
                int opaqueTop, int opaqueWidth, int opaqueHeight, int color) {
            this.column = column;
            this.bounds = new Bounds(left, top, left + regionWidth, top + regionHeight);
            this.opaqueBounds = new Bounds(
                    left + opaqueLeft,
                    top + opaqueTop,
                    left + opaqueLeft + opaqueWidth,
                    top + opaqueTop + opaqueHeight);
            this.color = color;
        }

        int column() {
            return column;
        }

        Bounds bounds() {
            return bounds;
        }

        Bounds opaqueBounds() {
            return opaqueBounds;
        }

        int color() {
            return color;
        }
    }

    /**
     * right and bottom are exclusive, so width and height are plain differences.
     */
    record Bounds(int left, int top, int right, int bottom) {
        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    /**
     * Texture coordinates as fractions of the whole atlas, from 0 to 1.
     */
    record AtlasUv(float u0, float u1, float v0, float v1) {
    }

    enum Sampling {
        NEAREST
    }

    /**
     * Screen rectangle with exclusive right and bottom, plus the atlas area to draw into it.
     */
    record DrawSpec(int left, int top, int right, int bottom, AtlasUv uv, Sampling sampling) {
    }

    /**
     * Turns the finished atlas, row-major ARGB of ATLAS_WIDTH * ATLAS_HEIGHT pixels, into a
     * drawable Resident; ensureResident rejects a null result.
     */
    @FunctionalInterface
    interface TextureFactory {
        Resident create(int[] argbPixels);
    }

    /**
     * Holder of the uploaded atlas; close is redeclared without a checked exception, so callers
     * need no try-catch.
     */
    interface Resident extends AutoCloseable {
        void blit(class_332 graphics, DrawSpec spec);

        @Override
        void close();
    }

    /**
     * Each string is one row from top to bottom, and each character is one pixel: '#' is coloured
     * and '.' stays transparent.
     */
    private static final String[] CHEVRON = {
            "..#.",
            ".##.",
            "###.",
            "###.",
            ".##.",
            "..#."};
    /**
     * Circles are stroked as rings, so the distance used is how far a point lies from the
     * circumference, not from the centre.
     */
    private static final Circle[] FRIENDS_HEADS = {
            new Circle(18.5d, 9.5d, 1.5d),
            new Circle(5.5d, 9.5d, 1.5d),
            new Circle(12.0d, 7.0d, 3.0d)
    };
    /**
     * Cubic segments in viewbox units, each flattened into FRIENDS_CURVE_STEPS chords when
     * distances are measured.
     */
    private static final Cubic[] FRIENDS_PATH = {
            new Cubic(4.135d, 14.1d, 2.9d, 14.39d, 2.0d, 15.25d, 2.0d, 15.93d),
            new Cubic(2.0d, 15.93d, 2.0d, 16.431d, 2.493d, 16.719d, 3.25d, 16.867d),
            new Cubic(19.865d, 14.1d, 21.1d, 14.39d, 22.0d, 15.25d, 22.0d, 15.93d),
            new Cubic(22.0d, 15.93d, 22.0d, 16.431d, 21.507d, 16.719d, 20.75d, 16.867d),
            new Cubic(18.0d, 16.857d, 18.0d, 18.514d, 15.314d, 19.0d, 12.0d, 19.0d),
            new Cubic(12.0d, 19.0d, 8.686d, 19.0d, 6.0d, 18.514d, 6.0d, 16.857d),
            new Cubic(6.0d, 16.857d, 6.0d, 15.2d, 8.686d, 13.0d, 12.0d, 13.0d),
            new Cubic(12.0d, 13.0d, 15.314d, 13.0d, 18.0d, 15.2d, 18.0d, 16.857d)
    };
    private static final int FRIENDS_CURVE_STEPS = 48;
    private static final Circle[] USER_ADD_HEADS = {
            new Circle(11.0d, 7.0d, 4.0d)
    };
    private static final Cubic[] USER_ADD_PATH = {
            new Cubic(12.21d, 14.064d, 11.8d, 14.02d, 11.4d, 14.0d, 11.0d, 14.0d),
            new Cubic(11.0d, 14.0d, 6.582d, 14.0d, 3.0d, 16.567d, 3.0d, 18.5d),
            new Cubic(3.0d, 18.5d, 3.0d, 20.433d, 6.582d, 21.0d, 11.0d, 21.0d),
            new Cubic(11.0d, 21.0d, 11.226d, 21.0d, 11.45d, 20.998d, 11.672d, 20.995d)
    };
    /**
     * Two straight strokes crossing at (18, 18), measured with distanceToSegment.
     */
    private static final Segment[] USER_ADD_SEGMENTS = {
            new Segment(18.0d, 15.0d, 18.0d, 21.0d),
            new Segment(15.0d, 18.0d, 21.0d, 18.0d)
    };
    private static final int USER_ADD_CURVE_STEPS = 48;

    private final TextureFactory textureFactory;
    /**
     * Null until the first render, and null again after close.
     */
    private Resident resident;

    /**
     * The default factory uploads the atlas as a dynamic texture through the compat wrappers.
     */
    SybevexCompactHeaderIconAtlas() {
        this(SybevexCompactHeaderIconAtlas::createTextureResident);
    }

    SybevexCompactHeaderIconAtlas(TextureFactory textureFactory) {
        this.textureFactory = Objects.requireNonNull(textureFactory, "textureFactory");
    }

    static Bounds bounds(Icon icon) {
        return Objects.requireNonNull(icon, "icon").bounds();
    }

    static Bounds opaqueBounds(Icon icon) {
        return Objects.requireNonNull(icon, "icon").opaqueBounds();
    }

    /**
     * Adds the cell's x offset to the region's left edge and divides by the atlas size. FRIENDS:
     * left = 1 * 24 + 2 = 26, so u runs from 26/72 to 46/72 and v from 0/20 to 20/20. CHEVRON gets
     * u from 10/72 to 14/72 and v from 7/20 to 13/20.
     */
    static AtlasUv atlasUv(Icon icon) {
        Bounds bounds = bounds(icon);
        int left = icon.column() * CELL_WIDTH + bounds.left();
        return new AtlasUv(
                left / (float) ATLAS_WIDTH,
                (left + bounds.width()) / (float) ATLAS_WIDTH,
                bounds.top() / (float) ATLAS_HEIGHT,
                bounds.bottom() / (float) ATLAS_HEIGHT);
    }

    // The atlas is rasterized at twice the GUI scale, so the drawn size is half the region, rounded up.
    static DrawSpec drawSpec(int left, int top, Icon icon) {
        // CHEVRON's 4 by 6 region draws as 2 by 3, and FRIENDS's 20 by 20 region draws as 10 by
        // 10; an odd width of 5 would give 3.
        Bounds bounds = bounds(icon);
        return new DrawSpec(left, top, left + (bounds.width() + 1) / 2, top + (bounds.height() + 1) / 2,
                atlasUv(icon), Sampling.NEAREST);
    }

    /**
     * Maps a physical destination pixel across twice the drawSpec width back to a source x offset
     * within the region, taken at the pixel centre. For FRIENDS the destination width is 20, so
     * pixel 0 gives 0.5 and pixel 19 gives 19.5.
     */
    static double sampledSourceCenter(Icon icon, int destinationPhysicalPixel) {
        Bounds bounds = bounds(icon);
        int destinationWidth = drawSpec(0, 0, icon).right() * 2;
        if (destinationPhysicalPixel < 0 || destinationPhysicalPixel >= destinationWidth) {
            throw new IllegalArgumentException("destination pixel outside icon region");
        }
        return (destinationPhysicalPixel + 0.5d) * bounds.width() / destinationWidth;
    }

    /**
     * Vertical counterpart of sampledSourceCenter. For CHEVRON the destination height is 3 * 2 =
     * 6, the same as its 6-pixel region, so pixel 2 maps to 2.5.
     */
    static double sampledSourceCenterY(Icon icon, int destinationPhysicalPixel) {
        Bounds bounds = bounds(icon);
        int destinationHeight = drawSpec(0, 0, icon).bottom() * 2;
        if (destinationPhysicalPixel < 0 || destinationPhysicalPixel >= destinationHeight) {
            throw new IllegalArgumentException("destination pixel outside icon region");
        }
        return (destinationPhysicalPixel + 0.5d) * bounds.height() / destinationHeight;
    }

    /**
     * Returns the viewbox coordinate that rasterizeStrokeCell samples at the centre of physical
     * pixel p, including its one-pixel shift: (p - 0.5) * 24 / 20. Pixel 0 gives -0.6 and pixel 19
     * gives 22.2.
     */
    static double sampledFriendsViewBoxCenter(int destinationPhysicalPixel) {
        if (destinationPhysicalPixel < 0 || destinationPhysicalPixel >= FRIENDS_REGION_WIDTH) {
            throw new IllegalArgumentException("destination pixel outside Friends viewport");
        }
        return (destinationPhysicalPixel - 0.5d) * FRIENDS_VIEWBOX_SIZE / FRIENDS_REGION_WIDTH;
    }

    /**
     * spec is checked before the texture is built, so a null spec never triggers rasterizing or
     * upload.
     */
    void render(class_332 graphics, DrawSpec spec) {
        Objects.requireNonNull(spec, "spec");
        ensureResident();
        resident.blit(graphics, spec);
    }

    /**
     * Reports whether a texture is held: 0 before the first render and after close, 1 otherwise.
     */
    int residentCount() {
        return resident == null ? 0 : 1;
    }

    @Override
    public void close() {
        if (resident == null) {
            return;
        }
        // The field is cleared before closing, so if the resident's close throws, the atlas still
        // drops it and a later render creates a fresh one; a second close returns early.
        Resident closing = resident;
        resident = null;
        closing.close();
    }

    private void ensureResident() {
        if (resident != null) {
            return;
        }
        // Rasterizing and upload happen only here, once per resident. If the factory returns null,
        // requireNonNull throws before the assignment, the field stays null and the next render
        // retries.
        Resident created = textureFactory.create(rasterizeAtlas());
        resident = Objects.requireNonNull(created, "textureFactory returned null");
    }

    /**
     * Any icon other than FRIENDS and USER_ADD falls through to the chevron bitmap, so a new
     * constant needs its own branch.
     */
    static int[] rasterizeCell(Icon icon) {
        Objects.requireNonNull(icon, "icon");
        if (icon == Icon.FRIENDS) {
            return rasterizeFriendsCell(icon);
        }
        if (icon == Icon.USER_ADD) {
            return rasterizeUserAddCell(icon);
        }
        return rasterizeChevronCell(icon);
    }

    /**
     * Copies each '#' of the bitmap into the cell at the region's top-left corner, and everything
     * else stays 0, fully transparent. Row 0, column 2 lands at cell pixel (12, 7).
     */
    private static int[] rasterizeChevronCell(Icon icon) {
        int[] pixels = new int[CELL_WIDTH * CELL_HEIGHT];
        Bounds bounds = icon.bounds();
        for (int y = 0; y < CHEVRON.length; y++) {
            for (int x = 0; x < CHEVRON[y].length(); x++) {
                if (CHEVRON[y].charAt(x) == '#') {
                    pixels[(bounds.top() + y) * CELL_WIDTH + bounds.left() + x] = icon.color();
                }
            }
        }
        return pixels;
    }

    private static int[] rasterizeFriendsCell(Icon icon) {
        return rasterizeStrokeCell(icon, FRIENDS_VIEWBOX_SIZE, FRIENDS_SUPERSAMPLING, FRIENDS_STROKE_WIDTH,
                SybevexCompactHeaderIconAtlas::friendsStrokeDistance);
    }

    private static int[] rasterizeUserAddCell(Icon icon) {
        return rasterizeStrokeCell(icon, USER_ADD_VIEWBOX_SIZE, USER_ADD_SUPERSAMPLING,
                USER_ADD_STROKE_WIDTH, SybevexCompactHeaderIconAtlas::userAddStrokeDistance);
    }

    // Supersampled coverage of a stroked vector path; alpha is the fraction of samples within half the stroke.
    private static int[] rasterizeStrokeCell(
            Icon icon,
            int viewBoxSize,
            int supersampling,
            double strokeWidth,
            StrokeDistance strokeDistance) {
        // The array starts all zero, so pixels outside the region and pixels with no covered
        // sample stay transparent.
        int[] pixels = new int[CELL_WIDTH * CELL_HEIGHT];
        Bounds bounds = icon.bounds();
        int samplesPerPixel = supersampling * supersampling;
        for (int y = 0; y < bounds.height(); y++) {
            for (int x = 0; x < bounds.width(); x++) {
                int covered = 0;
                for (int sampleY = 0; sampleY < supersampling; sampleY++) {
                    // Samples sit at sub-pixel centres. Subtracting one pixel shifts the drawing
                    // right and down by one pixel before the 20-pixel region is scaled onto the
                    // 24-unit viewbox.
                    double viewportY = y + (sampleY + 0.5d) / supersampling;
                    double pathY = (viewportY - 1.0d) * viewBoxSize / bounds.height();
                    for (int sampleX = 0; sampleX < supersampling; sampleX++) {
                        double viewportX = x + (sampleX + 0.5d) / supersampling;
                        double pathX = (viewportX - 1.0d) * viewBoxSize / bounds.width();
                        if (strokeDistance.distance(pathX, pathY) <= strokeWidth / 2.0d) {
                            covered++;
                        }
                    }
                }
                if (covered == 0) {
                    continue;
                }
                // Rounds coverage to 0..255: with 16 samples, 8 covered gives (2040 + 8) / 16 =
                // 128, and all 16 give 255.
                int alpha = (covered * 255 + samplesPerPixel / 2) / samplesPerPixel;
                // The colour's own alpha is dropped and replaced by the coverage alpha.
                pixels[(bounds.top() + y) * CELL_WIDTH + bounds.left() + x] =
                        (alpha << 24) | (icon.color() & 0xFFFFFF);
            }
        }
        return pixels;
    }

    /**
     * Distance from a viewbox point to the nearest part of the Friends outline, the minimum over
     * every head ring and every curve chord.
     */
    private static double friendsStrokeDistance(double x, double y) {
        double distance = Double.POSITIVE_INFINITY;
        for (Circle circle : FRIENDS_HEADS) {
            distance = Math.min(
                    distance,
                    Math.abs(Math.hypot(x - circle.centerX(), y - circle.centerY()) - circle.radius()));
        }
        for (Cubic curve : FRIENDS_PATH) {
            double previousX = curve.startX();
            double previousY = curve.startY();
            // Starts at step 1 because each chord begins at the previous point; step 48 gives t =
            // 1, the curve's end.
            for (int step = 1; step <= FRIENDS_CURVE_STEPS; step++) {
                double t = step / (double) FRIENDS_CURVE_STEPS;
                double nextX = cubic(curve.startX(), curve.control1X(), curve.control2X(), curve.endX(), t);
                double nextY = cubic(curve.startY(), curve.control1Y(), curve.control2Y(), curve.endY(), t);
                distance = Math.min(distance, distanceToSegment(x, y, previousX, previousY, nextX, nextY));
                previousX = nextX;
                previousY = nextY;
            }
        }
        return distance;
    }

    /**
     * Uses the same minimum-distance rule as friendsStrokeDistance and adds the two plus-sign
     * segments.
     */
    private static double userAddStrokeDistance(double x, double y) {
        double distance = Double.POSITIVE_INFINITY;
        for (Circle circle : USER_ADD_HEADS) {
            distance = Math.min(
                    distance,
                    Math.abs(Math.hypot(x - circle.centerX(), y - circle.centerY()) - circle.radius()));
        }
        for (Cubic curve : USER_ADD_PATH) {
            distance = Math.min(distance, cubicStrokeDistance(x, y, curve, USER_ADD_CURVE_STEPS));
        }
        for (Segment segment : USER_ADD_SEGMENTS) {
            distance = Math.min(
                    distance,
                    distanceToSegment(x, y, segment.startX(), segment.startY(), segment.endX(), segment.endY()));
        }
        return distance;
    }

    /**
     * Approximates the distance to a cubic by flattening it into steps chords; more steps follow
     * the curve more closely but cost more per sample.
     */
    private static double cubicStrokeDistance(double x, double y, Cubic curve, int steps) {
        double distance = Double.POSITIVE_INFINITY;
        double previousX = curve.startX();
        double previousY = curve.startY();
        for (int step = 1; step <= steps; step++) {
            double t = step / (double) steps;
            double nextX = cubic(curve.startX(), curve.control1X(), curve.control2X(), curve.endX(), t);
            double nextY = cubic(curve.startY(), curve.control1Y(), curve.control2Y(), curve.endY(), t);
            distance = Math.min(distance, distanceToSegment(x, y, previousX, previousY, nextX, nextY));
            previousX = nextX;
            previousY = nextY;
        }
        return distance;
    }

    /**
     * Bernstein form of one coordinate of a cubic Bezier; t = 0 returns start and t = 1 returns
     * end.
     */
    private static double cubic(double start, double control1, double control2, double end, double t) {
        double inverse = 1.0d - t;
        return inverse * inverse * inverse * start
                + 3.0d * inverse * inverse * t * control1
                + 3.0d * inverse * t * t * control2
                + t * t * t * end;
    }

    private static double distanceToSegment(
            double x, double y, double startX, double startY, double endX, double endY) {
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double lengthSquared = deltaX * deltaX + deltaY * deltaY;
        // A zero-length segment would divide by zero below, so it is treated as a point.
        if (lengthSquared == 0.0d) {
            return Math.hypot(x - startX, y - startY);
        }
        // Projects the point onto the line and clamps to the segment, so points beyond either end
        // measure to the nearer endpoint. For (0,0)-(2,0) and the point (3,1), 1.5 clamps to 1,
        // giving a distance of sqrt(2).
        double projection = ((x - startX) * deltaX + (y - startY) * deltaY) / lengthSquared;
        projection = Math.max(0.0d, Math.min(1.0d, projection));
        return Math.hypot(x - (startX + projection * deltaX), y - (startY + projection * deltaY));
    }

    /**
     * Copies each 24-pixel cell row into the matching atlas row at column * 24; USER_ADD's rows
     * start at x 48.
     */
    static int[] rasterizeAtlas() {
        int[] atlas = new int[ATLAS_WIDTH * ATLAS_HEIGHT];
        for (Icon icon : Icon.values()) {
            int[] cell = rasterizeCell(icon);
            for (int y = 0; y < CELL_HEIGHT; y++) {
                System.arraycopy(
                        cell,
                        y * CELL_WIDTH,
                        atlas,
                        y * ATLAS_WIDTH + icon.column() * CELL_WIDTH,
                        CELL_WIDTH);
            }
        }
        return atlas;
    }

    private static Resident createTextureResident(int[] pixels) {
        // Pixels are copied one by one from the row-major array, at index y * ATLAS_WIDTH + x.
        class_1011 image = new class_1011(ATLAS_WIDTH, ATLAS_HEIGHT, true);
        try {
            for (int y = 0; y < ATLAS_HEIGHT; y++) {
                for (int x = 0; x < ATLAS_WIDTH; x++) {
                    NativePixels.set(image, x, y, pixels[y * ATLAS_WIDTH + x]);
                }
            }
            class_1043 texture = new NativeDynamicTexture(
                    () -> "Sybevex compact header icon atlas",
                    image);
            // Once the texture holds the image, the local is cleared, so the finally block closes
            // the image only when filling it or building the texture throws.
            image = null;
            return new TextureResident(texture);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    @FunctionalInterface
    private interface StrokeDistance {
        double distance(double x, double y);
    }

    private record Circle(double centerX, double centerY, double radius) {
    }

    private record Segment(double startX, double startY, double endX, double endY) {
    }

    private record Cubic(
            double startX,
            double startY,
            double control1X,
            double control1Y,
            double control2X,
            double control2Y,
            double endX,
            double endY) {
    }

    /**
     * Owns the dynamic texture, and closing the resident closes it.
     */
    private record TextureResident(class_1043 texture) implements Resident {
        @Override
        public void blit(class_332 graphics, DrawSpec spec) {
            // Always uses nearest filtering, matching the only Sampling value, and passes the
            // spec's rectangle and UVs straight through.
            NativeGuiTextureBlit.blit(
                    graphics,
                    texture.method_4624(),
                    NativeTextureFilter.NEAREST,
                    spec.left(),
                    spec.top(),
                    spec.right(),
                    spec.bottom(),
                    spec.uv().u0(),
                    spec.uv().u1(),
                    spec.uv().v0(),
                    spec.uv().v1());
        }

        @Override
        public void close() {
            texture.close();
        }
    }
}
