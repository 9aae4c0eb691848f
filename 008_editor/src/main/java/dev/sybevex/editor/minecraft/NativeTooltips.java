package dev.sybevex.editor.minecraft;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8001;

public final class NativeTooltips {
    private NativeTooltips() {
    }

    /**
     * Show a single-line tooltip at the given position, through the open screen's tooltip pass
     * when there is one.
     */
    public static void set(class_332 graphics, class_2561 text, int x, int y) {
        class_310 minecraft = class_310.method_1551();
        // With a screen open, the tooltip is handed to the screen, and the positioner ignores the
        // suggested spot and uses x and y. Without a screen it is drawn at once with MenuUiArtwork
        // paused. The scope closes even if drawing throws.
        if (minecraft.field_1755 != null) {
            minecraft.field_1755.method_47942(List.of(text.method_30937()),
                    (screenWidth, screenHeight, ignoredX, ignoredY, width, height) ->
                            class_8001.field_41687.method_47944(
                                    screenWidth, screenHeight, x, y, width, height),
                    true);
        } else {
            // Without a screen, draw the tooltip directly.
            graphics.method_51452();
            try (MenuUiArtwork.Scope pause = MenuUiArtwork.pause()) {
                graphics.method_51438(minecraft.field_1772, text, x, y);
            }
        }
    }
}
