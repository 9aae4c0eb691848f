/*
 * Hooks per-frame work into class_757. method_3188 runs inside a SybevexGlowPipeline world scope.
 * method_3192 resets several runtimes at its head and captures a backdrop before the class_329
 * method_1753 call. It also hides toasts under the settings overlay. close releases native
 * previews, method_3196's FOV passes through WardrobeTemporaryWorld, and method_3186 is skipped
 * while the local emote plays.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.SybevexGlowPipeline;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.MenuUiArtwork;
import dev.sybevex.editor.minecraft.MenuUiScreenshot;
import dev.sybevex.editor.minecraft.NativeGuiBatch;
import dev.sybevex.editor.minecraft.NativeGuiEntityPreview;
import dev.sybevex.editor.minecraft.SettingsOverlayLifecycle;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_374;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
abstract class GameRendererMixin {
    @Shadow @Final private class_310 field_4015;

    @WrapMethod(method = "method_3188")
    private void sybevex$scopeWorldGlow(class_9779 deltaTracker, Operation<Void> original) {
        // The scope is opened before the try and closed in finally, so a throwing world render
        // still ends the glow scope.
        SybevexGlowPipeline.Scope scope = SybevexGlowPipeline.beginWorld();
        try {
            original.call(deltaTracker);
        } finally {
            scope.close();
        }
    }

    @WrapOperation(
        method = "method_3192(Lnet/minecraft/class_9779;Z)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_374;method_1996(Lnet/minecraft/class_332;)V"
        )
    )
    private void sybevex$toastsBehindSettings(
        class_374 toasts,
        class_332 graphics,
        Operation<Void> original
    ) {
        class_310 client = class_310.method_1551();
        // Toasts are drawn unless the settings overlay is the current screen and method_18506 is
        // null; with a non-null method_18506 they still draw under the overlay.
        if (!SettingsOverlayLifecycle.isSettingsOverlay(client.field_1755) || client.method_18506() != null)
            original.call(toasts, graphics);
    }

    /** Resets the per-frame glow, preview, capture and screenshot state before the frame renders. */
    @Inject(method = "method_3192(Lnet/minecraft/class_9779;Z)V", at = @At("HEAD"))
    private void sybevex$beginUiCapture(class_9779 deltaTracker, boolean tick, CallbackInfo info) {
        // The batch is cancelled first, so nothing still pending from the previous frame carries
        // into the state reset below.
        NativeGuiBatch.cancel();
        SybevexGlowPipeline.beginFrame();
        NativeGuiEntityPreview.beginFrame();
        MenuUiRuntime.beginCaptureFrame();
        MenuUiScreenshot.beginFrame(field_4015);
    }

    /** Captures the world as a backdrop before the HUD is drawn. */
    @Inject(
        method = "method_3192(Lnet/minecraft/class_9779;Z)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_329;method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V"
        )
    )
    private void sybevex$captureWorldBeforeHud(class_9779 deltaTracker, boolean tick, CallbackInfo info) {
        // The backdrop is captured only when field_1687 is set.
        if (field_4015.field_1687 != null) MenuUiArtwork.captureBackdrop();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void sybevex$releaseNativePreviews(CallbackInfo info) {
        // Runs at the head of close, so the pending GUI batch and native previews are released
        // before the renderer's own teardown.
        NativeGuiBatch.cancel();
        NativeGuiEntityPreview.close();
    }

    /** Lets the wardrobe scene replace the computed camera FOV. */
    @Inject(
        method = "method_3196(Lnet/minecraft/class_4184;FZ)D",
        at = @At("RETURN"),
        cancellable = true
    )
    private void sybevex$applyWardrobeFov(CallbackInfoReturnable<Double> callback) {
        // The wardrobe result always replaces the vanilla FOV, so cameraFov has to hand back its
        // input whenever no wardrobe scene applies.
        callback.setReturnValue(WardrobeTemporaryWorld.cameraFov(callback.getReturnValue()));
    }

    /**
     * Removes the gameplay bob/roll while the local avatar plays an emote, without changing
     * the player's vanilla view-bobbing preference for ordinary gameplay.
     */
    @Inject(method = "method_3186", at = @At("HEAD"), cancellable = true)
    private void sybevex$disableViewBobbingDuringEmote(class_4587 matrices, float tickDelta, CallbackInfo callback) {
        // Cancelling at HEAD skips all of method_3186 for this call, so none of its changes reach
        // matrices.
        if (LocalPlayerEmoteRuntime.isPlaying()) callback.cancel();
    }
}
