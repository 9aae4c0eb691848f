package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.FinalPlayerEmotePose;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PlayerAnimationRenderRegistry;
import dev.sybevex.editor.minecraft.PlayerAppearanceRuntime;
import dev.sybevex.editor.minecraft.PlayerModelOcclusion;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
abstract class PlayerModelMixin {
    /**
     * Cancels only when a current player state exists and the precise transform reports that it
     * handled the arm. Otherwise the vanilla hand transform runs.
     */
    @Inject(method = "method_2803", at = @At("HEAD"), cancellable = true)
    private void sybevex$preciseHand(class_1306 arm, class_4587 poses, CallbackInfo callback) {
        PlayerRenderState state = NativeRenderStates.currentPlayer();
        if (state != null && FinalPlayerEmotePose.applyPreciseHandTransform(
                (class_591) (Object) this, state, arm, poses)) {
            callback.cancel();
        }
    }

    /**
     * Pairs with the TAIL hook below. Geometry replaced there is restored here first, so each
     * setup starts from the restored geometry.
     */
    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("HEAD"))
    private void sybevex$restore(class_1309 entity, float walk, float speed,
                                float age, float yaw, float pitch, CallbackInfo callback) {
        PlayerModelOcclusion.restoreRenderGeometry((class_591<?>) (Object) this);
    }

    @Inject(method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V", at = @At("TAIL"))
    private void sybevex$appearance(class_1309 entity, float walk, float speed,
                                   float age, float yaw, float pitch, CallbackInfo callback) {
        // Non-player entities get no appearance or geometry change, but the HEAD restore has
        // already run for them.
        if (!(entity instanceof class_742 player)) {
            return;
        }
        PlayerRenderState state = NativeRenderStates.player(player);
        class_591<?> model = (class_591<?>) (Object) this;
        PlayerAppearanceRuntime.apply(model, state);
        // Appearance is applied before the geometry swap, and only the PRECISE rig profile swaps
        // geometry.
        if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
            PlayerModelOcclusion.replaceWithPreciseGeometry(model);
        }
    }
}
