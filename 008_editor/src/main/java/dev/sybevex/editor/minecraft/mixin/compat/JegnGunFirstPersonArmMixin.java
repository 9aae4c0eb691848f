/*
 * Wraps the method_22698 call inside the gun mod's first-person arm render task. The original draw
 * still runs with its own arguments, but inside PlayerPartTransformRegistry.withoutTransforms for
 * the part being drawn. @Pseudo lets the mixin apply without the target class present.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.PlayerPartTransformRegistry;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "ttv/migami/jeg/client/render/gun/layer/GunFirstPersonArmsLayer$ArmRenderTask", remap = false)
abstract class JegnGunFirstPersonArmMixin {

    /**
     * require = 1 makes application fail if renderPreparedArmPart has no such call; with no allow
     * limit set, every matching call in the method is wrapped.
     */
    @WrapOperation(
        method = "renderPreparedArmPart(Lnet/minecraft/class_630;Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;ILttv/migami/jeg/client/render/gun/layer/GunFirstPersonArmsLayer$ArmSide;Z)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_630;method_22698(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;II)V"),
        require = 1
    )
    private static void sybevex$isolateGunArm(class_630 part,
                                             class_4587 poseStack,
                                             class_4588 consumer,
                                             int light,
                                             int overlay,
                                             Operation<Void> original) {
        // Only the surrounding context changes; the arguments and the result of the draw pass
        // through untouched.
        PlayerPartTransformRegistry.withoutTransforms(part, () ->
            original.call(part, poseStack, consumer, light, overlay)
        );
    }
}
