/*
 * Records a mesh for later replay while `MenuUiArtwork` is capturing paint, wrapping it in a
 * render type that carries the GL state from capture time. `BlitType`'s field initializers
 * snapshot the current shader, the texture in unit 0 with its sampling binding, the raster state
 * and the model-view matrix the moment it is built. When `method_60895` is later invoked with a
 * mesh, it saves the state current then, applies the snapshot, draws through
 * `class_286.method_43433`, and in a `finally` puts back every piece it read. `RasterState` is the
 * shared capture/apply helper: building one reads GL, and `apply` writes the same values back.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeTextureSampling;

import org.joml.Matrix4f;

public final class NativeGuiBlitCapture {
    private NativeGuiBlitCapture() {
    }

    public static void capture(net.minecraft.class_9801 mesh) {
        // Outside capture, nothing happens and the mesh is not touched.
        if (!MenuUiArtwork.capturingPaint()) {
            return;
        }
        // The `BlitType` is built here so its snapshot reflects the state at capture time, not at
        // replay.
        MenuUiArtwork.captureMesh(new BlitType(mesh.method_60822()), mesh);
    }

    /**
     * Field initializers run in declaration order when the object is built. `sampling` depends on
     * `texture` already being read.
     */
    private static final class BlitType extends net.minecraft.class_1921 {
        private final net.minecraft.class_5944 shader = RenderSystem.getShader();
        private final int texture = RenderSystem.getShaderTexture(0);
        private final NativeTextureSampling.Binding sampling =
                NativeTextureSampling.current(texture);
        private final RasterState raster = new RasterState();
        private final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());

        BlitType(net.minecraft.class_9801.class_4574 state) {
            // The two empty runnables give the base type no setup or teardown of its own. All
            // state switching happens in `method_60895`.
            super("sybevex_native_gui_blit", state.comp_749(), state.comp_752(),
                    1536, false, false, () -> { }, () -> { });
        }

        @Override
        public void method_60895(net.minecraft.class_9801 mesh) {
            net.minecraft.class_5944 previousShader = RenderSystem.getShader();
            int previousTexture = RenderSystem.getShaderTexture(0);
            // `GL_TEXTURE_BINDING_2D` reports the active unit's binding, so unit 0 is made active
            // just for the query and the previous unit is reactivated right after.
            int previousActive = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE);
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
            int previousBinding = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
            RenderSystem.activeTexture(previousActive);
            int previousProgram = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM);
            int previousArray = org.lwjgl.opengl.GL11.glGetInteger(
                    org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING);
            int previousBuffer = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING);
            // Captured before `raster.apply()` changes anything, so the `finally` can return to
            // the caller's blend, depth and cull settings.
            RasterState previousRaster = new RasterState();
            org.joml.Matrix4fStack matrices = RenderSystem.getModelViewStack();
            // Pushed so that overwriting the top with the captured model-view can be undone by the
            // pop in the `finally`.
            matrices.pushMatrix();
            // The sampling scope closes when the try body ends, before the `finally` block runs.
            try (NativeTextureSampling.Scope borrowed = NativeTextureSampling.apply(sampling)) {
                // Runs only while an offscreen output is set.
                if (NativeGui.output() != null) {
                    NativeGui.output().method_1235(false);
                }
                // The matrix must be uploaded with `applyModelViewMatrix` for the draw to use it.
                matrices.set(modelView);
                RenderSystem.applyModelViewMatrix();
                raster.apply();
                RenderSystem.setShader(() -> shader);
                RenderSystem.setShaderTexture(0, texture);
                net.minecraft.class_286.method_43433(mesh);
            } finally {
                matrices.popMatrix();
                RenderSystem.applyModelViewMatrix();
                // The saved raster state is reapplied after the pop, so settings applied for the
                // replay do not leak out.
                previousRaster.apply();
                RenderSystem.setShader(() -> previousShader);
                RenderSystem.setShaderTexture(0, previousTexture);
                // Mirrors the capture step: unit 0 is made active to rebind its texture, then the
                // unit that was active before is restored.
                RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
                RenderSystem.bindTexture(previousBinding);
                RenderSystem.activeTexture(previousActive);
                // The program, vertex array and array buffer are set directly to the values read
                // at entry, overriding whatever the `RenderSystem` calls above left bound.
                com.mojang.blaze3d.platform.GlStateManager._glUseProgram(previousProgram);
                net.minecraft.class_286.method_43436();
                RenderSystem.glBindVertexArray(previousArray);
                RenderSystem.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, previousBuffer);
            }
        }
    }

    /**
     * Constructing one reads blend, depth and cull state from GL; `apply` writes those values back
     * through `RenderSystem` and GL.
     */
    private static final class RasterState {
        private final boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        private final int sourceRgb = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB);
        private final int destinationRgb = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB);
        private final int sourceAlpha = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA);
        private final int destinationAlpha = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA);
        private final int equationRgb = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_RGB);
        private final int equationAlpha = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_ALPHA);
        private final boolean depth = org.lwjgl.opengl.GL11.glIsEnabled(
                org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        private final int depthFunction = org.lwjgl.opengl.GL11.glGetInteger(
                org.lwjgl.opengl.GL11.GL_DEPTH_FUNC);
        private final boolean depthWrite = org.lwjgl.opengl.GL11.glGetBoolean(
                org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
        private final boolean cull = org.lwjgl.opengl.GL11.glIsEnabled(
                org.lwjgl.opengl.GL11.GL_CULL_FACE);

        void apply() {
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            // Blend factors and equations are written even when blending is off, so the full blend
            // setup comes back on a later enable.
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            org.lwjgl.opengl.GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            // The depth function and write mask are restored whether or not the depth test is
            // enabled.
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(depthWrite);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }
    }
}
