/*
 * Wraps the first method_37104() call on the buffer source inside class_761.method_22710 so that
 * SelfNameTagRenderer.submit can add the player's own name tag to the same buffers just before
 * that call runs. The original call always runs afterwards, whatever the checks decide.
 */
package dev.sybevex.editor.minecraft.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.SelfNameTagRenderer;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
abstract class LevelRendererSelfNameTagMixin {
	@WrapOperation(method = "method_22710(Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lnet/minecraft/class_765;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4597$class_4598;method_37104()V", ordinal = 0))
	private void sybevex$submitOwnFirstPersonNameTag(
			class_4597.class_4598 buffers,
			Operation<Void> original,
			@Local class_4587 poses,
			@Local(argsOnly = true) class_4184 camera
	) {
		class_310 client = class_310.method_1551();
		// Every condition must hold: field_1724 is present, both client.method_1560() and
		// camera.method_19331() are that same object, the options check passes,
		// camera.method_19333() is false and field_1724.method_6113() is false.
		if (LocalClientSettingsRuntime.showOwnNameTagEnabled()
				&& client.field_1724 != null
				&& client.method_1560() == client.field_1724
				&& camera.method_19331() == client.field_1724
				&& client.field_1690.method_31044().method_31034()
				&& !camera.method_19333()
				&& !client.field_1724.method_6113()) {
			SelfNameTagRenderer.submit(client, poses, camera, buffers);
		}
		// Because submit runs first, the tag's draw calls are already in the buffers when the
		// original method_37104() handles them.
		original.call(buffers);
	}
}
