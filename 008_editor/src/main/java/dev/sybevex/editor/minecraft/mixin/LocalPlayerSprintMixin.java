/*
 * Makes class_746.method_48300 return false at HEAD, skipping its own body, whenever
 * LocalPlayerEmoteRuntime.blocksSprinting() is true. Otherwise the original method runs and
 * decides.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
abstract class LocalPlayerSprintMixin {
	@Inject(method = "method_48300()Z", at = @At("HEAD"), cancellable = true)
	private void sybevex$preventWalkingEmoteSprint(CallbackInfoReturnable<Boolean> permission) {
		if (LocalPlayerEmoteRuntime.blocksSprinting()) permission.setReturnValue(false);
	}
}
