/*
 * Draws the local player's nameplate. It extracts a render state at the current partial tick, then
 * calls the entity renderer's nameplate drawing through the mixin invoker at a camera-relative
 * position.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.EntityRenderState;
import dev.sybevex.editor.minecraft.mixin.EntityRendererNameTagInvoker;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_897;
import net.minecraft.class_898;

/** Draws the local player's third-person nameplate. */
public final class SelfNameTagRenderer {
    private SelfNameTagRenderer() { }

    /** Draws the local nameplate only when the renderer allows it to be shown. */
    public static void submit(class_310 client, class_4587 poses, class_4184 camera, class_4597 buffers) {
        class_746 player = client.field_1724;
        if (player == null) return;
        class_898 dispatcher = client.method_1561();
        class_897<? super class_746> renderer = dispatcher.method_3953(player);
        EntityRendererNameTagInvoker names = (EntityRendererNameTagInvoker) renderer;
        // Stops when the renderer's own visibility rule hides the name.
        if (!names.sybevex$shouldShowName(player)) return;
        float partialTick = client.method_60646().method_60637(true);
        EntityRenderState state = NativeRenderStates.extract(dispatcher, player, partialTick);
        // With no name tag text in the extracted state, there is nothing to draw.
        if (state.nameTag == null) return;
        // The scope from open is closed by try-with-resources after drawing.
        try (NativeRenderStates.Scope scope = NativeRenderStates.open(state, player)) {
            class_243 offset = renderer.method_23169(player, partialTick);
            class_243 eye = camera.method_19326();
            poses.method_22903();
            try {
                // Subtracting the camera position makes the translation camera-relative; the
                // renderer's offset is added on top.
                poses.method_22904(state.x - eye.field_1352 + offset.field_1352,
                        state.y - eye.field_1351 + offset.field_1351,
                        state.z - eye.field_1350 + offset.field_1350);
                names.sybevex$renderNameDisplay(player, state.nameTag, poses, buffers, NativeRenderStates.light(state), partialTick);
            } finally {
                // Popped in finally so the pose stack stays balanced even if drawing throws.
                poses.method_22909();
            }
        }
    }
}
