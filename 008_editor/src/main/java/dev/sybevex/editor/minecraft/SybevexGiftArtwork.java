/*
 * Draws the gift modal's pictures straight into the given graphics context: a box made of filled
 * rectangles on a 32-unit grid, a burst of coloured squares for the reveal, and the sender's skin
 * head with rounded corners. The methods share no state and take all geometry and timing from
 * their arguments.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiRect;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8685;

/** Draw routines for the gift box, the reveal confetti and the sender head. */
public final class SybevexGiftArtwork {
    private SybevexGiftArtwork() {
    }

    /**
     * Moves the 32x32 design so its centre sits on the bounds centre, turns it by wiggleRadians
     * about that centre and stretches it to fill the bounds. For 64x64 bounds the scale is 2, so
     * the body spanning 5..27 covers 10..54 px across. The paired calls around the try restore the
     * transform even if drawing throws.
     */
    public static void gift(class_332 graphics, UiRect bounds, int parts, float wiggleRadians) {
        graphics.method_51448().method_22903();
        try {
            NativeGui.translate(graphics, (float) (bounds.x() + bounds.width() / 2D),
                    (float) (bounds.y() + bounds.height() / 2D));
            NativeGui.rotate(graphics, wiggleRadians);
            NativeGui.scale(graphics, (float) bounds.width() / 32F, (float) bounds.height() / 32F);
            NativeGui.translate(graphics, -16F, -16F);
            // Each higher parts value adds one more layer: body, then lid, then vertical ribbon,
            // then bow. A value of 0 or less draws nothing.
            if (parts >= 1) {
                graphics.method_25294(5, 14, 27, 31, 0xff7430aa);
                graphics.method_25294(5, 14, 8, 31, 0xff8f40c8);
            }
            if (parts >= 2) {
                graphics.method_25294(3, 10, 29, 15, 0xff9b50da);
                graphics.method_25294(3, 10, 29, 12, 0xffb76af2);
            }
            if (parts >= 3) graphics.method_25294(14, 10, 18, 31, 0xffd1aef5);
            if (parts >= 4) {
                graphics.method_25294(7, 3, 13, 10, 0xffd1aef5);
                graphics.method_25294(19, 3, 25, 10, 0xffd1aef5);
                graphics.method_25294(11, 6, 21, 11, 0xffb988e6);
                graphics.method_25294(10, 5, 13, 7, 0xff552775);
                graphics.method_25294(19, 5, 22, 7, 0xff552775);
            }
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    public static void confetti(class_332 graphics, UiRect bounds, double ageSeconds) {
        // Pieces are drawn only for ages strictly between 0 and 2 seconds.
        if (ageSeconds <= 0D || ageSeconds >= 2D) return;
        int[] colours = {0xce92ff, 0xf7f0ff, 0x9b6add, 0xea83cb};
        // Pieces stay opaque until 1.5 s and then fade linearly to zero at 2 s; at 1.75 s the
        // alpha is 255 * 0.5 = 127.
        int alpha = (int) (255D * Math.min(1D, (2D - ageSeconds) * 2D));
        for (int i = 0; i < 28; i++) {
            // Each of the 28 pieces moves out along its own angle, 2.399963 rad apart, at 22 to 64
            // px per second chosen by i % 7, while the 22 * age² term pulls it down. Odd indexes
            // are 3 px squares and even ones are 2 px.
            double angle = i * 2.399963D;
            double radius = 22D + (i % 7) * 7D;
            int x = (int) (bounds.x() + bounds.width() / 2D + Math.cos(angle) * radius * ageSeconds);
            int y = (int) (bounds.y() + bounds.height() / 2D + Math.sin(angle) * radius * ageSeconds
                    + 22D * ageSeconds * ageSeconds);
            graphics.method_25294(x, y, x + 2 + i % 2, y + 2 + i % 2, (alpha << 24) | colours[i % colours.length]);
        }
    }

    /**
     * A null sender uses the default skin; otherwise the skin comes from the render cache via
     * getOrDefault on an unresolved key for the UUID. The corner radius is looked up for the node
     * with the player-head style, with null meaning square corners, and the head is drawn square
     * at the smaller side of the bounds.
     */
    public static void head(class_332 graphics, UUID sender, UiRect bounds, String node) {
        class_310.method_1551();
        class_8685 skin = sender == null ? NativeDefaultPlayerSkin.get()
                : NativePlayerSkinRenderCache.get()
                        .getOrDefault(NativePlayerSkinRenderCache.unresolved(sender)).playerSkin();
        Double radius = MenuUiRuntime.radius(Identifier.of("sybevex", node), UiEditorStyles.PLAYER_HEAD);
        FabricUiCorners.draw(graphics, bounds, radius == null ? 0D : radius,
                () -> FabricPlayerHeadRenderer.draw(graphics, skin, (int) bounds.x(), (int) bounds.y(),
                        (int) Math.min(bounds.width(), bounds.height())));
    }
}
