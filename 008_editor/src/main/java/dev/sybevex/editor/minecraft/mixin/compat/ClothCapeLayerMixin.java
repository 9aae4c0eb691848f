/*
 * Adjusts the cloth cloaks mod's ClothCloakLayer, when that mod is present, so its cloak follows
 * this mod's emotes and cape visibility. Every hook is gated by the compatibility.cloth_cloaks
 * setting. While an emote plays, the pose stack gets the body-feature transform after method_22903
 * and the layer's method_18276 crouch checks read false. shouldRender is forced false when the
 * vanilla cape is hidden. The require counts make loading fail if fewer call sites match.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PhysicsCapeCompatibilityRuntime;
import dev.sybevex.editor.minecraft.PlayerBodyFeatureBridge;
import dev.sybevex.editor.minecraft.PlayerCapeVisibilityRuntime;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "pheological/clothcloaks/client/render/ClothCloakLayer", remap = false)
abstract class ClothCapeLayerMixin {
    @Inject(
        method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V", shift = At.Shift.AFTER),
        require = 1
    )
    private void sybevex$attachCloth(
        class_4587 poseStack,
        class_4597 buffers,
        int light,
        class_742 player,
        float walkAnimationPos,
        float walkAnimationSpeed,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback
    ) {
        PlayerRenderState state = NativeRenderStates.player(player);
        // The transform is applied only while an emote is active; otherwise the cloak keeps the
        // layer's own pose.
        if (PhysicsCapeCompatibilityRuntime.enabled("compatibility.cloth_cloaks") && PhysicsCapeCompatibilityRuntime.hasEmote(state)) {
            PlayerBodyFeatureBridge.apply(state, poseStack);
        }
    }

    @ModifyExpressionValue(
        method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_18276()Z"),
        require = 3
    )
    private boolean sybevex$avoidSecondCrouch(boolean crouching, @Local(argsOnly = true) class_742 player) {
        // Example: crouching true, setting on, emote playing gives false, so the layer's crouch
        // branches are skipped while the emote transform is in effect. Every other case returns
        // crouching unchanged. require = 3 expects all three method_18276 calls in render to be
        // wrapped.
        return crouching && (!PhysicsCapeCompatibilityRuntime.enabled("compatibility.cloth_cloaks")
            || !PhysicsCapeCompatibilityRuntime.hasEmote(NativeRenderStates.player(player)));
    }

    @Inject(
        method = "shouldRender(Lnet/minecraft/class_742;)Z",
        at = @At("RETURN"),
        cancellable = true,
        require = 1
    )
    private static void sybevex$respectCapeVisibility(class_742 player, CallbackInfoReturnable<Boolean> callback) {
        // Only ever turns true into false; a false result from the layer is kept. The handler is
        // static to match the static shouldRender target.
        if (PhysicsCapeCompatibilityRuntime.enabled("compatibility.cloth_cloaks") && callback.getReturnValueZ()
            && PlayerCapeVisibilityRuntime.hidesVanillaCape(NativeRenderStates.player(player))) callback.setReturnValue(false);
    }
}
