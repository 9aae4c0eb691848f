/*
 * Builds and draws one wedge of an emote wheel as a six-point polygon made of three points on an
 * outer edge and three on an inner edge, then hit-tests it, fits a square of content inside it and
 * rasterizes it into per-row coverage runs. Drawing scales the polygon by the window scale factor
 * and samples it with eight sub-rows per pixel row into horizontal runs. Each run carries outer
 * and inner coverage bytes, and its color blends fill and border by those bytes. Rasters are
 * memoized in a shared LRU map that is bounded by both entry count and total run count.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.GuiElementRenderState;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.editor.minecraft.compat.TextureSetup;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/**
 * Immutable polygon; the derived shapes (placed, rotated, inset, scaled) each return a new
 * instance, and record equality on the point list lets it serve in the raster cache key.
 */
record EmoteWheelSegment(List<EmoteWheelSegment.Point> points) {
    /**
     * Horizontal sample lines per pixel row, so vertical coverage is quantized in eighths.
     */
    private static final int SUBPIXEL_ROWS = 8;
    /**
     * Upper limit on the runs held across all cached rasters; a single raster larger than this is
     * returned without being cached.
     */
    private static final int MAX_CACHED_RUNS = 65_536;

    record Point(double x, double y) {}
    /**
     * A horizontal run of width pixels at row y in which every pixel has the same outer and inner
     * coverage byte (0..255), with inner never above outer.
     */
    record CoverageRun(int x, int y, int width, int outer, int inner) {}
    record Raster(List<CoverageRun> runs) {}
    private record RasterKey(EmoteWheelSegment segment, double scale, int stroke) {}

    /**
     * The map is in access order, so each get moves its entry to the end and the first entry is
     * the least recently used.
     */
    private static final LinkedHashMap<RasterKey, Raster> RASTERS = new LinkedHashMap<>(32, .75F, true);
    /**
     * Running total of runs.size() over the values in RASTERS, kept in step by put and eviction.
     */
    private static int cachedRuns;

    /**
     * The copy makes the record immutable even when callers pass a mutable ArrayList.
     */
    EmoteWheelSegment { points = List.copyOf(points); }

    /**
     * Points go clockwise on screen, from the left outer corner through the slot angle to the
     * right outer corner, then back along the inner edge, giving a closed ring without
     * self-crossings.
     */
    static EmoteWheelSegment create(
            double cx,
            double cy,
            double inner,
            double outer,
            int slot,
            double offset
    ) {
        var angle = EmoteWheelGeometry.slotDegrees(slot, offset);
        var out = new ArrayList<Point>();
        for (var value : new double[]{angle - 21.5, angle, angle + 21.5}) {
            out.add(point(cx, cy, outer, value, angle));
        }
        for (var value : new double[]{angle + 21.5, angle, angle - 21.5}) {
            out.add(point(cx, cy, inner, value, angle));
        }
        return new EmoteWheelSegment(out);
    }

    /**
     * The radius is chosen so the point lies on a straight line at distance apothem whose normal
     * is 22.5° off the center angle. At the center, radius = apothem/cos 22.5° ≈ 1.082·apothem; at
     * ±21.5° it is apothem/cos 1°, stopping 1° short of each line's foot.
     */
    private static Point point(
            double cx,
            double cy,
            double apothem,
            double angle,
            double center
    ) {
        var radius = apothem / Math.cos(Math.toRadians(22.5 - Math.abs(angle - center)));
        return new Point(
                cx + Math.sin(Math.toRadians(angle)) * radius,
                cy - Math.cos(Math.toRadians(angle)) * radius
        );
    }

    /**
     * Axis-aligned box spanning the min and max of the points; orElseThrow fails only on an empty
     * point list.
     */
    UiRect bounds() {
        var left = points.stream().mapToDouble(Point::x).min().orElseThrow();
        var top = points.stream().mapToDouble(Point::y).min().orElseThrow();
        var right = points.stream().mapToDouble(Point::x).max().orElseThrow();
        var bottom = points.stream().mapToDouble(Point::y).max().orElseThrow();
        return new UiRect(left, top, right - left, bottom - top);
    }

    /**
     * Maps the current bounds linearly onto target on each axis independently, so the shape
     * stretches to fill target exactly.
     */
    EmoteWheelSegment placed(UiRect target) {
        var source = bounds();
        return new EmoteWheelSegment(points.stream().map(point -> new Point(
                target.x() + (point.x() - source.x()) * target.width() / source.width(),
                target.y() + (point.y() - source.y()) * target.height() / source.height()
        )).toList());
    }

    /**
     * Standard 2D rotation about (cx, cy); with y pointing down on screen, positive degrees turn
     * clockwise.
     */
    EmoteWheelSegment rotated(double cx, double cy, double degrees) {
        var radians = Math.toRadians(degrees);
        var sin = Math.sin(radians);
        var cos = Math.cos(radians);
        return new EmoteWheelSegment(points.stream().map(point -> new Point(
                cx + (point.x() - cx) * cos - (point.y() - cy) * sin,
                cy + (point.x() - cx) * sin + (point.y() - cy) * cos
        )).toList());
    }

    /**
     * Even-odd ray cast toward +x; each edge that straddles y and crosses to the right of x
     * toggles the state.
     */
    boolean contains(double x, double y) {
        var state = false;
        for (int index = 0, previous = points.size() - 1; index < points.size(); previous = index++) {
            var a = points.get(index);
            var b = points.get(previous);
            // The strict straddle test skips horizontal edges, so the division never sees b.y() ==
            // a.y().
            if (a.y() > y != b.y() > y
                    && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                state = !state;
            }
        }
        return state;
    }

    /**
     * The center is the mean of the vertices rather than the area centroid, and the square is
     * tested only at its four corners.
     */
    UiRect content() {
        var cx = points.stream().mapToDouble(Point::x).average().orElseThrow();
        var cy = points.stream().mapToDouble(Point::y).average().orElseThrow();
        var bounds = bounds();
        // Example: bounds of 40×30 start with half = 14.4, which then shrinks in 0.5 steps until
        // all corners are inside.
        var half = Math.min(bounds.width(), bounds.height()) * .48;
        // Shrink the square around the centroid until all four corners lie inside the segment
        while (half > 1 && !(contains(cx - half, cy - half)
                && contains(cx + half, cy - half)
                && contains(cx + half, cy + half)
                && contains(cx - half, cy + half))) {
            half -= .5;
        }
        // Takes a further 1-unit margin after the fit, with a floor of 1, so a wedge too small to
        // fit anything still yields a 2×2 square.
        half = Math.max(1, half - 1);
        return new UiRect(cx - half, cy - half, half * 2, half * 2);
    }

    /**
     * Rasterizes in physical pixels (GUI units times scale), and the pose then scales by 1/scale
     * so those pixel runs land back in GUI coordinates.
     */
    void draw(class_332 graphics, int fill, int border, int stroke) {
        var scale = class_310.method_1551().method_22683().method_4495();
        var raster = raster(scale, stroke);
        var bounds = bounds();
        var left = (int) Math.floor(bounds.x()) - 1;
        var top = (int) Math.floor(bounds.y()) - 1;
        // Padded by one unit on each side so the rounded-out edge pixels of the raster stay inside
        // the transformed rectangle.
        var scissor = NativePlatformBounds.transformAxisAligned(
                left,
                top,
                (int) Math.ceil(bounds.right()) + 1 - left,
                (int) Math.ceil(bounds.bottom()) + 1 - top,
                graphics.method_51448().method_23760().method_23761()
        );
        ((EmoteWheelRenderSink) graphics).sybevex$addEmoteWheelSegment(new Batch(
                raster,
                NativeGui.pose2d(graphics).scale((float) (1 / scale)),
                scissor,
                fill,
                border
        ));
    }

    private record Batch(
            Raster raster,
            Matrix3x2f pose,
            class_8030 scissor,
            int fill,
            int border
    ) implements GuiElementRenderState {

        @Override public NativePipeline pipeline() { return NativePipeline.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        @Override public class_8030 scissorArea() { return null; }
        @Override public class_8030 bounds() { return null; }

        /**
         * Emits one quad per run, one pixel tall, with corners ordered top-left, bottom-left,
         * bottom-right, top-right.
         */
        @Override
        public void buildVertices(class_4588 consumer) {
            for (var run : raster.runs()) {
                var color = coverageColor(fill, border, run.outer(), run.inner());
                // Runs whose blended alpha rounds to zero add no vertices.
                if (color >>> 24 == 0) continue;
                NativeGui.vertex(consumer, pose, run.x(), run.y()).method_39415(color);
                NativeGui.vertex(consumer, pose, run.x(), run.y() + 1).method_39415(color);
                NativeGui.vertex(consumer, pose, run.x() + run.width(), run.y() + 1).method_39415(color);
                NativeGui.vertex(consumer, pose, run.x() + run.width(), run.y()).method_39415(color);
            }
        }
    }

    /**
     * Moves each vertex inward by amount along the bisector of its two edge normals. With this
     * clockwise winding, (-dy, dx) points toward the interior. Dividing by 1 + n1·n2 gives the
     * miter length, so both adjacent edges shift by exactly amount.
     */
    private EmoteWheelSegment inset(double amount) {
        var out = new ArrayList<Point>();
        for (int index = 0; index < points.size(); index++) {
            var previous = points.get((index + points.size() - 1) % points.size());
            var current = points.get(index);
            var next = points.get((index + 1) % points.size());
            var firstLength = Math.hypot(current.x() - previous.x(), current.y() - previous.y());
            var secondLength = Math.hypot(next.x() - current.x(), next.y() - current.y());
            var firstX = -(current.y() - previous.y()) / firstLength;
            var firstY = (current.x() - previous.x()) / firstLength;
            var secondX = -(next.y() - current.y()) / secondLength;
            var secondY = (next.x() - current.x()) / secondLength;
            // The .01 floor caps the miter at 100× amount when the two edges nearly fold back on
            // each other.
            var denominator = Math.max(.01, 1 + firstX * secondX + firstY * secondY);
            var distance = amount / denominator;
            out.add(new Point(
                    current.x() + (firstX + secondX) * distance,
                    current.y() + (firstY + secondY) * distance
            ));
        }
        return new EmoteWheelSegment(out);
    }

    /**
     * Stroke is in unscaled units, because inset is applied before scaling. Example: stroke 2 at
     * scale 3 gives a 6-pixel border band.
     */
    Raster raster(double scale, int stroke) {
        if (!Double.isFinite(scale) || scale <= 0 || scale > 16 || stroke < 0) {
            throw new IllegalArgumentException("Invalid wheel raster scale or stroke");
        }
        var key = new RasterKey(this, scale, stroke);
        var cached = RASTERS.get(key);
        if (cached != null) return cached;
        var outer = scaled(scale);
        // With stroke 0 the inner shape equals the outer one, so every run has inner == outer and
        // the border gets no weight.
        var inner = stroke == 0 ? outer : inset(stroke).scaled(scale);
        var bounds = outer.bounds();
        var left = (int) Math.floor(bounds.x());
        var right = (int) Math.ceil(bounds.right());
        var top = (int) Math.floor(bounds.y());
        var bottom = (int) Math.ceil(bounds.bottom());
        // Limits each row buffer and the scan to 4096 pixels per side.
        if (right - left > 4096 || bottom - top > 4096) {
            throw new IllegalArgumentException("Wheel raster exceeds budget");
        }
        var runs = new ArrayList<CoverageRun>();
        var outerRow = new double[right - left];
        var innerRow = new double[right - left];
        for (int y = top; y < bottom; y++) {
            outer.coverageRow(left, y, outerRow);
            inner.coverageRow(left, y, innerRow);
            // Run-length encodes the row: a run grows while both quantized bytes stay the same as
            // at its first pixel.
            for (int x = 0; x < outerRow.length; ) {
                var outerAlpha = coverageByte(outerRow[x]);
                var innerAlpha = Math.min(outerAlpha, coverageByte(innerRow[x]));
                int end = x + 1;
                while (end < outerRow.length
                        && coverageByte(outerRow[end]) == outerAlpha
                        && Math.min(outerAlpha, coverageByte(innerRow[end])) == innerAlpha) {
                    end++;
                }
                // Fully empty spans are dropped, so runs cover only pixels the outer shape
                // touches.
                if (outerAlpha != 0) {
                    runs.add(new CoverageRun(left + x, y, end - x, outerAlpha, innerAlpha));
                }
                x = end;
            }
        }
        var raster = new Raster(List.copyOf(runs));
        // Oversized rasters are not cached, so they never push out the whole cache.
        if (runs.size() > MAX_CACHED_RUNS) return raster;
        RASTERS.put(key, raster);
        cachedRuns += runs.size();
        // Evict least recently used rasters until both the entry and run budgets fit
        while (RASTERS.size() > 32 || cachedRuns > MAX_CACHED_RUNS) {
            // pollFirstEntry removes the least recently accessed raster. The entry just added is
            // the newest and at most MAX_CACHED_RUNS in size, so it survives.
            cachedRuns -= RASTERS.pollFirstEntry().getValue().runs().size();
        }
        return raster;
    }
    private EmoteWheelSegment scaled(double scale) {
        return new EmoteWheelSegment(points.stream()
                .map(point -> new Point(point.x() * scale, point.y() * scale)).toList());
    }

    // Accumulates horizontal pixel coverage of one pixel row using sub-row scanline sampling
    private void coverageRow(int left, int y, double[] output) {
        // The output is reset first because coverage from every sub-row is added into it.
        Arrays.fill(output, 0);
        // Each edge crosses a sample line at most once, so one slot per edge is enough.
        var crossings = new double[points.size()];
        for (int row = 0; row < SUBPIXEL_ROWS; row++) {
            int count = 0;
            // Sub-row centers, for example y+0.0625, y+0.1875 and so on up to y+0.9375.
            var sample = y + (row + .5) / SUBPIXEL_ROWS;
            for (int index = 0; index < points.size(); index++) {
                var first = points.get(index);
                var second = points.get((index + 1) % points.size());
                if (first.y() > sample != second.y() > sample) {
                    crossings[count++] = first.x() + (sample - first.y())
                            * (second.x() - first.x()) / (second.y() - first.y());
                }
            }
            // After sorting, crossings pair up as inside spans under the even-odd rule.
            Arrays.sort(crossings, 0, count);
            for (int index = 0; index + 1 < count; index += 2) {
                var start = crossings[index] - left;
                var end = crossings[index + 1] - left;
                for (int x = Math.max(0, (int) Math.floor(start)); x < Math.min(output.length, Math.ceil(end)); x++) {
                    // Each pixel gains its horizontal overlap with the span divided by 8. Example:
                    // a span from 2.25 to 4.5 adds 0.75/8, 1/8 and 0.5/8 to pixels 2, 3 and 4.
                    output[x] += Math.max(0, Math.min(x + 1, end) - Math.max(x, start)) / SUBPIXEL_ROWS;
                }
            }
        }
    }

    /**
     * Clamps to 0..1, then rounds, so 0.5 becomes 128.
     */
    private static int coverageByte(double coverage) {
        return (int) Math.round(Math.clamp(coverage, 0, 1) * 255);
    }

    /**
     * The fill is weighted by inner coverage and the border by the band between outer and inner.
     * RGB is their alpha-weighted average, and alpha is their sum divided by 255. Example: outer
     * 128, inner 0 with an opaque black border gives alpha 128, black.
     */
    static int coverageColor(int fill, int border, int outer, int inner) {
        double fillAlpha = inner * (fill >>> 24);
        double borderAlpha = (outer - inner) * (border >>> 24);
        double alpha = fillAlpha + borderAlpha;
        // Returns 0 when nothing is covered or both alphas are zero, which also avoids dividing by
        // zero below.
        if (alpha == 0) return 0;
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int value = (int) Math.round(((fill >>> shift & 0xff) * fillAlpha + (border >>> shift & 0xff) * borderAlpha) / alpha);
            rgb |= value << shift;
        }
        return ((int) Math.round(alpha / 255) << 24) | rgb;
    }
}
