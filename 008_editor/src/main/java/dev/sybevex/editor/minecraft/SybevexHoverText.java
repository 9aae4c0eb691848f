/*
 * Wraps a shared UiHoverText to show at most one tooltip per frame. beginFrame resets it,
 * components call offer or clearCandidate while drawing, and render resolves the text against the
 * current time. render then wraps the text, places it near the mouse and draws a bordered box. The
 * last shown text and bounds are kept for the package accessors and cleared by the next
 * beginFrame.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricUiBackend;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.engine.UiHoverText;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class SybevexHoverText {
    private static final UiHoverText HOVER = new UiHoverText();
    private static String visibleText;
    private static UiRect visibleBounds;

    private SybevexHoverText() {
    }

    public static void beginFrame(class_437 screen) {
        HOVER.beginFrame(screen);
        visibleText = null;
        visibleBounds = null;
    }

    public static void offer(Object owner, String text) {
        HOVER.offer(owner, text);
    }

    public static void clearCandidate() {
        HOVER.clearCandidate();
    }

    public static void render(class_437 screen,
                              class_332 graphics,
                              int mouseX,
                              int mouseY) {
        // Stored before the size check, so on a screen under 24 px in either dimension visibleText
        // may be set while visibleBounds stays null.
        visibleText = HOVER.resolve(System.nanoTime());
        if (visibleText == null || screen.field_22789 < 24 || screen.field_22790 < 24) {
            return;
        }

        class_327 font = class_310.method_1551().field_1772;
        // Allows as many lines as fit in the height less 16, between 1 and 8: a 100 px screen with
        // 9 px lines gives (100 - 16) / 9 = 9, capped to 8.
        int maximumLines = Math.max(1, Math.min(8, (screen.field_22790 - 16) / font.field_2000));
        List<String> lines = FabricUiBackend.wrapText(font, visibleText,
                Math.min(240, screen.field_22789 - 20), maximumLines);
        // The box is the widest line plus 10 wide and lines times line height plus 8 tall,
        // matching the 5 px and 4 px text insets.
        int textWidth = lines.stream().mapToInt(font::method_1727).max().orElse(0);
        visibleBounds = UiHoverText.place(screen.field_22789, screen.field_22790,
                mouseX, mouseY, textWidth + 10, lines.size() * font.field_2000 + 8);
        int x = (int) visibleBounds.x();
        int y = (int) visibleBounds.y();
        int right = (int) visibleBounds.right();
        int bottom = (int) visibleBounds.bottom();
        // Moves to a higher drawing layer so the tooltip covers what was drawn earlier.
        NativeGui.nextStratum(graphics);
        graphics.method_25294(x, y, right, bottom, 0xFF77717F);
        // The inner fill inset by 1 px leaves the first fill showing as a one-pixel border.
        graphics.method_25294(x + 1, y + 1, right - 1, bottom - 1, 0xF518181C);
        for (int index = 0; index < lines.size(); index++) {
            graphics.method_51433(font, lines.get(index), x + 5,
                    y + 4 + index * font.field_2000, 0xFFF4F4F5, false);
        }
    }

    static String visibleText() {
        return visibleText;
    }

    static UiRect visibleBounds() {
        return visibleBounds;
    }
}
