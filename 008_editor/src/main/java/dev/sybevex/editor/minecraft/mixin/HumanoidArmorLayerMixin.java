/*
 * Two hooks in class_970 change armor handling for class_742 entities and pass every other entity
 * straight through. The wrap on method_17157 resolves the entity's NativeRenderStates state and
 * looks up its rig profile before any armor code runs. During method_4169, the vanilla method_2818
 * step always runs, and then the current player render state, if there is one, can reshape the
 * armor model.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.NativePlayerModels;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** [SYBEVEX] Skips armor for precise rigs, keeps the armor models' visibility around player rendering and poses armor after the parent. */
@Mixin(class_970.class)
abstract class HumanoidArmorLayerMixin {
    /**
     * Both shadowed models are handed to NativePlayerModels.preserve around each player's armor
     * pass; neither is read or written anywhere else in this class.
     */
    @Shadow @Final private class_572<?> field_4830;
    @Shadow @Final private class_572<?> field_4831;

    @WrapMethod(method = "method_17157(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V")
    private void sybevex$armorScope(
            final class_4587 poseStack,
            final class_4597 buffer,
            final int light,
            final class_1309 entity,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch,
            final Operation<Void> original
    ) {
        if (entity instanceof final class_742 player) {
            final PlayerRenderState state = NativeRenderStates.player(player);
            // Returning here means the original method_17157 is never called for this entity, so
            // no part of it runs for a PRECISE rig.
            if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
                return;
            }
            // try-with-resources closes its resources in reverse order of declaration, so the
            // field_4831 handle closes before the field_4830 handle, and both close even if the
            // original call throws.
            try (
                    NativePlayerModels.Visibility ignoredInner = NativePlayerModels.preserve(field_4830);
                    NativePlayerModels.Visibility ignoredOuter = NativePlayerModels.preserve(field_4831)
            ) {
                original.call(
                        poseStack,
                        buffer,
                        light,
                        entity,
                        limbSwing,
                        limbSwingAmount,
                        partialTick,
                        ageInTicks,
                        netHeadYaw,
                        headPitch
                );
            }
        } else {
            // Entities that are not class_742 take this path, with no rig lookup and no visibility
            // scope.
            original.call(
                    poseStack,
                    buffer,
                    light,
                    entity,
                    limbSwing,
                    limbSwingAmount,
                    partialTick,
                    ageInTicks,
                    netHeadYaw,
                    headPitch
            );
        }
    }

    @WrapOperation(
            method = "method_4169",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_572;method_2818(Lnet/minecraft/class_572;)V"
            )
    )
    private void sybevex$pose(
            final class_572<?> parent,
            final class_572<?> armor,
            final Operation<Void> original
    ) {
        // The original runs first, so armorPose sees the armor model after method_2818 has
        // finished with it and its changes are not overwritten by that step.
        original.call(parent, armor);
        final PlayerRenderState state = NativeRenderStates.currentPlayer();
        // With no current player render state, the armor keeps the result of method_2818 alone.
        if (state != null) NativePlayerModels.armorPose(parent, armor, state);
    }
}
