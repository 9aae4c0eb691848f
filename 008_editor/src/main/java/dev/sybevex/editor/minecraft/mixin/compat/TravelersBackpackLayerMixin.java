/*
 * Hooks the backpack mod's renderBackpackLayer twice for players. At the head it records the
 * rendered item stack through LogicalBackSlotRuntime.observe. Around the alignModel call it lets
 * TravelersBackpackCompatibilityRuntime.alignAndAttach run the original alignment with the pose
 * stack. Both hooks look up the player's state through NativeRenderStates.player, and observing
 * comes first because it runs at the head. Other entities get the unchanged behaviour.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.sybevex.editor.minecraft.LogicalBackSlotRuntime;
import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.TravelersBackpackCompatibilityRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo @Mixin(targets = "com/tiviacz/travelersbackpack/client/renderer/BackpackLayer", remap = false)
abstract class TravelersBackpackLayerMixin {
    /**
     * The hook is not cancellable, so the layer goes on rendering after observing.
     */
    @Inject(method = "renderBackpackLayer(Lnet/minecraft/class_572;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;Lnet/minecraft/class_1799;)V", at = @At("HEAD"), require = 1)
    private static void sybevex$backSlot(class_572<?> parentModel, class_4587 poseStack, class_4597 bufferSource, int light, class_1309 entity, class_1799 stack, CallbackInfo callback) {
        if (entity instanceof class_742 player) LogicalBackSlotRuntime.observe(NativeRenderStates.player(player), stack);
    }

    @WrapOperation(method = "renderBackpackLayer(Lnet/minecraft/class_572;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;Lnet/minecraft/class_1799;)V", at = @At(value = "INVOKE", target = "Lcom/tiviacz/travelersbackpack/client/renderer/BackpackLayer;alignModel(Lnet/minecraft/class_4587;Lnet/minecraft/class_572;Lcom/tiviacz/travelersbackpack/client/model/BackpackModel;Lnet/minecraft/class_1309;)V"), require = 1)
    private static void sybevex$attach(class_4587 poseStack, class_572<?> parentModel, @Coerce Object backpackModel, class_1309 entity, Operation<Void> original) {
        // For players, whether and when the original alignment runs is up to alignAndAttach, which
        // receives it as a callback.
        if (entity instanceof class_742 player)
            TravelersBackpackCompatibilityRuntime.alignAndAttach(NativeRenderStates.player(player), poseStack, () -> original.call(poseStack, parentModel, backpackModel, entity));
        else original.call(poseStack, parentModel, backpackModel, entity);
    }
}
