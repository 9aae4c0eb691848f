/*
 * Draws a square player head from a skin texture in two blits: the skin region at (8, 8), inset by
 * a margin proportional to the size, then the region at (40, 8) at full size over it. The profile
 * overload looks up the skin in NativePlayerSkinRenderCache. The short overload passes a tint of
 * -1. baseLayerLayout gives a centred layout box with the same 64/72 proportion as the inset.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.editor.minecraft.NativePlayerSkinRenderCache;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_8685;
import net.minecraft.class_9296;

/** Draws a player's head from the skin texture: the inset base layer under the full-size hat layer. */
public final class FabricPlayerHeadRenderer {
    /**
     * At a 72-pixel headshot the base is inset 4 pixels on each side, which leaves 64; draw scales
     * this ratio to any size.
     */
    public static final int HEADSHOT_SIZE = 72;
    public static final int BASE_SIZE = 64;
    public static final int BASE_OFFSET = 4;

    private FabricPlayerHeadRenderer() {
    }

    public static void draw(class_332 graphics, class_9296 gameProfile, int x, int y, int size) {
        // Uses getOrDefault, so a profile not in the cache still yields a skin to draw.
        draw(graphics, NativePlayerSkinRenderCache.get().getOrDefault(gameProfile).playerSkin(), x, y, size);
    }

    public static void draw(class_332 graphics, class_8685 skin, int x, int y, int size) {
        draw(graphics, skin, x, y, size, -1);
    }

    public static void draw(class_332 graphics, class_8685 skin, int x, int y, int size, int tint) {
        // A zero or negative size draws nothing.
        if (size <= 0) {
            return;
        }
        // The multiplication is done in int before the float division, and the result is rounded:
        // size 36 gives round(2.0) = 2 and a base of 32; size 9 gives round(0.5) = 1 and a base of
        // 7; size 1 gives 0 and a base of 1.
        int baseOffset = Math.round(size * BASE_OFFSET / (float) HEADSHOT_SIZE);
        int baseSize = size - baseOffset * 2;
        // If the inset leaves no base, the base layer falls back to the full size with no inset.
        if (baseSize <= 0) {
            baseOffset = 0;
            baseSize = size;
        }
        class_2960 texture = skin.comp_1626();
        // The base goes first so that the full-size layer drawn next covers it.
        NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, texture, x + baseOffset, y + baseOffset,
                8.0F, 8.0F, baseSize, baseSize, 8, 8, BASE_SIZE, BASE_SIZE, tint);
        NativeBlit.blit(graphics, NativePipeline.GUI_TEXTURED, texture, x, y,
                40.0F, 8.0F, size, size, 8, 8, BASE_SIZE, BASE_SIZE, tint);
    }

    public static LayoutSpec baseLayerLayout() {
        // 64/72 is about 0.889 of the parent on each axis, centred, which matches the inset draw
        // uses.
        return LayoutSpec.builder(LayoutDirection.COLUMN)
                .percentSize((double) BASE_SIZE / HEADSHOT_SIZE, (double) BASE_SIZE / HEADSHOT_SIZE)
                .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                .build();
    }
}
