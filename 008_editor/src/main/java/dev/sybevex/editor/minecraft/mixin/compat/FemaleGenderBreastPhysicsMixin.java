/*
 * Changes the class_243 result of the single method_1020 call in Wildfire's update; require = 1
 * and allow = 1 demand exactly one match. The added vector comes first from
 * LocalPlayerEmoteRuntime. Only if that returns class_243.field_1353 does it fall back to
 * RecordedPlayerEmoteRuntime, and the result is summed with method_1019.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/wildfire/physics/BreastPhysics", remap = false)
abstract class FemaleGenderBreastPhysicsMixin {
    /**
     * Adds the visual body motion of a local or recorded emote to Wildfire's entity-motion term when the physics fix
     * is enabled.
     */
    @ModifyExpressionValue(
        method = "update(Lnet/minecraft/class_1309;Lcom/wildfire/api/IGenderArmor;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_243;method_1020(Lnet/minecraft/class_243;)Lnet/minecraft/class_243;",
            remap = true
        ),
        require = 1,
        allow = 1
    )
    private class_243 sybevex$addVisualAnimationMotion(
        class_243 entityMotion,
        @Local(argsOnly = true) class_1309 player
    ) {
        // With the setting off, the physics input is left exactly as Wildfire computed it.
        if (!LocalClientSettingsRuntime.wfgPhysicsFixEnabled()) return entityMotion;
        class_243 visualBodyMotion = LocalPlayerEmoteRuntime.visualBodyMotionForPhysics(player);
        // Identity comparison: only the exact field_1353 instance triggers the fallback, not an
        // equal vector built elsewhere.
        if (visualBodyMotion == class_243.field_1353)
            visualBodyMotion = RecordedPlayerEmoteRuntime.visualBodyMotionForPhysics(player);
        // A vector whose three components are all exactly 0 returns the original instance instead
        // of a new sum.
        if (visualBodyMotion.field_1352 == 0D && visualBodyMotion.field_1351 == 0D
            && visualBodyMotion.field_1350 == 0D) return entityMotion;
        return entityMotion.method_1019(visualBodyMotion);
    }
}
