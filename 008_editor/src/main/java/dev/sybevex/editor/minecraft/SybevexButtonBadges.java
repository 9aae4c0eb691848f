/*
 * Keeps one shared set of text badges keyed by menu button, replaced as a whole and readable until
 * it expires, plus helpers that place and colour a badge. replace checks the keys against BUTTONS,
 * copies the map and sets the expiry 150 seconds after the caller's nanosecond clock. current
 * reads the volatile snapshot once, so the map and the expiry it checks always come from the same
 * replacement. bounds sizes a badge from its measured text and puts it below, left or right of its
 * button, switching sides when needed and then clamping it to a 2-pixel screen margin. rainbow
 * turns a progress value into a repeating hue.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.ui.api.UiRect;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

/** Latest bounded badge per menu button, valid for a limited time after each replacement. */
public final class SybevexButtonBadges {
/**
 * Only these keys may appear in a map passed to replace; any other key is rejected.
 */
public static final Set<String> BUTTONS = Set.of("wardrobe", "friends", "social", "settings", "notifications", "sybevex-website");
public record Badge(String text, int textColor, int outlineColor, String outline, String position) {
    public Badge {
        // Text must be 1 to 24 UTF-16 units with no control, format, lone-surrogate or
        // section-sign code points; outline must be solid or rainbow, position below, right or
        // left. A null outline or position makes Set.of(...).contains throw NullPointerException.
        if (text == null || text.isBlank() || text.length() > 24 || text.codePoints().anyMatch(k -> Character.isISOControl(k) || Character.getType(k) == Character.FORMAT || Character.getType(k) == Character.SURROGATE || k == '\u00a7')
                || !Set.of("solid", "rainbow").contains(outline) || !Set.of("below", "right", "left").contains(position)) throw new IllegalArgumentException("Invalid menu badge");
    }
}
private record Snapshot(Map<String, Badge> badges, long expiresAt) {}
/**
 * Starts empty with expiresAt 0, so current returns null until the first replace.
 */
private static volatile Snapshot snapshot = new Snapshot(Map.of(), 0L);
private SybevexButtonBadges() {}
public static void replace(Map<String, Badge> badges, long nowNanos) {
    if (!BUTTONS.containsAll(badges.keySet())) throw new IllegalArgumentException("Unknown badge button");
    // Map.copyOf rejects null keys or values and isolates the snapshot from later changes to the
    // caller's map; 150_000_000_000 ns is 150 s.
    snapshot = new Snapshot(Map.copyOf(badges), nowNanos + 150_000_000_000L);
}
/**
 * Comparing by subtraction stays correct across nanoTime wraparound: with expiresAt 1000, now 999
 * gives -1 and the badge is returned, now 1000 gives 0 and null. The null check guards Map.get,
 * which the copied map does not accept with null.
 */
public static Badge current(String button, long nowNanos) { var s = snapshot; return button == null || nowNanos - s.expiresAt >= 0L ? null : s.badges.get(button); }
public static UiRect bounds(UiRect button, int textWidth, int lineHeight, int screenWidth, int screenHeight, String position) {
    int w = Math.max(1, Math.min(160, Math.min(textWidth + 8, screenWidth - 4))), h = Math.max(1, Math.min(lineHeight + 6, screenHeight - 4));
    // Default "below" placement: centred horizontally, 2 px under the button.
    double x = button.x() + (button.width() - w) / 2.0, y = button.bottom() + 2.0;
    // Side placement leaves a 3 px gap and centres vertically; if that side breaks the 2 px margin
    // it tries the other side once. Example: button x 10, right 30, "left", w 48 gives x -41, so
    // it moves to 33. The "below" case instead goes above the button when it would pass the bottom
    // margin.
    if (!position.equals("below")) { boolean left = position.equals("left"); x = left ? button.x() - w - 3.0 : button.right() + 3.0; if (x < 2 || x + w > screenWidth - 2) x = left ? button.right() + 3.0 : button.x() - w - 3.0; y = button.y() + (button.height() - h) / 2.0; }
    else if (y + h > screenHeight - 2) y = button.y() - h - 2.0;
    // Last clamp keeps the rectangle at least 2 px inside every screen edge.
    return new UiRect(Math.max(2, Math.min(x, screenWidth - w - 2)), Math.max(2, Math.min(y, screenHeight - h - 2)), w, h);
}
/**
 * Only the fractional part is used as hue, so -0.25 and 0.75 give the same colour; saturation 0.8,
 * full brightness, opaque alpha.
 */
public static int rainbow(double progress) { return java.awt.Color.HSBtoRGB((float) (progress - Math.floor(progress)), 0.80f, 1f); }
}
