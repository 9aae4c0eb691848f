/*
 * Swaps the body part that the targeted layer reads in setupTransformations. When the entity is a
 * class_742 and FemaleGenderCompatibilityRuntime.replacePreciseBodyAttachment reports that it
 * applied its own attachment to the stack, the layer gets an empty identity part instead of the
 * model's field_3391 part. @Pseudo lets the mixin apply even when the target class is absent.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.minecraft.FemaleGenderCompatibilityRuntime;
import dev.sybevex.editor.minecraft.NativeRenderStates;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/wildfire/render/GenderLayer", remap = false)
abstract class FemaleGenderLayerMixin {

    // Empty part with no transform, used in place of the body once the precise torso attachment has been applied.
    @Unique private static final class_630 sybevex$identityAttachment = new class_630(List.of(), Map.of());

    /**
     * require = 1 and allow = 1 mean exactly one read of field_3391 in that method must match, so
     * a change in the target stops the mixin from applying rather than skipping or wrapping twice.
     */
    @ModifyExpressionValue(
            method = "setupTransformations(Lnet/minecraft/class_1309;Lnet/minecraft/class_572;Lnet/minecraft/class_4587;Lcom/wildfire/render/BreastSide;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_572;field_3391:Lnet/minecraft/class_630;", remap = true),
            require = 1,
            allow = 1
    )
    private class_630 sybevex$attachToPreciseTorso(class_630 body,
                                                  @Local(argsOnly = true) class_1309 entity,
                                                  @Local(argsOnly = true) class_572<?> model,
                                                  @Local(argsOnly = true) class_4587 stack) {
        // Non-player entities, and players for which the runtime returns false, keep the model's
        // original part.
        if (entity instanceof class_742 player
                && FemaleGenderCompatibilityRuntime.replacePreciseBodyAttachment(NativeRenderStates.player(player), model, body, stack)) {
            return sybevex$identityAttachment;
        }
        return body;
    }
}
