/*
 * Draws every entry of a preview batch into one offscreen surface sized to the batch in physical
 * pixels, then builds blit states mapping each entry's tile back onto its GUI rectangle. blit
 * needs the TextureSetup that drawAtlas returns, so drawAtlas runs first. state.x1() and y1() give
 * the atlas size in GUI units, and each entry's tileX and tileY place it inside.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.NativeGuiPipelines;
import dev.sybevex.editor.minecraft.compat.TextureSetup;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/** Renders one preview batch into an atlas and blits its tiles. */
public final class WardrobePreviewBatchRenderers {
    private WardrobePreviewBatchRenderers() {
    }

    static TextureSetup drawAtlas(net.minecraft.class_332 graphics, WardrobePreviewBatchState state) {
        graphics.method_51452();
        // The GUI scale is truncated to an int and kept at least 1; multiplyExact throws rather
        // than wrap on overflow.
        int scale = Math.max(1, (int) class_310.method_1551().method_22683().method_4495());
        NativeGuiEntityPreview.Surface surface = NativeGuiEntityPreview.acquire(
            Math.multiplyExact(state.x1(), scale), Math.multiplyExact(state.y1(), scale));
        // Both scopes close in reverse order after every tile is drawn.
        try (MenuUiArtwork.Scope pause = MenuUiArtwork.pause();
             NativeGuiEntityPreview.Context context = NativeGuiEntityPreview.begin(surface, state.x1(), state.y1())) {
            for (WardrobePreviewBatchState.Entry entry : state.entries()) {
                // Passes the tile's centre, tileX plus half its width.
                NativeGuiEntityPreview.renderTile(surface, entry.renderState(),
                    entry.tileX() + entry.destination().comp_1196() / 2.0F,
                    entry.tileY() + entry.destination().comp_1197() / 2.0F,
                    entry.scale(), entry.translation(), entry.rotation(), entry.overrideCameraAngle(),
                    renderTargetScissor(state, entry, scale));
            }
        }
        return TextureSetup.singleTexture(surface.target.method_30277());
    }

    static BlitRenderState blit(WardrobePreviewBatchState state, WardrobePreviewBatchState.Entry entry,
                                TextureSetup setup) {
        class_8030 destination = entry.destination();
        // u runs from tileX / x1; v is flipped: in a 100-high atlas, a 30-high tile at y 20 spans
        // v 0.8 to 0.5.
        return new BlitRenderState(NativeGuiPipelines.PREMULTIPLIED, setup, new Matrix3x2f(),
            destination.method_49620(), destination.method_49618(),
            destination.method_49621(), destination.method_49619(),
            entry.tileX() / (float) state.x1(),
            (entry.tileX() + destination.comp_1196()) / (float) state.x1(),
            1.0F - entry.tileY() / (float) state.y1(),
            1.0F - (entry.tileY() + destination.comp_1197()) / (float) state.y1(),
            -1, entry.scissorArea());
    }

    /** Vertical center of the render target. */
    static float renderTargetCenterY(int renderTargetHeight, int guiScale) {
        return renderTargetHeight / 2.0F;
    }

    static class_8030 renderTargetScissor(WardrobePreviewBatchState state,
                                          WardrobePreviewBatchState.Entry entry,
                                          int guiScale) {
        if (guiScale < 1) throw new IllegalArgumentException("GUI scale must be positive");
        // Measured from the bottom: y1 = 100, tileY = 20 and height 30 give 50, then 100 at scale
        // 2.
        int y = state.y1() - entry.tileY() - entry.destination().comp_1197();
        if (y < 0) throw new IllegalArgumentException("Preview tile exceeds its atlas");
        return new class_8030(
            Math.multiplyExact(entry.tileX(), guiScale),
            Math.multiplyExact(y, guiScale),
            Math.multiplyExact(entry.destination().comp_1196(), guiScale),
            Math.multiplyExact(entry.destination().comp_1197(), guiScale));
    }
}
