/*
 * Overrides the local player's third-person camera while EmoteOrbitCameraController is active.
 * Both hooks target the same call to method_19318 inside method_19321. Just before that call,
 * sybevex$applyEmoteOrbitRotation sets the controller's yaw and pitch and may move the camera
 * toward the controller's focus offset. sybevex$applyEmoteCameraDistance replaces the float
 * argument of that same call with the controller's distance. The focus move ray-casts through the
 * world and goes through clampFocusBeforeHit, so the camera stops just short of a block.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.EmoteOrbitCameraController;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies orbit yaw, pitch and zoom to Minecraft's own third-person camera. */
@Mixin(class_4184.class)
abstract class CameraMixin {
    /**
     * Gap kept between the clamped focus and the hit point: a hit 1.0 away allows at most 0.95 of
     * travel.
     */
    private static final double FOCUS_COLLISION_MARGIN = 0.05;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19322(class_243 position);

    /**
     * Runs just before the call whose first argument sybevex$applyEmoteCameraDistance replaces.
     * Both hooks act only while the controller is active and the camera's entity is the local
     * player.
     */
    @Inject(
        method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_19318(F)F"
        )
    )
    private void sybevex$applyEmoteOrbitRotation(CallbackInfo info) {
        var controller = EmoteOrbitCameraController.instance();
        var client = class_310.method_1551();
        var camera = (class_4184)(Object)this;
        if (!controller.isActive()
                || client.field_1724 == null
                || camera.method_19331() != client.field_1724) {
            return;
        }

        // Rotation is applied before the focus checks, so an orbit with no usable offset still
        // turns the camera.
        method_19325(controller.yaw(), controller.pitch());

        class_243 relativeFocus = controller.focusOffset();
        // The camera keeps the position method_19321 gave it in three cases: there is no
        // field_1687 to ray-cast against, the offset is null or has a NaN or infinite component,
        // or its method_1027 value is not positive.
        if (client.field_1687 == null
                || !isFinite(relativeFocus)
                || relativeFocus.method_1027() <= 0.0) {
            return;
        }

        // Move the focus toward the requested offset, stopping short of any block in the way.
        class_243 start = camera.method_19326();
        class_243 requestedFocus = start.method_1019(relativeFocus);
        class_3965 collision = client.field_1687.method_17742(new class_3959(
            start,
            requestedFocus,
            class_3959.class_3960.field_23142,
            class_3959.class_242.field_1348,
            client.field_1724
        ));
        method_19322(clampFocusBeforeHit(start, requestedFocus, collision));
    }

    @ModifyArg(
        method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_19318(F)F"
        ),
        index = 0
    )
    private float sybevex$applyEmoteCameraDistance(float distance) {
        var controller = EmoteOrbitCameraController.instance();
        var client = class_310.method_1551();
        var camera = (class_4184)(Object)this;
        if (client.field_1724 == null || camera.method_19331() != client.field_1724) return distance;
        if (!controller.isActive()) return distance;
        float requested = controller.distance();
        return Float.isFinite(requested) && requested > 0.0f ? requested : distance;
    }

    private static class_243 clampFocusBeforeHit(
        class_243 start,
        class_243 requestedFocus,
        class_3965 hit
    ) {
        // A hit of type field_1333 lets the full requested focus through without clamping.
        if (hit.method_17783() == class_239.class_240.field_1333) {
            return requestedFocus;
        }
        class_243 delta = requestedFocus.method_1020(start);
        double length = delta.method_1033();
        // A zero-length request returns start at once, which also keeps safeLength / length from
        // dividing by zero.
        if (length <= 0.0) return start;
        // Travel is the requested length capped at the hit distance minus the margin, and floored
        // at 0. A length of 2.0 with a hit 1.0 away gives 0.95, so delta is scaled by 0.475. A hit
        // 0.03 away gives max(0, -0.02) = 0, so the focus stays at start.
        double safeLength = Math.max(
            0.0,
            Math.min(length, hit.method_17784().method_1022(start) - FOCUS_COLLISION_MARGIN)
        );
        return start.method_1019(delta.method_1021(safeLength / length));
    }

    /**
     * A null vector counts as not finite, so the caller's guard also covers a missing offset.
     */
    private static boolean isFinite(class_243 value) {
        return value != null
            && Double.isFinite(value.field_1352)
            && Double.isFinite(value.field_1351)
            && Double.isFinite(value.field_1350);
    }
}
