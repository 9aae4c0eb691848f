/*
 * Adds two tail hooks to class_572. Each hook acts only when the entity is a class_742 and then
 * reads that player's NativeRenderStates state. After method_30154, a state that is a
 * NativeSpearPreviewState poses the right arm of this model. After method_17087,
 * FinalPlayerEmotePose.apply is tried first, and only when it returns false does
 * PlayerAnimationTransforms.applyParts apply the registry's animation with its pivot offsets.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.FinalPlayerEmotePose;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.PlayerAnimationTransforms;
import dev.sybevex.editor.minecraft.compat.NativeSpearPreviewState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_572.class)
abstract class HumanoidModelMixin {
    @Inject(method = "method_30154", at = @At("TAIL"))
    private void sybevex$spearPreview(final class_1309 entity, final CallbackInfo callback) {
        if (entity instanceof final class_742 player
                && NativeRenderStates.player(player) instanceof final NativeSpearPreviewState spear) {
            spear.poseRightArm((class_572<?>) (Object) this);
        }
    }

    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void sybevex$pose(
            final class_1309 entity,
            final float limbSwing,
            final float limbSwingAmount,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch,
            final CallbackInfo callback
    ) {
        if (entity instanceof final class_742 player) {
            final PlayerRenderState state = NativeRenderStates.player(player);
            final class_572<?> model = (class_572<?>) (Object) this;
            // Because this runs at TAIL, whatever is applied here comes after the original
            // method's own posing; a null pivot-offset map is replaced with an empty Map before
            // applyParts.
            if (!FinalPlayerEmotePose.apply(model, state)) {
                PlayerAnimationTransforms.applyParts(
                        model,
                        PlayerAnimationRenderRegistry.find(state),
                        Objects.requireNonNullElse(PlayerAnimationRenderRegistry.findPartPivotOffsets(state), Map.of())
                );
            }
        }
    }
}
