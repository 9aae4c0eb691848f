/*
 * Adapts the cape layer's render method in two places. At its head, when
 * PhysicsCapeCompatibilityRuntime reports the wavey_capes compatibility key enabled, rendering is
 * cancelled for players whose cape PlayerCapeVisibilityRuntime hides or whom Fabric's
 * ALLOW_CAPE_RENDER event rejects. Around the first method_22703 call on a part, it hands the
 * original call to PhysicsCapeCompatibilityRuntime.attach along with the player's state and pose
 * stack. Both paths fetch that state through NativeRenderStates.player.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PhysicsCapeCompatibilityRuntime;
import dev.sybevex.editor.minecraft.PlayerCapeVisibilityRuntime;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRenderEvents;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev/tr7zw/waveycapes/renderlayers/CustomCapeRenderLayer", remap = false)
abstract class WaveyCapeLayerMixin {

    /**
     * ordinal = 0 picks only the first such call, and require = 1 with allow = 1 demand exactly
     * one match.
     */
    @WrapOperation(
            method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_630;method_22703(Lnet/minecraft/class_4587;)V", ordinal = 0),
            require = 1,
            allow = 1
    )
    private void sybevex$attachBody(class_630 body,
                                   class_4587 stack,
                                   Operation<Void> original,
                                   @Local(argsOnly = true) class_742 player) {
        // The player is taken from the render method's own arguments through @Local, because the
        // wrapped call does not carry it.
        PlayerRenderState state = NativeRenderStates.player(player);
        // When and whether the original call runs is up to attach, which receives it as a
        // callback.
        PhysicsCapeCompatibilityRuntime.attach(state, stack, () -> original.call(body, stack));
    }

    @Inject(
            method = "render(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;FFFFFF)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void sybevex$respectCapeVisibility(class_4587 stack,
                                              class_4597 collector,
                                              int light,
                                              class_742 player,
                                              float walk,
                                              float speed,
                                              float partialTick,
                                              float age,
                                              float yaw,
                                              float pitch,
                                              CallbackInfo callback) {
        PlayerRenderState state = NativeRenderStates.player(player);
        // With the key off, the hook returns before any visibility check, so the cape renders as
        // the target decides.
        if (!PhysicsCapeCompatibilityRuntime.enabled("compatibility.wavey_capes")) return;
        // Either condition is enough to cancel; the event is only queried when hidesVanillaCape
        // returns false. Cancelling at HEAD skips the whole layer, including the wrapped call
        // above.
        if (PlayerCapeVisibilityRuntime.hidesVanillaCape(state)
                || !LivingEntityFeatureRenderEvents.ALLOW_CAPE_RENDER.invoker().allowCapeRender(player)) {
            callback.cancel();
        }
    }
}
