/*
 * Hooks three points in class_979's method_17161 so a player's elytra drawing follows this mod's
 * cape state. The skin lookup is wrapped so a replacement texture can be swapped in. The pose
 * stack gets the body-feature transform right after method_22903 is called on it. A remote
 * submission is recorded just before method_22909 is called. Each hook resolves the player's
 * PlayerRenderState through NativeRenderStates.player, so all three read the same per-player
 * state.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerBodyFeatureBridge;
import dev.sybevex.editor.minecraft.PlayerCapeTextureRuntime;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_979.class)
abstract class WingsLayerMixin {
    @WrapOperation(
        method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_52814()Lnet/minecraft/class_8685;")
    )
    private class_8685 sybevex$elytraSkin(class_742 player, Operation<class_8685> original) {
        PlayerRenderState renderState = NativeRenderStates.player(player);
        if (!PlayerCapeTextureRuntime.controlsElytra(renderState)) return renderState.skin;
        class_2960 texture = PlayerCapeTextureRuntime.elytraTexture(renderState);
        // Copies the render state's skin, keeping comp_1626, comp_1911, comp_1629 and comp_1630.
        // The elytra texture goes into both the third and fourth constructor slots, so either slot
        // the layer reads yields the replacement.
        return new class_8685(
            renderState.skin.comp_1626(),
            renderState.skin.comp_1911(),
            texture,
            texture,
            renderState.skin.comp_1629(),
            renderState.skin.comp_1630()
        );
    }

    /**
     * Shift AFTER places the transform once method_22903 has returned, so it applies to everything
     * the layer draws after that call.
     */
    @Inject(
        method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4587;method_22903()V",
            shift = At.Shift.AFTER
        )
    )
    private void sybevex$attach(
        class_4587 poseStack,
        class_4597 bufferSource,
        int packedLight,
        class_1309 entity,
        float netHeadYaw,
        float headPitch,
        float partialTick,
        float ageInTicks,
        float limbSwingAmount,
        float limbSwing,
        CallbackInfo callback
    ) {
        // Entities that are not class_742 get no transform, since only players have a
        // PlayerRenderState to look up here.
        if (entity instanceof class_742 player) {
            PlayerBodyFeatureBridge.apply(NativeRenderStates.player(player), poseStack);
        }
    }

    @Inject(
        method = "method_17161(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22909()V")
    )
    private void sybevex$record(
        class_4587 poseStack,
        class_4597 bufferSource,
        int packedLight,
        class_1309 entity,
        float netHeadYaw,
        float headPitch,
        float partialTick,
        float ageInTicks,
        float limbSwingAmount,
        float limbSwing,
        CallbackInfo callback
    ) {
        if (entity instanceof class_742 player) {
            PlayerRenderState renderState = NativeRenderStates.player(player);
            // Runs just before method_22909 and records a submission only when elytraTexture
            // returns non-null for this state.
            if (PlayerCapeTextureRuntime.elytraTexture(renderState) != null) {
                PlayerCapeTextureRuntime.recordRemoteSubmission(renderState);
            }
        }
    }
}
