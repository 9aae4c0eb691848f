/*
 * Provides the GPU side of the glow effect. It caches per-texture render types, creates the
 * offscreen mask target, and draws glow geometry into that mask. It also composites the mask onto
 * a destination target with one full-target quad. The pipeline calls drawMask and then composite,
 * running a post-processing chain on the mask in between. composite passes the mask's texture to
 * CompositeType through the static compositeTexture field, which the type's setup lambda reads
 * when the quad is drawn, so the field must be set before that draw.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.NativeFramebuffer;
import dev.sybevex.editor.minecraft.compat.NativeTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4668;
import net.minecraft.class_757;
import net.minecraft.class_8030;
import net.minecraft.class_8251;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

final class SybevexGlowGpu {
    /**
     * One mask render type per texture, reused across frames.
     */
    private static final Map<class_2960, class_1921> TYPES = new HashMap<>();
    /**
     * Written by composite just before its draw and read by CompositeType's setup, so it holds the
     * texture of the latest composite.
     */
    private static int compositeTexture;
    private static final class_1921 COMPOSITE = new CompositeType();

    private SybevexGlowGpu() {
    }

    static class_1921 maskType(class_2960 texture) {
        // At 256 cached textures the whole map is emptied rather than trimmed, which bounds its
        // size; types are rebuilt lazily on later requests.
        if (TYPES.size() >= 256) {
            TYPES.clear();
        }
        return TYPES.computeIfAbsent(texture, MaskType::new);
    }

    static class_276 createMask(int width, int height) {
        class_276 mask = new NativeTarget(width, height, true);
        // Every channel, alpha included, is cleared to zero, so pixels no draw covers stay
        // transparent.
        mask.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
        return mask;
    }

    static void drawMask(class_276 mask, List<SybevexGlowPipeline.Draw> draws, class_8030 clip) {
        // The resources restore framebuffer state and end the artwork pause when the pass ends,
        // even on an exception; all draws share the 1536-byte buffer.
        try (NativeFramebuffer ignored = new NativeFramebuffer();
             MenuUiArtwork.Scope pause = MenuUiArtwork.pause();
             class_9799 bytes = new class_9799(1536)) {
            // Scissor is off while clearing, so the whole mask is cleared; the clip applies only
            // to the draws that follow.
            RenderSystem.disableScissor();
            mask.method_1230(class_310.field_1703);
            mask.method_1235(true);
            if (clip != null) {
                RenderSystem.enableScissor(clip.method_49620(), clip.method_49618(), clip.comp_1196(), clip.comp_1197());
            }
            for (SybevexGlowPipeline.Draw draw : draws) {
                // Each draw gets a fresh builder over the shared buffer, using its own render
                // type's vertex format and draw mode.
                class_287 geometry = new class_287(bytes, draw.type().method_23033(), draw.type().method_23031());
                draw.geometry().render(draw.pose(), geometry);
                class_9801 mesh = geometry.method_60794();
                // A null mesh is skipped rather than drawn.
                if (mesh != null) {
                    draw.type().method_60895(mesh);
                }
                // Resets the shared buffer so the next draw starts empty.
                bytes.method_60809();
            }
        }
    }

    static void composite(class_276 mask, class_276 destination, class_8030 clip) {
        // Projection, vertex sorting, model-view and shader color are saved here and restored in
        // the finally block, so callers keep their render state even if drawing fails.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 sorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // Cloned so the saved values survive the reset to white below.
        float[] color = RenderSystem.getShaderColor().clone();
        modelView.pushMatrix();
        try (NativeFramebuffer ignored = new NativeFramebuffer();
             class_9799 bytes = new class_9799(1536)) {
            destination.method_1235(true);
            // With an identity model-view and an orthographic projection spanning the
            // destination's size, quad coordinates map straight to target pixels.
            modelView.identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0F, destination.field_1482, 0.0F, destination.field_1481, -1.0F, 1.0F),
                    class_8251.field_43361);
            // White shader color copies the mask without tinting.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // With no clip, any scissor left on is turned off, so the composite covers the whole
            // target.
            if (clip == null) {
                RenderSystem.disableScissor();
            } else {
                RenderSystem.enableScissor(clip.method_49620(),
                        clip.method_49618(),
                        clip.comp_1196(),
                        clip.comp_1197());
            }
            compositeTexture = mask.method_30277();
            class_287 geometry = new class_287(bytes, COMPOSITE.method_23033(), COMPOSITE.method_23031());
            // The four corners run (0,0), (w,0), (w,h), (0,h) with UVs 0 to 1, so a 1920x1080
            // target gets the whole mask stretched over all 1920x1080 pixels.
            geometry.method_22912(0.0F, 0.0F, 0.0F).method_22913(0.0F, 0.0F).method_39415(0xFFFFFFFF);
            geometry.method_22912(destination.field_1482, 0.0F, 0.0F).method_22913(1.0F, 0.0F).method_39415(0xFFFFFFFF);
            geometry.method_22912(destination.field_1482, destination.field_1481, 0.0F).method_22913(1.0F, 1.0F)
                    .method_39415(0xFFFFFFFF);
            geometry.method_22912(0.0F, destination.field_1481, 0.0F).method_22913(0.0F, 1.0F).method_39415(0xFFFFFFFF);
            COMPOSITE.method_60895(geometry.method_60800());
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    /**
     * Render type for drawing into the mask: setup binds the given texture and enables a fixed set
     * of states, and clear disables them in reverse order.
     */
    private static final class MaskType extends class_1921 {
        MaskType(class_2960 texture) {
            super("sybevex_glow_mask", class_290.field_1575, class_293.class_5596.field_27382, 1536, false, false,
                    () -> {
                        field_29418.method_23516();
                        RenderSystem.setShaderTexture(0, texture);
                        field_21345.method_23516();
                        field_21346.method_23516();
                        field_21364.method_23516();
                        field_21350.method_23516();
                    }, () -> {
                field_21350.method_23518();
                        field_21364.method_23518();
                        field_21346.method_23518();
                        field_21345.method_23518();
                        field_29418.method_23518();
                    });
        }
    }

    /**
     * Render type for the composite quad; it binds whatever texture compositeTexture holds when
     * setup runs.
     */
    private static final class CompositeType extends class_1921 {
        private static final class_4668.class_5942 NATIVE_TEXTURE_SHADER =
                new class_4668.class_5942(class_757::method_34543);

        CompositeType() {
            super("sybevex_glow_composite", class_290.field_1575, class_293.class_5596.field_27382, 1536, false, false,
                    () -> {
                NATIVE_TEXTURE_SHADER.method_23516();
                        RenderSystem.setShaderTexture(0, compositeTexture);
                        field_21370.method_23516();
                        field_21346.method_23516();
                        field_21345.method_23516();
                        field_21350.method_23516();
                    }, () -> {
                field_21350.method_23518();
                        field_21345.method_23518();
                        field_21346.method_23518();
                        field_21370.method_23518();
                        NATIVE_TEXTURE_SHADER.method_23518();
                    });
        }
    }
}
