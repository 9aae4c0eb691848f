/*
 * Adjusts class_310.method_18096 for the temporary wardrobe world. When
 * WardrobeTemporaryWorld.discardsSavesOnClose() is true, the screen passed to method_18098 becomes
 * a class_424 showing savingMessage(). For a server that NativeWardrobeServer owns, the
 * method_16043() check reads true without being called.
 */
package dev.sybevex.editor.minecraft.mixin;

import dev.sybevex.editor.minecraft.NativeWardrobeServer;
import dev.sybevex.editor.minecraft.WardrobeTemporaryWorld;

import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_424;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_310.class)
abstract class MinecraftDisconnectMixin {
	@ModifyArg(method = "method_18096(Lnet/minecraft/class_437;Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_18098(Lnet/minecraft/class_437;)V"), index = 0)
	private class_437 sybevex$replaceWardrobeSavingScreen(class_437 screen) {
		return WardrobeTemporaryWorld.discardsSavesOnClose()
				? new class_424(WardrobeTemporaryWorld.savingMessage())
				: screen;
	}

	@Redirect(method = "method_18096(Lnet/minecraft/class_437;Z)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1132;method_16043()Z"))
	private boolean sybevex$skipDisposableWorldShutdownWait(class_1132 server) {
		// For an owned server, the || short-circuits, so method_16043 is never called. Any other
		// server returns its own result.
		return NativeWardrobeServer.owns(server) || server.method_16043();
	}
}
