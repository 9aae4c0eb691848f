/*
 * Defines the contract for a popup drawn over the wardrobe settings screen, plus shared layout and
 * drawing helpers that implementations reuse. Each frame a caller passes screen size and mouse
 * position to render, routes clicks, drags, releases and keys through the boolean input methods,
 * and polls busy, dismissed and the completion status and error flag. Drag, release and key input
 * default to false, so an implementation overrides only the input it handles. Rect provides hit
 * testing, and centered, panel, button and fit compute placement, a framed background, a filled
 * button and width-limited labels.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** An in-screen popup with hit testing, keyboard handling, and cancellation. */
interface WardrobeSettingsPopup {
    void render(class_332 graphics, class_327 font, WardrobeUiThemeRuntime.Theme theme,
                int screenWidth, int screenHeight, int mouseX, int mouseY);

    boolean mouseClicked(double mouseX, double mouseY);

    default boolean mouseDragged(double mouseX, double mouseY) { return false; }

    default boolean mouseReleased() { return false; }

    default boolean keyPressed(int key) { return false; }

    boolean busy();

    boolean dismissed();

    String completionStatus();

    boolean completionError();

    void cancel();

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        /**
         * Half-open bounds: the right and bottom edges are excluded, so Rect(0, 0, 10, 10)
         * contains 9.5 but not 10.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /**
     * Size is clamped to the screen minus 16 (an 8 margin on each side) but never below 1, and the
     * origin never goes below 8. Example: a 300x200 screen and a desired 400x100 give width 284,
     * height 100, x 8, y 50.
     */
    static Rect centered(int screenWidth, int screenHeight, int desiredWidth, int desiredHeight) {
        int width = Math.min(desiredWidth, Math.max(1, screenWidth - 16));
        int height = Math.min(desiredHeight, Math.max(1, screenHeight - 16));
        return new Rect(Math.max(8, (screenWidth - width) / 2), Math.max(8, (screenHeight - height) / 2), width, height);
    }

    static void panel(class_332 graphics, Rect rect, WardrobeUiThemeRuntime.Theme theme) {
        // The border colour covers the whole rect and the surface colour is drawn one unit inside
        // it, which leaves a one-unit frame.
        graphics.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), theme.border());
        graphics.method_25294(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1, theme.editorSurface());
    }

    static void button(class_332 graphics, class_327 font, WardrobeUiThemeRuntime.Theme theme, Rect rect,
                       String label, boolean hovered, boolean active) {
        // Active takes precedence over hovered, so a hovered active button keeps the accent fill.
        int fill = active ? theme.accent() : hovered ? theme.cardHover() : theme.card();
        graphics.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), fill);
        // The label is centred on the horizontal midpoint; the vertical offset treats text as 9
        // tall and never sits less than 3 below the top.
        graphics.method_25300(font, label, rect.x() + rect.width() / 2, rect.y() + Math.max(3, (rect.height() - 9) / 2), theme.text());
    }

    /**
     * Returns the value unchanged when it fits; otherwise it keeps leading characters while the
     * prefix width stays within the space left after the width of "...", then appends "...". Each
     * candidate prefix is measured again from the start.
     */
    static String fit(class_327 font, String value, int maximumWidth) {
        if (font.method_1727(value) <= maximumWidth) return value;
        String suffix = "...";
        int usable = Math.max(0, maximumWidth - font.method_1727(suffix));
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            String next = result.toString() + value.charAt(index);
            if (font.method_1727(next) > usable) break;
            result.append(value.charAt(index));
        }
        return result + suffix;
    }
}
