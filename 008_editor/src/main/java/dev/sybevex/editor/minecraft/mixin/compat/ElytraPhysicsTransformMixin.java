/*
 * Wraps two static methods of the elytra physics mod so that its movement transform for the
 * vanilla class_979 layer runs through PhysicsCapeCompatibilityRuntime.beforeWings.
 * shouldInjectLayer records in a thread-local whether the accepted layer is exactly class_979. The
 * next applyMovementTransformation on the same thread reads and clears that flag, so the two calls
 * must come in that order on one thread.
 */
package dev.sybevex.editor.minecraft.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.sybevex.editor.minecraft.NativeRenderStates;
import dev.sybevex.editor.minecraft.PhysicsCapeCompatibilityRuntime;

import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "me/ImJoshh/elytra_physics/ElytraPhysics", remap = false)
abstract class ElytraPhysicsTransformMixin {
    @Unique
    private static final ThreadLocal<Boolean> sybevex$vanillaWings = new ThreadLocal<>();

    @WrapMethod(method = "shouldInjectLayer")
    private static boolean sybevex$identifyWingLayer(
        class_3887<?, ?> layer,
        Operation<Boolean> original
    ) {
        boolean inject = original.call(layer);
        // Uses exact class comparison, so subclasses of class_979 do not count. A rejected layer
        // also stores false.
        sybevex$vanillaWings.set(inject && layer.getClass() == class_979.class);
        return inject;
    }

    @WrapMethod(method = "applyMovementTransformation")
    private static void sybevex$keepPhysicsBelowTorso(
        class_4587 poseStack,
        class_1309 entity,
        float partialTick,
        Operation<Void> original
    ) {
        boolean wings = Boolean.TRUE.equals(sybevex$vanillaWings.get());
        // Cleared before use, so each flag is consumed by one transform call and cannot reach a
        // later call.
        sybevex$vanillaWings.remove();
        // beforeWings receives a callback that runs the original transform on whatever pose stack
        // it passes in. Non-player entities, or a missing flag, run the original transform
        // directly.
        if (wings && entity instanceof class_742 player) PhysicsCapeCompatibilityRuntime.beforeWings(
            NativeRenderStates.player(player),
            poseStack,
            wingStack -> original.call(wingStack, entity, partialTick)
        );
        else original.call(poseStack, entity, partialTick);
    }
}
