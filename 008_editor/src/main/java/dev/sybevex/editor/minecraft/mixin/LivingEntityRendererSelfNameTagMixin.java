/*
 * Inside class_922.method_4055, the value read from client.method_1560() is replaced with null
 * when the own-name-tag setting is on and that value is field_1724. The rest of that method then
 * sees no camera entity in this case.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_922.class)
abstract class LivingEntityRendererSelfNameTagMixin {
	@ModifyExpressionValue(method = "method_4055(Lnet/minecraft/class_1309;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_1560()Lnet/minecraft/class_1297;"))
	private class_1297 sybevex$allowOwnNameTag(class_1297 camera) {
		final class_310 minecraft = class_310.method_1551();
		// The test compares identity. Any other entity, and null itself, passes through unchanged.
		return LocalClientSettingsRuntime.showOwnNameTagEnabled() && camera == minecraft.field_1724
				? null
				: camera;
	}
}
