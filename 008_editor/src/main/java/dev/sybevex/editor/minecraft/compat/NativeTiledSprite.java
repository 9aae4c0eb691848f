package dev.sybevex.editor.minecraft.compat;

import net.minecraft.class_1058;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix4f;

/**
 * Repeats a sprite region over `width x height` GUI units, emitting one quad
 * per tile with UVs covering that tile's own part of the region.
 */
public final class NativeTiledSprite {
    private NativeTiledSprite() {}

    /**
     * Tiles the `tileWidth x tileHeight` source region at (`u, v`) within the
     * `textureWidth x textureHeight` texture across `width x height` GUI units.
     */
    public static void blit(
        class_332 graphics,
        NativePipeline pipeline,
        class_1058 sprite,
        int x, int y, int z,
        int width, int height,
        int u, int v,
        int tileWidth, int tileHeight,
        int textureWidth, int textureHeight,
        int color
    ) {
        // An empty area draws nothing. A zero tile size would make the tile loops in buildVertices
        // never advance, so it is rejected.
        if (width <= 0 || height <= 0) return;
        if (tileWidth <= 0 || tileHeight <= 0) {
            throw new IllegalArgumentException("Tiled sprite dimensions must be positive");
        }
        // The span equals the tile size, so each full tile shows the whole source region at one
        // GUI unit per texel.
        submit(graphics, pipeline, sprite, x, y, z, width, height, u, v, tileWidth, tileHeight,
            tileWidth, tileHeight, textureWidth, textureHeight, color);
    }

    /**
     * Stretches the `srcWidth x srcHeight` source region over `width x height`
     * GUI units as a single tile.
     */
    static void stretch(
        class_332 graphics, NativePipeline pipeline, class_1058 sprite, int x, int y, int z,
        int width, int height, int u, int v, int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color
    ) {
        // Nothing is drawn for an empty area or an empty source region.
        if (width <= 0 || height <= 0 || srcWidth <= 0 || srcHeight <= 0) return;
        // Using the full area as the tile size gives exactly one tile, which maps the entire
        // source span onto it.
        submit(graphics, pipeline, sprite, x, y, z, width, height, u, v, width, height,
            srcWidth, srcHeight, textureWidth, textureHeight, color);
    }

    private static void submit(
        class_332 graphics, NativePipeline pipeline, class_1058 sprite, int x, int y, int z,
        int width, int height, int u, int v, int tileWidth, int tileHeight, int spanWidth, int spanHeight,
        int textureWidth, int textureHeight, int color
    ) {
        // Bounds track the rect after the GUI pose is applied: transform the
        // corners through the current pose and take their integer hull.
        Matrix4f pose = new Matrix4f(graphics.method_51448().method_23760().method_23761());
        // Transformed origin. z feeds only the translation because the rect lies flat at that
        // depth.
        float ox = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        float oy = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        // These are the x and y contributions of the width and height edges. Adding only their
        // negative parts gives the low corner and only their positive parts gives the high corner.
        // Example: scale 2, translate 10, x 5, width 4 gives ox 20 and reachXx 8, so the x bounds
        // are 20 to 28.
        float reachXx = pose.m00() * width, reachXy = pose.m10() * height;
        float reachYx = pose.m01() * width, reachYy = pose.m11() * height;
        int bx0 = (int) Math.floor(ox + Math.min(0f, reachXx) + Math.min(0f, reachXy));
        int by0 = (int) Math.floor(oy + Math.min(0f, reachYx) + Math.min(0f, reachYy));
        int bx1 = (int) Math.ceil(ox + Math.max(0f, reachXx) + Math.max(0f, reachXy));
        int by1 = (int) Math.ceil(oy + Math.max(0f, reachYx) + Math.max(0f, reachYy));
        // This is the sprite's extent in atlas UV. Texel offsets become a fraction of
        // textureWidth/textureHeight, which must be nonzero. Example: minU 0.5, atlasW 0.1, u 16,
        // textureWidth 64 gives u0 0.525.
        float atlasW = sprite.method_4577() - sprite.method_4594();
        float atlasH = sprite.method_4575() - sprite.method_4593();
        // The pose is copied, so later pushes on the graphics pose do not move this deferred
        // element.
        Paint state = new Paint(
            pipeline,
            TextureSetup.captured(pipeline.apply(sprite.method_45852())),
            pose, x, y, z, width, height, tileWidth, tileHeight, color,
            sprite.method_4594() + atlasW * u / textureWidth,
            sprite.method_4593() + atlasH * v / textureHeight,
            atlasW * spanWidth / textureWidth,
            atlasH * spanHeight / textureHeight,
            NativeGui.scissor(),
            new class_8030(bx0, by0, bx1 - bx0, by1 - by0));
        ((GuiGraphicsAccessor) graphics).sybevex$renderState().submitGuiElement(state);
    }

    /**
     * Snapshot of everything needed to emit vertices later, after submitGuiElement has queued it.
     */
    private record Paint(
        NativePipeline pipeline, TextureSetup textureSetup, Matrix4f pose, int x, int y, int z, int width,
        int height, int tileWidth, int tileHeight, int color, float u0, float v0, float uSpan, float vSpan,
        class_8030 scissorArea, class_8030 bounds
    ) implements GuiElementRenderState {
        @Override
        public void buildVertices(class_4588 output) {
            // The last row and column are cropped to the remaining space, and their UVs shrink in
            // proportion so the texture is cut, not squashed. Example: height 40 with tileHeight
            // 16 gives rows of 16, 16 and 8, and the last row ends at half of vSpan.
            for (int dy = 0; dy < height; dy += tileHeight) {
                int h = Math.min(tileHeight, height - dy);
                // u1/v1 are the far UV edges of this tile, scaled by how much
                // of the tile fits; uSpan/vSpan are the full source UV extent.
                float v1 = v0 + vSpan * h / tileHeight;
                for (int dx = 0; dx < width; dx += tileWidth) {
                    int w = Math.min(tileWidth, width - dx);
                    float u1 = u0 + uSpan * w / tileWidth;
                    // Corners go top-left, bottom-left, bottom-right, top-right, with u0/v0 always
                    // at the tile's top-left.
                    output.method_22918(pose, x + dx, y + dy, z).method_22913(u0, v0).method_39415(color);
                    output.method_22918(pose, x + dx, y + dy + h, z).method_22913(u0, v1).method_39415(color);
                    output.method_22918(pose, x + dx + w, y + dy + h, z).method_22913(u1, v1).method_39415(color);
                    output.method_22918(pose, x + dx + w, y + dy, z).method_22913(u1, v0).method_39415(color);
                }
            }
        }
    }
}
