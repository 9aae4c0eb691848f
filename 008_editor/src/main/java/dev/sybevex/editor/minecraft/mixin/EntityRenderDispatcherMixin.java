/*
 * Wraps the dispatcher's per-entity render method, method_3954, so players and entities that
 * already have a NativeRenderStates state are drawn inside an open render-state scope. The state
 * is reused or extracted and then given the light value. It may clear the two shadowed boolean
 * flags for the call, and a finally block restores them. After the vanilla render, unless
 * NativeRenderStates is capturing, the entity's EmotePreviewRenderRegistry group draws its
 * secondary states at offsets from the entity and then submits its scene.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.sybevex.editor.minecraft.EmotePreviewRenderRegistry;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PreviewGroundingRuntime;
import dev.sybevex.editor.minecraft.compat.EntityRenderState;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Establishes the native-state boundary at the vanilla dispatcher entry point and adds Sybevex previewables. */
@Mixin(class_898.class)
abstract class EntityRenderDispatcherMixin implements NativeRenderStates.DispatcherContext {
    @Shadow private boolean field_4681;
    @Shadow private boolean field_4680;
    @Shadow private class_1937 field_4684;

    @Override
    public class_1937 sybevex$level() { return field_4684; }

    /**
     * Writes straight into the shadowed field, so later renders by this dispatcher use the new
     * level.
     */
    @Override
    public void sybevex$level(class_1937 level) { this.field_4684 = level; }

    @WrapMethod(method = "method_3954(Lnet/minecraft/class_1297;DDDFFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V")
    private void sybevex$scope(class_1297 entity, double x, double y, double z, float yaw, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers, int light, Operation<Void> original) {
        class_898 dispatcher = (class_898)(Object)this;
        EntityRenderState existing = NativeRenderStates.current(entity);
        // An entity with no existing state, outside any current player, and not a class_742 takes
        // the plain vanilla path, with no extraction, scope or preview.
        if (existing == null && NativeRenderStates.currentPlayer() == null && !(entity instanceof class_742)) {
            original.call(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light);
            return;
        }
        // An existing state is reused rather than extracted again, so the light and flags below
        // act on that same object.
        EntityRenderState state = existing == null
            ? NativeRenderStates.extract(dispatcher, entity, tickDelta)
            : existing;
        NativeRenderStates.light(state, light);
        // Both flags are saved before suppressShadow can clear them, so the outer finally restores
        // them even if rendering throws.
        boolean shadows = field_4681;
        boolean hitboxes = field_4680;
        if (state.suppressShadow) {
            field_4681 = false;
            field_4680 = false;
        }
        try (NativeRenderStates.Scope ignored = NativeRenderStates.open(state, entity)) {
            // Render the entity with grounding taken from this render state.
            PreviewGroundingRuntime.withRenderState(
                state,
                () -> original.call(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light)
            );
            // During a capture, only the entity itself is drawn and no preview group is entered.
            if (NativeRenderStates.capturing()) return;
            EmotePreviewRenderRegistry.Group preview = EmotePreviewRenderRegistry.enter(state);
            if (preview.isEmpty()) return;
            // leave() sits in a finally so the group is closed even if a secondary render or the
            // scene submit throws.
            try {
                for (EmotePreviewRenderRegistry.Submission secondary : preview.secondaries()) {
                    // Each secondary is placed at its offset added to this entity's coordinates;
                    // for example, an entity at x 10 with a secondary at x 1.5 draws it at x 11.5.
                    NativeRenderStates.render(dispatcher, secondary.state(),
                        x + secondary.x(), y + secondary.y(), z + secondary.z(),
                        matrices, vertexConsumers, light);
                }
                if (preview.scene() != null) preview.scene().submit(matrices, vertexConsumers, light);
            } finally {
                EmotePreviewRenderRegistry.leave();
            }
        } finally {
            field_4681 = shadows;
            field_4680 = hitboxes;
        }
    }
}
