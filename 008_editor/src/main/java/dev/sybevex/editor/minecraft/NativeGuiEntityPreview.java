/*
 * Draws an entity render state into an offscreen target and then places that image into the GUI as
 * one premultiplied blit. Targets come from a static pool: `acquire` hands out the next surface
 * each call and resizes its target on demand, while `beginFrame` closes surfaces left unused by
 * the last frame and resets the counter. A `Context` redirects `NativeGui` output to the surface
 * and sets up an orthographic projection, model-view, clip depth mode and lighting. `renderTile`
 * builds the pose and issues the draw. `Context.close` flushes the buffers and restores the saved
 * state. The expected order per frame is `beginFrame`, then any number of `render` calls, each
 * doing `acquire`, `begin`, `renderTile`, `close` and submitting the blit.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.BlitRenderState;
import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.compat.GuiGraphicsAccessor;
import dev.sybevex.editor.minecraft.compat.NativeFramebuffer;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeGuiPipelines;
import dev.sybevex.editor.minecraft.compat.NativeTarget;
import dev.sybevex.editor.minecraft.compat.NativeTargets;
import dev.sybevex.editor.minecraft.compat.TextureSetup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_8030;
import net.minecraft.class_8251;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class NativeGuiEntityPreview {
    /**
     * Pixel cap per surface: 16,777,216, so 4096 × 4096 passes and 4097 × 4096 throws.
     */
    private static final int MAXIMUM_PIXELS = 16 * 1024 * 1024;
    /**
     * Pool reused across frames. Indices below `used` are already handed out this frame.
     */
    private static final List<Surface> SURFACES = new ArrayList<>();
    /**
     * Counts surfaces handed out since the last `beginFrame`.
     */
    private static int used;

    private NativeGuiEntityPreview() {
    }

    public static void beginFrame() {
        // Trims from the end down to `used`. With five pooled surfaces and two used last frame,
        // indices 4, 3 and 2 are closed. It must run before the frame's first `acquire`, because
        // it relies on last frame's count.
        for (int i = SURFACES.size() - 1; i >= used; i--) {
            SURFACES.remove(i).close();
        }
        used = 0;
    }

    /**
     * Closes every pooled surface and empties the pool.
     */
    public static void close() {
        SURFACES.forEach(Surface::close);
        SURFACES.clear();
        used = 0;
    }

    static Surface acquire(int width, int height) {
        // The product is taken in long so large sides cannot wrap in int and slip under the cap.
        if (width < 1
                || height < 1
                || (long) width * height > MAXIMUM_PIXELS) {
            throw new IllegalArgumentException("Preview exceeds the render budget");
        }
        // The pool grows only when every existing surface is taken this frame.
        if (used == SURFACES.size()) {
            SURFACES.add(new Surface());
        }
        Surface surface = SURFACES.get(used++);
        // The target is rebuilt when missing or when `field_1482`/`field_1481` differ from the
        // requested width/height. A same-size request reuses it as is.
        if (surface.target == null
                || surface.target.field_1482 != width
                || surface.target.field_1481 != height) {
            try (NativeFramebuffer framebuffer = new NativeFramebuffer()) {
                surface.close();
                surface.target = new NativeTarget(
                        "Sybevex native preview", width, height, true);
            }
        }
        return surface;
    }

    public static void render(class_332 graphics, EntityRenderState state, float scale,
                              Vector3f translation, Quaternionf rotation, Quaternionf camera,
                              int x0, int y0, int x1, int y1) {
        // An empty or inverted rectangle draws nothing and takes no surface.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        graphics.method_51452();
        // The surface is sized in physical pixels. A 100 × 80 GUI rectangle at scale 3 acquires
        // 300 × 240, and `multiplyExact` throws on int overflow instead of wrapping.
        int guiScale = Math.max(1, (int) class_310.method_1551().method_22683().method_4495());
        Surface surface = acquire(
                Math.multiplyExact(x1 - x0, guiScale), Math.multiplyExact(y1 - y0, guiScale));
        // Resources close in reverse order: the `Context` flushes and restores first, while
        // `MenuUiArtwork` is still paused. The context's projection is in GUI units, so the tile
        // center is half the GUI width and height.
        try (MenuUiArtwork.Scope ignored = MenuUiArtwork.pause();
             Context context = begin(surface, x1 - x0, y1 - y0)) {
            renderTile(surface, state, (x1 - x0) / 2f, (y1 - y0) / 2f, scale,
                    translation, rotation, camera, null);
        }

        // Drawn after the context closes, into the GUI render state, covering x0..x1 by y0..y1 and
        // clipped by the current `NativeGui` scissor.
        BlitRenderState paint = new BlitRenderState(NativeGuiPipelines.PREMULTIPLIED,
                TextureSetup.singleTexture(surface.target.method_30277()),
                new Matrix3x2f(), x0, y0, x1, y1, 0f, 1f, 1f, 0f, -1, NativeGui.scissor());
        ((GuiGraphicsAccessor) graphics).sybevex$renderState().submitGuiElement(paint);
    }

    static Context begin(Surface surface, int width, int height) {
        return new Context(surface, width, height);
    }

    /**
     * A null `clip` disables the scissor; otherwise the scissor uses the clip's `method_49620`,
     * `method_49618`, `comp_1196` and `comp_1197`, and the same clip is handed to the glow flush.
     */
    static void renderTile(Surface surface, EntityRenderState state,
                           float centerX, float centerY, float scale,
                           Vector3fc translation, Quaternionfc rotation, Quaternionfc camera,
                           class_8030 clip) {
        class_310 game = class_310.method_1551();
        class_4587 pose = new class_4587();
        pose.method_46416(centerX, centerY, 0f);
        // Z is scaled by `-scale` while x and y use `+scale`, flipping depth direction relative to
        // the screen axes.
        pose.method_22905(scale, scale, -scale);
        pose.method_46416(translation.x(), translation.y(), translation.z());
        // The rotation is applied to both matrices of the pose entry, so they stay consistent.
        pose.method_23760().method_23761().rotate(rotation);
        pose.method_23760().method_23762().rotate(rotation);
        if (clip != null) {
            RenderSystem.enableScissor(
                    clip.method_49620(), clip.method_49618(),
                    clip.comp_1196(), clip.comp_1197());
        } else {
            RenderSystem.disableScissor();
        }
        class_4597.class_4598 buffers = game.method_22940().method_23000();
        PreviewGroundingRuntime.withRenderState(state, () -> {
            // The `SkinImportPreview` path is tried first. Only when it reports false does the
            // `NativeRenderStates` path draw, given a copy of `camera` so the caller's quaternion
            // is not shared.
            if (!SkinImportPreview.submitVanilla(state, pose, buffers)) {
                NativeRenderStates.renderPreview(game.method_1561(), state,
                        pose, buffers, camera == null ? null : new Quaternionf(camera));
            }
            // The buffers are flushed before the glow flush so the entity geometry is in the
            // target first.
            buffers.method_22993();
            SybevexGlowPipeline.flush(surface.target, clip);
        });
    }

    /**
     * A pooled offscreen target plus its glow surface. The target is null until `acquire` creates
     * one.
     */
    static final class Surface implements AutoCloseable {
        class_276 target;
        final SybevexGlowPipeline.Surface glow = new SybevexGlowPipeline.Surface();

        @Override
        public void close() {
            if (target != null) {
                target.method_1238();
            }
            // Nulling the target makes the next `acquire` rebuild it.
            target = null;
            glow.close();
        }
    }

    /**
     * Field initializers snapshot the projection, vertex sorting, both shader lights and the
     * current `NativeGui` output before the constructor changes any of them. `restore` puts them
     * back from these copies.
     */
    static final class Context implements AutoCloseable {
        private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        private final class_8251 projectionType = RenderSystem.getVertexSorting();
        private final NativeFramebuffer framebuffer = new NativeFramebuffer();
        private final org.joml.Vector3f light0 = new org.joml.Vector3f(
                dev.sybevex.editor.minecraft.mixin.NativeShaderLightsAccessor
                        .sybevex$lights()[0]);
        private final org.joml.Vector3f light1 = new org.joml.Vector3f(
                dev.sybevex.editor.minecraft.mixin.NativeShaderLightsAccessor
                        .sybevex$lights()[1]);
        private final class_276 previous = NativeGui.output();
        private SybevexGlowPipeline.Scope glow;
        private final int depthMode;
        private final int origin;
        /**
         * Lets `restore` pop the model-view stack only if the constructor got as far as pushing
         * it.
         */
        private boolean modelViewPushed;
        private boolean closed;

        Context(Surface surface, int width, int height) {
            // Clip control is consulted only when the Iris compatibility check requests it (passed
            // whether `field_1687` is set) and GL 4.5 or `ARB_clip_control` is present. Otherwise
            // `depthMode` defaults to `NEGATIVE_ONE_TO_ONE`, so neither `glClipControl` call runs.
            boolean clipControl = dev.sybevex.editor.minecraft
                    .IrisMenuShaderCompatibility
                    .requiresPipDepthWorkaround(class_310.method_1551().field_1687 != null)
                    && (org.lwjgl.opengl.GL.getCapabilities().OpenGL45
                    || org.lwjgl.opengl.GL.getCapabilities().GL_ARB_clip_control);
            depthMode = clipControl
                    ? org.lwjgl.opengl.GL11.glGetInteger(
                    org.lwjgl.opengl.GL45.GL_CLIP_DEPTH_MODE)
                    : org.lwjgl.opengl.GL45.GL_NEGATIVE_ONE_TO_ONE;
            origin = clipControl
                    ? org.lwjgl.opengl.GL11.glGetInteger(
                    org.lwjgl.opengl.GL45.GL_CLIP_ORIGIN)
                    : org.lwjgl.opengl.GL20.GL_LOWER_LEFT;
            // If any step fails, `restore` undoes what was done so far, and the failure is
            // rethrown unchanged.
            try {
                NativeGui.output(surface.target);
                Matrix4fStack matrices = RenderSystem.getModelViewStack();
                matrices.pushMatrix();
                modelViewPushed = true;
                matrices.identity();
                RenderSystem.applyModelViewMatrix();
                // A zero-to-one depth mode is switched to negative-one-to-one for the offscreen
                // draw. `restore` switches it back with the saved origin.
                if (depthMode == org.lwjgl.opengl.GL45.GL_ZERO_TO_ONE) {
                    org.lwjgl.opengl.GL45.glClipControl(
                            origin, org.lwjgl.opengl.GL45.GL_NEGATIVE_ONE_TO_ONE);
                }
                // GUI-unit projection with the origin at the top left (bottom = `height`, top = 0)
                // and depth from -1000 to 1000.
                RenderSystem.setProjectionMatrix(new Matrix4f()
                        .setOrtho(0f, width, height, 0f, -1000f, 1000f), class_8251.field_43361);
                RenderSystem.disableScissor();
                NativeTargets.clear(surface.target);
                net.minecraft.class_308.method_34742();
                glow = SybevexGlowPipeline.begin(surface.glow);
            } catch (RuntimeException | Error failure) {
                restore();
                throw failure;
            }
        }

        @Override
        public void close() {
            // Repeated closes do nothing, so `restore` runs once from here.
            if (closed) {
                return;
            }
            closed = true;
            try {
                // Flushed before `restore` so pending geometry still lands in the surface target
                // while it is the output.
                class_310.method_1551().method_22940().method_23000()
                        .method_22993();
            } finally {
                restore();
            }
        }

        private void restore() {
            // Nested `finally` blocks ensure the output, matrices, lights and clip mode are
            // restored even if closing the glow scope throws.
            try {
                if (glow != null) {
                    glow.close();
                }
            } finally {
                NativeGui.output(previous);
                if (modelViewPushed) {
                    RenderSystem.getModelViewStack().popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
                RenderSystem.setProjectionMatrix(projection, projectionType);
                RenderSystem.setShaderLights(light0, light1);
                framebuffer.close();
                if (depthMode == org.lwjgl.opengl.GL45.GL_ZERO_TO_ONE) {
                    org.lwjgl.opengl.GL45.glClipControl(origin, depthMode);
                }
            }
        }
    }
}
