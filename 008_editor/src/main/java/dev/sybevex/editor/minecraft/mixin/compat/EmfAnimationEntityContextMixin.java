/*
 * Overrides static getters of the entity model features animation context so preview renders see a
 * still, grounded player. Every hook runs at HEAD and short-circuits only when
 * PreviewGroundingRuntime asks; otherwise the original getter runs. Four independent checks drive
 * them. shouldForceStanding zeroes movement and jumping. shouldForceGround forces on-ground and
 * substitutes a preview age. shouldStabilizeAnimationClock zeroes the frame and tick deltas.
 * hasPreviewHeadAngles substitutes head yaw and pitch.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import dev.sybevex.editor.minecraft.PreviewGroundingRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "traben/entity_model_features/models/animation/EMFAnimationEntityContext",
        remap = false)
abstract class EmfAnimationEntityContextMixin {

    /**
     * One handler covers five float getters, and require = 5 demands that each one matches.
     * Returning 0F for height above ground, forward and strafe movement, limb angle and limb
     * distance makes the entity read as motionless at ground level.
     */
    @Inject(
            method =
                    {
                        "getHeightAboveGround()F",
                        "getMoveForward()F",
                        "getMoveStrafe()F",
                        "getLimbAngle()F",
                        "getLimbDistance()F"
                    },
            at = @At("HEAD"),
            cancellable = true,
            require = 5)
    private static void sybevex$standingPreviewMotion(CallbackInfoReturnable<Float> callback) {
        if (PreviewGroundingRuntime.shouldForceStanding()) callback.setReturnValue(0F);
    }

    @Inject(
            method = "isJumping()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void sybevex$standingPreviewJump(CallbackInfoReturnable<Boolean> callback) {
        if (PreviewGroundingRuntime.shouldForceStanding()) callback.setReturnValue(false);
    }

    @Inject(
            method = "isOnGround()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void sybevex$groundPreview(CallbackInfoReturnable<Boolean> callback) {
        // Keyed to shouldForceGround rather than shouldForceStanding, so grounding and zeroed
        // motion can be switched separately.
        if (PreviewGroundingRuntime.shouldForceGround()) callback.setReturnValue(true);
    }

    @Inject(
            method = "getAge()F",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void sybevex$stabilizePreviewAge(CallbackInfoReturnable<Float> callback) {
        // Also gated on shouldForceGround. Time-based animations read previewAnimationAgeInTicks
        // instead of the entity's own age.
        if (PreviewGroundingRuntime.shouldForceGround()) {
            callback.setReturnValue(PreviewGroundingRuntime.previewAnimationAgeInTicks());
        }
    }

    /**
     * Stop EMF's animation clocks from advancing while the preview asks for a stable animation clock.
     */
    @Inject(
            method = {"getFrameTime()F", "getTickDelta()F"},
            at = @At("HEAD"),
            cancellable = true,
            require = 2)
    private static void sybevex$stabilizePreviewDelta(CallbackInfoReturnable<Float> callback) {
        if (PreviewGroundingRuntime.shouldStabilizeAnimationClock()) {
            callback.setReturnValue(0F);
        }
    }

    @Inject(
            method = "getHeadYaw()F",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void sybevex$usePreviewHeadYaw(CallbackInfoReturnable<Float> callback) {
        // Yaw and pitch share the same hasPreviewHeadAngles check, so both are replaced together
        // and never mixed with the entity's own angles.
        if (PreviewGroundingRuntime.hasPreviewHeadAngles()) {
            callback.setReturnValue(PreviewGroundingRuntime.previewHeadYawDegrees());
        }
    }

    @Inject(
            method = "getHeadPitch()F",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void sybevex$usePreviewHeadPitch(CallbackInfoReturnable<Float> callback) {
        if (PreviewGroundingRuntime.hasPreviewHeadAngles()) {
            callback.setReturnValue(PreviewGroundingRuntime.previewHeadPitchDegrees());
        }
    }
}
