/*
 * Turns texture blits and atlas sprite draws into BlitRenderState elements submitted through a
 * graphics object's GuiRenderState. blit converts pixel coordinates into normalized UVs.
 * blitSprite picks tiled, nine-sliced or single stretched drawing from the sprite's scaling. The
 * nine-slice path hands up to nine cells to NativeTiledSprite. paint resolves the texture and
 * submits the element with the current pose and scissor.
 */
package dev.sybevex.editor.minecraft.compat;

public final class NativeBlit {
    private NativeBlit() {}

    public static void blit(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_2960 texture, final int x, final int y, final float u, final float v,
            final int width, final int height, final int sourceWidth, final int sourceHeight,
            final int textureWidth, final int textureHeight, final int color) {
        // The division is done in float because u and v are floats. For example, u=16,
        // sourceWidth=16 and textureWidth=64 give u0=0.25 and u1=0.5. width and height set the
        // drawn size, separately from the sampled region.
        paint(graphics, pipeline, texture, x, y, width, height, u / textureWidth, (u + sourceWidth) / textureWidth,
                v / textureHeight, (v + sourceHeight) / textureHeight, color);
    }

    public static void blitSprite(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_2960 sprite, final int x, final int y, final int width, final int height) {
        // -1, with every bit set, is the color used when none is given.
        blitSprite(graphics, pipeline, sprite, x, y, width, height, -1);
    }

    public static void blitSprite(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_2960 id, final int x, final int y, final int width, final int height,
            final int color) {
        if(width <= 0 || height <= 0)
            return;
        final var manager = net.minecraft.class_310.method_1551().method_52699();
        final var sprite = manager.method_18667(id);
        final var scaling = manager.method_52714(sprite);
        // A tile scaling repeats the sprite from u=v=0, using the scaling's size as both tile and
        // texture size. Any other non-nine-slice scaling is drawn once over the sprite's own UV
        // range.
        if(scaling instanceof net.minecraft.class_8690.class_8694 tile) {
            tile(graphics, pipeline, sprite, x, y, width, height, 0, 0, tile.comp_1644(), tile.comp_1645(),
                    tile.comp_1644(), tile.comp_1645(), color);
        } else if(scaling instanceof net.minecraft.class_8690.class_8691 nine) {
            blitNineSlicedSprite(graphics, pipeline, sprite, nine, x, y, 0, width, height, color);
        } else paint(graphics, pipeline, sprite.method_45852(), x, y, width, height,
                sprite.method_4594(), sprite.method_4577(), sprite.method_4593(), sprite.method_4575(), color);
    }

    public static void blitNineSlicedSprite(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_1058 sprite, final net.minecraft.class_8690.class_8691 nine, final int x,
            final int y, final int z, final int width, final int height, final int color) {
        if(width <= 0 || height <= 0)
            return;
        // Borders are capped at half the target size so opposite ones never overlap. For example,
        // with width 6, 4-pixel left and right borders both become 3 and the middle column is 0
        // wide. Source offsets use the capped values as well.
        final int left = Math.min(nine.comp_1639().comp_1640(), width / 2);
        final int right = Math.min(nine.comp_1639().comp_1642(), width / 2);
        final int top = Math.min(nine.comp_1639().comp_1641(), height / 2);
        final int bottom = Math.min(nine.comp_1639().comp_1643(), height / 2);
        final boolean stretch = NativeSpriteMetadata.stretchInner(sprite);
        for(int row = 0; row < 3; ++row) {
            // Top and bottom rows take the border sizes, and the middle row takes what remains, in
            // the target and in the source size comp_1638. Columns follow the same pattern with
            // comp_1637.
            final int dy = row == 0 ? y : row == 1 ? y + top : y + height - bottom;
            final int dh = row == 0 ? top : row == 1 ? height - top - bottom : bottom;
            final int sy = row == 0 ? 0 : row == 1 ? top : nine.comp_1638() - bottom;
            final int sh = row == 0 ? top : row == 1 ? nine.comp_1638() - top - bottom : bottom;
            for(int column = 0; column < 3; ++column) {
                final int dx = column == 0 ? x : column == 1 ? x + left : x + width - right;
                final int dw = column == 0 ? left : column == 1 ? width - left - right : right;
                final int sx = column == 0 ? 0 : column == 1 ? left : nine.comp_1637() - right;
                final int sw = column == 0 ? left : column == 1 ? nine.comp_1637() - left - right : right;
                // Skips cells with no area in target or source, such as a middle cell that the
                // borders fully consume.
                if(dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0)
                    continue;
                // Only the four corners are always stretched; edge and centre cells repeat unless
                // NativeSpriteMetadata.stretchInner says to stretch.
                if(stretch || (row != 1 && column != 1))
                    NativeTiledSprite.stretch(graphics, pipeline, sprite, dx, dy, z, dw, dh, sx, sy,
                            sw, sh, nine.comp_1637(), nine.comp_1638(), color);
                else NativeTiledSprite.blit(graphics, pipeline, sprite, dx, dy, z, dw, dh, sx, sy, sw, sh,
                        nine.comp_1637(), nine.comp_1638(), color);
            }
        }
    }

    /**
     * Fixes z at 0 for NativeTiledSprite.blit.
     */
    private static void tile(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_1058 sprite, final int x, final int y, final int width, final int height,
            final int u, final int v, final int tileWidth, final int tileHeight,
            final int textureWidth, final int textureHeight, final int color) {
        NativeTiledSprite.blit(graphics, pipeline, sprite, x, y, 0, width, height, u, v,
                tileWidth, tileHeight, textureWidth, textureHeight, color);
    }

    private static void paint(final net.minecraft.class_332 graphics, final NativePipeline pipeline,
            final net.minecraft.class_2960 id, final int x, final int y, final int width, final int height,
            final float u0, final float u1, final float v0, final float v1, final int color) {
        // Non-positive sizes return before the texture lookup, so nothing is resolved or
        // submitted.
        if(width <= 0 || height <= 0)
            return;
        // The element spans (x, y) to (x+width, y+height) and carries NativeGui's current pose and
        // scissor. The cast requires graphics to implement GuiGraphicsAccessor.
        final int texture = net.minecraft.class_310.method_1551().method_1531().method_4619(id).method_4624();
        ((GuiGraphicsAccessor) graphics).sybevex$renderState().submitGuiElement(new BlitRenderState(pipeline,
                TextureSetup.singleTexture(texture), NativeGui.pose2d(graphics), x, y, x + width, y + height,
                u0, u1, v0, v1, color, NativeGui.scissor()));
    }
}
