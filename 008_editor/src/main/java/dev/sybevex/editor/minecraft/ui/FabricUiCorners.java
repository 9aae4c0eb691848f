package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiRect;

import net.minecraft.class_332;

/** Pixel-converts the theme continuous-corner radius to row scissor bands. */
public final class FabricUiCorners {
    private FabricUiCorners() {
    }

    /**
     * The radius is a fraction of the shorter side. For example, 100x40 bounds with 0.25 give 10
     * pixels.
     */
    public static double radius(UiRect bounds, double value) {
        return Math.min(bounds.width(), bounds.height()) * UiEditorStyles.validateRadius(value);
    }

    /** Horizontal inset, in pixels, of the row centered at rowCenter so it stays inside the rounded corners. */
    public static int inset(double radius, double rowCenter, double height) {
        // Example: radius 10 with rowCenter 0.5 gives distance 9.5, sqrt(100 - 90.25) ≈ 3.12, and
        // an inset of ceil(6.88) = 7.
        double distance;
        if (rowCenter < radius) distance = radius - rowCenter;
        else if (rowCenter > height - radius) distance = rowCenter - (height - radius);
        else distance = 0.0;
        return distance <= 0 ? 0
                : (int) Math.ceil(radius - Math.sqrt(Math.max(0.0, radius * radius - distance * distance)));
    }

    /** Runs the paint once per scissor band so the result is clipped to rounded corners. */
    public static void draw(class_332 graphics, UiRect bounds, double value, Runnable fill) {
        // Empty bounds paint nothing. A zero radius paints once with no clipping.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        if (radius(bounds, value) <= 0) {
            fill.run();
            return;
        }
        // Each band disables its scissor in finally, so a throwing fill still leaves the scissor
        // balanced.
        bands(bounds, value, (left, top, right, bottom) -> {
            NativeScissor.enable(graphics, left, top, right, bottom);
            try {
                fill.run();
            } finally {
                graphics.method_44380();
            }
        });
    }

    static void bands(UiRect bounds, double value, BandConsumer fill) {
        int left = (int) Math.floor(bounds.x());
        int top = (int) Math.floor(bounds.y());
        int width = (int) Math.ceil(bounds.width());
        int height = (int) Math.ceil(bounds.height());
        if (width <= 0 || height <= 0) return;
        // The radius is taken from the pixel-rounded size so that the bands line up with whole
        // pixels.
        double radius = radius(new UiRect(0, 0, width, height), value);
        if (radius <= 0) {
            fill.paint(left, top, left + width, top + height);
            return;
        }
        // Corner bands are 1 row high until the radius exceeds 128. For example, radius 300 gives
        // 3-row bands.
        int cornerHeight = Math.max(1, (int) Math.ceil(radius / 128.0));
        for (int y = 0; y < height;) {
            int next;
            // The straight middle becomes one band with no inset. It is at least 1 row so the loop
            // always advances.
            if (y < radius) next = Math.min(height, y + cornerHeight);
            else if (y < height - radius) next = Math.max(y + 1, (int) Math.floor(height - radius));
            else next = Math.min(height, y + cornerHeight);
            int inset = inset(radius, (y + next) * 0.5, height);
            // Bands whose insets meet or cross are skipped.
            if (width > inset * 2) fill.paint(left + inset, top + y, left + width - inset, top + next);
            y = next;
        }
    }

    /** Uses the editor's dedicated player-head contract; absence deliberately means a square head. */
    public static void playerHead(class_332 graphics, UiRect bounds, Runnable paint) {
        Double radius = MenuUiRuntime.radius(null, UiEditorStyles.PLAYER_HEAD);
        // A null radius paints a square head.
        if (radius == null) paint.run();
        else draw(graphics, bounds, radius, paint);
    }

    /** Resolves a fractional runtime radius into pixels for the given bounds. */
    public static int radiusPixels(String page, String element, UiRect bounds,
                                   int defaultPixels) {
        // The scope is built from the page and element under the "sybevex" namespace. A null radius
        // keeps defaultPixels.
        Identifier scope = Identifier.of("sybevex", page + "/" + element);
        Double radius = MenuUiRuntime.radius(scope, null);
        return radius == null ? defaultPixels : (int) Math.round(radius(bounds, radius));
    }

    /** Region helper that derives its runtime scope from the page and element name. */
    public static void region(class_332 graphics, String page, String element, UiRect bounds, Runnable paint) {
        Double radius = MenuUiRuntime.radius(Identifier.of("sybevex", page + "/" + element), null);
        if (radius == null) paint.run();
        else draw(graphics, bounds, radius, paint);
    }

    @FunctionalInterface
    interface BandConsumer { void paint(int left, int top, int right, int bottom); }
}
