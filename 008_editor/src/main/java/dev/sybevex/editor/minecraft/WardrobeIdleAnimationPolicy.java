/*
 * Resets a living entity or a player render state to a fixed idle pose, skipping either when the
 * development profile is on and WardrobePackageNpcRuntime owns the target. The entity overload
 * calls a fixed series of setters, standing or crouching. The render-state overload clears
 * movement, swimming, flight, item-use and death/attack fields and gives both arms the same pose.
 * applyCrouching sets pose, crouch flag and elytra angles together and does no ownership check.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Objects;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4050;
import net.minecraft.class_572;

/** Shared definition of Sybevex's neutral mannequin pose. */
final class WardrobeIdleAnimationPolicy {
    private WardrobeIdleAnimationPolicy() {
    }

    static void apply(class_1309 mannequin) {
        apply(mannequin, false);
    }

    static void apply(class_1309 mannequin, boolean crouching) {
        // The ownership check runs before the null check, so owns sees the raw argument.
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(mannequin)) {
            return;
        }
        class_1309 checked = Objects.requireNonNull(mannequin, "mannequin");
        checked.method_5875(true);
        checked.method_18799(class_243.field_1353);
        checked.method_5660(crouching);
        checked.method_5728(false);
        checked.method_5796(false);
        // Uses the same two pose constants as applyCrouching, picked by the crouching flag.
        checked.method_18380(crouching ? class_4050.field_18081 : class_4050.field_18076);
        checked.method_24830(true);
    }

    static void apply(PlayerRenderState state) {
        if (SybevexBuildProfile.development() && WardrobePackageNpcRuntime.owns(state)) {
            return;
        }
        PlayerRenderState checked = Objects.requireNonNull(state, "state");
        // A stable idle request must not retain the previous frame's movement,
        // item use or death/attack factors.
        checked.pose = class_4050.field_18076;
        checked.bedOrientation = null;
        checked.deathTime = 0.0F;
        checked.attackTime = 0.0F;
        checked.walkAnimationPos = 0.0F;
        checked.walkAnimationSpeed = 0.0F;
        checked.swimAmount = 0.0F;
        checked.speedValue = 0.0F;
        checked.isInWater = false;
        checked.isAutoSpinAttack = false;
        checked.isCrouching = false;
        checked.isFallFlying = false;
        checked.isVisuallySwimming = false;
        checked.isPassenger = false;
        checked.isUsingItem = false;
        // Both class_1306 values get the same arm pose, so neither hand differs.
        NativePlayerArmPoses.set(checked, class_1306.field_6182, class_572.class_573.field_3409);
        NativePlayerArmPoses.set(checked, class_1306.field_6183, class_572.class_573.field_3409);
    }

    /** Sets the crouching or standing pose together with its matching elytra rotation. */
    static void applyCrouching(PlayerRenderState state, boolean crouching) {
        // No null or ownership check here, so it also changes states that apply would skip.
        state.pose = crouching ? class_4050.field_18081 : class_4050.field_18076;
        state.isCrouching = crouching;
        state.elytraRotX = crouching ? 0.6981317F : 0.2617994F;
        state.elytraRotY = crouching ? 0.08726646F : 0.0F;
        state.elytraRotZ = crouching ? -0.7853982F : -0.2617994F;
    }
}
