/*
 * Hooks method_3129 of class_743 in three places so emote playback can steer movement. At HEAD,
 * the four movement keys are read directly into the raw fields, and the runtime is told whether
 * any axis has net input. The four ordinal redirects then pass each key state through
 * LocalPlayerEmoteRuntime.pulseMovementInput. At RETURN, the raw keys rather than the pulsed
 * values are resolved against the orbit camera yaw to turn the player and rewrite the inherited
 * input fields. The raw fields are written at HEAD and read at RETURN of the same call.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.CameraRelativeMovementController;
import dev.sybevex.editor.minecraft.EmoteOrbitCameraController;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.StationaryEmoteControls;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** [SYBEVEX] Captures raw Minecraft movement and converts it to avatar travel after orbit rotation. */
@Mixin(class_743.class)
abstract class KeyboardInputMixin extends class_744 {
    @Shadow @Final private class_315 field_3902;

    /**
     * These hold the real key states from before any redirect runs, so the travel resolution does
     * not depend on what pulseMovementInput returned.
     */
    @Unique private boolean sybevex$rawForward;
    @Unique private boolean sybevex$rawBackward;
    @Unique private boolean sybevex$rawLeft;
    @Unique private boolean sybevex$rawRight;

    @Inject(method = "method_3129(ZF)V", at = @At("HEAD"))
    private void sybevex$beginTraversableMovementPulse(final CallbackInfo callback) {
        sybevex$rawForward = field_3902.field_1894.method_1434();
        sybevex$rawBackward = field_3902.field_1881.method_1434();
        sybevex$rawLeft = field_3902.field_1913.method_1434();
        sybevex$rawRight = field_3902.field_1849.method_1434();
        // An axis counts only when its two keys differ: forward and backward held together give
        // false for that axis, while forward, backward and left together still give true through
        // the left/right axis alone.
        final boolean movementPressed = sybevex$rawForward != sybevex$rawBackward
                || sybevex$rawLeft != sybevex$rawRight;
        StationaryEmoteControls.tick();
        // This call comes before the original body and its four redirected key reads, so the
        // runtime has this frame's flag before any pulseMovementInput call.
        LocalPlayerEmoteRuntime.beginMovementInputFrame(movementPressed);
    }

    @Inject(
            method = "method_3129(ZF)V",
            at = @At("RETURN")
    )
    private void sybevex$applyCameraRelativeTravel(
            final boolean slowDown,
            final float slowDownFactor,
            final CallbackInfo callback
    ) {
        // Stationary sneak is applied on every call, before the camera and playing checks below
        // can return early.
        StationaryEmoteControls.applyMovementSneak(
                this,
                LocalPlayerEmoteRuntime.rotatesStationaryActor()
        );
        final EmoteOrbitCameraController camera = EmoteOrbitCameraController.instance();
        // Camera-relative travel needs both an active orbit camera and a playing local emote;
        // otherwise the values set by the original method stand.
        if (!camera.isActive() || !LocalPlayerEmoteRuntime.isPlaying()) return;
        final CameraRelativeMovementController.TravelIntent travel = CameraRelativeMovementController.resolve(
                sybevex$rawForward,
                sybevex$rawBackward,
                sybevex$rawLeft,
                sybevex$rawRight,
                camera.yaw()
        );
        // When resolve reports no movement, neither the player's heading nor the inherited input
        // fields are changed.
        if (!travel.moving()) return;
        final class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        // The heading is worked out from the raw keys and the camera yaw, so the result passed to
        // method_36456 depends on where the camera faces and not only on which keys are held.
        player.method_36456(CameraRelativeMovementController.smoothHeading(
                player.method_36454(),
                travel.headingDegrees(),
                LocalClientSettingsRuntime.emoteRotateSpeedMultiplier()
        ));

        // If all four inherited flags are false after the original method, nothing below is
        // written.
        if (!field_3910 && !field_3909 && !field_3908 && !field_3906) return;
        // Otherwise the flags collapse to field_3910 alone, field_3907 becomes 0, and field_3905
        // becomes slowDownFactor when slowDown is true or 1.0F when it is false; for example,
        // slowDown true with a factor of 0.3F gives 0.3F.
        field_3910 = true;
        field_3909 = false;
        field_3908 = false;
        field_3906 = false;
        field_3907 = 0.0F;
        field_3905 = slowDown ? slowDownFactor : 1.0F;
    }

    /**
     * The four redirects replace the first four method_1434 calls in method_3129, by ordinal 0 to
     * 3. Each one reads the real key state and returns whatever pulseMovementInput gives for it,
     * so the original logic works on the pulsed values.
     */
    @Redirect(
            method = "method_3129(ZF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_304;method_1434()Z", ordinal = 0)
    )
    private boolean sybevex$pulseTraversableForward(final class_304 key) {
        return LocalPlayerEmoteRuntime.pulseMovementInput(key.method_1434());
    }

    @Redirect(
            method = "method_3129(ZF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_304;method_1434()Z", ordinal = 1)
    )
    private boolean sybevex$pulseTraversableBackward(final class_304 key) {
        return LocalPlayerEmoteRuntime.pulseMovementInput(key.method_1434());
    }

    @Redirect(
            method = "method_3129(ZF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_304;method_1434()Z", ordinal = 2)
    )
    private boolean sybevex$pulseTraversableLeft(final class_304 key) {
        return LocalPlayerEmoteRuntime.pulseMovementInput(key.method_1434());
    }

    @Redirect(
            method = "method_3129(ZF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_304;method_1434()Z", ordinal = 3)
    )
    private boolean sybevex$pulseTraversableRight(final class_304 key) {
        return LocalPlayerEmoteRuntime.pulseMovementInput(key.method_1434());
    }
}
