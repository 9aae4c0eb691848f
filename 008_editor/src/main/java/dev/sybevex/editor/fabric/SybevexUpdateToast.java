/*
 * Draws the update notice in the top-right corner of a Minecraft screen: render() skips everything
 * unless both notification preferences are on, computes the box from the screen size, draws
 * background and border whose colours switch on hover, and adds the title, detail line and status
 * dot only when the box is large enough. The layout helpers are static and depend only on their
 * arguments, so sizes follow from the screen dimensions alone.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class SybevexUpdateToast {
    private static final int WIDTH = 186;
    private static final int HEIGHT = 34;
    private static final int MARGIN = 8;
    private static final int MIN_WIDTH = 104;
    private static final int TEXT_LEFT = 6;
    private static final int TITLE_TOP = 8;
    private static final int DETAIL_TOP = 18;
    private static final int STATUS_DOT_RIGHT = 10;
    private static final int STATUS_DOT_TOP = 8;
    private static final int STATUS_DOT_SIZE = 4;
    private static final int STATUS_DOT_RESERVED_RIGHT = 11;

    static final int REST_BACKGROUND = 0xFF181818;
    static final int HOVER_BACKGROUND = 0xFF202020;
    static final int REST_BORDER = 0xFF303030;
    static final int HOVER_BORDER = 0xFF9B6ADD;
    static final int TITLE = 0xFFE5E5E5;
    static final int DETAIL = 0xFFB8B8B8;
    static final int STATUS_DOT = 0xFF9B6ADD;

    private SybevexUpdateToast() {
    }

    static void render(
            class_437 screen,
            class_332 graphics,
            int mouseX,
            int mouseY,
            String version) {
        if (!LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")
                || !LocalClientSettingsRuntime.preferenceEnabled("notifications.update")) {
            return;
        }
        // Hover is tested against the same bounds that are drawn, so the highlight matches the
        // visible box.
        Bounds bounds = bounds(screen.field_22789, screen.field_22790);
        boolean hovered = bounds.contains(mouseX, mouseY);
        graphics.method_25294(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(),
                backgroundColor(hovered));
        graphics.method_49601(bounds.left(), bounds.top(), bounds.width(), bounds.height(),
                borderColor(hovered));
        // On very small screens only the box is drawn, since text and dot would not fit.
        if (!contentRenderable(bounds)) {
            return;
        }
        class_327 font = Screens.getTextRenderer(screen);
        graphics.method_51433(font,
                fit(font, updateTitle(version), titleTextWidth(bounds.width())),
                bounds.left() + TEXT_LEFT, bounds.top() + TITLE_TOP, TITLE, true);
        graphics.method_51433(font, fit(font, updateDetail(), detailTextWidth(bounds.width())),
                bounds.left() + TEXT_LEFT, bounds.top() + DETAIL_TOP, DETAIL, true);
        Bounds indicator = statusDotBounds(bounds);
        graphics.method_25294(indicator.left(), indicator.top(), indicator.right(), indicator.bottom(),
                STATUS_DOT);
    }

    /**
     * The box keeps an 8-pixel margin when there is room. Example: a 640 by 360 screen gives width
     * 128, left 504, top 8 and height 34; height drops below 34 only on screens under 50 pixels
     * tall.
     */
    static Bounds bounds(int screenWidth, int screenHeight) {
        int width = responsiveWidth(screenWidth);
        int height = Math.min(HEIGHT, Math.max(1, screenHeight - MARGIN * 2));
        int left = Math.max(0, screenWidth - width - MARGIN);
        return new Bounds(left, Math.min(MARGIN, Math.max(0, screenHeight - height)), width, height);
    }

    /**
     * Aims for 20% of the screen width, clamped between 104 and 186 and never wider than the
     * screen minus both margins: 1920 gives 186, 640 gives 128, and 100 gives 84.
     */
    static int responsiveWidth(int screenWidth) {
        int available = Math.max(1, screenWidth - MARGIN * 2);
        int proportional = (int) Math.round(screenWidth * 0.20D);
        return Math.min(available, Math.min(WIDTH, Math.max(MIN_WIDTH, proportional)));
    }

    static int height() {
        return HEIGHT;
    }

    static int textLeft() {
        return TEXT_LEFT;
    }

    static int titleTop() {
        return TITLE_TOP;
    }

    static int detailTop() {
        return DETAIL_TOP;
    }

    /**
     * The title keeps 11 pixels clear on the right so it does not run into the status dot on its
     * row.
     */
    static int titleTextWidth(int width) {
        return Math.max(1, width - TEXT_LEFT - STATUS_DOT_RESERVED_RIGHT);
    }

    /**
     * The detail line sits below the dot, so it reserves only 5 pixels on the right.
     */
    static int detailTextWidth(int width) {
        return Math.max(1, width - TEXT_LEFT - (STATUS_DOT_RIGHT - STATUS_DOT_SIZE - 1));
    }

    static String updateTitle(String version) {
        return "Update " + version;
    }

    static String updateDetail() {
        return "Click to update";
    }

    static int backgroundColor(boolean hovered) {
        return hovered ? HOVER_BACKGROUND : REST_BACKGROUND;
    }

    static int borderColor(boolean hovered) {
        return hovered ? HOVER_BORDER : REST_BORDER;
    }

    /**
     * Needs at least 32 pixels of width and 28 of height for the text and dot.
     */
    static boolean contentRenderable(Bounds bounds) {
        return bounds.width() >= STATUS_DOT_RIGHT + STATUS_DOT_SIZE + 18
                && bounds.height() >= DETAIL_TOP + 10;
    }

    /**
     * A 4-pixel square spanning from 10 to 6 pixels inside the right edge.
     */
    static Bounds statusDotBounds(Bounds bounds) {
        return new Bounds(bounds.right() - STATUS_DOT_RIGHT, bounds.top() + STATUS_DOT_TOP,
                STATUS_DOT_SIZE, STATUS_DOT_SIZE);
    }

    /**
     * Returns the text unchanged when it fits; otherwise trims it to the width left after "..."
     * and appends that, clamped at zero so a very narrow space yields only the ellipsis.
     */
    private static String fit(class_327 font, String text, int maximumWidth) {
        if (font.method_1727(text) <= maximumWidth) {
            return text;
        }
        String ellipsis = "...";
        return font.method_27523(
                text,
                Math.max(0, maximumWidth - font.method_1727(ellipsis))) + ellipsis;
    }

    record Bounds(int left, int top, int width, int height) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }

        /**
         * Left and top edges count as inside, right and bottom as outside.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }
    }
}
